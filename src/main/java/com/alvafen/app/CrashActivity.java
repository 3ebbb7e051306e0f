/*
 * Crash screen that shows the report text passed in the logs extra, and keeps a process-wide flag,
 * set from creation until destruction, that the uncaught-exception handler reads so it does not
 * open a second crash screen.
 */
package com.alvafen.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Shown after an uncaught exception (opened by {@link AviOnUncaughtHandler}) with the crash
 * details in {@link #error}.
 */
@EActivity(R.layout.activity_crash)
public class CrashActivity extends Activity {

    /**
     * Static, so it belongs to the process rather than to one screen instance.
     */
    private static boolean showing = false;

    @Extra
    String logs;

    @ViewById(R.id.error)
    TextView error;

    static boolean isShowing() {
        return showing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showing = true;
    }

    @Override
    protected void onDestroy() {
        showing = false;
        super.onDestroy();
    }

    @AfterViews
    void afterViews() {
        if (error != null) {
            // A missing extra shows an empty text.
            error.setText(logs != null ? logs : "");
        }
    }
}
