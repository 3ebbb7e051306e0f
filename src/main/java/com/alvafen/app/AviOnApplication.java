/*
 * Application object that owns app-wide state: injected managers, references to the Bluetooth,
 * changes and countdown services, login and logout flags, OTAU mode and the current activity.
 * onCreate runs initHelpers, which chains the crash handler, enables crash and analytics
 * collection, registers the lifecycle handler and screen on/off receivers, and prepares the cache
 * directory. Services are started and stopped through intents; the setters store each service
 * reference and start scanning or syncing when a verified user is signed in and the app is not in
 * background. statusUpdated compares the lifecycle handler's state with the last recorded status
 * to stop services on background and restart them on return to foreground.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.alvafen.BuildConfig;
import com.alvafen.app.LocationService.LocationService;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeService_;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.countdown.CountdownService;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.rating.AppDataManager;
import com.alvafen.app.rating.AppRatingCoordinator;
import com.alvafen.app.tour.TourActivity_;
import com.alvafen.bus.LocationServicesEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FabricCustomKeys;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.analytics.AvionEvent;
import com.calterex.csrmesh2.MeshService;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;

import java.io.File;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;

/**
 * Main android application class
 */

@EApplication
public class AviOnApplication extends Application {

    private static String TAG = AviOnApplication.class.getSimpleName();

    public static final int CONNECT_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 60000;

    /**
     * REQUEST_ENABLE_LOC is passed to the location-settings resolution in checkSystemLocation, so
     * the activity's result handler can tell that result apart from the other codes.
     */
    public static final int REQUEST_ENABLE_BT = 1000;
    public static final int REQUEST_ENABLE_LOC = 1001;
    public static final int IMAGE_ACTIVITY_CODE = 1002;


    /**
     * Set in afterInject; getInstance returns null before that has run.
     */
    protected static AviOnApplication instance;

    /**
     * Bean fields are injected by AndroidAnnotations before afterInject is called.
     */
    @Bean
    protected AviOnSession session;

    @Bean
    protected AviOnUncaughtHandler aviOnUncaughtHandler;

    @Bean
    protected LocationService locationService;

    @Bean
    protected ProductsManager productsManager;

    @Bean
    protected PermissionsHelper permissionsHelper;

    @Bean
    protected AppRatingCoordinator appRatingCoordinator;

    @Bean
    protected AppDataCollector appDataCollector;

    @Bean
    protected AppDataManager appDataManager;

    @Bean
    protected FirmwareManager firmwareManager;

    /**
     * Created in initHelpers; isOnBackground, isOnForeground, the setters, statusUpdated and the
     * screen receivers all read it, so they need initHelpers to have run.
     */
    private AviOnLifecycleHandler mLifecycleHandler = null;

    private File cacheDirectory;

    private boolean inOTAUMode = false;

    /**
     * Plain flags set by callers; forceLogout checks loggingOut and openLogin checks isOnLogin so
     * the same step is not repeated.
     */
    private boolean loggingIn = false;

    private boolean loggingOut = false;

    private boolean isOnLogin = false;

    /**
     * Only stored and returned here; the unit is whatever the caller passes.
     */
    private long lastBridgeConnectionTime = 0;

    /**
     * Keeps checkSystemLocation to one pending settings check; cleared at the end of its result
     * callback.
     */
    private boolean isShowingLocationSettingRequest = false;

    public AuthorizedAviOnActivity currentActivity;

    private BluetoothLeService bleService;

    private ChangesService changesService;

    private CountdownService countdownService;

    /**
     * LocationServicesEvent results from checkSystemLocation are posted here.
     */
    private EventManager eventManager = new EventManager();

    /**
     * Starts as BACKGROUND so the first foreground statusUpdated is treated as a return from
     * background and starts services.
     */
    private AviOnLifecycleHandler.AppStatus lastAppStatus = AviOnLifecycleHandler.AppStatus.BACKGROUND;

