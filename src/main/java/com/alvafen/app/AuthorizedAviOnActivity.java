/*
 * Base activity for screens that need a signed-in user. It sends unauthenticated users to login.
 * While the app cannot reach the RAB or an active mesh, it shows a no-connection overlay and times
 * how long that overlay stays up. It also keeps the toolbar's connection icon, the connection
 * message and the help header current. In onStart it registers broadcast receivers and binds the
 * countdown service, and onStop undoes both. The isAvailable flag, switched by the lifecycle
 * callbacks, decides whether dialogs may be shown. Bus events arrive through the onEvent methods
 * once onCreate registers this activity with eventManager.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.NoConnectionOverlayDialog;
import com.alvafen.app.common.NoConnectionOverlayDialog_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.countdown.CountdownService;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.help.HelpDialog;
import com.alvafen.app.help.HelpDialog_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.rating.AppRatingCoordinator;
import com.alvafen.bus.BluetoothManagerEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.DeviceNotInAccountFoundEvent;
import com.alvafen.bus.OTICompletedEvent;
import com.alvafen.bus.OTIInProgressEvent;
import com.alvafen.bus.RabStatusUpdatedEvent;
import com.alvafen.bus.UnableToConnectEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.alvafen.util.FabricCustomKeys;
import com.alvafen.util.MenuUtils;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.ScreenUtils;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class AuthorizedAviOnActivity extends AviOnActivity implements Subscriber {

    private static final String                             TAG                           = AuthorizedAviOnActivity.class.getSimpleName();
    /**
     * Fragment tag used to show the overlay, to store it in onSaveInstanceState and to find it
     * again in onRestoreInstanceState, so all three must use the same key.
     */
    private static final String                             NO_CONNECTION_DIALOG_FRAGMENT = "NO_CONNECTION_DIALOG_FRAGMENT";

    //result code for new intent
    public final static int MEMBERS_RESULT_CODE                                           = 890;
    public final static int SCHEDULES_SELECTION_RESULT_CODE                               = 899;

    @Bean
    protected PermissionsHelper permissionsHelper;
    @Bean
    protected PermissionsManager permissionsManager;

    protected BluetoothAdapter mBluetoothAdapter;
    @Bean
    public AviOnSession session;

    @Bean
    protected AppRatingCoordinator appRatingCoordinator;

    @ViewById(R.id.connectionMessage)
    protected ConnectionMessage connectionMessage;

    /**
     * True from the moment the overlay's stopwatch starts until the overlay is dismissed or
     * onPause reports an abort. It picks which outcome gets tracked and keeps one timing from
     * being reported twice.
     */
    private boolean connecting = false;
    /**
     * Subclasses can clear this through setShowOverlay so checkConnection never creates the
     * overlay on their screen. An overlay that already exists is still timed and dismissed.
     */
    private boolean showOverlay = true;
    /**
     * True between onStart/onResume/onResumeFragments and onPause/onStop/onSaveInstanceState.
     * Dialog code checks it so fragments aren't shown while the activity is hidden or its state is
     * already saved.
     */
    private boolean isAvailable = false;
    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;

    private OverlayDialog overlayDialog;
    private ProgressDialog progressDialog;
    protected boolean keepScreenOn = false;
    /**
     * Measures how long the no-connection overlay was visible. The elapsed milliseconds become the
     * last bridge connection time on success, or the duration of an aborted event in onPause.
     */
    private Stopwatch dialogStopwatch = Stopwatch.createUnstarted();
    private NoConnectionOverlayDialog noConnectionDialog = null;

    private String actionBarTitleString;
    private TextView actionBarTitle;
    @ViewById
    public UserMessage userMessage;

    private String menuSaveTitle = "";
    private boolean isShowingHelpDialog = false;

    /**
     * Registered in onStart and unregistered in onStop, so it only runs while the activity is
     * started. Every state change re-runs checkConnection. A DISCONNECTED state also offers to
     * enable Bluetooth, and CONNECTED refreshes the connection indicator.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnection();
            AviOnLogger.d(TAG, "Connection state: " + intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()));
            if (BLEBridge.ConnectionState.DISCONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                AviOnLogger.i(TAG, "getCONNECTION_STATE DISCONNECTED");
                checkForBluetooth();
            }
            if (BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                AviOnLogger.i(TAG, "getCONNECTION_STATE CONNECTED");
                showConnectionType();
            }
        }
    };

    /**
     * One dialog instance is reused for every notification. showNotificationDialog reconfigures it
     * and dismisses any copy already on screen before showing it again.
     */
    private PromptDialog notificationDialog = new PromptDialog();

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    protected EventManager eventManager = new EventManager();

    ///////////////////////////////////////////////////////////////////////////
    // Service Connection
    ///////////////////////////////////////////////////////////////////////////

    protected boolean mBounded;
    private boolean countdownBindRequested = false;
    protected CountdownService countdownService;

    /**
     * countdownService is null until the system calls onServiceConnected, and again after a
     * disconnect, so code that uses it must check mBounded or null first.
     */
    private ServiceConnection mCountdownConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            CountdownService.LocalBinder mLocalBinder = (CountdownService.LocalBinder) service;
            countdownService = mLocalBinder.getCountdownServiceInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            countdownService = null;
        }
    };

    private BroadcastReceiver mOnMessageNotSent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Connectivity changes re-run the same connection check and Bluetooth prompt as a mesh state
     * change.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnection();
            checkForBluetooth();
        }
    };

    /**
     * Set while the system "enable Bluetooth" request is open, so checkForBluetooth doesn't stack
     * a second request. It is cleared when any activity result arrives.
     */
    private boolean isCheckingBLE = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        isCheckingBLE = false;
        // 1000: request to enable Bluetooth
        if (requestCode == 1000 && resultCode == RESULT_CANCELED) {
            // If the user declined to enable Bluetooth, the screen stays open only when the RAB
            // can still be reached or OTAU mode is on. In OTAU mode the prompt is offered again
            // after 4000 ms. In every other case the whole task is closed and super is skipped.
            if (aviOnApplication.canReachRab() || aviOnApplication.isInOTAUMode()) {
                if (aviOnApplication.isInOTAUMode()) {
                    new Handler().postDelayed(() -> checkForBluetooth(), 4000);
                }
            } else {
                AviOnLogger.e(TAG, "onActivityResult: finishAffinity");
                finishAffinity();
                return;
            }
        }
        // Other request codes, and accepted Bluetooth requests, go on to the superclass unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with the Calligraphy library's wrapper, which applies its fonts
        // to views inflated by this activity.
        super.attachBaseContext(new uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper(context));
    }

    /**
     * Runs on the UI thread because it shows and dismisses fragments. First it asks for the
     * location check when Bluetooth is on and the RAB is reachable. It then counts the app as
     * disconnected only if the user is authenticated and the app is not in OTAU mode, not logging
     * out and not in DFU mode, with no active mesh and no reachable RAB.
     */
    @UiThread
    protected void checkConnection() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && aviOnApplication != null &&
            aviOnApplication.canReachRab() && User.isAuthenticated() && permissionsHelper != null) {
            checkForLocationServiceOnRab();
        }
        if (AviOnApplication.getInstance() != null &&
            User.isAuthenticated() &&
            !AviOnApplication.getInstance().isInOTAUMode() &&
            !AviOnApplication.getInstance().isLoggingOut() &&
            !isOnDFUMode() &&
            (getBLEService() == null || !getBLEService().isMeshActive()) &&
            !aviOnApplication.canReachRab()) {
            // First disconnect: create the overlay and start timing. If the overlay already exists
            // but timing stopped, for example after a restore or after onPause aborted it, only
            // the stopwatch is restarted.
            if (noConnectionDialog == null && showOverlay && isAvailable) {
                noConnectionDialog = NoConnectionOverlayDialog_
                    .builder()
                    .build();
                noConnectionDialog.setActivity(this);
                noConnectionDialog.show(getSupportFragmentManager(), NO_CONNECTION_DIALOG_FRAGMENT);
                AviOnLogger.i(TAG, "Show no connection dialog");
                dialogStopwatch.reset();
                dialogStopwatch.start();
                connecting = true;
            } else if (noConnectionDialog != null && !connecting && isAvailable) {
                dialogStopwatch.reset();
                dialogStopwatch.start();
                connecting = true;
            }
        } else if (getFragmentManager() != null && noConnectionDialog != null) {
            try {
                noConnectionDialog.dismiss();
            } catch (IllegalStateException e) {
                AviOnLogger.d(TAG, "Already dismissed dialog");
            } catch (NullPointerException e) {
                AviOnLogger.e(TAG, "noConnectionDialog was already 'null', concurrency issues");
            }
            noConnectionDialog = null;
            // Reads the elapsed time before the stopwatch is reset below. The logged value is the
            // time the overlay was up in this session.
            aviOnApplication.setLastBridgeConnectionTime(dialogStopwatch.elapsed(TimeUnit.MILLISECONDS));
            AviOnLogger.i(TAG, "No connection dialog was active " + aviOnApplication.getLastBridgeConnectionTime() + "(ms)");
            //Track that the connection succeeded
            if (connecting) {
                ConnectionRadarEvent finalEvent = new ConnectionRadarEvent(DateUtils.get().now(), 0, ConnectionRadarEvent.RESULT_SUCCESS, trackEventExecutor.getConnectionInfo());
                trackEventExecutor.trackEventAndResetBridgeInfo(finalEvent);
            }
            dialogStopwatch.reset();
            connecting = false;
        }
    }

    /**
     * Asks the system to turn Bluetooth on when it is off and the RAB can't be reached, or when
     * OTAU mode needs Bluetooth. It does nothing while a request is open or the activity is
     * hidden. The answer comes back through onActivityResult with request code 1000.
     */
    protected void checkForBluetooth() {
        if (!this.isCheckingBLE && isAvailable) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && (!aviOnApplication.canReachRab() || AviOnApplication.getInstance().isInOTAUMode())) {
                Intent enableApp = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableApp, 1000);
                this.isCheckingBLE = true;
            }
            AviOnLogger.i(TAG, "mBluetoothAdapter - init: " + (mBluetoothAdapter != null) + " enabled: " + (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()));
        }
    }

    /**
     * Background tasks that share the serial "checkLocation" run one after another, so overlapping
     * calls from checkConnection don't run the location check at the same time.
     */
    @Background(serial = "checkLocation")
    public void checkForLocationServiceOnRab() {
        AviOnLogger.i(TAG, "checkForLocationServiceOnRab()");
        permissionsHelper.checkForLocation(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the user is redirected to login, before any code reads the user's
        // credentials.
        if (checkUser()) {
            return;
        }
        aviOnApplication.setCurrentActivity(this);

        menuSaveTitle = getString(R.string.menu_save);
        recreateActionBar();

        // Devices without Bluetooth LE close the app unless the account is a test account. Test
        // accounts keep running with only the toast.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            if (!User.getInstance().getCredentials().isTestAccount()) {
                AviOnLogger.e(TAG, "onCreate BLE required: finishAffinity");
                finishAffinity();
            }
        }
        // API levels below 19 are not supported. The task is closed after a toast.
        if (Build.VERSION.SDK_INT < 19) {
            Toast.makeText(this, R.string.os_not_supported, Toast.LENGTH_SHORT).show();
            AviOnLogger.e(TAG, "onCreate kitkat required: finishAffinity");
            finishAffinity();
        }
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter may be null when the device has no Bluetooth, which is why checkConnection
        // and checkForBluetooth check it for null.
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Registered here and unregistered in onDestroy, so bus events reach this activity for its
        // whole lifetime, even while it is stopped.
        eventManager.register(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(
            statusChangedReceiver,
            new IntentFilter(AviOnLifecycleHandler.STATUS_CHANGED));
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and removed in onDestroy. When the app
     * moves from BACKGROUND to another status, the connection indicator is refreshed because the
     * link may have changed while the app was away.
     */
    private final BroadcastReceiver statusChangedReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final AviOnLifecycleHandler.AppStatus status_after_change =
                    (AviOnLifecycleHandler.AppStatus)
                        intent.getSerializableExtra(AviOnLifecycleHandler.STATUS_EXTRA);
                final AviOnLifecycleHandler.AppStatus previous_status =
                    (AviOnLifecycleHandler.AppStatus)
                        intent.getSerializableExtra(AviOnLifecycleHandler.PREVIOUS_STATUS_EXTRA);
                AviOnLogger.i(TAG, "statusChangedReceiver: " + status_after_change);
                if (AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(previous_status)) {
                    showConnectionType();
                }
            }
        };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        eventManager.unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            statusChangedReceiver);
        super.onDestroy();
    }

    /**
     * When Bluetooth turns on, the location permission check runs. When it turns off, the
     * indicator is updated and the user is offered the enable prompt.
     */
    public void onEvent(BluetoothManagerEvent event) {
        AviOnLogger.d(TAG, "BLE state: " + event.isEnable());
        if (event.isEnable()) {
            onBLEActivated();
        } else {
            showConnectionType();
            checkForBluetooth();
        }
    }

    /**
     * After credentials change, products are fetched again and a change sync starts. Any exception
     * is logged and swallowed so the event can't crash the activity.
     */
    public void onEventMainThread(UpdateCredentialsEvent event) {
        try {
            AviOnApplication.getInstance().getProductsManager().updateProductsFromServer();
            getChangesService().startSync();
        } catch (Exception e) {
            AviOnLogger.e(TAG, "error while trying to fetch products and changes after updating credentials");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_ble_rab) {
            showConnectionType();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared before anything else so dialog code reached from here on treats the activity as
        // hidden.
        isAvailable = false;
        if (getWindow() != null) {
            ScreenUtils.keepScreenON(TAG, getWindow(), false);
        }
        super.onPause();
        // Leaving the screen while the overlay timing runs counts as an aborted connection
        // attempt: the event carries the elapsed milliseconds and a null time. connecting is
        // cleared, so the success branch in checkConnection won't report the same attempt.
        if (trackEventExecutor != null && connecting) {
            //Track that it was aborted
            ConnectionRadarEvent finalEvent = new ConnectionRadarEvent(null, dialogStopwatch.elapsed(TimeUnit.MILLISECONDS), ConnectionRadarEvent.RESULT_ABORTED, trackEventExecutor.getConnectionInfo());
            trackEventExecutor.trackEventAndResetBridgeInfo(finalEvent);
            connecting = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);

        // Without a current location the menu is left as inflated.
        if (session.getCurrentLocation() != null) {
            AviOnLogger.d(TAG, "onPrepareOptionsMenu()");
            // ble/rab
            final boolean bleConnected = getBLEService() != null && getBLEService().isMeshActive();
            MenuItem bleRabItem = menu.findItem(R.id.menu_ble_rab);
            MenuItem saveItem = menu.findItem(R.id.menu_save);
            if (bleRabItem != null) {
                // Icon and title priority: a NODE bridge logic first, then safe mode, then plain
                // BLE. When the mesh isn't active, the RAB icon is used. The item's connected flag
                // is true when the mesh is active or the session has a RAB online.
                int icon = (bleConnected) ? R.drawable.ble_selector : R.drawable.rab_selector;
                int title = (bleConnected) ? R.string.menu_ble : R.string.menu_rab;

                if (bleConnected && BLEBridge.LogicType.NODE.equals(getBLEService().getCurrentBLEBridgeLogic())) {
                    icon = R.drawable.node_selector;
                    title = R.string.menu_node;
                } else if (bleConnected && isOnSafeMode()) {
                    icon = R.drawable.safe_mode_selector;
                    title = R.string.menu_safe_mode;
                }
                MenuUtils.updateMenuConnectionType(bleRabItem, bleConnected || session.hasRabOnline(), getResources().getDrawable(icon, getTheme()), getResources().getString(title));
            }
            if (saveItem != null) {
                saveItem.setTitle(menuSaveTitle);
                // canSave returns false in this class, so the save item stays hidden unless a
                // subclass overrides it.
                saveItem.setVisible(canSave());
            }
        }
        return ret;
    }

    /**
     * Without a current location the app never counts as being in DFU mode.
     */
    protected boolean isOnDFUMode() {
        AviOnLogger.v(TAG, "isOnDFUMode() check");
        if (session != null && session.getCurrentLocation() != null) {
            return session.isAllBridgesOnDFU();
        }
        return false;
    }

    public boolean isOnSafeMode() {
        return getBLEService() != null && getBLEService().isOnSafeMode();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the overlay saved in onSaveInstanceState, so checkConnection dismisses that
        // fragment instead of showing a second one.
        noConnectionDialog = (NoConnectionOverlayDialog) getSupportFragmentManager().getFragment(savedInstanceState, NO_CONNECTION_DIALOG_FRAGMENT);
    }

    @Override
    protected void onResume() {
        isAvailable = true;
        if (getWindow() != null) {
            // The screen stays on if the subclass asks for it through keepScreenOn, or if the user
            // has dock mode enabled. onPause always turns it back off.
            ScreenUtils.keepScreenON(TAG, getWindow(), (keepScreenOn || (User.getInstance() != null && User.getInstance().getCredentials() != null && User.getInstance().getCredentials().isDockModeEnabled())));
        }
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        isAvailable = true;
        super.onResumeFragments();
        // Checked again here because the user may have logged out while this screen was in the
        // background.
        if (checkUser()) {
            return;
        }
        checkConnection();
        // The storage prompt is scheduled only once per user state. checkStoragePermission checks
        // the same flag again after its delay.
        if (!UserManager.wasStoragePermissionRequested()){
            checkStoragePermission();
        }
        FabricCustomKeys.setupEmail();
        // Runs the connection check a second time 4000 ms later, so a state that settles after
        // resume is still picked up.
        forceCheckConnection();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cleared before the state is saved, because fragment transactions after this point would
        // fail.
        isAvailable = false;
        try {
            if (noConnectionDialog != null) {
                // putFragment throws IllegalStateException when the overlay isn't attached to this
                // fragment manager. The exception is caught so saving the state still completes.
                getSupportFragmentManager().putFragment(outState, NO_CONNECTION_DIALOG_FRAGMENT, noConnectionDialog);
            }
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        isAvailable = true;
        super.onStart();
        BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.register(this, mOnMessageNotSent);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived);
        registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent mIntent = new Intent(this, CountdownService_.class);
        // bindService returns false if the bind failed. The flag keeps onStop from unbinding a
        // connection that was never made.
        countdownBindRequested = bindService(mIntent, mCountdownConnection, BIND_AUTO_CREATE);
        checkForBluetooth();
    }

    @Override
    protected void onStop() {
        isAvailable = false;
        super.onStop();
        // Unbinds whenever the bind call in onStart succeeded. The flag is reset so a second
        // onStop doesn't unbind twice.
        if (countdownBindRequested) {
            unbindService(mCountdownConnection);
            countdownBindRequested = false;
            mBounded = false;
        }
        // Mirrors the registrations in onStart. Every receiver registered there must be removed
        // here, or it leaks.
        BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.unregister(this, mOnMessageNotSent);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived);
        unregisterReceiver(internetReceiver);
    }

    /**
     * Returns true after starting the login screen and finishing this activity, and callers must
     * return at once. NEW_TASK is needed because the intent is started from the application
     * context.
     */
    private boolean checkUser() {
        // if not authenticated, we return (and will be redirected to login)
        if (!User.isAuthenticated()) {
            AviOnLogger.e(TAG, "checkUser !.isAuthenticated(): finish");
            LoginRegisterActivity_
                .intent(AviOnApplication.getInstance())
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .start();
            finish();
            return true;
        }
        return false;
    }

    /**
     * Runs on a background thread after a 1000 ms delay. The flag is checked again because another
     * screen may have requested the permission during the delay.
     */
    @Background(delay = 1000)
    protected void checkStoragePermission() {
        AviOnLogger.i(TAG, "checkStoragePermission - GENERIC");
        if (!UserManager.wasStoragePermissionRequested()){
            permissionsHelper.checkStoragePermission(this, false, false, true);
        }
    }

    private void forceCheckConnection(){
        // The Handler is created on the UI thread in onResumeFragments, so the delayed check runs
        // there too.
        new Handler().postDelayed(() -> checkConnection(), 4000);
    }

    /**
     * Guards against starting a second migration while one is pending. The migration callback
     * clears it.
     */
    private boolean isMigratingSchedules = false;

    /**
     * Migration runs only when the mesh is active, the screen is visible, the session is ready and
     * no migration is pending. A location with no schedules or no devices is marked as migrated at
     * once, since there is nothing to convert.
     */
    private void checkSchedules() {
        if (getBLEService() != null && getBLEService().isMeshActive() && isAvailable && session.isReady() && !isMigratingSchedules) {
            //Migrate update changes for existing schedules
            AviOnLogger.v(TAG,"schedulesMigration");
            if (!session.getCurrentLocation().isScheduleMigrated() && permissionsManager.isScheduleMigrationAvailable()) {
                if(session.getCurrentLocation().getSchedules() != null && session.getCurrentLocation().getSchedules().size() > 0 && session.getCurrentLocation().getDevices() != null
                    && session.getCurrentLocation().getDevices().size() > 0) {
                    if (overlayDialog == null) {
                        overlayDialog = OverlayDialog_.builder().overlayType(OverlayDialog.OverlayType.SCHEDULE_MIGRATION).build();
                        overlayDialog.show(getSupportFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
                    }
                    isMigratingSchedules = true;
                    this.migrateSchedules();
                } else {
                    schedulesMigrationCompleted();
                }
            }
        }
    }

    /**
     * Runs on a background thread. The callback clears the pending flag, records completion and
     * dismisses the overlay only while the activity is visible.
     */
    @Background
    protected void migrateSchedules() {
        if (User.isAuthenticated()) {
            scheduleAndScenesHelper.migrateAllSchedules((response, code) -> {
                try {
                    isMigratingSchedules = false;
                    schedulesMigrationCompleted();
                    if (isAvailable && overlayDialog != null) {
                        overlayDialog.dismiss();
                    }
                } catch (NullPointerException e) {
                    AviOnLogger.e(TAG, "overlayDialog was not active");
                }
            });
        }
    }

    /**
     * Marks the current location with the app's version name as its migration marker. It then
     * queues a location update change for it and saves the session so the marker persists.
     */
    private void schedulesMigrationCompleted() {
        // check and set status for schedule migration
        if (User.isAuthenticated()) {
            AviOnLogger.d(TAG, "schedulesMigrationCompleted");
            session.getCurrentLocation().setScheduleMigratedOn(aviOnApplication.getVersionName());
            AviOnApplication.getInstance().getChangesService().migrateScheduleLocationUpdateChange(session.getCurrentLocation());
            session.save();
        }
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void recreateActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(null);
            getSupportActionBar().setDisplayOptions(22);
            View toolbarView = getLayoutInflater().inflate(R.layout.avion_toolbar, null);
            getSupportActionBar().setCustomView(toolbarView);

            fixStartPaddingIssue(toolbarView);

            // Assumes the title TextView is the first child of the toolbar layout's RelativeLayout
            // root. A title set before recreation is applied again.
            actionBarTitle = (TextView) ((RelativeLayout) getSupportActionBar().getCustomView()).getChildAt(0);

            if (actionBarTitleString != null && !actionBarTitleString.isEmpty()) {
                actionBarTitle.setText(actionBarTitleString);
            }
        }
    }

    /**
     * The title is also stored so recreateActionBar can restore it after the custom view is
     * replaced.
     */
    public void setActionBarTitle(String title) {
        actionBarTitleString = title;
        if (actionBarTitle != null) {
            actionBarTitle.setText(actionBarTitleString);
        }
    }

    /**
     * The view must already be attached inside a Toolbar, so this is called after setCustomView.
     * All insets are set to zero so the custom view starts at the screen edge.
     */
    public void fixStartPaddingIssue(View toolbarView) {
        Toolbar parent = (Toolbar) toolbarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setContentInsetsRelative(0, 0);
        parent.setContentInsetEndWithActions(0);
        parent.setContentInsetStartWithNavigation(0);
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    public void onBLEActivated() {
        permissionsHelper.checkForLocation(this);
    }

    /**
     * Rapid taps open only one help dialog. The flag is cleared on a background thread 1000 ms
     * later by reEnableHelpDialog.
     */
    private void setHelpFor(HelpDialog.HelpType helpType) {
        if (!isShowingHelpDialog) {
            isShowingHelpDialog = true;
            HelpDialog_.builder().helpType(helpType)
                .build()
                .show(getFragmentManager(), OverlayDialog.OverlayType.TOOLBAR_HELP.toString());

            reEnableHelpDialog();
        }
    }

    @Background(delay = 1000)
    protected void reEnableHelpDialog() {
        isShowingHelpDialog = false;
    }

    public void setNoHelp() {
        findViewById(R.id.avion_mini_header).setOnClickListener(null);
        findViewById(R.id.avion_header_icon_help).setVisibility(View.GONE);
    }

    /**
     * Replaces the toolbar with the help variant that shows the given title. Tapping its header
     * opens help of the given type.
     */
    protected void setUpHelpActionBar(String title, HelpDialog.HelpType helpType) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(null);
            if (getSupportActionBar().getCustomView() != null && getSupportActionBar().getCustomView().findViewById(R.id.avion_full_header) != null) {
                getSupportActionBar().getCustomView().findViewById(R.id.avion_full_header).setVisibility(View.GONE);
            }
            getSupportActionBar().setDisplayOptions(22);
            View toolbarView = getLayoutInflater().inflate(R.layout.avion_toolbar_help, null);
            ((TextView) toolbarView.findViewById(R.id.avion_header_title)).setText(title);
            showHelpInToolBar(helpType, toolbarView);
            getSupportActionBar().setCustomView(toolbarView);

            fixStartPaddingIssue(toolbarView);
        }
    }

    /**
     * A null help type removes the header's click action and hides the help icon. Any other type
     * shows the icon and opens that help on tap.
     */
    public void showHelpInToolBar(HelpDialog.HelpType helpType) {
        if (helpType != null) {
            findViewById(R.id.avion_mini_header).setOnClickListener(view -> setHelpFor(helpType));
            findViewById(R.id.avion_header_icon_help).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.avion_mini_header).setOnClickListener(null);
            findViewById(R.id.avion_header_icon_help).setVisibility(View.GONE);
        }
    }

    /**
     * Only sets the click action on the given toolbar view. Unlike the one-argument version, it
     * leaves the help icon's visibility unchanged.
     */
    public void showHelpInToolBar(HelpDialog.HelpType helpType, View toolbarView){
        toolbarView.findViewById(R.id.avion_mini_header).setOnClickListener(view -> setHelpFor(helpType));
    }

    /**
     * Runs on the UI thread. If the shared dialog is already on screen, it is dismissed and the
     * call retried after 100 ms so the new text is shown. When the dialog isn't shown and the
     * activity is hidden, the message is dropped.
     */
    protected void showNotificationDialog(int title, String message) {
        runOnUiThread(() -> {
            notificationDialog.configure(null, message, title);
            if (!notificationDialog.isAdded() && isAvailable) {
                notificationDialog.show(getSupportFragmentManager(), TAG);
            } else if (notificationDialog.isAdded()) {
                notificationDialog.dismiss();
                new Handler().postDelayed(() -> showNotificationDialog(title, message), 100);
            }
        });
    }

    public void onEvent(OTIInProgressEvent ev) {
        showNotificationDialog(R.string.rab_updating_title, getString(R.string.rab_updating_message, ev.getItem().getName()));
    }

    public void onEvent(OTICompletedEvent ev) {
        showNotificationDialog(R.string.rab_updated_title, getString(R.string.rab_updated_message, ev.getItem().getName()));
    }

    /**
     * A RAB status change can switch the connection path, so it runs the overlay check, the
     * indicator refresh and the Bluetooth prompt in that order.
     */
    public void onEvent(RabStatusUpdatedEvent ev) {
        AviOnLogger.i(TAG, "RabStatusUpdatedEvent");
        checkConnection();
        showConnectionType();
        checkForBluetooth();
    }

    public void onEvent(UnableToConnectEvent ev) {
        if (isAvailable()) {
            showNotificationDialog(R.string.unable_to_connect_title, getString(R.string.unable_to_connect_message));
        }
    }

    /**
     * Only connections reported while the screen is visible trigger the app-rating check, the
     * indicator refresh and any pending schedule migration.
     */
    public void onEvent(ConnectionEvent event) {
        if (isAvailable() && event.isConnected()) {
            AviOnLogger.i(TAG, "ConnectionEvent received, isConnected");
            appRatingCoordinator.checkAppRateStatus(this);
            showConnectionType();
            AviOnLogger.i(TAG, "Connection type: BLE 2");
            checkSchedules();
        }
    }

    /**
     * Shows the mesh style when the mesh is active, the RAB style when only the RAB can be
     * reached, and leaves the message unchanged otherwise. The options menu is rebuilt in all
     * three cases so onPrepareOptionsMenu picks the matching icon.
     */
    public void showConnectionType() {
        if (connectionMessage != null && getBLEService() != null) {
            if (getBLEService().isMeshActive()) {
                connectionMessage.showConnectionType(true, getBLEService().getCurrentBLEBridgeLogic());
            } else if (aviOnApplication.canReachRab()) {
                connectionMessage.showConnectionType(false, getBLEService().getCurrentBLEBridgeLogic());
            }

            supportInvalidateOptionsMenu();

            if (userMessage != null) {
                if (isOnSafeMode()) {
                    userMessage.showSafeModeDetail();
                } else {
                    userMessage.dismiss();
                }
            }
        } else {
            Log.e(TAG, "connectionMessage is NULL");
        }
    }

    /**
     * Subclasses return true to make the save item visible in onPrepareOptionsMenu.
     */
    protected boolean canSave(){return false;}

    /**
     * Shown only while the screen is visible. "Go now" opens the dashboard on its notifications
     * with CLEAR_TOP. "Later" only closes the dialog.
     */
    public void onEvent(DeviceNotInAccountFoundEvent ev) {
        AuthorizedAviOnActivity activity = this;
        if (isAvailable) {
            runOnUiThread(() -> {
                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AvionAlertDialog)
                    .setTitle(R.string.device_found)
                    .setMessage(R.string.device_found_notification_created)
                    .setPositiveButton(R.string.go_now, (dialog1, id) -> DashboardActivity_.intent(activity)
                        .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .startOnNotifications(true)
                        .start())
                    .setNegativeButton(R.string.later, (dialog1, id) -> {
                        //just dismiss
                    })
                    .create();
                // Button colors are set in the show listener because the dialog creates its
                // buttons only when it is shown.
                dialog.setOnShowListener(dialog2 -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.main));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.grey_6));
                });
                dialog.show();
            });
        }
    }

    protected AuthorizedAviOnActivity getActivity() {
        return this;
    }

    public String getMenuSaveTitle() {
        return menuSaveTitle;
    }

    public void setMenuSaveTitle(String menuSaveTitle) {
        this.menuSaveTitle = menuSaveTitle;
    }
    /**
     * Runs on the UI thread. show=true creates an indeterminate dialog and keeps it in
     * progressDialog. show=false dismisses the last one stored, so each hide must follow a show.
     */
    @UiThread
    protected void showProgressDialog(Activity activity, boolean show,String title, String message){
        if (show) {
           progressDialog = ProgressDialog.show(activity, title, message, true);
        } else {
            progressDialog.dismiss();
        }
    }
}
