/*
 * Lets the user edit one schedule: its name, its days, a start and end time picked on a dial
 * (which may be tied to sunrise or sunset), an on/off mode from a three-way toggle, and a dim
 * level chosen in a separate activity. A view model holds the schedule being edited, looked up by
 * the hash code passed in as an extra. Every user change is written into the view model and the
 * dial model, then showSaveCancel marks it pending. Save checks days, name and sun settings before
 * asking the view model to create or update the schedule, while an overlay tracks the device
 * update until onSchedulesUpdateCompleted and the overlay-dismiss event decide whether to finish.
 * Cancel puts the original schedule back into the session's location and rebuilds the screen from
 * the times and days captured in afterViews or after a completed save.
 */
package com.alvafen.app.device.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.CheckGroup;
import com.alvafen.app.common.HelpSaveCancelHelper;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.dialview.DialModel;
import com.alvafen.app.common.dialview.DialView;
import com.alvafen.app.device.list.ScheduleListViewModelContext;
import com.alvafen.app.help.HelpDialog;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.DismissOverlayEvent;
import com.alvafen.bus.RetryEvent;
import com.alvafen.bus.ScheduleUpdatedEvent;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AviOnEditText;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.StringUtils;
import com.alvafen.utilities.misc.KeyboardUtils;
import com.google.common.base.Optional;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;
import com.savvyapps.togglebuttonlayout.Toggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_device_schedule)
public class ScheduleConfigurationActivity extends AuthorizedAviOnActivity
        implements CheckGroup.OnSelectItemsListener<Day, CompoundButton>,
        DialModel.DialSelectionListener<Time>, Subscriber, HelpSaveCancelHelper.SaveCancelInterface,
        ScheduleListViewModelContext {
    /**
     * Key of the result extra that carries the chosen dim value back from the dimming activity;
     * onResult reads it.
     */
    public static final String SELECTED_DIMMING_EXTRA = "dimmingValue";
    private static String TAG = ScheduleConfigurationActivity.class.getSimpleName();
    /**
     * Request code that pairs the startForResult call in dimMode with onResult.
     */
    private static final int SELECTED_DIMMING_CODE = 840;

    @Bean
    protected ScheduleConfigViewModel viewModel;

    @Extra
    protected int scheduleHashCode;

    @ViewById(R.id.name_label)
    protected TextView nameLabel;

    @ViewById(R.id.time_label)
    protected TextView timeLabel;

    @ViewById(R.id.days)
    protected DayCheckGroup days;

    @ViewById(R.id.schedule_dial)
    protected DialView dial;

    @ViewById(R.id.random)
    protected ImageButton random;

    @ViewById(R.id.select_dim_mode)
    protected View scheduleDimMode;

    @ViewById(R.id.dim_mode_text)
    protected TextView dimModeText;

    @ViewById(R.id.toggleButtonLayout)
    ToggleButtonLayout toggleButtonLayout;

    @Bean
    protected HelpSaveCancelHelper helpSaveCancelHelper;

    @Bean
    protected OverlayDialogHelper overlayDialogHelper;

    @Bean
    protected ScheduleRepairLauncher scheduleRepairLauncher;

    /**
     * Built in onCreate and reused for the whole activity. It draws the dial and reports user
     * selections back through onDialSelection once registerCallbacks has run.
     */
    private ScheduleDialModel dialModel;
    /**
     * Name captured in afterInject and again when a was-new schedule is saved; a cancel shows it
     * on the label when it is non-empty.
     */
    private String oldName = "";
    /**
     * Set only by showSaveCancel and cleared after a completed update or a cancel. It decides
     * whether cancel simply finishes a was-new schedule and whether save runs or goes straight to
     * ApplyScheduleActivity.
     */
    private boolean hasPendingChanges = false;
    /**
     * Snapshot of start, end and days that a cancel restores. It stays null for a new schedule
     * until its first update completes, so cancel skips the dial restore until then.
     */
    private Time startTime;
    private Time endTime;
    private List<Day> dayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // afterViews and populate call into dialModel, so it has to exist before the views are
        // wired.
        dialModel = new ScheduleDialModel();
        setComponents();
    }

    @Override
    public void refresh() {
    }

    /**
     * Sunrise and sunset types go to the dial model before configure, so the dial is drawn with
     * the current sun settings. Timing is applied only when the view model reports one; a schedule
     * without timing shows just its days and dim text.
     */
    private void populate() {
        dialModel.setSunrise(viewModel.getSelectedSchedule().getSunrise());
        dialModel.setSunset(viewModel.getSelectedSchedule().getSunset());
        dial.configure(dialModel);
        nameLabel.setText(viewModel.getNameLabel());

        if (viewModel.hasTiming()) {
            resetDial();
            populateTiming(false);
        }
        populateDays();
        updateDimValue();
    }

    private void populateDays() {
        days.selectItems(viewModel.getDays());
    }

    /**
     * The sort flag is passed through to getTimeLabel. The first fill uses false; updates after a
     * dial change or an animation use true.
     */
    private void populateTiming(boolean sort) {
        FontUtils.applyFont(timeLabel, FontUtils.Fonts.REGULAR);
        timeLabel.setText(viewModel.getSelectedSchedule().getTimeLabel(getResources(), sort));
    }


    @AfterInject
    protected void afterInject() {
        // Must run before anything reads getSelectedSchedule, including the oldName capture just
        // below.
        viewModel.initialize(this, this.scheduleHashCode);
        helpSaveCancelHelper.init(this.getActivity(), this, HelpDialog.HelpType.SCHEDULE_SETTINGS,
                getString(R.string.title_edit_schedule), null);
        oldName = viewModel.getSelectedSchedule().getName();
    }

    @AfterViews
    protected void afterViews() {
        // A new schedule starts with a non-cancelable name prompt. An empty entry falls back to
        // the hint, so leaving the box blank accepts getNewNameCandidate as the name.
        if (viewModel.isNewSchedule()) {
            setActionBarTitle(getString(R.string.title_new_schedule));
            AviOnEditText inputNameText = new AviOnEditText(this);
            inputNameText.setHint(viewModel.getNewNameCandidate());

            PromptDialog dialog = new PromptDialog();
            dialog.setCancelable(false);
            dialog.configureOkCustomViewWithMessage(getResources().getString(R.string.title_new_schedule),
                    getResources().getString(R.string.new_schedule_subtitle),
                    inputNameText, (dialog1, which) -> {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            viewModel.setName(!inputNameText.getText().toString().equals("") ? inputNameText.getText().toString() : inputNameText.getHint().toString());
                            nameLabel.setText(viewModel.getName());
                            KeyboardUtils.dismissKeyboard(getBaseContext(), inputNameText);
                        }
                    });
            dialog.show(getSupportFragmentManager(), TAG);
            KeyboardUtils.showKeyboard(this.getContext(), inputNameText);
        } else {
            // For an existing schedule, the starting times and days are kept in new Time objects
            // and a new list, which cancel later writes back into the view model.
            startTime = new Time(viewModel.getStartTime());
            endTime = new Time(viewModel.getEndTime());
            dayList = new ArrayList<>(viewModel.getDays());
        }

        // The day buttons must exist before populate selects the schedule's days among them.
        days.addItems(Day.all());


        // Each branch acts only when the mode actually changes, so re-selecting the current toggle
        // does not reset the timing. Left calls random, which itself switches to ON/OFF and
        // replaces the times. Center and right rebuild the times through setOnOffTime. Only OFF
        // disables the dim selector. The dim text is refreshed on every toggle event, and the
        // lambda returns null to satisfy the Unit return type.
        Function3<ToggleButtonLayout, Toggle, Boolean, Unit> listener =
                (toggleButtonLayout, toggledButton, isActive) -> {
                    switch (toggledButton.getId()) {
                        case R.id.toggle_left:
                            if (!viewModel.getOnOffMode().equals(Schedule.OnOffMode.ONOFF)) {
                                viewModel.setOnOffMode(Schedule.OnOffMode.ONOFF);
                                dialModel.setOnOffMode(Schedule.OnOffMode.ONOFF);
                                random();
                                scheduleDimMode.setEnabled(true);
                            }

                            break;
                        case R.id.toggle_center:
                            if (!viewModel.getOnOffMode().equals(Schedule.OnOffMode.ON)) {
                                viewModel.setOnOffMode(Schedule.OnOffMode.ON);
                                dialModel.setOnOffMode(Schedule.OnOffMode.ON);
                                setOnOffTime();
                                scheduleDimMode.setEnabled(true);
                            }

                            break;
                        case R.id.toggle_right:
                            if (!viewModel.getOnOffMode().equals(Schedule.OnOffMode.OFF)) {
                                viewModel.setOnOffMode(Schedule.OnOffMode.OFF);
                                dialModel.setOnOffMode(Schedule.OnOffMode.OFF);
                                setOnOffTime();
                                scheduleDimMode.setEnabled(false);
                            }
                            break;

                    }
                    updateDimValue();
            return null;
        };

        toggleButtonLayout.setOnToggledListener(listener);

        // Shows the stored mode on the toggle. If the layout reports these calls to the listener,
        // the mode checks there make the report a no-op, because the view model already holds that
        // mode. Any mode not listed is shown as the left (ON/OFF) toggle.
        switch (viewModel.getOnOffMode()) {
            case OFF: {
                scheduleDimMode.setEnabled(false);
                toggleButtonLayout.setToggled(R.id.toggle_right, true);
                break;
            }
            case ON: {
                scheduleDimMode.setEnabled(true);
                toggleButtonLayout.setToggled(R.id.toggle_center, true);
                break;
            }
            case ONOFF: {
                scheduleDimMode.setEnabled(true);
                toggleButtonLayout.setToggled(R.id.toggle_left, true);
                break;
            }
            default: {
                scheduleDimMode.setEnabled(true);
                toggleButtonLayout.setToggled(R.id.toggle_left, true);
                break;
            }
        }
        // The mode is written back unchanged and pushed into the dial model before populate
        // configures the dial.
        viewModel.setOnOffMode(viewModel.getOnOffMode());
        dialModel.setOnOffMode(viewModel.getOnOffMode());

        FontUtils.applyFont(dimModeText, FontUtils.Fonts.MEDIUM);

        // Listeners are attached only after populate, so the initial day selection and dial setup
        // reach no listener here and do not mark changes as pending.
        populate();
        registerCallbacks();
    }

    @Override
    protected boolean canSave() {
        return helpSaveCancelHelper.isInEditMode();
    }

    @Click(R.id.preset_day)
    public void dayPreset() {
        onPreset(true);
    }

    @Click(R.id.preset_night)
    public void nightPreset() {
        onPreset(false);
    }

    @Click(R.id.edit_name)
    public void editName() {
        showEditName();
    }

    @Click(R.id.select_dim_mode)
    public void dimMode() {
        // Passes the current dim as a percentage; the chosen value returns through onResult under
        // SELECTED_DIMMING_CODE.
        ScheduleDimmingActivity_.intent(this)
                .dimValuePercentage(getDimAsPercentage())
                .startForResult(SELECTED_DIMMING_CODE);
    }


    @Override
    public void onCancelSelected() {
        // Changes in the view model are dropped first. A schedule that is still new, or that was
        // new and has nothing pending, is simply closed.
        viewModel.cleanChanges();

        if ((viewModel.isNewSchedule()) || (viewModel.wasNewSchedule() && !hasPendingChanges)) {
            finish();
        } else {
            // Writes the untouched original back into the session's current location, then
            // re-initializes the view model from it by hash code.
            session.getCurrentLocation().updateSchedule(viewModel.getOriginalSchedule());
            viewModel.initialize(this, this.scheduleHashCode);

            if (helpSaveCancelHelper.isInEditMode()) {
                helpSaveCancelHelper.disableEditMode();
            }

            if (!oldName.isEmpty()) {
                nameLabel.setText(oldName);
            } else {
                nameLabel.setText(viewModel.getSelectedSchedule().getName());
            }


            // Only runs when a snapshot exists. to and from are read after initSelection, so the
            // animation runs on the restored range, and the snapshot times and days are then
            // written into the freshly initialized view model.
            if (startTime != null && endTime != null) {
                dialModel.setSunrise(viewModel.getSelectedSchedule().getSunrise());
                dialModel.setSunset(viewModel.getSelectedSchedule().getSunset());
                dialModel.initSelection(startTime, endTime);
                int to = dialModel.getTo();
                int from = dialModel.getFrom();
                viewModel.setTiming(startTime, endTime);
                viewModel.setDays(dayList);
                populateDays();
                dialModel.randomAnimation(to, from)
                        .setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                resetDial();
                                populateTiming(true);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
            }

            // Syncs the toggle and dim selector with the restored mode, using the same mapping as
            // afterViews.
            switch (viewModel.getOnOffMode()) {
                case OFF: {
                    scheduleDimMode.setEnabled(false);
                    toggleButtonLayout.setToggled(R.id.toggle_right, true);
                    break;
                }
                case ON: {
                    scheduleDimMode.setEnabled(true);
                    toggleButtonLayout.setToggled(R.id.toggle_center, true);
                    break;
                }
                case ONOFF: {
                    scheduleDimMode.setEnabled(true);
                    toggleButtonLayout.setToggled(R.id.toggle_left, true);
                    break;
                }
                default: {
                    scheduleDimMode.setEnabled(true);
                    toggleButtonLayout.setToggled(R.id.toggle_left, true);
                    break;
                }
            }
            updateDimValue();
            setComponents();
            // The screen now matches the saved schedule, so nothing is pending.
            hasPendingChanges = false;
        }
    }

    @OnActivityResult(SELECTED_DIMMING_CODE)
    protected void onResult(int resultCode, @OnActivityResult.Extra(SELECTED_DIMMING_EXTRA) long selectedDim) {
        // Acts only on RESULT_OK and a different value. Returning the same dim, for example 128
        // when 128 is stored, marks nothing as pending.
        if (resultCode == Activity.RESULT_OK) {
            if (viewModel.schedule.getDimValue().longValue() != selectedDim) {
                viewModel.schedule.setDimValue(selectedDim);
                showSaveCancel();
                updateDimValue();
            }
        }
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Redraws the dial each time the activity's fragments resume.
        dialModel.reDraw();
    }

    private void registerCallbacks() {
        dialModel.setOnDialSelectionListener(this);
        days.setListener(this);
        // The stored timing is cleared before random applies a new preset.
        random.setOnClickListener(v -> {
            viewModel.clearTiming();
            random();
        });
    }

    /**
     * Sun types are set before initSelection so the selection is placed against the current
     * sunrise and sunset.
     */
    private void resetDial() {
        dialModel.setSunrise(viewModel.getSelectedSchedule().getSunrise());
        dialModel.setSunset(viewModel.getSelectedSchedule().getSunset());
        dialModel.initSelection(viewModel.getStartTime(), viewModel.getEndTime());
    }

    /**
     * Forces ON/OFF mode on the toggle, the view model and the dial model. The previous to and
     * from are read before clearSelection so the animation starts from the old range. The dial is
     * reset and the label refreshed again when the animation ends.
     */
    private void random() {
        toggleButtonLayout.setToggled(R.id.toggle_left, true);
        viewModel.setOnOffMode(Schedule.OnOffMode.ONOFF);
        dialModel.setOnOffMode(Schedule.OnOffMode.ONOFF);
        int to = dialModel.getTo();
        int from = dialModel.getFrom();
        dialModel.clearSelection();
        viewModel.setRandomPreset();
        resetDial();
        dialModel.randomAnimation(to, from)
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resetDial();
                        populateTiming(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        showSaveCancel();
    }

    /**
     * Presets need a valid sun configuration. Otherwise exactly one dialog is shown, checked in
     * order: missing location permission, then location services off, then the sun dialog.
     */
    public void onPreset(boolean day) {
        if (viewModel.isSunConfigurationValid()) {
            // Same flow as random: keep the old range for the animation, clear, apply the day or
            // night preset, reset the dial, and mark the change pending.
            int to = dialModel.getTo();
            int from = dialModel.getFrom();
            dialModel.clearSelection();
            if (day) {
                viewModel.setDayPreset();
            } else {
                viewModel.setNightPreset();
            }
            resetDial();
            dialModel.randomAnimation(to, from)
                    .setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            resetDial();
                            populateTiming(true);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
            showSaveCancel();
        } else {
            if (!PermissionsHelper.isLocationPermissionGranted(this)) {
                scheduleAndScenesHelper.showLocationPermissionDialog();
            } else if (!isPhoneLocationIsEnabled()) {
                scheduleAndScenesHelper.showGpsOnDialog();
            } else {
                scheduleAndScenesHelper.showSunDialog();
            }
        }

    }

    /**
     * True when the schedule uses no sunrise or sunset (queried with false), or when the sun
     * configuration is valid. For example, fixed clock times pass even without location.
     */
    private boolean checkSunConfigurationAvailability() {
        return !viewModel.hasSunriseSunset(false) || viewModel.isSunConfigurationValid();
    }

    /**
     * A was-new schedule with pending changes runs save. Without pending changes it opens
     * ApplyScheduleActivity with CLEAR_TOP and closes this screen. For other schedules nothing
     * happens when scheduling is unavailable. An empty day set shows a toast, and a missing name
     * opens the name prompt before the update.
     */
    @Override
    public void onSaveSelected() {
        if (viewModel.wasNewSchedule()) {
            oldName = viewModel.getSelectedSchedule().getName();
            if (hasPendingChanges) {
                save();
            } else {
                ApplyScheduleActivity_.intent(this)
                        .scheduleHashCode(viewModel.getSelectedSchedule().hashCode())
                        .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .start();
                finish();
            }
        } else {
            if (viewModel.isSchedulingAvailable()) {
                if (viewModel.getDays().isEmpty()) {
                    Toast.makeText(this, getString(R.string.schedule_error_no_days), Toast.LENGTH_SHORT).show();
                } else {
                    if (StringUtils.isNullOrEmpty(viewModel.getName())) {
                        AviOnEditText inputNameText = new AviOnEditText(this);
                        inputNameText.setHint(viewModel.getNewNameCandidate());

                        PromptDialog dialog = new PromptDialog();
                        dialog.setCancelable(false);
                        dialog.configureOkCustomViewWithMessage(
                                getResources().getString(R.string.title_new_schedule),
                                getResources().getString(R.string.new_schedule_subtitle),
                                inputNameText, (dialog1, which) -> {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        viewModel.setName(!inputNameText.getText().toString().equals("") ? inputNameText.getText().toString() : inputNameText.getHint().toString());

                                        // The update starts only on the positive button. The
                                        // keyboard is dismissed whichever button closed the
                                        // dialog.
                                        viewModel.createUpdateSchedule();
                                        updateSchedules();


                                    }

                                    KeyboardUtils.dismissKeyboard(getBaseContext(), inputNameText);
                                });
                        dialog.show(getSupportFragmentManager(), TAG);
                        KeyboardUtils.showKeyboard(getContext(), inputNameText);

                    } else if (checkSunConfigurationAvailability()) {
                        viewModel.createUpdateSchedule();
                        updateSchedules();
                    } else {
                        scheduleAndScenesHelper.showSunDialog();
                    }


                }
            }
        }
    }

    /**
     * Scales a dim value stored on a 0–255 scale to a rounded percent: 128 gives 12800 / 255 ≈
     * 50.2, so 50, and 255 gives 100.
     */
    private long getDimAsPercentage() {
        return Math.round((viewModel.schedule.getDimValue().doubleValue() * 100) / 255.0);
    }

    /**
     * A positive dim value is shown as a percent. A zero value, or no schedule, shows the
     * dim_mode_last text.
     */
    private void updateDimValue() {
        if (viewModel.schedule != null) {

            if (viewModel.schedule.getDimValue().longValue() > 0) {
                dimModeText.setText(getString(R.string.dim_level_value, getDimAsPercentage()));
            } else {
                dimModeText.setText(getString(R.string.dim_mode_last));
            }
        } else {
            dimModeText.setText(getString(R.string.dim_mode_last));
        }
    }

    /**
     * Runs on the UI thread. It is called from onCreate and again after a cancel to restore the
     * edit-schedule title, the help action and the up button.
     */
    @UiThread
    protected void setComponents() {
        setUpHelpActionBar(getString(R.string.title_edit_schedule), HelpDialog.HelpType.SCHEDULE_SETTINGS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Applies the same checks as the existing-schedule path of onSaveSelected: scheduling
     * available, at least one day, a name (prompted if missing), then the sun configuration.
     */
    private void save() {
        if (viewModel.isSchedulingAvailable()) {
            if (viewModel.getDays().isEmpty()) {
                Toast.makeText(this, getString(R.string.schedule_error_no_days), Toast.LENGTH_SHORT).show();
            } else {
                if (StringUtils.isNullOrEmpty(viewModel.getName())) {
                    AviOnEditText inputNameText = new AviOnEditText(this);
                    inputNameText.setHint(viewModel.getNewNameCandidate());

                    PromptDialog dialog = new PromptDialog();
                    dialog.setCancelable(false);
                    dialog.configureOkCustomViewWithMessage(
                            getResources().getString(R.string.title_new_schedule),
                            getResources().getString(R.string.new_schedule_subtitle),
                            inputNameText, (dialog1, which) -> {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    viewModel.setName(!inputNameText.getText().toString().equals("") ? inputNameText.getText().toString() : inputNameText.getHint().toString());

                                    viewModel.createUpdateSchedule();
                                    updateSchedules();


                                }

                                KeyboardUtils.dismissKeyboard(getBaseContext(), inputNameText);
                            });
                    dialog.show(getSupportFragmentManager(), TAG);
                    KeyboardUtils.showKeyboard(getContext(), inputNameText);

                } else {
                    if (checkSunConfigurationAvailability()) {
                        viewModel.createUpdateSchedule();
                        updateSchedules();
                    } else {
                        scheduleAndScenesHelper.showSunDialog();
                    }

                }
            }
        }
    }

    /**
     * Leaves edit mode and shows the progress overlay, sized by the number of physical devices in
     * the schedule. The result arrives later through onSchedulesUpdateCompleted.
     */
    @UiThread
    void updateSchedules() {
        helpSaveCancelHelper.disableEditMode();
        overlayDialogHelper.showScheduleEditDialog(
                getSupportFragmentManager(),
                viewModel.getSelectedSchedule().physicalDevices().size());

        AviOnLogger.d(TAG, "Start update schedules");
    }

    /**
     * Used for the ON and OFF modes. The old range is kept for the animation, the selection is
     * cleared in the on/off way, and the view model supplies the on/off timing before the dial is
     * reset.
     */
    private void setOnOffTime() {
        int to = dialModel.getTo();
        int from = dialModel.getFrom();
        dialModel.clearSelectionForOnOff();
        viewModel.setOnOffTiming();
        resetDial();
        dialModel.randomAnimation(to, from)
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resetDial();
                        populateTiming(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        showSaveCancel();
    }

    /**
     * Pre-filled with the current name. Any text is accepted, even empty; an empty name makes the
     * next save ask for one.
     */
    private void showEditName() {
        AviOnEditText inputNameText = new AviOnEditText(this);
        inputNameText.setText(viewModel.getName());

        PromptDialog dialog = new PromptDialog();
        dialog.setCancelable(false);
        dialog.configureOkCustomView(
                getResources().getString(R.string.schedule_name),
                inputNameText, (dialog1, which) -> {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        viewModel.setName(inputNameText.getText().toString());
                        nameLabel.setText(viewModel.getName());
                        showSaveCancel();
                    }

                    KeyboardUtils.dismissKeyboard(getBaseContext(), inputNameText);
                });
        dialog.show(getSupportFragmentManager(), TAG);
        KeyboardUtils.showKeyboard(this.getContext(), inputNameText);
    }

    /**
     * Returns the activity itself, for the keyboard helpers.
     */
    private Context getContext() {
        return this;
    }


    /**
     * Location counts as enabled when either the GPS or the network provider is on. A provider
     * whose state cannot be read counts as off.
     */
    private boolean isPhoneLocationIsEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            // provider state unavailable, treated as disabled
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            // provider state unavailable, treated as disabled
        }
        return gps_enabled || network_enabled;
    }

    /**
     * Only when scheduling is available is the change recorded as pending and the Save button
     * shown; otherwise the edit is kept but nothing is marked.
     */
    private void showSaveCancel() {
        if (viewModel.isSchedulingAvailable()) {
            hasPendingChanges = true;
            helpSaveCancelHelper.setSaveButtonName(getString(R.string.menu_save), false);
        }
    }

    @Override
    public void onSelectedItemsChange(CheckGroup<Day, CompoundButton> checkGroup, List<Day> days) {
        viewModel.setDays(days);
        populateDays();
        showSaveCancel();
    }

    @Override
    public void onRetryScheduleComplete(Set<Long> addDevicesFailedIds) {
        AviOnLogger.e(TAG, "onRetryScheduleComplete, failedIds size " + addDevicesFailedIds.size());
        onSchedulesUpdateCompleted(addDevicesFailedIds);
    }

    @Override
    public void onDialSelection(Time startTime, Time endTime, SunsetSunriseType sunrise, SunsetSunriseType sunset) {
        viewModel.setTiming(startTime, endTime);
        viewModel.getSelectedSchedule().setSunrise(sunrise);
        viewModel.getSelectedSchedule().setSunset(sunset);
        dialModel.setSunrise(sunrise);
        dialModel.setSunset(sunset);
        populateTiming(true);
        showSaveCancel();
    }


    @UiThread
    public void close() {
        eventManager.post(new ScheduleUpdatedEvent());
        finish();
    }

    /**
     * Handles only retries from the schedule-edit overlay. The overlay is shown again, sized by
     * the last failed ids, and the mesh is restarted. On success the failed items are processed
     * again; on failure the overlay finishes with the failure count and one item name.
     */
    public void onEvent(RetryEvent event) {
        AviOnLogger.e(TAG, "RetryEvent received");

        if (OverlayDialog.OverlayType.SCHEDULE_EDITION.equals(event.getOverlayType())) {
            overlayDialogHelper.showScheduleEditDialog(getSupportFragmentManager(), viewModel.getLastFailedIds().size());
            scheduleRepairLauncher.restartMesh((success) -> {
                if (success) {
                    viewModel.processFailedOperableItems();
                } else {
                    String anItemName = viewModel.getAnItemName();
                    overlayDialogHelper.processCompleted(viewModel.getLastFailedIds().size(), anItemName);
                }
                return null;
            });
        }
    }

    @Override
    public void onSchedulesUpdateCompleted(Set<Long> failedIds) {
        AviOnLogger.e(TAG, "onSchedulesUpdateCompleted, failedIds size " + failedIds.size());
        if (failedIds != null && failedIds.size() > 0) {
            Long anItemId = failedIds.iterator().next();
            String name = "";

            Optional<Item> item = viewModel.getSelectedSchedule().getLocation().findItem(anItemId.longValue());
            if (item.isPresent()) {
                name = item.get().getName();
            }
            overlayDialogHelper.processCompleted(failedIds.size(), name);
        } else {
            overlayDialogHelper.processCompleted(0);
        }

        hasPendingChanges = false;

        // Moves the hash code to the selected schedule, or to the original one for a was-new
        // schedule, so that initialize below finds the saved schedule.
        scheduleHashCode = viewModel.getSelectedSchedule() != null ? viewModel.getSelectedSchedule().hashCode() : scheduleHashCode;

        if (viewModel.wasNewSchedule()) {
            scheduleHashCode = viewModel.getOriginalSchedule().hashCode();

            // Takes a fresh snapshot so that a later cancel restores the just-saved times and
            // days.
            startTime = new Time(viewModel.getStartTime());
            endTime = new Time(viewModel.getEndTime());
            dayList = new ArrayList<>(viewModel.getDays());
        }

        // Re-initializes with the extra true flag, then posts UpdatedModelEvent.
        viewModel.initialize(this, this.scheduleHashCode, true);

        eventManager.post(new UpdatedModelEvent());
    }

    /**
     * After the overlay hides, a was-new schedule keeps the screen open with the save button
     * renamed to Apply; any other schedule closes the activity, if it is still attached.
     */
    public void onEvent(DismissOverlayEvent event) {
        overlayDialogHelper.hideDialog(new OverlayDialogHelper.DialogCallback() {
            @Override
            public void onFinish() {
                if (viewModel.wasNewSchedule()) {
                    helpSaveCancelHelper.setSaveButtonName(getString(R.string.menu_apply), true);
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Only logs the connection state; the screen does not change.
     */
    @Override
    public void onEvent(ConnectionEvent event) {

        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.menu_save: {
                onSaveSelected();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }


}