    /**
     * Uses the external Pictures directory when external storage is mounted, otherwise the
     * internal files directory; getCacheDir returns this in place of the platform cache directory.
     * A null result is left as is and is then what getCacheDir returns.
     */
    private void configureCacheDir(){
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDirectory = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        else
            cacheDirectory = getFilesDir();
        if (cacheDirectory != null && !cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
    }

    public static AviOnApplication getInstance() {
        return instance;
    }

    private void initializeServices(){
        Log.i(TAG, "initializeServices() :O");
        try {
            // MeshService is started with a plain intent; the other three go through their
            // generated intent builders.
            startService(new Intent(this, MeshService.class));

            BluetoothLeService_.intent(this).start();
            ChangesService_.intent(this).start();

            CountdownService_.intent(this).start();

        } catch (Exception e){
            Log.e(TAG, "error on initializeServices()");
            e.printStackTrace();
        }
    }

    public static void launchTour(Activity activity){
        TourActivity_.intent(activity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    private void listenForScreenTurningOff() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // mLifecycleHandler is assigned in initHelpers before these receivers are registered, so
        // it is set when a broadcast arrives.
        BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mLifecycleHandler.notifyScreenOff();
            }
        };
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // these are registered in code.
        registerReceiver(screenOffReceiver, filter);
    }

