/*
 * Builds a ValidationViewModel for a given Context by wiring its session, services, context and
 * REST client and then running afterInject. It also runs checkIfValidated on a BackgroundExecutor
 * thread instead of the caller's thread.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

@SuppressWarnings("ALL")
public final class ValidationViewModel_<V extends ValidationView>
    extends ValidationViewModel<V>
{

    private Context context_;

    private ValidationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns a new instance on every call, and instances share nothing.
     */
    public static <V extends ValidationView> ValidationViewModel_<V> getInstance_(Context context) {
        return new ValidationViewModel_<V>(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        context = context_;
        // Must be assigned before afterInject, which reads this client's RestTemplate.
        myRestClient = new RestAPI_(context_);
        afterInject();
    }

    @Override
    public void checkIfValidated() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ValidationViewModel_.super.checkIfValidated();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Reruns init_, which replaces pollHandler, so a later pausePolling only clears polls posted
     * to the new handler.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
