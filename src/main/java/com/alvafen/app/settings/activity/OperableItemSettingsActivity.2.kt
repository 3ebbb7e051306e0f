package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import com.alvafen.R
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.common.CompleteDimming
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.CompletePresetsView.COLOR_MODE
import com.alvafen.app.device.details.TrimmingActivity_
import com.alvafen.app.settings.common.CandlelightComponent
import com.alvafen.app.settings.common.OperableItemMenuButton
import com.alvafen.app.settings.common.SpeakerSettingsComponent
import com.alvafen.app.settings.common.TrimSectionComponent
import com.alvafen.app.settings.model.MenuAction
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel.ScreenFeatures
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.event.Subscriber
import com.alvafen.util.CustomSeekBar.DIM_MODE
import com.alvafen.util.HaloUtils
import com.alvafen.util.showHaloDownloadDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

/**
 * Settings screen for an item that can be operated: it builds one view per screen feature and
 * routes menu taps, the unclaim flow, dialog clicks and date/time updates.
 */
@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(),
    UnclaimInterface,
    DialogInterface.OnClickListener,
    OnDateTimeUpdateEvent,
    Subscriber {

    @Bean
    lateinit var viewModel: SettingsViewModel

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    private val HUE_VAL_MAX: Int
    private val DIMMING_VAL_MAX: Int
    private val SATURATION_VAL_MAX: Int

    private lateinit var speakerSettingsView: SpeakerSettingsComponent

    /**
     * Create the view element for a feature
     * @param features : The feature to create the view for
     * @return View element to be placed on list
     */
    private fun createElement(features: ScreenFeatures): View? {
        // Each slider branch calls its observeX() before building its view, so the view-model
        // observer for that feature is registered when the view appears.
        if (features == ScreenFeatures.DIM) {
            observeDimming()
            // The slider range is 0..DIMMING_VAL_MAX, and it is enabled only when the item may be
            // controlled.
            return CompleteDimming(this, DIM_MODE.MODE_DIM, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.dimmingObservable)
                .build()
        } else if (features == ScreenFeatures.CANDLELIGHT) {
            observeCandlelight()
            return CandlelightComponent(this)
                .observe(viewModel.candlelightObservable)
        } else if (features == ScreenFeatures.TRIM) {
            observeTrim()
            val view: TrimSectionComponent = TrimSectionComponent(this).build(viewModel.item)
            view.observe(viewModel.trimObservable)
            // Any menu action from the trim section opens the trimming screen; the action's value
            // is ignored.
            view.menuAction.observe(this) { goToTrimConfig() }
            return view
        } else if (features == ScreenFeatures.CCT) {
            observeCCT()
            // CCT takes its range from the item's own whiteMin..whiteMax rather than starting at
            // 0.
            val view = CompleteDimming(
                this,
                DIM_MODE.MODE_CCT,
                permissionsManager.isControlAvailable(viewModel.item)
            )
                .setMode(viewModel.whiteMax, viewModel.whiteMin)
                .observe(viewModel.cctObservable)
                .observeColorMode(viewModel.currentColorModeObservable)
                .build()
            return view
        } else if (features == ScreenFeatures.R) {
            observeRValue()
            return CompleteDimming(this, DIM_MODE.MODE_R_VALUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.rValueObservableItem)
                .observeColorMode(viewModel.currentColorModeObservable)
                .build()
        } else if (features == ScreenFeatures.G) {
            observeGValue()
            return CompleteDimming(this, DIM_MODE.MODE_G_VALUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.gValueObservableItem)
                .observeColorMode(viewModel.currentColorModeObservable)
                .build()
        } else if (features == ScreenFeatures.B) {
            observeBValue()
            return CompleteDimming(this, DIM_MODE.MODE_B_VALUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.bValueObservableItem)
                .observeColorMode(viewModel.currentColorModeObservable)
                .build()
        } else if (features == ScreenFeatures.W) {
            observeWValue()
            return CompleteDimming(this, DIM_MODE.MODE_W_VALUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(DIMMING_VAL_MAX, 0)
                .observe(viewModel.wValueObservableItem)
                .build()
        } else if (features == ScreenFeatures.SATURATION) {
            observeSaturation()
            return CompleteDimming(this, DIM_MODE.MODE_SATURATION, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(SATURATION_VAL_MAX, 0)
                .observe(viewModel.saturationObservable)
                .build()
        } else if (features == ScreenFeatures.HUE) {
            observeHue()
            return CompleteDimming(this, DIM_MODE.MODE_HUE, permissionsManager.isControlAvailable(viewModel.item))
                .setMode(HUE_VAL_MAX, 0)
                .observe(viewModel.hueObservable)
                .build()
        } else if (features == ScreenFeatures.GROUPS) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.GROUPS)
                .also {
                    // The `!!` throws on a null emission, so menuAction must only ever carry a
                    // non-null MenuAction.
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.GROUPS_MEMBERS) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.GROUPS_MEMBERS)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SCENES) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.SCENES)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SCHEDULES) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.SCHEDULES)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }

        } else if (features == ScreenFeatures.COUNTDOWN) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.COUNTDOWN)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SCENE_MEMBER) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.SCENE_MEMBER)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SCENE_TRANSITION) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.SCENE_TRANSITION)
                .also {
                    val cb: (MenuAction?) -> Unit = { action -> handleMenuAction(action!!) }
                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.HALO_VIEW_APP_SUPPORT) {
            return OperableItemMenuButton(this)
                .setType(ScreenFeatures.HALO_VIEW_APP_SUPPORT, viewModel.haloAppName)
                .also {
                    val cb: (MenuAction?) -> Unit = {
                        val packageName = HaloUtils.getHaloPackageName(viewModel.item)
                        if (packageName != null) {
                            if (HaloUtils.hasHaloApp(packageName, packageManager)) {
                                // Any launch failure, including a null launch intent, is recorded
                                // and shown as a toast instead of crashing the screen.
                                try {
                                    val intent = packageManager.getLaunchIntentForPackage(packageName)
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    // Only the message of the caught exception is kept, wrapped in
                                    // an InterruptedException with an "error_starting_halo_app"
                                    // prefix.
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(InterruptedException("error_starting_halo_app${e.message}"))
                                    Toast.makeText(
                                        this,
                                        getString(R.string.halo_view_error_open_message),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                // Halo app not installed: offer its download link when the product has one
                                val hwUtils = HardwareDescriptorUtils()
                                // This cast is outside the try block, so an item that is not
                                // HardwareDescriptorable throws here.
                                hwUtils.init(viewModel.item as HardwareDescriptorable)
                                val externalLink = hwUtils.product?.externalLink
                                // This branch also covers a missing product, since `product?.`
                                // yields null as well.
                                if (externalLink == null) {
                                    val exception = InterruptedException("external_link_error")
                                    FirebaseCrashlytics.getInstance().recordException(exception)
                                    Toast.makeText(
                                        this,
                                        getString(R.string.halo_view_error_open_message),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    showHaloDownloadDialog(
                                        packageName,
                                        externalLink.name,
                                    )
                                }
                            }
                        }
                    }

                    it.menuAction.observe(this, cb)
                }
        } else if (features == ScreenFeatures.SPEAKER) {
            // This is the only place speakerSettingsView is assigned. Reading it before the
            // SPEAKER element has been created throws UninitializedPropertyAccessException.
            speakerSettingsView = SpeakerSettingsComponent(this).observe(viewModel.speakerObservableItem)
            // The view is assigned and given its callback before observeSpeaker(), so the observer
            // finds the component ready.
            speakerSettingsView.callback = SpeakerSettingsCallback()
            observeSpeaker()
            return speakerSettingsView
        }
        // Features with no view of their own, such as COLOR, RGB or RGBW, yield null, and callers
        // must skip them.
        return null
    }

    /**
     * Maps a feature to the preset color mode. Any feature not listed falls back to COLOR.
     */
    private fun featureToColorMode(features: ScreenFeatures): COLOR_MODE {
        return when (features) {
            ScreenFeatures.CCT -> COLOR_MODE.WHITE
            ScreenFeatures.COLOR -> COLOR_MODE.COLOR
            ScreenFeatures.HUE -> COLOR_MODE.HUE
            ScreenFeatures.HSLCCT -> COLOR_MODE.HSLCCT
            ScreenFeatures.RGB -> COLOR_MODE.RGB
            ScreenFeatures.RGBW -> COLOR_MODE.RGBW
            else -> COLOR_MODE.COLOR
        }
    }

    private fun forceOTA() {
        val service: BluetoothLeService = getBLEService()
        // Starts an OTA update over BLE for this item's aviId.
        service.ota(viewModel.item.aviId)
    }

    /**
     * Open trimming activity
     */
    private fun goToTrimConfig() {
        // Opens trimming for this item's controller and device, always with lowTrimConfiguration
        // set to false.
        TrimmingActivity_.intent(this)
            .controllerLocator(viewModel.item.locator)
            .deviceId(viewModel.item.aviId)
            .lowTrimConfiguration(false)
            .start()
    }

    private fun groupMembersRemoved() {
        // Closes the generic dialog at once once the members are removed.
        overlayDialogHelper.hideGenericDialogImmediate()
    }
}
