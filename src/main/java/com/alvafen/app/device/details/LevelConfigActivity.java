/*
 * Edits one numeric level for a device setting chosen by the configType extra, using four preset
 * buttons or a seek bar, and keeps the current value in selectedLevelValuePercentage. afterInject
 * turns configType into boolean mode flags, which setupTitle, afterViews and every handler then
 * read. Save posts a LevelConfiguredEvent carrying both a percentage and a 0–255 form, then closes
 * the screen. For motion sensitivity only, a test mode toggle sends sensor mode and level commands
 * over BLE through the view model. On battery devices the screen first waits for a wake-up event,
 * and a Timer later sets testModeActive false so the toggle turns itself off.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.EmptyMessageResponse;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.LevelConfiguredEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.User;
import com.alvafen.util.WhiteSeekBar;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import static com.alvafen.utilities.ConversionUtils.convertPercentageToValue0to255;
import static com.alvafen.utilities.ConversionUtils.convertValueFrom0to255toPercentage;

@EActivity(R.layout.activity_motion_level)
public class LevelConfigActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface {

    public static String TAG = LevelConfigActivity.class.getSimpleName();
    /**
     * Offset used when clamping the dim level, which is held one below
     * configuredMaxValuePercentage.
     */
    public static int VALUE_1 = 1;
    public static int VALUE_10 = 10;
    public static int VALUE_25 = 25;
    public static int VALUE_50 = 50;
    public static int MAX_VALUE = 100;
    /**
     * Seek bar maximum for ALS closed loop, where the selected value is the raw 0–255 progress
     * rather than a percentage.
     */
    public static int CLOSED_LOOP_MAX_VALUE = 255;
    /**
     * Passed as the Timer delay in onEvent(WakeUpPushEvent). When it elapses, testModeActive is
     * posted false and the observer unchecks the toggle.
     */
    public static int TEST_MODE_DURATION = 115 * 1000;  //115 seconds

    @ViewById(R.id.motion_10)
    protected Button button10;

    @ViewById(R.id.motion_25)
    protected Button button25;

    @ViewById(R.id.motion_50)
    protected Button button50;

    @ViewById(R.id.motion_100)
    protected Button button100;

    @ViewById(R.id.motion_text)
    protected TextView motionTv;

    @ViewById(R.id.level_selection)
    protected SeekBar levelSelection;

    @ViewById(R.id.level_selection_cct)
    protected WhiteSeekBar levelSelectionCCT;

    @ViewById(R.id.motion_level_value)
    protected TextView levelSelected;

    @ViewById(R.id.motion_level_configured)
    protected TextView motionLevelConfigured;

    @ViewById(R.id.motion_level_top)
    protected TextView configuredTopLevel;

    @ViewById(R.id.dim_info_container)
    protected RelativeLayout configuredTopLevelInfoContainer;

    @ViewById(R.id.level_type_name)
    protected TextView levelTypeName;

    @ViewById(R.id.motion_level_default_values)
    protected View motionLevelButtons;

    /**
     * Bound to the same view id as motionLevelConfigured, so both fields refer to one TextView.
     */
    @ViewById(R.id.motion_level_configured)
    protected TextView configuredTopLevelMotion;

    @ViewById(R.id.test_mode_cell)
    protected CustomCellView_ testModeCell;

    @ViewById(R.id.test_mode_container)
    protected View testModeContainer;

    @Extra
    protected ItemLocator itemLocator;

    @Extra
    protected int configuredLevelPercentage;

    /**
     * Upper bound for the dim level. In that mode the slider maximum is this value minus one,
     * unless the value is 1.
     */
    @Extra
    protected int configuredMaxValuePercentage;

    @Extra
    public ConfigType configType = ConfigType.MC_WONG_DIM_LEVEL;

    @Bean
    protected EcoControllerDetailsViewModel ecoControllerDetailsViewModel;

    @Bean
    protected OverlayDialogHelper overlayDialogHelper;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    /**
     * Written only by setLevelValue. It holds a percentage, except in closed loop, where it holds
     * 0–255 progress, and after a CCT change, where it holds the WhiteSeekBar temperature value.
     */
    private int selectedLevelValuePercentage;

    private String title;
    /**
     * Set in afterInject from configType, and at most one is true. For the EVENT_* types all are
     * false, so those types get the default dim-level title and text.
     */
    private boolean isEditingMcWongDimLevel = false;
    private boolean isEditingMcWongMotionLevel = false;
    private boolean isEditingEcoMotionSensitivity = false;
    private boolean isEditingEcoPhotocellSensitivity = false;
    private boolean isEditingAlsClosedLoop = false;

    /**
     * A cancelled java.util.Timer cannot schedule again, so onEvent replaces this instance before
     * each schedule.
     */
    private Timer testModeTimer = new Timer();
    /**
     * True only while a battery-powered test mode is running. The timer thread changes it with
     * postValue, while UI-thread code uses setValue.
     */
    MutableLiveData<Boolean> testModeActive = new MutableLiveData<>(false);

    /**
     * Reacts only to false, which comes from timer expiry, overlay dismissal or a manual
     * toggle-off, and then turns the toggle off. A true value leaves the toggle as it is.
     */
    private Observer<Boolean> testModeTimerObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean testModeActive) {
            if(!testModeActive){
                testModeCell.setToggleStatus(false);
            }
        }
    };

    public enum ConfigType {
        MC_WONG_DIM_LEVEL,
        MC_WONG_MOTION_LEVEL,
        EVENT_1_DIM,
        EVENT_2_DIM,
        EVENT_1_CCT,
        EVENT_2_CCT,
        MOTION_SENSITIVITY,
        PHOTOCELL_SENSITIVITY,
        ALS_CLOSED_LOOP
    }

    /**
     * Highlights only the given button. Views compare by identity here.
     */
    private void changeButtonStateToPressed(Button pressedButton) {
        button10.setSelected(button10.equals(pressedButton));
        button25.setSelected(button25.equals(pressedButton));
        button50.setSelected(button50.equals(pressedButton));
        button100.setSelected(button100.equals(pressedButton));
    }

    /**
     * Sets the label text and the dim-level clamp. Example: max 80 with level 90 gives slider max
     * 79, value 79 and label "79". Max 80 with level 80 also ends at 79. Max 1 keeps both at 1.
     */
    private void configureMotionInfo() {
        motionTv.setText(R.string.light_level_text);

        if(isEditingEcoMotionSensitivity){
            motionTv.setText(R.string.sensitivity_percent);
        }else if(isEditingEcoPhotocellSensitivity){
            motionTv.setText(R.string.sensitivity_percent);
        }else if(isEditingAlsClosedLoop){
            motionTv.setText(R.string.lux_sensitivity);
        }

        configuredTopLevelInfoContainer.setVisibility(isEditingMcWongDimLevel ? View.VISIBLE : View.GONE);
        configuredTopLevel.setVisibility(isEditingMcWongDimLevel ? View.VISIBLE : View.GONE);

        String configured = getString(R.string.motion_configured, "" + (configuredMaxValuePercentage - VALUE_1));
        // Runs for every type so that non-dim modes show their configured level. afterViews calls
        // this method after it has set the closed-loop maximum of 255, so closed-loop progress is
        // applied against that maximum.
        setLevelValue(configuredLevelPercentage);

        if (isEditingMcWongDimLevel) {
            levelSelection.setMax(configuredMaxValuePercentage - VALUE_1);
            if (configuredMaxValuePercentage == configuredLevelPercentage) {
                setLevelValue(configuredLevelPercentage - VALUE_1);
            }
            if (configuredMaxValuePercentage <= configuredLevelPercentage) {
                configured = getString(R.string.motion_configured, "" + (configuredMaxValuePercentage - VALUE_1));
                levelSelection.setMax(configuredMaxValuePercentage - VALUE_1);
                setLevelValue(configuredMaxValuePercentage - VALUE_1);
            }
            // Max minus one would be 0 here, so slider and value stay at 1. This runs last and
            // overrides the branch above.
            if(configuredMaxValuePercentage==VALUE_1){
                configured = getString(R.string.motion_configured, "" + (configuredMaxValuePercentage));
                levelSelection.setMax(configuredMaxValuePercentage);
                setLevelValue(configuredMaxValuePercentage);
            }
        }

        configuredTopLevel.setText(configured);
        configuredTopLevelMotion.setText(getString(R.string.level_disclamer, (configuredMaxValuePercentage + "%")));
    }

    /**
     * Only motion sensitivity can leave the sensor in test mode. AUTO is sent if either the mains
     * toggle is on or battery test mode is active. testModeActive starts as false, so getValue is
     * never null.
     */
    private void finishTestMode(){
        if(isEditingEcoMotionSensitivity){
            boolean cancellingTestMode = testModeCell.getToggleSwitch().isChecked() || testModeActive.getValue();
            if(cancellingTestMode){
                ecoControllerDetailsViewModel.saveModeBLEOnly(ecoControllerDetailsViewModel.getAviId(), BluetoothLeService.EatonSensorMode.AUTO, new EmptyMessageResponse());
            }
        }
    }

    /**
     * For sensitivity types, back or home saves the value. Other types close without posting any
     * event.
     */
    private void onHomePressed() {
        if (isEditingEcoMotionSensitivity || isEditingEcoPhotocellSensitivity) {
            finishTestMode();
            this.onSaveSelected();
        } else {
            backToHome();
        }
    }

    /**
     * Sensitivity types never enter edit mode on change, because back saves them instead. canSave
     * reports this edit mode.
     */
    private void setEditingMode() {
        if (!saveCancelHelper.isInEditMode() && !isEditingEcoMotionSensitivity && !isEditingEcoPhotocellSensitivity) {
            saveCancelHelper.enableEditMode();
        }
    }

    /**
     * A preset is highlighted only when it matches exactly, so 30 leaves all four unselected. The
     * setProgress call reaches the listener with fromUser false, so it does not recurse.
     */
    private void setLevelValue(int level) {
        String levelValue = level + "";
        levelSelected.setText(levelValue);
        levelSelection.setProgress(level);
        selectedLevelValuePercentage = level;

        button10.setSelected(level == VALUE_10);
        button25.setSelected(level == VALUE_25);
        button50.setSelected(level == VALUE_50);
        button100.setSelected(level == MAX_VALUE);
    }

    /**
     * For authenticated test accounts, a long click on the dialog feeds a synthetic
     * WakeUpPushEvent into onEvent, which starts test mode without a device wake-up.
     */
    private void showWakeUpOverlay() {
        View.OnLongClickListener dialogLongClickListener = null;
        if (session.isAuthenticated() && User.getInstance().getCredentials().isTestAccount()) {
            dialogLongClickListener = view -> {
                onEvent(new WakeUpPushEvent(ecoControllerDetailsViewModel.getAviId(), new WakeUpMessageResponse(1, 1, 1, 1, 1)));
                return true;
            };
        }

        overlayDialogHelper.showWakeUpForTestModeDialog(getSupportFragmentManager(), dialogLongClickListener);
    }

    /**
     * While test mode runs, each new level is sent live as a 0–255 value, and the callback is
     * ignored. Mains devices count the checked toggle as running, and battery devices count
     * testModeActive.
     */
    private void updateTestModeValue(int level){
        if(isEditingEcoMotionSensitivity){
            boolean isBlePowered = !isBatteryPowered() && testModeCell.getToggleSwitch().isChecked();
            boolean isBatteryPoweredAndTestModeIsActive = isBatteryPowered() && testModeActive.getValue();
            boolean cancellingTestMode = (isBlePowered || isBatteryPoweredAndTestModeIsActive);
            if (cancellingTestMode) {
                ecoControllerDetailsViewModel.saveMotionValueBLEOnly(ecoControllerDetailsViewModel.getAviId(), convertPercentageToValue0to255(level), (motionMessageResponse, responseCode) -> { });
            }
        }
    }

    /**
     * Mode flags must exist before setupTitle and afterViews read them.
     */
    @AfterInject
    protected void afterInject() {
        isEditingMcWongDimLevel = ConfigType.MC_WONG_DIM_LEVEL.equals(configType);
        isEditingMcWongMotionLevel = ConfigType.MC_WONG_MOTION_LEVEL.equals(configType);
        isEditingEcoMotionSensitivity = ConfigType.MOTION_SENSITIVITY.equals(configType);
        isEditingEcoPhotocellSensitivity = ConfigType.PHOTOCELL_SENSITIVITY.equals(configType);
        isEditingAlsClosedLoop = ConfigType.ALS_CLOSED_LOOP.equals(configType);

        saveCancelHelper.init(this, this, getResources().getString(R.string.save));

        // configureMotionInfo will lower such a level to max minus one. Enabling edit mode here
        // lets that lowered value be saved at once; for example, max 80 with level 90 shows 79 and
        // allows Save.
        if (isEditingMcWongDimLevel && configuredMaxValuePercentage <= configuredLevelPercentage && configuredLevelPercentage != 1) {
            saveCancelHelper.enableEditMode();
        }
    }

    @AfterViews
    protected void afterViews() {
        levelTypeName.setText(title);

        if (isEditingMcWongDimLevel) {
            motionLevelConfigured.setVisibility(View.VISIBLE);
        } else {
            motionLevelConfigured.setVisibility(View.GONE);
        }

        if(isEditingAlsClosedLoop){
            levelSelection.setMax(CLOSED_LOOP_MAX_VALUE);
        }

        motionLevelButtons.setVisibility(isEditingAlsClosedLoop ? View.GONE : View.VISIBLE);

        // Only a starting highlight. configureMotionInfo later calls setLevelValue, which resets
        // the highlight to match the level.
        button100.setSelected(true);
        // In dim-level mode a preset is enabled only when it is strictly below the max. With max
        // 50, only 10 and 25 are enabled, and 100 stays disabled for any max up to 100. Other
        // modes enable all four presets.
        button10.setEnabled((configuredMaxValuePercentage > VALUE_10) || !isEditingMcWongDimLevel);
        button10.setOnClickListener(view -> {
            changeButtonStateToPressed(button10);
            setLevelValue(VALUE_10);
            updateTestModeValue(VALUE_10);
            setEditingMode();
        });
        button25.setEnabled((configuredMaxValuePercentage > VALUE_25) || !isEditingMcWongDimLevel);
        button25.setOnClickListener(view -> {
            changeButtonStateToPressed(button25);
            setLevelValue(VALUE_25);
            updateTestModeValue(VALUE_25);
            setEditingMode();
        });
        button50.setEnabled((configuredMaxValuePercentage > VALUE_50) || !isEditingMcWongDimLevel);
        button50.setOnClickListener(view -> {
            changeButtonStateToPressed(button50);
            setLevelValue(VALUE_50);
            updateTestModeValue(VALUE_50);
            setEditingMode();
        });
        button100.setEnabled((configuredMaxValuePercentage > MAX_VALUE) || !isEditingMcWongDimLevel);
        button100.setOnClickListener(view -> {
            changeButtonStateToPressed(button100);
            setLevelValue(MAX_VALUE);
            updateTestModeValue(MAX_VALUE);
            setEditingMode();
        });

        levelSelection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The McWong types keep the level at 1 or more. The programmatic
                    // setProgress(1) returns to this listener with fromUser false, so it is
                    // ignored.
                    if ((isEditingMcWongDimLevel || isEditingMcWongMotionLevel) && progress < 1) {
                        levelSelection.setProgress(1);
                        progress = 1;
                    }
                    setEditingMode();
                    setLevelValue(progress);
                    updateTestModeValue(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Updates the value on any change, including programmatic ones, using the temperature
        // reading rather than the progress. setLevelValue moves levelSelection, not this bar, so
        // there is no loop.
        levelSelectionCCT.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setEditingMode();
                }
                setLevelValue(levelSelectionCCT.getTemperatureValue());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        configureMotionInfo();
        testModeContainer.setVisibility(isEditingEcoMotionSensitivity ? View.VISIBLE : View.GONE);
        // isBatteryPowered and getAviId read state loaded by this initialize call, and only this
        // mode calls it.
        if(isEditingEcoMotionSensitivity){
            testModeCell.getToggleSwitch().setChecked(false);
            ecoControllerDetailsViewModel.setDoPing(false);
            ecoControllerDetailsViewModel.initialize(itemLocator);

            // On battery, switching on only shows the wake-up overlay, and test mode starts later
            // in onEvent; switching off sends AUTO and stops the timer, but only if test mode was
            // active. On mains, switching on sends TEST_MODE with the current progress at once,
            // and switching off sends AUTO.
            testModeCell.getToggleSwitch().setOnCheckedChangeListener((toggleSwitch, changedStatus) -> {
                if (isBatteryPowered()) {
                    if (changedStatus) {
                        showWakeUpOverlay();
                    }else{
                        boolean cancellingTestMode = testModeActive.getValue();
                        if(cancellingTestMode){
                            ecoControllerDetailsViewModel.saveModeBLEOnly(ecoControllerDetailsViewModel.getAviId(), BluetoothLeService.EatonSensorMode.AUTO, new EmptyMessageResponse());
                            testModeActive.setValue(false);
                            testModeTimer.cancel();
                        }
                    }
                } else {
                    if(changedStatus){
                        ecoControllerDetailsViewModel.saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.TEST_MODE, convertPercentageToValue0to255(levelSelection.getProgress()), new EmptyMessageResponse());
                    }else{
                        ecoControllerDetailsViewModel.saveModeBLEOnly(ecoControllerDetailsViewModel.getAviId(), BluetoothLeService.EatonSensorMode.AUTO, new EmptyMessageResponse());
                    }
                }
            });
        }

        // Bound to the activity lifecycle, so timer posts that arrive after the activity is
        // destroyed are not delivered.
        testModeActive.observe(this, testModeTimerObserver);
    }

    protected void backToHome() {
        unpublishProgress();
        finish();
    }

    @Override
    protected boolean canSave() {
        return saveCancelHelper.isInEditMode();
    }

    public boolean isBatteryPowered() {
        return ecoControllerDetailsViewModel.getItem().getHardwareDescriptor().isBatteryPowered();
    }

    @Override
    public void onBackPressed() {
        onHomePressed();
    }

    /**
     * Test mode may have pushed other levels live, so cancel restores the configured level and
     * AUTO mode on the device before closing.
     */
    @Override
    public void onCancelSelected() {
        if(isEditingEcoMotionSensitivity){
            testModeCell.getToggleSwitch().setChecked(false);
            ecoControllerDetailsViewModel.saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.AUTO, convertPercentageToValue0to255(configuredLevelPercentage), new EmptyMessageResponse());
        }
        backToHome();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupTitle();
        setActionBarTitle(title);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        AviOnLogger.d(TAG, "onDestroy saveModeBLEOnly");
        // Ends test mode on the device and stops the timer, so no expiry is posted after the
        // screen is gone.
        finishTestMode();
        testModeTimer.cancel();
    }

    /**
     * Acts only while the wake-up overlay is showing and the event matches this item. When the
     * TEST_MODE command completes, the handler marks test mode active, starts a new expiry timer
     * and hides the overlay.
     */
    public void onEvent(WakeUpPushEvent event) {
        if (overlayDialogHelper.isShowingDialog()) {
            if (event.belongsTo(ecoControllerDetailsViewModel.getItem()) && isBatteryPowered() && isEditingEcoMotionSensitivity) {
                ecoControllerDetailsViewModel.saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.TEST_MODE, convertPercentageToValue0to255(levelSelection.getProgress()), (response, code) -> {
                    testModeActive.postValue(true);
                    testModeTimer = new Timer();
                    testModeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            testModeActive.postValue(false);
                        }
                    }, TEST_MODE_DURATION);
                    overlayDialogHelper.hideDialog();
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onHomePressed();
                return true;
            case R.id.menu_save:
                this.onSaveSelected();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closed loop holds raw 0–255 progress, so it converts to a percentage for the first field.
     * Other types hold a percentage and convert it to 0–255 for the second field.
     */
    @Override
    public void onSaveSelected() {
        if (isEditingAlsClosedLoop) {
            eventManager.post(new LevelConfiguredEvent(configType, convertValueFrom0to255toPercentage(selectedLevelValuePercentage), selectedLevelValuePercentage, false));
        } else {
            eventManager.post(new LevelConfiguredEvent(configType, selectedLevelValuePercentage, convertPercentageToValue0to255(selectedLevelValuePercentage), false));
        }
        backToHome();
    }

    protected void setupTitle() {
        this.title = getResources().getString(R.string.dim_level);
        if (isEditingMcWongMotionLevel) {
            this.title = getResources().getString(R.string.motion_level);
        } else if (isEditingEcoMotionSensitivity) {
            this.title = getResources().getString(R.string.motion_sensitivity_title);
        } else if (isEditingEcoPhotocellSensitivity) {
            this.title = getResources().getString(R.string.photocell_sensitivity_title);
        } else if(isEditingAlsClosedLoop){
            this.title = getResources().getString(R.string.closed_loop_settings_title);
        }
    }

    /**
     * Must run on the UI thread because setValue is used. Setting false also unchecks the
     * test-mode toggle through the observer.
     */
    @UiThread
    public void onEvent(DismissOverlayEvent event) {
        overlayDialogHelper.hideDialog();
        testModeActive.setValue(false);
    }
}
