/*
 * Base activity that screens extend to share access to the application's Bluetooth and changes
 * services, a single progress dialog, short toasts and lifecycle logging. The UI-facing methods
 * carry @UiThread, so calls from any thread are run on the main thread.
 */
package com.alvafen.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.logger.AviOnLogger;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

/**
 * Represents common functionality for every activity that you need to extend
 */

@EActivity
public abstract class AviOnActivity extends AppCompatActivity {

    /**
     * At most one dialog is kept: publishProgress dismisses the previous one before showing a new
     * one, and unpublishProgress dismisses it.
     */
    protected ProgressDialog progressDialog;

    private static String TAG = AviOnActivity.class.getSimpleName();

    @App
    public AviOnApplication aviOnApplication;

    /**
     * Goes through the static application instance, so it returns null until a service has been
     * set on the application.
     */
    public BluetoothLeService getBLEService(){
        return AviOnApplication.getInstance().getBLEService();
    }

    protected ChangesService getChangesService(){
        return AviOnApplication.getInstance().getChangesService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AviOnLogger.i(TAG, "Created " + getClass().getSimpleName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AviOnLogger.i(TAG, "Restarted " + getClass().getSimpleName());
    }

    @UiThread
    public void openLogin(){
        // Closes this activity before the application opens the login screen.
        finish();
        AviOnApplication.getInstance().openLogin();
    }

    @UiThread
    public void publishProgress(int title, int message){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, getString(title), getString(message), true);
    }

    @UiThread
    public void showMessage(int resource){
        Toast.makeText(this, getString(resource), Toast.LENGTH_SHORT).show();
    }

    @UiThread
    public void unpublishProgress(){
        // Any exception while dismissing is logged and swallowed, so callers never see it.
        try{
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }catch (Exception e){
            Log.e(TAG, "Error on unpublishProgress");
        }
    }
}