    private void listenForScreenTurningOn() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mLifecycleHandler.notifyScreenOn();
            }
        };
        registerReceiver(screenOnReceiver, filter);
    }

    /**
     * Sends the event's name and parameters to Firebase Analytics; static, so any context can be
     * passed.
     */
    public static void logEvent(AvionEvent event, Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(event.getName(), event.getParameters());
    }

    private void stopServices(){
        Log.i(TAG, "stopServices() :X");
        try {
            // The BLE service is left running while it reports an extended disconnect period; with
            // no service reference it is stopped anyway.
            if(getBLEService() == null || !getBLEService().isExtendDisconnectPeriod()) {
                BluetoothLeService_.intent(this).stop();
            }
            ChangesService_.intent(this).stop();
            CountdownService_.intent(this).stop();

            stopService(new Intent(this, MeshService.class));

        } catch (Exception e){
            Log.e(TAG, "error on stopServices()");
            e.printStackTrace();
        }
    }

    @AfterInject
    public void afterInject(){
        Log.i(TAG, "afterInject() 2");
        // Log messages number the startup steps 1 to 4 across attachBaseContext, afterInject,
        // onCreate and initHelpers.
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.i(TAG, "attachBaseContext() 1");
        // MultiDex.install has to run here, before classes outside the main dex file are loaded.
        MultiDex.install(this);
    }

    public boolean canReachRab(){
        // Needs both a connected active network and the session reporting the RAB online.
        return isInternetAvailable() && session.hasRabOnline();
    }

    protected void checkForCrashes() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseAnalytics.getInstance(getBaseContext()).setAnalyticsCollectionEnabled(true);
        // Tags crash reports with the device ANDROID_ID and the server URL in use.
        FabricCustomKeys.setAndroidID(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        FabricCustomKeys.setServerURL(Environment.serverURL());
    }

    /**
     * Builds a one-off GoogleApiClient, asks Play services whether current settings meet a
     * location request that also needs BLE, and reports the outcome as a LocationServicesEvent. On
     * success it resumes the BLE service; when a resolution is needed and askToEnable is true with
     * a non-null activity, it shows the system dialog whose result comes back with
     * REQUEST_ENABLE_LOC. Calls made while a check is pending are ignored.
     */
    public void checkSystemLocation(final Activity activity, final boolean askToEnable) {
        AviOnLogger.i(TAG, "checkSystemLocation, askToEnable: " + askToEnable);
        if (!isShowingLocationSettingRequest) {
            isShowingLocationSettingRequest = true;
            final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this).addApi(LocationServices.API);
            final GoogleApiClient googleApiClient = builder.build();
            googleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            // balanced power accuracy priority
            locationRequest.setPriority(102);
            LocationSettingsRequest.Builder tmpBuilder = new LocationSettingsRequest.Builder();
            tmpBuilder.setAlwaysShow(true);
            // setNeedBle adds Bluetooth Low Energy scanning to the settings being checked.
            tmpBuilder.setNeedBle(true);
            tmpBuilder.addLocationRequest(locationRequest);
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, tmpBuilder.build()).setResultCallback((result) -> {
                Status status = result.getStatus();
                if (status != null) {
                    AviOnLogger.i(TAG, "LocationSettingsResult, status: " + status.getStatusCode());
                    // Other status codes post no event but still reach the cleanup below.
                    switch (status.getStatusCode()) {
                        case 0: // success
                            if (getBLEService() != null) {
                                getBLEService().resume();
                            }
                            eventManager.post(new LocationServicesEvent(true));
                            break;
                        case 6: // resolution required
                            eventManager.post(new LocationServicesEvent(false));
                            if (askToEnable && activity != null) {
                                try {
                                    status.startResolutionForResult(activity, REQUEST_ENABLE_LOC);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 8502: // settings change unavailable
                            eventManager.post(new LocationServicesEvent(false));
                            break;
                    }
                }
                // Runs for every result, including a null status, so the client is released and
                // the next checkSystemLocation call can go ahead.
                googleApiClient.disconnect();
                isShowingLocationSettingRequest = false;
            });
        }
    }

    public void forceCrash(){
        throw new RuntimeException("Test Crash");
    }

    public void forceLogout() {
        // Skipped while a logout is already running; otherwise the session is cleared and login is
        // opened.
        if (!loggingOut) {
            session.forceLogout();
            openLogin();
        }
    }

    public AppDataCollector getAppDataCollector() {
        return appDataCollector;
    }

    public BluetoothLeService getBLEService() {
        return bleService;
    }

    @Override
    public File getCacheDir() {
        return cacheDirectory;
    }

    public ChangesService getChangesService() {
        return changesService;
    }

    public CountdownService getCountdownService(){
        return countdownService;
    }

    public AuthorizedAviOnActivity getCurrentActivity() {
        return currentActivity;
    }

    public FirmwareManager getFirmwareManager() {
        return firmwareManager;
    }

    public long getLastBridgeConnectionTime() {
        return lastBridgeConnectionTime;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    public PermissionsHelper getPermissionsHelper(){
        return permissionsHelper;
    }

    public ProductsManager getProductsManager() {
        return productsManager;
    }

    public AviOnSession getSession() {
        return session;
    }

    public int getVersionCode() {
        int versionCode = 0;
        try {
            // Any failure reading package info leaves the result at 0.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        return versionCode;
    }

    protected void initHelpers(){
        Log.i(TAG, "initHelpers() 4");

        d.c.a.a.a(this);
        Dexter.initialize(this);

        FontUtils.init();

        // The previous default handler is stored in aviOnUncaughtHandler before it is replaced, so
        // it stays reachable from the new one.
        aviOnUncaughtHandler.setHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(aviOnUncaughtHandler);

        checkForCrashes();
        AviOnLogger.i(TAG, "APP Version " + getVersionName() + "(" + getVersionCode() +")");


        // The handler serves as both activity lifecycle and component callbacks, and must exist
        // before the screen receivers below are registered.
        registerActivityLifecycleCallbacks(mLifecycleHandler = new AviOnLifecycleHandler());
        registerComponentCallbacks(mLifecycleHandler);
        listenForScreenTurningOff();
        listenForScreenTurningOn();

        configureCacheDir();

        // Notification channels exist only from Android 8.0 (API 26), so the channel is created
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new NotificationBuilderSelector(this).createMainNotificationChannel();
        }

        appRatingCoordinator.init();
        appDataCollector.init();
    }

    public boolean isInOTAUMode() {
        return inOTAUMode;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return  netInfo != null && netInfo.isConnected();
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    public boolean isMeshActive() {
        return bleService != null && bleService.isMeshActive();
    }

    public boolean isOnBackground(){
        return mLifecycleHandler.isInBackground();
    }

    public boolean isOnForeground(){
        return mLifecycleHandler.isInForeground();
    }

    public boolean isOnLogin() {
        return isOnLogin;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Unlike isInternetAvailable, this also accepts a connection that is still being set up.
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static boolean isAviOnBranding() {
        return true;
    }

    public static boolean isHaloBranding() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate() 3");
        initHelpers();
    }

    public void openLogin() {
        if(! isOnLogin) {
            Intent i = new Intent(this, LoginRegisterActivity_.class);
            // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
            // drops the existing back stack so login is the only screen left.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    public void setBLEService(BluetoothLeService bleService) {
        this.bleService = bleService;
        // Scanning starts only for an authenticated user whose email is verified, while the app is
        // not in background; session.getUser() must be non-null whenever the session is
        // authenticated.
        if(session.isAuthenticated() && ! session.getUser().needEmailVerification() && !mLifecycleHandler.isInBackground()) {
            getBLEService().startScan();
        }
    }

    public void setChangesService(ChangesService changesService) {
        this.changesService = changesService;
        // A migrated user's schedule is migrated once: the stored emails are cleared so later
        // calls no longer match, the location is stamped with the current version name, the change
        // is queued and the session saved.
        if (changesService != null && session.isAuthenticated() && UserManager.isMigratedUser(session.getUser().getEmail())) {
            UserManager.clearMigratedUsersEmails();
            session.getCurrentLocation().setScheduleMigratedOn(getVersionName());
            changesService.migrateScheduleLocationUpdateChange(session.getCurrentLocation());
            session.save();
        }
        if(session.isAuthenticated() && ! session.getUser().needEmailVerification() && !mLifecycleHandler.isInBackground()) {
            getChangesService().startSync();
        }
    }

    public void setCountdownService(CountdownService countdownService){
        this.countdownService = countdownService;
    }

    public void setCurrentActivity(AuthorizedAviOnActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setInOTAUMode(boolean inOTAUMode) {
        this.inOTAUMode = inOTAUMode;
        AviOnLogger.i(TAG, "App. OTAU mode: " + inOTAUMode);
    }

    public void setLastBridgeConnectionTime(long lastBridgeConnectionTime) {
        this.lastBridgeConnectionTime = lastBridgeConnectionTime;
    }

    public void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }

    public void setOnLogin(boolean onLogin) {
        this.isOnLogin = onLogin;
    }

    public void startServices(){
        AviOnLogger.i(TAG, "startServices(): isOnForeground: " + isOnForeground() + " ||| getBLEService() == null: " + (getBLEService() == null) + " ||| getChangesService() == null: " + (getChangesService() == null));
        // Services are initialised only in foreground when either reference is missing; otherwise
        // a soft restart is tried. For example, in background with no BLE service,
        // getBLEService().restart() throws a NullPointerException and the catch falls back to
        // initializeServices.
        if(isOnForeground() && ( getBLEService() == null || getChangesService() == null ) ) {
            AviOnLogger.i(TAG,"Services were null, init them on foreground");
            initializeServices();
        } else {
            try{
                AviOnLogger.i(TAG, "Services already init, soft restart");
                getBLEService().restart();
                getChangesService().startSync();
            } catch (Exception e){
                AviOnLogger.e(TAG, "Fail startServices, services unbinded: " + e.getMessage());
                initializeServices();
            }
        }
    }

    public void statusUpdated() {
        AviOnLogger.i(TAG, "statusUpdated()");
        // Services are left alone until both references exist and a user is authenticated, but
        // lastAppStatus is still updated at the end.
        if(getBLEService() != null && getChangesService() != null && User.isAuthenticated()) {
            if (mLifecycleHandler.isInBackground()) {
                AviOnLogger.i(TAG, "is InBackground");

                // Sync and location updates are stopped before the services themselves are
                // stopped.
                getChangesService().stopSync();
                locationService.stop();
                stopServices();

            } else {
                AviOnLogger.i(TAG, "is foreground");

                // Services restart and rating info is fetched only on a background-to-foreground
                // change; two foreground calls in a row run startServices once, because the second
                // sees lastAppStatus FOREGROUND.
                if (AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(lastAppStatus)) {
                    startServices();
                }

                if (session.isAuthenticated() && !session.getUser().needEmailVerification()) {
                    getChangesService().startSync();
                    if(AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(lastAppStatus)) {
                        appRatingCoordinator.getRatingInfo();
                    }
                }

                // The countdown check runs on every foreground update, not only after a return
                // from background.
                getCountdownService().checkCountdownForeground();

            }
        }

        // Recorded after the checks above, so the next call compares against this call's state.
        lastAppStatus = mLifecycleHandler.isInBackground() ? AviOnLifecycleHandler.AppStatus.BACKGROUND : AviOnLifecycleHandler.AppStatus.FOREGROUND;
    }

    public String getEnvironment(){
        String environment = null;
        try {
            environment = BuildConfig.ENV_PREFIX;
        } catch (Exception e) {
        }

        return environment;
    }

    public String getVersionName() {
        String versionName = null;
        try {
            versionName = BuildConfig.VERSION_NAME;
        } catch (Exception e) {
        }

        return versionName;
    }

    @Background
    public void updateProductsFromServer(){
        productsManager.updateProductsFromServer();
    }
}
