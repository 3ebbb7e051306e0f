/*
 * Subclass that wires FirmwareManager's injected fields from a Context and runs checkFirmware on
 * AndroidAnnotations' BackgroundExecutor. getInstance_ builds a new instance on each call, not a
 * shared one.
 */
package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.RestAPI_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class FirmwareManager_
    extends FirmwareManager
{

    private Context context_;

    private FirmwareManager_(Context context) {
        context_ = context;
        init_();
    }

    public static FirmwareManager_ getInstance_(Context context) {
        return new FirmwareManager_(context);
    }

    /**
     * Fills the session, permissions helper, root context and REST client. rebind calls it again
     * so these fields follow a new context.
     */
    private void init_() {
        aviOnSession = AviOnSession_.getInstance_(context_);
        permissionsHelper = PermissionsHelper_.getInstance_(context_);
        context = context_;
        myRestClient = new RestAPI_(context_);
    }

    @Override
    public void checkFirmware() {
        // No delay is given, and any Throwable from the check goes to the default
        // uncaught-exception handler rather than being lost on the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    FirmwareManager_.super.checkFirmware();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }


    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
