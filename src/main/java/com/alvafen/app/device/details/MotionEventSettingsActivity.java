/*
 * Lets the user set what a controller's target does during its motion-event phase or its standby
 * phase: power or dim level, white temperature, and how long the phase lasts. afterViews sets up
 * the device and controller view models, attaches listeners, then fills the controls. Values come
 * from transportData when it is present and otherwise from the controller configuration. Power and
 * dim changes go out over BLE at once, and saving posts a TargetConfiguredEvent and finishes.
 * Duration edits open TimeDelayConfigActivity and come back as a TimeDelayConfiguredEvent, which
 * writes into transportData or the configuration.
 */
package com.alvafen.app.device.details;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.OldOperableItemDetailsViewModel;
import com.alvafen.app.common.PresetManager;
import com.alvafen.app.common.PresetType;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.bus.PresetUpdateEvent;
import com.alvafen.bus.TargetConfiguredEvent;
import com.alvafen.bus.TimeDelayConfiguredEvent;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.MotionEventSettingsData;
import com.alvafen.domain.Preset;
import com.alvafen.util.AssociationComponent;
import com.alvafen.util.FontUtils;
import com.alvafen.util.WhiteSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_motion_event_settings)
public class MotionEventSettingsActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface, OperableItemDetailsView, ControllersDetailsView {

    /**
     * Values for the standByAfter extra. isEventTriggered checks only for MOTION_EVENT_SETTING, so
     * any other value is handled as standby.
     */
    public static final int STAND_BY_AFTER = 0;
    public static final int MOTION_EVENT_SETTING = 1;

    @ViewById(R.id.duration_cell)
    protected CustomCellView_ durationCell;

    @ViewById(R.id.associate_component)
    protected AssociationComponent associationComponent;

    @ViewById(R.id.settings_header)
    protected SettingsHeader settingsHeader;

	@ViewById(R.id.power_on_off_dim)
	protected LinearLayout powerOnOffDim;

	@ViewById(R.id.power_on_off)
	protected Button powerOnOffButton;

	@ViewById(R.id.item_dimming)
	protected SeekBar powerOnOffSeekBar;

    @ViewById(R.id.white_item_dimming)
    protected WhiteSeekBar whiteDimming;

    @ViewById(R.id.temp_dim)
    protected LinearLayout tempDimLayout;

    @ViewById(R.id.text_create)
    protected TextView textCreateTv;

    @ViewById(R.id.preset_title)
    protected TextView presetTitle;

    @ViewById(R.id.white_preset_view)
    protected GenericPresetsView genericWhitePresetView;

    /**
     * When non-null, this is the first source for dim, white, delay and full-night values, and
     * delay edits are stored here. With it present, save edit mode is never enabled, and the Up
     * button saves instead.
     */
    @Extra
    protected MotionEventSettingsData transportData;

    @Bean
    protected ControllerDetailsViewModel viewModelController;

    @Extra
    protected ItemLocator controllerLocator;

    @Bean
    protected OldOperableItemDetailsViewModel viewModelDevice;

    @Extra
    protected ItemLocator locator;

    @Bean
    protected PresetManager presetManager;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    /**
     * Chooses the mode (STAND_BY_AFTER or MOTION_EVENT_SETTING), which picks the configuration
     * fields, the title and the posted event kind.
     */
    @Extra
    protected int standByAfter;

    /**
     * Set by enableSaving and by the delay event. The Up button saves only when this is true and
     * transportData is present.
     */
    private boolean hasChanges = false;
    /**
     * Minutes and seconds of the current delay, filled by showDuration and passed to the time
     * picker as its starting selection.
     */
    protected int minuteDelay;
    protected int secondsDelay;

