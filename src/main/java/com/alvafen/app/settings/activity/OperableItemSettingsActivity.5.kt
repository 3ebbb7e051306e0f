package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.CurrentSettingsComponent
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.InfoDialog_
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.help.HelpDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.viewmodel.GroupSettingsViewModel
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SceneSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.domain.Device
import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem
import com.alvafen.event.Subscriber
import com.alvafen.util.DateUtils
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

/**
 * Activity for configuring settings of an [OperableItem]
 */
@EActivity
open class OperableItemSettingsActivity :
    ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    @Bean
    lateinit var viewModel: SettingsViewModel

    private var canShowDialogs = false
    private var showingInfoView = false
    private var infoDialog: InfoDialog? = null
    private var unclaimFailDialog: PromptDialog? = null

    companion object {
        /**
         * This is lateinit, so logging with it before assignment throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var TAG: String
    }

    /**
     * Configure the screen.
     */
    private fun setupScreen() {
        // Checked in this order, so an item that reports both isDevice and isGroup gets the device
        // title, and anything else gets the scene title.
        when {
            viewModel.isDevice -> {
                setActionBarTitle(getString(R.string.title_edit_device))
            }
            viewModel.isGroup -> {
                setUpHelpActionBar(
                        getString(R.string.title_edit_group),
                        HelpDialog.HelpType.GROUP_SETTINGS)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
            else -> {
                setActionBarTitle(getString(R.string.title_edit_scene))
            }
        }

        if (viewModel.isScene) {
            // Render Scene
            if (viewModel.isScene) {
                (viewModel as SceneSettingsViewModel).sceneAction.observe(this@OperableItemSettingsActivity, Observer {
                    // A null scene action throws here.
                    handleSceneAction(it!!)
                })
            }

            for (section in viewModel.otherSettings) {
                configureSectionForFeatures(section, findViewById<LinearLayout>(R.id.otherSettingsContainer))
            }

            // For scenes, the others title is shown only when otherSettings has entries.
            findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).visibility = if (viewModel.otherSettings.isEmpty()) View.GONE else View.VISIBLE
        } else {
            // Render Scene End

            // Render Device and Group
            if (viewModel.isGroup) {
                (viewModel as GroupSettingsViewModel).groupAction.observe(this@OperableItemSettingsActivity, Observer {
                    // A null group action throws here.
                    handleGroupAction(it!!)
                })
            }

            // The speaker section is only for device-tagged items, and never in scene-member mode.
            if (viewModel.item.typeTag == Item.Tag.DEVICE) {
                // Render device speaker settings on a separate section
                val operableViewModel = (viewModel as OperableItemSettingsViewModel)
                if (operableViewModel.supportsSpeaker()) {
                    if (!operableViewModel.isSceneMemberMode) {
                        configureSectionForFeatures(SettingsViewModel.ScreenFeatures.SPEAKER, findViewById<LinearLayout>(R.id.mainSettingContainer))
                        findViewById<LinearLayout>(R.id.mainSettingContainer).visibility = View.VISIBLE
                    }
                }
            }

            // Group and Device
            run {
                // Ram in the dimmer on top of any group/device that supports color
                if (viewModel.supportedFeaturesForMainSection.isNotEmpty() &&
                    viewModel.item.supportColor() &&
                    (viewModel.isDevice ||
                            viewModel.isGroup && viewModel.supportedFeaturesForMainSection.size > 2)) {
                    // This is added before the main-section loop below, so the dimmer sits above
                    // the feature views in the general container.
                    val dimmerView = CurrentSettingsComponent(this)
                    findViewById<LinearLayout>(R.id.generalSettingsContainer).addView(dimmerView)
                }
                // A non-group item whose main section has both HUE and CCT gets its title replaced
                // by the device help action bar, overriding the title set above.
                if (viewModel.supportedFeaturesForMainSection.contains(SettingsViewModel.ScreenFeatures.HUE)
                    && viewModel.supportedFeaturesForMainSection.contains(SettingsViewModel.ScreenFeatures.CCT)) {
                    if (!viewModel.isGroup) {
                        setUpHelpActionBar(getString(R.string.title_edit_device), HelpDialog.HelpType.DEVICE_SETTINGS_HUECCT)
                        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    }
                }
            }

            findViewById<TextView>(R.id.operableItemTitle).apply {
                text = getString(if (viewModel.isDevice) R.string.device_settings else R.string.group_settings)
                if (viewModel.isGroup) {
                    findViewById<LinearLayout>(R.id.groupSettingsContainer).addView(setupGroupStatus())
                    // Group status is visible only when aviOnApplication.canReachRab() is true.
                    findViewById<LinearLayout>(R.id.groupSettingsContainer).visibility = if (aviOnApplication.canReachRab()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }

            // Render Main Section
            for (section in viewModel.supportedFeaturesForMainSection) {
                configureSectionForFeatures(section, findViewById<LinearLayout>(R.id.generalSettingsContainer))
                // Setting this on every loop pass leaves the title visible only when at least one
                // section exists. The empty case is handled below.
                findViewById<LinearLayout>(R.id.generalSettingsContainerTitle).visibility = View.VISIBLE
            }

            if (viewModel.supportedFeaturesForMainSection.isEmpty()) {
                findViewById<LinearLayout>(R.id.generalSettingsContainerTitle).visibility = View.GONE
            }

            configurePresetForSection(
                viewModel.supportedFeaturesForMainSection,
                findViewById<LinearLayout>(R.id.normalPresetViewContainer),
                findViewById<LinearLayout>(R.id.normalPresetContainer))

            // Render Uncommon Section
            if (!viewModel.isGroup) {
                // Load uncommon settings
                for (section in viewModel.uncommonFeaturesForMainSection) {
                    configureSectionForFeatures(section, findViewById<LinearLayout>(R.id.uncommonSettingsContainer))
                }

                if (viewModel.uncommonFeaturesForMainSection.isEmpty()) {
                    findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).visibility = View.VISIBLE
                }

                configurePresetForSection(
                    viewModel.uncommonFeaturesForMainSection,
                    findViewById<LinearLayout>(R.id.uncommonPresetViewContainer),
                    findViewById<LinearLayout>(R.id.uncommonPresetContainer))
            }

            // Render Others
            if (!viewModel.isSceneMemberMode) {
                for (section in viewModel.otherSettings) {
                    // A section with no element view adds nothing, but still shows the title.
                    val view = createElement(section)
                    view?.let {
                        findViewById<LinearLayout>(R.id.otherSettingsContainer).addView(it)
                    }

                    findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).visibility = View.VISIBLE
                }

                if (viewModel.otherSettings.isEmpty()) {
                    findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).visibility = View.GONE
                }
            } else {
                // In scene-member mode the others section stays hidden even if otherSettings is
                // non-empty.
                findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).visibility = View.GONE
            }
        }

        // Render Advanced Section
        if (!viewModel.isSceneMemberMode) {
            for (section in viewModel.supportedFeaturesForAdvancedSection) {
                configureSectionForFeatures(section, findViewById<LinearLayout>(R.id.advancedSettingsContainer))
                findViewById<LinearLayout>(R.id.advancedSettingsContainerTitle).visibility = View.VISIBLE
            }

            if (viewModel.supportedFeaturesForAdvancedSection.isEmpty()) {
                findViewById<LinearLayout>(R.id.advancedSettingsContainerTitle).visibility = View.GONE
            }
        }

        // The uncommon title, container and presets always end hidden, whatever the block above
        // rendered into them.
        findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).visibility = View.GONE
        findViewById<LinearLayout>(R.id.uncommonSettingsContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.uncommonPresetContainer).visibility = View.GONE

        observePreset()
    }

    private fun showCompleteInfo() {
        if (viewModel.item is Device) {
            // Battery-powered devices get a dismiss-only dialog, and others get refresh and sync.
            infoDialog = InfoDialog_.builder()
                .infoType(if (viewModel.isBatteryPowered) InfoDialog.InfoType.DISMISS else InfoDialog.InfoType.REFRESH_AND_SYNC)
                .title(viewModel.item.name)
                .hardwareDescriptor((viewModel.item as Device).hardwareDescriptor)
                .shouldDisplayCheckUp(false)
                .build()

            infoDialog?.show(supportFragmentManager, "INFO_DIALOG_FRAGMENT_ID")
            showingInfoView = true

            // This activity implements OnDateTimeUpdateEvent, so it receives the fetched date.
            viewModel.fetchDate(this)
        }
    }

    private fun unclaimFail() {
        AviOnLogger.d(TAG, "UnClaim fail, dismiss any overlay and show error dialog")

        // The overlay is dismissed before any early return, so it never stays up after a failed
        // unclaim.
        dismissOverlay()

        // Show the unclaim dialog
        unclaimFailDialog?.let {
            if (!it.isVisible) {
                return
            }
        }

        // No failure prompt is shown while canShowDialogs is false.
        if (canShowDialogs) {
            PromptDialog().apply {
                configure(
                    { _, which ->
                        when (which) {
                            // Positive retries the removal, neutral escalates to force removal,
                            // and cancel does nothing.
                            DialogInterface.BUTTON_POSITIVE -> viewModel.remove()
                            DialogInterface.BUTTON_NEUTRAL -> askForForceRemove()
                        }
                    },
                    R.string.device_not_in_range,
                    R.string.remove_failed,
                    R.string.try_again,
                    R.string.broken_device,
                    R.string.cancel
                )
                show(supportFragmentManager, "com.alvafen.app.device.details.FAIL_REMOVE")
            }
        }
    }

    private fun updateDate() {
        // Sets the device clock to the current time, then re-reads the date whatever the response
        // code, so the shown date reflects the device after the attempt.
        getBLEService().setDate(viewModel.item.aviId, DateUtils.get().now(), object : MessageResponseCallback<MessageResponse>() {
            override fun onMessageEnd(response: MessageResponse?, messageResponseCode: MessageResponseCode?) {
                viewModel.fetchDate(this@OperableItemSettingsActivity)
            }
        })
    }
}