    @AfterViews
    protected void afterViews() {
        // The device view model starts without ping or state read, so the controls show stored
        // configuration values rather than the live device state.
        viewModelDevice.setDoPing(false);
        viewModelDevice.setShouldReadState(false /* do not read state upon initialization. */);
        viewModelDevice.initialize(locator, this);

        viewModelController.setDoPing(false);
        viewModelController.initialize(controllerLocator, this);
        // The header uses the controller item, so the controller view model must be initialized
        // before this line.
        settingsHeader.setSceneMode(true).setDeviceType(viewModelController.getItem().getTypeTag());

        settingsHeader.setItemTitle(viewModelDevice.getName())
                .setItemImage(viewModelDevice.getPictureResource())
                .setItemImageDate(viewModelDevice.getItem().getPictureLastUpdate())
                .setItemImageSelected(true);

        saveCancelHelper.init(this, this, getString(R.string.save));

        enableOnOffButton(true);

        if (viewModelDevice.supportsWhites()) {
            tempDimLayout.setEnabled(true);
            tempDimLayout.setSelected(true);
            whiteDimming.setTemperatureBounds(viewModelDevice.getItem().getWhiteMin(), viewModelDevice.getItem().getWhiteMax());
            // Only user drags change the white value; the later programmatic setTemperatureValue
            // in setupInitialValues also fires this listener with fromUser false.
            whiteDimming.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        viewModelDevice.setWhite(whiteDimming.getTemperatureValue());
                        genericWhitePresetView.setPresetValues(null, (WhiteSeekBar) seekBar, Color.TRANSPARENT);
                        enableSaving();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    genericWhitePresetView.setPresetValues(null, (WhiteSeekBar) seekBar, Color.TRANSPARENT);
                }
            });
        } else {
            genericWhitePresetView.setVisibility(View.GONE);
            tempDimLayout.setVisibility(View.GONE);
            presetTitle.setVisibility(View.GONE);
        }

        powerOnOffButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the model state first, so the BLE power command and refresh both use the
                // new state.
                viewModelDevice.changeDeviceState();
                getBLEService().power(viewModelDevice.getAviId(), viewModelDevice.deviceIsOn());
                enableSaving();
                refresh();
            }
        });
        powerOnOffSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser guard keeps the setProgress call in setupInitialValues from sending
                // a BLE dim or marking changes.
                if (fromUser) {
                    processDimModelChange(progress);
                    enableSaving();
                }
            }
        });
        setActionBarTitle(getString(isEventTriggered() ? R.string.motion_event : R.string.standby_settings));
        // Runs after every listener is attached, which is why the fromUser guards above are
        // needed.
        setupInitialValues();
    }

    /**
     * Records a change. Without transportData it also turns on the helper's edit mode, which
     * canSave reports.
     */
    private void enableSaving() {
        hasChanges = true;
        if (transportData == null) {
            saveCancelHelper.enableEditMode();
        }
    }

    private void enableOnOffButton(boolean flag) {
    	powerOnOffDim.setEnabled(flag);
    	powerOnOffDim.setSelected(flag);
    }

    private String getOnOffText(boolean powerIsOn) {
		return getString(powerIsOn ? R.string.on : R.string.off);
	}

	private boolean isTargetOn() {
     	ControllerConfiguration config = viewModelController.getControllerConfiguration();
		// Precedence is transportData's dim when set, else initial dimming for a motion event,
		// else standby dim. A dim of 0 means off, and 1 or more means on.
		int dim = transportData != null && transportData.getDim() != null ? transportData.getDim() : (isEventTriggered() ? config.getInitialDimming() : config.getStandByDim());
		return dim > 0;
	}

    private void onClickTimeCell(View v) {
		// Does nothing unless the clicked view carries a tag. A motion event uses TIME_DELAY_1
		// without dusk-to-dawn, while standby uses TIME_DELAY_2 and offers the full-night option.
		if ((v != null) && (v.getTag() != null)) {
			TimeDelayConfigActivity.ConfigType configType = TimeDelayConfigActivity.ConfigType.TIME_DELAY_1;
			boolean hasDuskToDawn = !isEventTriggered();
			if (hasDuskToDawn) {
				configType = TimeDelayConfigActivity.ConfigType.TIME_DELAY_2;
			}
			TimeDelayConfigActivity_.intent(getActivity())
                    .hasDuskToDawn(hasDuskToDawn)
                    .configType(configType)
                    .title(getResources().getString(R.string.duration_title))
                    .useHourMinSecFormat(false)
                    .fullNightSelected(transportData != null ? transportData.getFullNightActive() : viewModelController.getItem().getControllerConfiguration().isDuskToDawnActive())
                    .minuteSelected(minuteDelay)
                    .secondSelected(secondsDelay)
                    .isSavingDelayed(transportData == null ? false : true)
                    .start();
		}
	}

    private void setupInitialValues() {
    	ControllerConfiguration config = viewModelController.getControllerConfiguration();
        
    	// Dimmable targets show the seek bar, preset to the chosen dim. Others show only the
    	// on/off button, whose state comes from isTargetOn.
    	if (viewModelDevice.getItem().supportDim()) {
    		int dim = transportData != null && transportData.getDim() != null ? transportData.getDim() : 
    			(isEventTriggered() ? config.getInitialDimming() : config.getStandByDim());
    		
    		powerOnOffSeekBar.setProgress(dim);
    		powerOnOffButton.setVisibility(View.GONE);
    		powerOnOffDim.setVisibility(View.VISIBLE);
    	} else {
            FontUtils.applyFont(powerOnOffButton, FontUtils.Fonts.LIGHT);
    		powerOnOffButton.setVisibility(View.VISIBLE);
    		powerOnOffDim.setVisibility(View.GONE);
    		powerOnOffButton.setSelected(isTargetOn());
    		powerOnOffButton.setText(getOnOffText(isTargetOn()));
    	}

        // Scene items skip the white controls even when whites are supported.
        if (viewModelDevice.supportsWhites() && !Item.Tag.SCENE.equals(viewModelDevice.getItem().getTypeTag())) {
            int whitesValue = transportData != null && transportData.getWhite() != null ? transportData.getWhite() : (isEventTriggered() ? config.getCct() : config.getStandbyCCT());
            whiteDimming.setTemperatureValue(whitesValue);
            // Default CCT presets apply unless the item has a hardware descriptor, in which case
            // that product's presets replace them.
            Set<Preset> presetSet = presetManager.getDefaultPresets(PresetType.CCT);
            if (viewModelDevice.getItem().isHardwareDescriptorable()) {
                presetSet = presetManager.getPresetsForProduct(((HardwareDescriptorable) viewModelDevice.getItem()).getHardwareDescriptor().getProduct(), PresetType.CCT);
            }
            genericWhitePresetView.init(whiteDimming, null, viewModelDevice, true, sortPresets(presetSet), PresetType.CCT);
            genericWhitePresetView.setPresetValues(null, whiteDimming, Color.TRANSPARENT);

            // Hides presets outside the item's range; for example, a minimum of 3000 disables the
            // 2700 preset.
            if (viewModelDevice.getItem().getWhiteMin() > 2700) {
                genericWhitePresetView.disablePreset2700();
            }
            if (viewModelDevice.getItem().getWhiteMax() < 5000) {
                genericWhitePresetView.disablePreset5000();
            }
        }
	}

	public boolean isEventTriggered() {
    	return standByAfter == MOTION_EVENT_SETTING;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
	public void onConfigurationReadStarted() {

	}

	@Override
	public void onConfigurationReadFinished() {

	}

	@Override
	protected boolean canSave() {
		return saveCancelHelper.isInEditMode();
	}

	@Override
	public void onCancelSelected() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up saves only with transportData and recorded changes; otherwise it finishes
				// without posting anything.
				if (transportData != null && hasChanges) {
					onSaveSelected();
				} else {
					backToHome();
				}
				return true;
			case R.id.menu_save:
				onSaveSelected();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    protected void backToHome() {
        finish();
    }

    @Override
	public void onSaveSelected() {
        // A non-dimmable target maps on to 255 and off to 0, while a dimmable one sends the item's
        // current dim, which processDimModelChange keeps up to date.
        int dimValue = viewModelDevice.deviceIsOn() ? 255 : 0;
        if (viewModelDevice.getItem().supportDim()) {
            dimValue = viewModelDevice.getItem().dim();
        }

        // EVENT_1 marks a motion-event target and EVENT_2 a standby target for whoever receives
        // the posted event.
        TargetConfiguredEvent.ControllerEvent event = isEventTriggered() ? TargetConfiguredEvent.ControllerEvent.EVENT_1 : TargetConfiguredEvent.ControllerEvent.EVENT_2;
        eventManager.post(new TargetConfiguredEvent(dimValue, viewModelDevice.getItem().color(), event));
        finish();
	}



    @Override
	public void refresh() {
		// Only the on/off button needs refreshing; the dim seek bar already reflects the user's
		// drag.
		if (!viewModelDevice.getItem().supportDim()) {
	    	powerOnOffButton.setSelected(viewModelDevice.deviceIsOn());
			powerOnOffButton.setText(getOnOffText(viewModelDevice.deviceIsOn()));
    	} 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the time picker shows the delay that onEvent
		// just stored.
		showDuration();
	}

	@UiThread
	protected void processDimModelChange(int dim) {
		// Sends the level to the device, then stores it on the item so onSaveSelected reads the
		// same value.
		getBLEService().dim(viewModelDevice.getAviId(), dim);
		viewModelDevice.getItem().dim(dim);
	}

	/**
	 * Runs on the UI thread half a second after it is called.
	 */
	@UiThread(delay=500)
    protected void showDuration() {
		ControllerConfiguration config = viewModelController.getItem().getControllerConfiguration();
		int delay = 0;
		if (transportData != null) {
			// The delay is in seconds, matching onEvent, which builds it as minute * 60 + second.
			delay = transportData.getDelay();
		} else {
			delay = isEventTriggered() ? config.getDuration() : config.getStandByDuration();
		}

        this.minuteDelay = viewModelController.getMinutesOverHour(delay);
        this.secondsDelay = viewModelController.getSeconds(delay);

		durationCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTimeCell(v);
			}
		});

		String duration = getTimeFormatted(minuteDelay, secondsDelay);
		
		boolean isDuskdawnActive = transportData != null ? transportData.getFullNightActive() : config.isDuskToDawnActive();
		// In standby with dusk-to-dawn active, the label replaces the time. A delay of 0 still
		// shows an empty value.
		if (!isEventTriggered() && isDuskdawnActive ) {
			duration = getString(R.string.dusk_to_dawn);
		}
		durationCell.setValue(delay == 0 ? "" : duration);
    }

	protected String getTimeFormatted(int minuteDelay, int secondsDelay) {
		// Zero-pads both parts, so 5 minutes 7 seconds gives "05:07".
		return String.format("%02d", minuteDelay) + ":" + String.format("%02d", secondsDelay);
	}


	@Override
	public void groupMembersRemoved() {

	}

	@Override
	public void sceneRemoved() {

	}

	@Override
	public void loadViewComponents() {

	}

	@Override
	public void refreshInfo() {

	}

    @Override
    public void refreshColorInfo() {

    }

    @Override
    public void refreshCandlelightInfo() {

    }

    public void onEvent(TimeDelayConfiguredEvent event) {
		// For example, 2 minutes 30 seconds gives 150. This sets hasChanges directly but does not
		// turn on edit mode.
		int delay = event.getMinute() * 60 +  event.getSecond();
        hasChanges = true;
		if (transportData != null) {
			transportData.setDelay(delay);
			transportData.setFullNightActive(event.isFullNight());
		} else {
			ControllerConfiguration config = viewModelController.getItem().getControllerConfiguration();
			// A motion event stores only the duration. The full-night flag is written to the
			// configuration only for standby, but into transportData in either mode.
			if (isEventTriggered()) {
				config.setDuration(delay);

			} else {
				config.setStandByDuration(delay);
				config.setDuskToDawnActive(event.isFullNight());
			}
		}
	}

    /**
     * Copies the set into a new list and sorts it by ascending getOrder, leaving the set
     * unchanged.
     */
    public List<Preset> sortPresets(Set<Preset> set) {
        List<Preset> presetList = new ArrayList<Preset>(set);
        Collections.sort(presetList, new Comparator<Preset>() {

            @Override
            public int compare(Preset f1, Preset f2) {
                return f1.getOrder() - f2.getOrder();
            }
        });
        return presetList;
    }

    /**
     * Picking a preset counts as an unsaved change.
     */
    public void onEvent(PresetUpdateEvent event) {
        enableSaving();
    }
}
