/*
 * Backs the settings screen of one light, group or scene. init loads the item from the repository,
 * and fillLiveDataItem turns its state into one LiveData per control. The screen's slider and
 * preset callbacks write the item back, save it, post bus events and, for user changes, send
 * commands through BLEService. The lastXSent fields keep the last value sent on each channel, so a
 * repeated identical slider value reaches the hardware once. The companion's build picks the
 * group, scene or plain subclass from the stored item's type, and can swap the item for its copy
 * inside a scene being edited. init, or build, must run before any other member, because item,
 * liveDataItem and the repository are lateinit.
 */
package com.alvafen.app.settings.viewmodel

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log

import androidx.core.graphics.ColorUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.command.ColorMode
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.LumenPresetManager
import com.alvafen.app.common.UnClaimProcess
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.common.ViewModel
import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper
import com.alvafen.app.favorites.FavoriteManager
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.activity.OperableItemSettingsActivity
import com.alvafen.app.settings.event.ItemUpdatedEvent
import com.alvafen.app.settings.event.PowerStatusChangeEvent
import com.alvafen.app.settings.model.CandlelightViewDataItem
import com.alvafen.app.settings.model.CurrentColorModeItem
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.ItemViewData
import com.alvafen.app.settings.model.GroupAction
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.app.settings.model.MenuAction
import com.alvafen.app.settings.model.OneTimeEvent
import com.alvafen.app.settings.model.SceneAction
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.app.settings.model.SpeakerViewDataItem
import com.alvafen.app.settings.model.TrimViewDataItem
import com.alvafen.app.settings.repository.OperableItemRepository
import com.alvafen.app.settings.repository.OperableItemRepository_
import com.alvafen.app.settings.viewmodel.viewevents.CCTViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.CandlelightViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.DimmingViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.HueViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.PresetViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.RGBWViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.SaturationViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.SpeakerViewEvents
import com.alvafen.app.settings.viewmodel.viewevents.TrimViewEvents
import com.alvafen.bus.OnChangeColorEvent
import com.alvafen.bus.SceneEditEvent
import com.alvafen.bus.UpdatedOperationEvent
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.LumenPreset
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Preset
import com.alvafen.domain.Product
import com.alvafen.domain.Scene
import com.alvafen.domain.SceneMember
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.persistence.FirmwareManager
import com.alvafen.util.CustomSeekBar
import com.alvafen.util.DateUtils
import com.alvafen.util.PictureMapper
import com.alvafen.utilities.ConversionUtils
import com.alvafen.utilities.misc.ColorsUtils
import com.google.common.collect.Lists

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * Implements every slider, preset and speaker callback interface, so the screen can hand this one
 * object to all its controls. build returns a configured subclass instance.
 */
@EBean
open class SettingsViewModel : ViewModel(),
        DimmingViewEvents,
        HueViewEvents,
        CCTViewEvents,
        SaturationViewEvents,
        RGBWViewEvents,
        CandlelightViewEvents,
        PresetViewEvents,
        TrimViewEvents,
        SpeakerViewEvents {

    /**
     * Instance bus for this screen: power, colour and operation-update events are posted here. It
     * is separate from the companion's staticEventManager, from which build reads the sticky
     * scene-edit event.
     */
    var eventManager = EventManager()

    @Bean
    lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper
    @Bean
    lateinit var permissionsManager: PermissionsManager

    @Bean protected lateinit var unClaimProcess: UnClaimProcess<Device>

    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @Bean
    lateinit var firmwareManager: FirmwareManager

    @Bean
    lateinit var favoriteManager: FavoriteManager

    /**
     * Set by init from the repository singleton. Every update path persists the item through it
     * with updateItem.
     */
    lateinit var operableItemRepository: OperableItemRepository

    /**
     * Replaced with a new, empty MutableLiveData on each init, so fillLiveDataItem then builds a
     * fresh ItemViewData instead of refilling the old one.
     */
    lateinit var liveDataItem: MutableLiveData<ItemViewData>
    /**
     * Set by build. isSceneMemberMode is true when a scene locator is passed, and
     * inSceneModeCreated when that scene is found. sceneModified holds the scene taken from the
     * sticky edit event.
     */
    var inSceneModeCreated: Boolean = false
    var isSceneMemberMode: Boolean = false
    var sceneModified: Scene? = null
    /**
     * Output location chosen by requestPicture; changePicture stores its string form as the item's
     * picture id.
     */
    private var requestedPictureUri: Uri? = null
    /**
     * Appended to by getSupportedFeatures, and by getSupportedFeaturesForMainSection for the
     * external-link entry; getOtherSettings reads it back.
     */
    var featureList = arrayListOf<ScreenFeatures>()
    var notSupportedFeatureList = arrayListOf<ScreenFeatures>()

    /**
     * The item the screen edits. build may replace it with the scene member's copy, whose
     * operations come from the scene.
     */
    lateinit var item: OperableItem

    @Bean protected lateinit var hardwareDescriptorUtils: HardwareDescriptorUtils

    /**
     * Every control or menu row the screen can show; the feature methods return lists of these to
     * decide which sections appear.
     */
    enum class ScreenFeatures {
        DIM,
        CANDLELIGHT,
        COLOR,
        CCT,
        HUE,
        RGB,
        HSLCCT,
        RGBW,
        R,
        G,
        B,
        W,
        SATURATION,
        POWER,
        DEVICE,
        GROUPS,
        GROUPS_MEMBERS,
        SCENES,
        SCHEDULES,
        COUNTDOWN,
        TRANSITION,
        MEMBER,
        SCENE_MEMBER,
        SCENE_TRANSITION,
        TRIM,
        LUMEN,
        HALO_VIEW_APP_SUPPORT,
        SPEAKER;
    }

    /**
     * Last value sent to the hardware on each channel, -1 before the first send. A user change is
     * sent only when it differs, so a slider reporting 120 twice sends one dim command. Switching
     * colour mode resets the other mode's fields to -1, so that mode's next value is sent even if
     * it is unchanged.
     */
    private var lastDimSent = -1
    private var lastWhiteCttSent = -1
    private var lastRedSent = -1
    private var lastGreenSent = -1
    private var lastBlueSent = -1
    private var lastRgbWhiteSent = -1
    private var lastHueSent = -1
    private var lastSaturationSent = -1
    private var lastHueCttSent = -1

    /**
     * One LiveData per control. fillLiveDataItem creates each one on first use; afterwards it
     * posts only when the held value differs from the item, so observers are not redrawn on every
     * refresh.
     */
    var dimmingObservableItem = MutableLiveData<DimmingViewDataItem>()
    var rObservableItem = MutableLiveData<DimmingViewDataItem>()
    var gObservableItem = MutableLiveData<DimmingViewDataItem>()
    var bObservableItem = MutableLiveData<DimmingViewDataItem>()
    var wObservableItem = MutableLiveData<DimmingViewDataItem>()
    var cctObservableItem = MutableLiveData<DimmingViewDataItem>()
    var hueObservableItem = MutableLiveData<DimmingViewDataItem>()
    var candlelightObservableItem = MutableLiveData<CandlelightViewDataItem>()
    var saturationObservableItem = MutableLiveData<DimmingViewDataItem>()
    var currentColorModeObservableItem = MutableLiveData<CurrentColorModeItem>()
    var presetSelectedObservable = MutableLiveData<PresetViewDataItem>()
    var trimObservableItem = MutableLiveData<TrimViewDataItem>()
    var groupStatusObservableItem = MutableLiveData<DimmingViewDataItem>()
    var speakerObservableItem = MutableLiveData<SpeakerViewDataItem>()

    /**
     * Copies the item's state into the screen's LiveData. Each section runs only when the item
     * supports that control. Colour channels are published only while the item is in the matching
     * colour mode; for example, R, G and B stay unposted while the item is in WHITE mode.
     */
    fun fillLiveDataItem(item: OperableItem) {
        // Reuses the ItemViewData already held, refilled in place, or builds one on the first
        // call.
        val itemViewData = if (liveDataItem.value == null) {
            ItemViewData().fill(item)
        } else {
            liveDataItem.value?.fill(item)
        }

        // Favourite state is read from the favourite manager for the current location, not from
        // the item itself.
        itemViewData?.let {
            it.isFavorite = favoriteManager.isFavorite(session.currentLocation, item.aviId)
        }
        liveDataItem.postValue(itemViewData)

        if (item.supportColor()) {
            // postValue delivers later on the main thread, so value can still read null right
            // after this call. A second fill before delivery therefore builds a new item again.
            if (currentColorModeObservableItem.value == null) {
                val currentColorModeItem = CurrentColorModeItem(item.colorMode(), item.isCandlelightActive)
                currentColorModeObservableItem.postValue(currentColorModeItem)
            } else {
                currentColorModeObservableItem.value?.let {
                    // Only a change of colour mode or candlelight state is posted, so identical
                    // values do not notify observers.
                    if (it.colorModeItem != item.colorMode() || it.isCandlelightActive != item.isCandlelightActive) {
                        it.updateValue(item.colorMode(), item.isCandlelightActive)
                        currentColorModeObservableItem.postValue(it)
                    }
                }
            }
        }

        if (item.supportDim()) {
            if (dimmingObservableItem.value == null) {
                val dimmingItem = DimmingViewDataItem()
                dimmingItem.updateValue(item.dim(), item.isOn, item.hasMixedDim())
                dimmingObservableItem.postValue(dimmingItem)
            } else {
                dimmingObservableItem.value?.let {
                    if (it.dimming != item.dim() || it.powerOnOff != item.isOn || it.dimmingGroupIsMixed != item.hasMixedDim()) {
                        it.updateValue(item.dim(), item.isOn, item.hasMixedDim())
                        dimmingObservableItem.postValue(it)
                    }
                }
            }
        }

        // Built even outside WHITE or HSLCCT mode but posted only in those modes. While it is
        // unposted, value stays null and the next fill builds it again.
        if (item.supportWhite() || item.supportCCT()) {
            if (cctObservableItem.value == null) {
                val cctItem = DimmingViewDataItem()
                cctItem.updateValue(item.cct(), item.isOn)
                if (item.colorMode() == ColorMode.WHITE || item.colorMode() == ColorMode.HSLCCT) {
                    cctObservableItem.postValue(cctItem)
                }
            } else {
                cctObservableItem.value?.let {
                    // A CCT change made while another mode is active is skipped. It catches up on
                    // the first fill in WHITE or HSLCCT mode.
                    if (it.dimming != item.cct() && (item.colorMode() == ColorMode.WHITE || item.colorMode() == ColorMode.HSLCCT)) {
                        it.updateValue(item.cct(), item.isOn)
                        cctObservableItem.postValue(it)
                    }
                }
            }
        }

        if (item.supportRGB() || item.supportRGBW()) {
            // The packed ARGB colour is split into channels. For 0xFF336699 this gives red 51,
            // green 102 and blue 153, each held as its slider's value.
            val redValue = Color.red(item.color())
            if (rObservableItem.value == null) {
                val rItem = DimmingViewDataItem()
                rItem.updateValue(redValue, item.isOn)
                if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                    rObservableItem.postValue(rItem)
                }
            } else {
                rObservableItem.value?.let {
                    if (it.dimming != redValue && (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW)) {
                        it.updateValue(redValue, item.isOn)
                        rObservableItem.postValue(it)
                    }
                }
            }
            val greenValue = Color.green(item.color())
            if (gObservableItem.value == null) {
                val gItem = DimmingViewDataItem()
                gItem.updateValue(greenValue, item.isOn)
                if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                    gObservableItem.postValue(gItem)
                }
            } else {
                gObservableItem.value?.let {
                    if (it.dimming != greenValue && (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW)) {
                        it.updateValue(greenValue, item.isOn)
                        gObservableItem.postValue(it)
                    }
                }
            }
            val blueValue = Color.blue(item.color())
            if (bObservableItem.value == null) {
                val bItem = DimmingViewDataItem()
                bItem.updateValue(blueValue, item.isOn)
                if (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW) {
                    bObservableItem.postValue(bItem)
                }
            } else {
                bObservableItem.value?.let {
                    if (it.dimming != blueValue && (item.colorMode() == ColorMode.RGB || item.colorMode() == ColorMode.RGBW)) {
                        it.updateValue(blueValue, item.isOn)
                        bObservableItem.postValue(it)
                    }
                }
            }
            // White is published only in RGBW mode, unlike the red, green and blue sliders, which
            // also show in RGB mode.
            if (wObservableItem.value == null) {
                val wItem = DimmingViewDataItem()
                wItem.updateValue(item.whiteRGBW, item.isOn)
                if (item.colorMode() == ColorMode.RGBW) {
                    wObservableItem.postValue(wItem)
                }
            } else {
                wObservableItem.value?.let {
                    if (it.dimming != item.whiteRGBW && item.colorMode() == ColorMode.RGBW) {
                        it.updateValue(item.whiteRGBW, item.isOn)
                        wObservableItem.postValue(it)
                    }
                }
            }
            Log.d("fillLiveDataItem", "RGB/W: " + item.color() + " red: " + redValue + ", green: " + greenValue + " and blue: " + blueValue)
        }

        // The hue slider holds item.color(), the full colour value, and is published only in
        // HSLCCT mode.
        if (item.supportHue()) {
            if (hueObservableItem.value == null) {
                val hueItem = DimmingViewDataItem()
                hueItem.updateValue(item.color(), item.isOn)
                if (item.colorMode() == ColorMode.HSLCCT) {
                    hueObservableItem.postValue(hueItem)
                }
            } else {
                hueObservableItem.value?.let {
                    if (it.dimming != item.color() && item.colorMode() == ColorMode.HSLCCT) {
                        it.updateValue(item.color(), item.isOn)
                        hueObservableItem.postValue(it)
                    }
                }
            }
        }

        if (item.supportSaturation()) {
            if (saturationObservableItem.value == null) {
                val saturationItem = DimmingViewDataItem()
                saturationItem.updateValue(item.saturation(), item.isOn)
                if (item.colorMode() == ColorMode.HSLCCT) {
                    saturationObservableItem.postValue(saturationItem)
                }
            } else {
                saturationObservableItem.value?.let {
                    if (it.dimming != item.saturation() && item.colorMode() == ColorMode.HSLCCT) {
                        it.updateValue(item.saturation(), item.isOn)
                        saturationObservableItem.postValue(it)
                    }
                }
            }
        }

        // Candlelight and trim depend on the open checks, which return false in this class, so
        // these sections run only for subclasses that override them.
        if (supportsCandlelight()) {
            if (candlelightObservableItem.value == null) {
                val candlelightItem = CandlelightViewDataItem()
                candlelightItem.updateValue(item.isCandlelightActive)
                candlelightObservableItem.postValue(candlelightItem)
            } else {
                candlelightObservableItem.value?.let {
                    if (it.isActive != item.isCandlelightActive) {
                        it.updateValue(item.isCandlelightActive)
                        candlelightObservableItem.postValue(it)
                    }
                }
            }
        }

        if (hasAndSupportsTrimming()) {
            if (trimObservableItem.value == null) {
                val trimItem = TrimViewDataItem()
                trimItem.updateValue(item.highTrim)
                trimObservableItem.postValue(trimItem)
            } else {
                trimObservableItem.value?.let {
                    if (it.highEndTrim != item.highTrim) {
                        it.updateValue(item.highTrim)
                        trimObservableItem.postValue(it)
                    }
                }
            }
        }

        // Speaker mode 0 maps to MASTER and 1 to SATELLITE. -1 skips the section, and any other
        // value posts a null mode. setValue, unlike the postValue calls above, must run on the
        // main thread.
        if (supportsSpeaker() && item.speakerMode != -1) {
            var speakerMode: SpeakerModeMessageResponse.SpeakerMode? = null
            when (item.speakerMode) {
                0 -> speakerMode = SpeakerModeMessageResponse.SpeakerMode.MASTER
                1 -> speakerMode = SpeakerModeMessageResponse.SpeakerMode.SATELLITE
            }

            speakerObservableItem.value = SpeakerViewDataItem(true, 1, speakerMode, false)
        }
    }

    /**
     * False when no BLE service is bound.
     */
    open fun isMeshActive(): Boolean = BLEService?.isMeshActive ?: false

    open fun initUnclaim(unclaimInterface: UnclaimInterface) {}
    fun isOn() = item.isOn
    fun getDimmingObservable(): MutableLiveData<DimmingViewDataItem> = dimmingObservableItem
    /**
     * Reloads the item by the same path as the first init. Observables other than liveDataItem
     * keep their values, so only changed fields are posted.
     */
    fun refresh(context: Context, aviId: ItemLocator) {
        init(context, aviId)
    }

    /**
     * Detaches the activity from each of the fourteen control observables. Observers registered
     * for other lifecycle owners stay attached.
     */
    fun removeAllObservers(operableItemSettingsActivity: OperableItemSettingsActivity) {
        dimmingObservableItem.removeObservers(operableItemSettingsActivity)
        rObservableItem.removeObservers(operableItemSettingsActivity)
        gObservableItem.removeObservers(operableItemSettingsActivity)
        bObservableItem.removeObservers(operableItemSettingsActivity)
        wObservableItem.removeObservers(operableItemSettingsActivity)
        cctObservableItem.removeObservers(operableItemSettingsActivity)
        hueObservableItem.removeObservers(operableItemSettingsActivity)
        saturationObservableItem.removeObservers(operableItemSettingsActivity)
        candlelightObservableItem.removeObservers(operableItemSettingsActivity)
        trimObservableItem.removeObservers(operableItemSettingsActivity)
        groupStatusObservableItem.removeObservers(operableItemSettingsActivity)
        currentColorModeObservableItem.removeObservers(operableItemSettingsActivity)
        presetSelectedObservable.removeObservers(operableItemSettingsActivity)
        speakerObservableItem.removeObservers(operableItemSettingsActivity)
    }

    fun getCCTObservable(): MutableLiveData<DimmingViewDataItem> = cctObservableItem
    fun getHueObservable(): MutableLiveData<DimmingViewDataItem> = hueObservableItem
    fun getSaturationObservable(): MutableLiveData<DimmingViewDataItem> = saturationObservableItem
    fun getCandlelightObservable(): MutableLiveData<CandlelightViewDataItem> = candlelightObservableItem
    fun getRValueObservableItem(): MutableLiveData<DimmingViewDataItem> = rObservableItem
    fun getGValueObservableItem(): MutableLiveData<DimmingViewDataItem> = gObservableItem
    fun getBValueObservableItem(): MutableLiveData<DimmingViewDataItem> = bObservableItem
    fun getWValueObservableItem(): MutableLiveData<DimmingViewDataItem> = wObservableItem
    fun getCurrentColorModeObservable(): MutableLiveData<CurrentColorModeItem> = currentColorModeObservableItem
    fun getPresetObservable(): MutableLiveData<PresetViewDataItem> = presetSelectedObservable
    fun getTrimObservable(): MutableLiveData<TrimViewDataItem> = trimObservableItem

    /**
     * Renames the item, saves it, notifies change listeners, then refills the screen data. The
     * setValue here needs the main thread.
     */
    fun changeName(name: String) {
        item.name = name
        save()

        val listener = ChangesListener.getInstance()
        listener.notifyChanges(item)

        liveDataItem.value = liveDataItem.value?.fill(item)
    }

    /**
     * requestPicture runs first, while the arguments are evaluated, and sets requestedPictureUri.
     * preparePicture gets that output location, and the same field is read back as the stored id.
     */
    fun changePicture(uri: Uri) {
        PictureMapper.preparePicture(uri, requestPicture())
        changePicture(requestedPictureUri.toString())
    }

    /**
     * Variant without a source Uri; requestPicture still sets the output location that is then
     * stored.
     */
    fun changePicture() {
        PictureMapper.preparePicture(requestPicture())
        changePicture(requestedPictureUri.toString())
    }

    /**
     * Records the new picture id with the current time and isPictureUploaded set to false, then
     * saves and notifies listeners the same way changeName does.
     */
    private fun changePicture(pictureUri: String) {
        item.pictureID = pictureUri
        item.pictureLastUpdate = DateUtils.get().currentTimeInMillis
        item.isPictureUploaded = false

        save()

        val listener = ChangesListener.getInstance()
        listener.notifyChanges(item)

        liveDataItem.value = liveDataItem.value?.fill(item)
    }

    /**
     * Type-dependent defaults: each returns false or does nothing in this class and is open for
     * subclasses.
     */
    open fun read() {}
    open fun fetchDate(listener: OnDateTimeUpdateEvent) {}
    open fun isFirmwareNeedsUpdate(): Boolean = false
    open fun isUpgradeable(): Boolean = false
    open fun showForceOTAMenu(): Boolean = false
    open fun showInfo(): Boolean = false
    open fun showOTAMenu(): Boolean = false
    open fun isBatteryPowered(): Boolean = false
    open fun supportsCandlelight(): Boolean = false
    open fun hasAndSupportsTrimming(): Boolean = false
    open fun hasLumenPresets(): Boolean = false

    /**
     * Adds to featureList and returns that same list rather than a new one. HUE and CCT are added
     * as a pair only when the item supports both hue and CCT; every other entry follows a single
     * capability check.
     */
    open fun getSupportedFeatures(): ArrayList<ScreenFeatures> {
        if (item.supportDim()) {
            featureList.add(ScreenFeatures.DIM)
        }

        if (supportsCandlelight()){
            featureList.add(ScreenFeatures.CANDLELIGHT)
        }
        if (item.supportHue()) {
            if (item.supportCCT()) {
                featureList.add(ScreenFeatures.HUE)
                featureList.add(ScreenFeatures.CCT)
            }
        }
        if (item.supportSaturation()){
            featureList.add(ScreenFeatures.SATURATION)
        }
        if (item.supportRGB()){
            featureList.add(ScreenFeatures.RGB)
        }
        if (item.supportRGBW()){
            featureList.add(ScreenFeatures.RGBW)
        }
        if (item.supportWhite()){
            featureList.add(ScreenFeatures.CCT)
        }
        if (item.supportPower()) {
            featureList.add(ScreenFeatures.POWER)
        }
        if (supportsLumenPresets()) {
            featureList.add(ScreenFeatures.LUMEN)
        }
        if (hasAndSupportsTrimming()) {
            featureList.add(ScreenFeatures.TRIM)
        }
        return featureList
    }

    /**
     * Builds a fresh list for the main section. Apart from DIM, it works from the product
     * descriptor rather than the item's own support flags. A product with HUE, SATURATION and
     * WHITE gives HUE, SATURATION, CCT; one with HUE and WHITE but no SATURATION gives HUE, CCT;
     * one with only WHITE gets CCT from the later check.
     */
    open fun getSupportedFeaturesForMainSection(): ArrayList<ScreenFeatures> {
        val supportedFeatures = ArrayList<ScreenFeatures>()
        if (item.supportDim()) {
            supportedFeatures.add(ScreenFeatures.DIM)
        }
        if (item.typeTag == Item.Tag.DEVICE){
            // The cast requires a device item to implement HardwareDescriptorable. When product is
            // null, no colour features are added.
            val utils = HardwareDescriptorUtils()
            utils.init(item as HardwareDescriptorable)
            val product = utils.product

            product?.let{
                if (it.hasFeature(Product.Feature.RGBW)){
                    supportedFeatures.add(ScreenFeatures.RGBW)
                }
                if (it.hasFeature(Product.Feature.RGB)){
                    supportedFeatures.add(ScreenFeatures.RGB)
                }

                if (it.hasFeature(Product.Feature.HUE) && it.hasFeature(Product.Feature.SATURATION) && (it.hasFeature(Product.Feature.WHITE) || it.hasCCTFeature())) {
                    supportedFeatures.add(ScreenFeatures.HUE)
                    supportedFeatures.add(ScreenFeatures.SATURATION)
                    supportedFeatures.add(ScreenFeatures.CCT)
                } else if (it.hasFeature(Product.Feature.HUE) && (it.hasFeature(Product.Feature.WHITE) || it.hasCCTFeature())) {
                    supportedFeatures.add(ScreenFeatures.HUE)
                    supportedFeatures.add(ScreenFeatures.CCT)
                } else if (it.hasFeature(Product.Feature.SATURATION)){
                    supportedFeatures.add(ScreenFeatures.SATURATION)
                }

                // Adds CCT for white or CCT products that the branches above did not cover,
                // without a duplicate entry.
                if (it.hasCCTFeature() || it.hasFeature(Product.Feature.WHITE)){
                    if (!supportedFeatures.contains(ScreenFeatures.CCT)){
                        supportedFeatures.add(ScreenFeatures.CCT)
                    }
                }

                // Recorded in featureList, not in the returned list, so this entry reaches the
                // screen through getOtherSettings.
                it.externalLink?.let{ _ ->
                    featureList.add(ScreenFeatures.HALO_VIEW_APP_SUPPORT)
                }
            }
        }
        if (supportsLumenPresets()) {
            supportedFeatures.add(ScreenFeatures.LUMEN)
        }
        return supportedFeatures
    }

    open fun getUncommonFeaturesForMainSection(): ArrayList<ScreenFeatures> {
        return arrayListOf()
    }

    /**
     * The advanced section lists candlelight, then trim, when the overridable checks allow them.
     */
    open fun getSupportedFeaturesForAdvancedSection(): ArrayList<ScreenFeatures> {
        val supportedFeatures = ArrayList<ScreenFeatures>()
        if (supportsCandlelight()){
            supportedFeatures.add(ScreenFeatures.CANDLELIGHT)
        }
        if (hasAndSupportsTrimming()) {
            supportedFeatures.add(ScreenFeatures.TRIM)
        }
        return supportedFeatures
    }

    /**
     * Writes the current item and its operations into the matching member of the scene being
     * edited and marks that member modified. indexOf relies on SceneMember equality, and -1 gives
     * a null member. The scene is returned unchanged when the item is not a member, and null when
     * no scene is set.
     */
    fun getSceneModifiedFun(): Scene? {
        val sceneMemberGeneric = SceneMember(item)

        val sceneMember: SceneMember? = sceneModified?.members?.indexOf(sceneMemberGeneric)?.takeIf { it >= 0 }?.let {
            sceneModified?.members?.get(it)
        }

        sceneMember?.setOperableItem(item)
        sceneMember?.setOperations(item.operations.values().toMutableList())
        sceneMember?.setModifiedState(true)
        return sceneModified
    }

    /**
     * The screens should override based in type
     */
    open fun getOperableItem(): LiveData<ItemViewData>? {
        return liveDataItem
    }

    open fun getItemForLumenPresets(): OperableItem = item

    /**
     * Empty in this class, so supportsLumenPresets returns false unless a subclass supplies
     * presets.
     */
    open fun getLumenPresets(): List<LumenPreset> = ArrayList()

    /**
     * Flips power, sends it and posts the resulting on state. Unlike turnOn and turnOff, it does
     * not refresh the view data.
     */
    fun toggle(modify: Boolean) {
        item.toggle()
        updateDevice(modify)
        eventManager.post(PowerStatusChangeEvent(item.isOn))
    }

    /**
     * toggleOn and toggleOff post a fixed power state instead of reading it back from the item.
     */
    private fun toggleOn(modify: Boolean) {
        item.toggleOn()
        updateDevice(modify)
        eventManager.post(PowerStatusChangeEvent(true))
    }

    fun turnOn(modify: Boolean) {
        toggleOn(modify)
        updateItemViewState()
    }

    private fun toggleOff(modify: Boolean) {
        item.toggleOff()
        updateDevice(modify)
        eventManager.post(PowerStatusChangeEvent(false))
    }

    fun turnOff(modify: Boolean) {
        toggleOff(modify)
        updateItemViewState()
    }

    /**
     * Picks the command by item kind. Dimmable items resend their dim level, only when modify is
     * set and the level differs from lastDimSent. Scenes start or stop according to their on
     * state, and every other item gets a plain power command. UpdatedOperationEvent is posted in
     * every case.
     */
    private fun updateDevice(modify: Boolean) {
        if (item.supportDim()) {
            if (modify && lastDimSent != item.dim()) {
                val aviId = item.aviId
                BLEService?.dim(aviId, item.dim())
                lastDimSent = item.dim()
            }
        } else if (isScene()) {
            if (isDeviceOn()) {
                BLEService?.startScene(item as Scene)
            } else {
                BLEService?.stopScene(item as Scene)
            }
        } else {
            BLEService?.power(item.aviId, isDeviceOn())
        }
        eventManager.post(UpdatedOperationEvent())
    }

    /**
     * Persists the item; the UpdatedOperationEvent goes out only for changes made by the user.
     */
    private fun updateItem(modify: Boolean) {
        operableItemRepository.updateItem()

        if (modify) {
            eventManager.post(UpdatedOperationEvent())
        }
    }

    /**
     * Refreshes the shared view data and the dimming slider after a power change, posting even
     * when nothing differs.
     */
    private fun updateItemViewState() {
        liveDataItem.value?.let {
            it.fill(item)
            liveDataItem.postValue(it)
        }
        dimmingObservableItem.value?.let {
            it.updateValue(item.dim(), item.isOn, item.hasMixedDim(), false)
            dimmingObservableItem.postValue(it)
        }
    }

    open fun isDevice() = item.typeTag == Item.Tag.DEVICE
    open fun isGroup() = item.typeTag == Item.Tag.GROUP
    open fun isScene() = item.typeTag == Item.Tag.SCENE
    open fun isController(): Boolean = item.typeTag == Item.Tag.CONTROLLER
    open fun isDeviceOn(): Boolean = item.isOn
    open fun hasGroupStatus(): Boolean = isGroup()
    /**
     * Posts only when the colour-mode observable already holds a value; before the first delivered
     * fill, this does nothing.
     */
    open fun updateColorMode() {
        currentColorModeObservableItem.value?.let {
            it.updateValue(item.colorMode(), item.isCandlelightActive)
            currentColorModeObservableItem.postValue(it)
        }
    }
    open fun ping() {}
    /**
     * Removes the item from the current location, then saves.
     */
    open fun remove() {
        currentLocation.removeItem(item)
        save()
    }
    open fun forceRemove() {}
    val unclaimProcess: UnClaimProcess<Device>
        get() = unClaimProcess

    /**
     * Name of the product's external link. The cast requires a hardware-descriptor item, and null
     * comes back when no product resolves; haloPackageName below works the same way for the link.
     */
    val haloAppName: String?
        get() {
            val utils = HardwareDescriptorUtils()
            utils.init(item as HardwareDescriptorable)
            utils.product?.let {
                return it.externalLink.name
            } ?: return null
        }
    val haloPackageName: String?
        get() {
            val utils = HardwareDescriptorUtils()
            utils.init(item as HardwareDescriptorable)
            utils.product?.let {
                return it.externalLink.link
            } ?: return null
        }

    open fun isTestAccount(): Boolean = User.isAuthenticated() && User.getInstance().credentials.isTestAccount

    open fun getWhiteMin(): Int = item.whiteMin
    open fun getWhiteMax(): Int = item.whiteMax

    /**
     * False for items without a hardware descriptor, or whose descriptor is null.
     */
    fun supportsSpeaker(): Boolean = item.isHardwareDescriptorable && (item as HardwareDescriptorable).hardwareDescriptor?.supportsSpeaker() ?: false

    /**
     * Menu rows per item kind: devices, groups and scenes each get four base rows, and controllers
     * and other kinds get none. The device's external-link row appears only if
     * getSupportedFeaturesForMainSection has already run and recorded it.
     */
    open fun getOtherSettings(): ArrayList<ScreenFeatures> {
        val features = ArrayList<ScreenFeatures>()

        when (item.typeTag) {
            Item.Tag.DEVICE -> {
                features.add(ScreenFeatures.SCHEDULES)
                features.add(ScreenFeatures.GROUPS)
                features.add(ScreenFeatures.SCENES)
                features.add(ScreenFeatures.COUNTDOWN)
                if (featureList.contains(ScreenFeatures.HALO_VIEW_APP_SUPPORT)){
                    features.add(ScreenFeatures.HALO_VIEW_APP_SUPPORT)
                }
            }

            Item.Tag.GROUP -> {
                features.add(ScreenFeatures.GROUPS_MEMBERS)
                features.add(ScreenFeatures.SCHEDULES)
                features.add(ScreenFeatures.SCENES)
                features.add(ScreenFeatures.COUNTDOWN)
            }

            Item.Tag.SCENE -> {
                features.add(ScreenFeatures.SCENE_MEMBER)
                features.add(ScreenFeatures.SCENE_TRANSITION)
                features.add(ScreenFeatures.SCHEDULES)
                features.add(ScreenFeatures.COUNTDOWN)
            }

            else -> {
            }
        }

        return features
    }

    /**
     * Logs and hands off to the background add or remove; the view is not updated here (see
     * toggleFavorite).
     */
    open fun setFavorite(favorite: Boolean) {
        if (favorite) {
            AviOnLogger.d(TAG, "Add item to Favorites")
            addFavorite()
        } else {
            AviOnLogger.d(TAG, "Remove item from Favorites")
            removeFavorite()
        }
    }

    @Background
    open fun addFavorite() {
        val currentLocation = session.getCurrentLocation()
        val position = favoriteManager.addFavorite(currentLocation, item)

        if (position > 0) {
            item.setFavoritePosition(position)
            saveAndNotifyChanges()
        }
    }

    /**
     * Does nothing for items without a positive favourite position.
     */
    @Background
    open fun removeFavorite() {
        if (item.favoritePosition > 0) {
            val currentLocation = session.getCurrentLocation()
            favoriteManager.removeFavorite(currentLocation, item)

            item.removeFavorite()

            saveAndNotifyChanges()
        }
    }

    /**
     * Null when no BLE service is bound.
     */
    open fun shouldUseLumenPresets(): Boolean? = BLEService?.isMeshActive
    /**
     * Resolves the product from the item's descriptor and copies its lumen presets into a new
     * list; an unresolved product gives an empty list. The cast requires a hardware-descriptor
     * item.
     */
    fun getLumenPresetsForProduct(device: OperableItem): List<LumenPreset> {
        val utils = HardwareDescriptorUtils()
        utils.init(device as HardwareDescriptorable)

        utils.product?.let {
            val preset = LumenPresetManager()
            return Lists.newArrayList<LumenPreset>(preset.getLumenPresetsForProduct(it))
        } ?: return Lists.newArrayList<LumenPreset>()
    }

    /**
     * Both feature-list methods add LUMEN from this check, so LUMEN appears only when
     * getLumenPresets returns presets.
     */
    open fun supportsLumenPresets(): Boolean = getLumenPresets().isNotEmpty()

    /**
     * One-off actions for the screen: a group or scene removed, a menu row or a lumen preset
     * chosen. Each value is handled once (see OneTimeEvent).
     */
    val groupActionObservable = MutableLiveData<OneTimeEvent<GroupAction>>()
    val sceneActionObservable = MutableLiveData<OneTimeEvent<SceneAction>>()
    val menuAction = MutableLiveData<OneTimeEvent<MenuAction>>()
    val lumenPresetObservable = MutableLiveData<OneTimeEvent<LumenPresetAction>>()

    /** Whether the mesh (BLE) is connected; posted by updateOnLumens and on connection changes. */
    val isMeshActiveObservable = MutableLiveData<Boolean>()

    /** True while a speaker read or write is waiting for the device's answer. */
    val currentlyReachingSpeaker = MutableLiveData<Boolean>(false)

    /**
     * Set by subclasses through the protected setter and read by the screen through the getter.
     */
    private var showingAfterUserSelectedDeviceRemovedDialog = false

    fun isShowingAfterUserSelectedDeviceRemovedDialog(): Boolean = showingAfterUserSelectedDeviceRemovedDialog

    protected fun setShowingAfterUserSelectedDeviceRemovedDialog(showing: Boolean) {
        showingAfterUserSelectedDeviceRemovedDialog = showing
    }

    /**
     * Posts the candlelight state of the item again, so that a newly registered observer gets it.
     */
    fun observeCandlelight() {
        val candlelightItem = candlelightObservableItem.value ?: CandlelightViewDataItem()
        candlelightItem.updateValue(item.isCandlelightActive)
        candlelightObservableItem.postValue(candlelightItem)
    }

    /**
     * Publishes the mesh state the lumen presets depend on (they are only usable over the mesh).
     */
    fun updateOnLumens() {
        isMeshActiveObservable.postValue(isMeshActive())
    }

    /** Sends a lumen preset (high trim level) chosen on the screen. */
    fun sendLumenPresetAction(highDim: Int) {
        lumenPresetObservable.postValue(OneTimeEvent(LumenPresetAction(highDim)))
    }

    /** Sends a menu row chosen on the screen. */
    fun sendMenuAction(feature: ScreenFeatures) {
        menuAction.postValue(OneTimeEvent(MenuAction(feature)))
    }

    /**
     * Marks the item as favourite, or removes the mark, and shows the new state at once.
     */
    fun toggleFavorite() {
        // The new state is the opposite of what the favourite manager reports now. The view shows
        // it at once, while the background add or remove may still be running.
        val favorite = !favoriteManager.isFavorite(session.currentLocation, item.aviId)
        setFavorite(favorite)
        liveDataItem.value?.let {
            it.isFavorite = favorite
            liveDataItem.postValue(it)
        }
    }

    /**
     * Saves, then tells both the changes listener and the application's changes service about the
     * item; used after favourite changes.
     */
    private fun saveAndNotifyChanges() {
        save()
        ChangesListener.getInstance().notifyChanges(item)
        application.changesService.itemUpdated(item)
    }

    /**
     * Chooses an output file from the item's identifier and keeps it in requestedPictureUri for
     * changePicture.
     */
    fun requestPicture(): Uri? {
        requestedPictureUri = PictureMapper.getOutputPictureFileUri(item.identifier)
        return requestedPictureUri
    }


    /**
     * Events Zone
     * Here we are just dealing with the inputs from the UI.
     * Calling the subordinates operations to send messages to the hardware or whatever we do
     * with the data coming from the UI.
     */

    fun onEvent(event: ItemUpdatedEvent) {
        // Ignores updates for other items. The matching item is reloaded from the repository by id
        // and refilled into the view data, but it is not stored back into item.
        if (event.deviceId == item.aviId) {
            operableItemRepository.getOperableItem(event.deviceId)?.let {
                fillLiveDataItem(it)
            }
        }
    }

    /**
     * Saves the candlelight state and refreshes the colour mode for any change. Only a user change
     * sends the command, with an empty completion callback.
     */
    override fun onCandlelightStatusChange(active: Boolean, isItemFromUser: Boolean) {
        item.setCandlelightIsActive(active)
        updateItem(isItemFromUser)
        updateColorMode()
        if (isItemFromUser) {
            BLEService?.enableCandlelight(item.aviId, active) { _, _ -> }
        }
    }

    /**
     * Reads the four current slider values, 0 for any not yet set, and sends them as one colour.
     * Without isRGBWSupported, RGBW is still used when checkCapability finds RGBW, which for a
     * group means every member. Otherwise RGB is used and white is dropped.
     */
    override fun onAnyRGBWValuesChange(isItemFromUser: Boolean, isRGBWSupported: Boolean) {
        val rProgress = rObservableItem.value?.dimming ?: 0
        val gProgress = gObservableItem.value?.dimming ?: 0
        val bProgress = bObservableItem.value?.dimming ?: 0
        val wProgress = wObservableItem.value?.dimming ?: 0

        if (isRGBWSupported) {
            onRGBWChange(rProgress, gProgress, bProgress, wProgress, isItemFromUser)
        } else {
            if (checkCapability(CompletePresetsView.COLOR_MODE.RGBW)) {
                onRGBWChange(rProgress, gProgress, bProgress, wProgress, isItemFromUser)
            } else {
                onRGBChange(rProgress, gProgress, bProgress, isItemFromUser)
            }
        }
    }

    /**
     * Only user changes alter power. Dragging to 0 turns an on item off, and dragging above 0 on
     * an off item stores that level as its last dim and turns it on. The item is saved in every
     * case, and the dim command is sent when the user's value differs from lastDimSent.
     */
    override fun onDimmingChange(progress: Int, isItemFromUser: Boolean) {
        AviOnLogger.d(TAG, "onDimmingChange: progress: $progress, fromUser: $isItemFromUser")
        if (isItemFromUser) {
            // TODO: THIS IS NOT AWESOME - CAREFUL
            if ((progress == 0 && item.isOn) || (item.isOff() && progress > 0)) {
                if (item.isOff() && progress > 0) {
                    item.lastDim(progress)
                    turnOn(isItemFromUser)
                }

                // When people move the dimming progress to 0 we create this effect.
                if (progress == 0 && item.isOn) {
                    item.dim(255)
                    turnOff(isItemFromUser)
                }
            } else {
                // We just set the new progress dimming if the dimming result is != zero.
                // A zero dimming is handled above by turning the item off.
                if (item.dim() != 0) {
                    if (item.isOn) {
                        item.dim(progress)
                        if (!item.isOn) turnOn(isItemFromUser)
                    }
                }
            }
        }

        updateItem(isItemFromUser)

        if (isItemFromUser && lastDimSent != progress) {
            // A direct user dim clears the mixed-dim flag, so the item no longer reports mixed
            // levels.
            item.setHasMixedDim(false)
            BLEService?.dim(item.aviId, progress)
            lastDimSent = progress
        }
    }

    /**
     * The preview colour is posted first. The item is updated when its colour or white differs, or
     * when the user made the change. A send also turns the item on and clears lastWhiteCttSent, so
     * a later white value is sent again even if it matches the last one.
     */
    open fun onRGBWChange(red: Int, green: Int, blue: Int, white: Int, isItemFromUser: Boolean) {
        val newColor = Color.rgb(red, green, blue)

        AviOnLogger.d(TAG, "onRGBWChange: $newColor red: $red, green: $green and blue: $blue")
        eventManager.post(OnChangeColorEvent(newColor))

        if (item.color() != newColor || item.whiteRGBW != white || isItemFromUser) {
            item.setColorAndMode(ColorMode.RGBW, newColor)
            updateColorMode()
            item.whiteRGBW(white)
            updateItem(isItemFromUser)
            if (isItemFromUser && (lastRedSent != red || lastGreenSent != green || lastBlueSent != blue || lastRgbWhiteSent != white)) {
                BLEService?.rgbw(item.aviId, red, green, blue, white)
                turnOn(isItemFromUser)

                lastRedSent = red
                lastGreenSent = green
                lastBlueSent = blue
                lastRgbWhiteSent = white
                lastWhiteCttSent = -1
            }
        }
    }

    /**
     * Same flow as onRGBWChange without a white channel; the preview event is tagged with RGB
     * mode.
     */
    open fun onRGBChange(red: Int, green: Int, blue: Int, isItemFromUser: Boolean) {
        val newColor = Color.rgb(red, green, blue)

        AviOnLogger.d(TAG, "onRGBChange RGB: $newColor red: $red, green: $green and blue: $blue")
        eventManager.post(OnChangeColorEvent(newColor, CompletePresetsView.COLOR_MODE.RGB))

        if (item.color() != newColor || isItemFromUser) {
            item.setColorAndMode(ColorMode.RGB, newColor)
            updateColorMode()
            updateItem(isItemFromUser)
            if (isItemFromUser && (lastRedSent != red || lastGreenSent != green || lastBlueSent != blue)) {
                BLEService?.rgb(item.aviId, red, green, blue)
                turnOn(isItemFromUser)

                lastRedSent = red
                lastGreenSent = green
                lastBlueSent = blue
                lastWhiteCttSent = -1
            }
        }
    }

    /**
     * Items that support hue route CCT through onHSCCTChange with the current hue and saturation
     * sliders. Others preview a white colour from the allowed range, the group's range for groups,
     * and switch to WHITE mode. A send resets the RGB fields to -1, so a later colour is sent
     * again.
     */
    override fun onCCTChange(progress: Int, isItemFromUser: Boolean) {
        AviOnLogger.d(TAG, "onCCTChange: progress: $progress, fromUser: $isItemFromUser")
        if (checkCapability(CompletePresetsView.COLOR_MODE.HUE)) {
            val hueProgress = hueObservableItem.value?.dimming ?: 0
            val saturationProgress = saturationObservableItem.value?.dimming ?: 0
            this.onHSCCTChange(hueProgress, progress, saturationProgress, isItemFromUser)
        } else {
            if (item.typeTag == Item.Tag.GROUP) {
                val newColor = Color.parseColor(CustomSeekBar.getColorFromAvailableRange(item.groupMinWhite, item.groupMaxWhite, progress))
                eventManager.post(OnChangeColorEvent(newColor, CompletePresetsView.COLOR_MODE.WHITE))
            } else {
                val newColor = Color.parseColor(CustomSeekBar.getColorFromAvailableRange(item.whiteMin, item.whiteMax, progress))
                eventManager.post(OnChangeColorEvent(newColor, CompletePresetsView.COLOR_MODE.WHITE))
            }

            item.setColorAndMode(ColorMode.WHITE, progress)
            updateColorMode()
            updateItem(isItemFromUser)
            if (isItemFromUser && lastWhiteCttSent != progress) {
                BLEService?.white(item.aviId, progress)
                turnOn(isItemFromUser)
                lastWhiteCttSent = progress
                lastRedSent = -1
                lastGreenSent = -1
                lastBlueSent = -1
                lastRgbWhiteSent = -1
            }
        }
    }

    /**
     * Trim is only stored and persisted here; no command is sent.
     */
    override fun onTrimChange(progress: Int, isItemFromUser: Boolean) {
        item.setHighTrim(progress)
        updateItem(isItemFromUser)
    }

    /**
     * Dispatches a stored preset by mode; a null preset or an unlisted mode does nothing. In
     * HSLCCT mode, the preset's kelvins are passed as the CCT value.
     */
    override fun onPresetSelected(preset: Preset?, mode: CompletePresetsView.COLOR_MODE, isItemFromUser: Boolean) {
        when (mode) {
            CompletePresetsView.COLOR_MODE.HSLCCT -> {
                preset?.run {
                    onHSCCTChange(hue, kelvins, saturation, isItemFromUser)
                }
            }
            CompletePresetsView.COLOR_MODE.RGB -> {
                preset?.run {
                    onRGBChange(Color.red(color), Color.green(color), Color.blue(color), isItemFromUser)
                }
            }
            CompletePresetsView.COLOR_MODE.RGBW -> {
                preset?.run {
                    onRGBWChange(Color.red(color), Color.green(color), Color.blue(color), white, isItemFromUser)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Dispatches a single value. COLOR treats it as a hue and WHITE as a CCT progress, while RGB
     * and RGBW split it into channels, with RGBW sending white 0. Other modes are ignored.
     */
    override fun onPresetSelected(
            colorChosen: Int,
            mode: CompletePresetsView.COLOR_MODE,
            isItemFromUser: Boolean
    ) {
        if (mode == CompletePresetsView.COLOR_MODE.COLOR) {
            this.onHueChange(colorChosen, isItemFromUser)
        } else if (mode == CompletePresetsView.COLOR_MODE.WHITE) {
            this.onCCTChange(colorChosen, isItemFromUser)
        } else if (mode == CompletePresetsView.COLOR_MODE.RGB) {
            this.onRGBChange(Color.red(colorChosen), Color.green(colorChosen), Color.blue(colorChosen), isItemFromUser)
        } else if (mode == CompletePresetsView.COLOR_MODE.RGBW) {
            this.onRGBWChange(Color.red(colorChosen), Color.green(colorChosen), Color.blue(colorChosen), 0, isItemFromUser)
        }
    }

    /**
     * Combines the new saturation with the current hue and CCT sliders, 0 where unset, because
     * onHSCCTChange stores and sends all three together.
     */
    override fun onSaturationChange(progress: Int, isItemFromUser: Boolean) {
        val hueProgress = hueObservableItem.value?.dimming ?: 0
        val cctProgress = cctObservableItem.value?.dimming ?: 0
        this.onHSCCTChange(hueProgress, cctProgress, progress, isItemFromUser)
    }

    /**
     * Same combination for a hue change, taking CCT and saturation from their sliders.
     */
    override fun onHueChange(progress: Int, isItemFromUser: Boolean) {
        val cctProgress = cctObservableItem.value?.dimming ?: 0
        val saturationProgress = saturationObservableItem.value?.dimming ?: 0
        this.onHSCCTChange(progress, cctProgress, saturationProgress, isItemFromUser)
    }

    /**
     * Sets HSLCCT mode and stores all three values. It sends them when the user changed any one of
     * them, and turnOn follows every send.
     */
    private fun onHSCCTChange(hue: Int, cct: Int, saturation: Int, isItemFromUser: Boolean) {
        AviOnLogger.d(TAG, "onHSCCTChange: hue: $hue, cct: $cct and saturation: $saturation")
        item.colorMode(ColorMode.HSLCCT)
        updateColorMode()
        item.HSLCCT(hue, saturation, cct)
        item.setSaturation(saturation)
        updateItem(isItemFromUser)

        if (isItemFromUser && (lastHueSent != hue || lastSaturationSent != saturation || lastHueCttSent != cct)) {
            BLEService?.hscct(item.aviId, hue, saturation, cct)
            turnOn(isItemFromUser)

            lastHueSent = hue
            lastSaturationSent = saturation
            lastHueCttSent = cct
        }

        // Blend the hue color with the white of the current kelvin, weighted by the saturation
        ColorsUtils.colorFromHue(hue)?.run {
            // blendARGB's ratio 0 yields the kelvin white and ratio 1 the pure hue colour, so a
            // fraction of 0.5 gives an even mix. Nothing is posted when colorFromHue returns null.
            val colorBasedOnKelvin = Color.parseColor(CustomSeekBar.getColorWhite(cct))
            ColorUtils.blendARGB(colorBasedOnKelvin, this, ConversionUtils.convertValueFrom0to255toPercentage(saturation) / 100F)
        }?.run {
            eventManager.post(OnChangeColorEvent(this, CompletePresetsView.COLOR_MODE.HSLCCT, item.typeTag == Item.Tag.DEVICE, hue, saturation, cct))
        }
    }

    /**
     * MASTER is stored as 0 and any other mode as 1, the inverse of the mapping in
     * fillLiveDataItem. It is only saved here; no command is sent.
     */
    override fun onSpeakerSettingsChange(speakerMode: SpeakerModeMessageResponse.SpeakerMode, isItemFromUser: Boolean) {
        val speakerModeInt: Int = if (speakerMode == SpeakerModeMessageResponse.SpeakerMode.MASTER) {
            0
        } else {
            1
        }
        item.setSpeakerMode(speakerModeInt)
        updateItem(isItemFromUser)
    }


    /**
     * Send Multiple methods
     */

    fun sendMultipleRGB(red: Int, green: Int, blue: Int, white: Int, isItemFromUser: Boolean) {
        // Sends one colour to an item that may mix member types. For a group, the RGB command goes
        // out if any member supports RGB and the RGBW command if any supports RGBW, so both can
        // go. Any other item always gets both commands. Deduplication and the reset of the white
        // field follow onRGBWChange.
        val newColor = Color.rgb(red, green, blue)

        AviOnLogger.d(TAG, "sendMultipleRGB RGB: $newColor red: $red, green: $green and blue: $blue")
        eventManager.post(OnChangeColorEvent(newColor, CompletePresetsView.COLOR_MODE.RGBW))

        if (item.color() != newColor || item.whiteRGBW != white || isItemFromUser) {
            item.setColorAndMode(ColorMode.RGBW, newColor)
            updateColorMode()

            if (item.whiteRGBW != white)
                item.whiteRGBW(white)

            updateItem(isItemFromUser)
            if (isItemFromUser && (lastRedSent != red || lastGreenSent != green || lastBlueSent != blue || lastRgbWhiteSent != white)) {
                if (item is Group) {
                    if ((item as Group).devices.isNotEmpty().and((item as Group).devices.any { it.supportRGB() })) {
                        BLEService?.rgb((item as Group).aviId, red, green, blue)
                    }
                    if ((item as Group).devices.isNotEmpty().and((item as Group).devices.any { it.supportRGBW() })) {
                        BLEService?.rgbw((item as Group).aviId, red, green, blue, white)
                    }
                } else {
                    BLEService?.rgb(item.aviId, red, green, blue)
                    BLEService?.rgbw(item.aviId, red, green, blue, white)
                }
                turnOn(isItemFromUser)

                lastRedSent = red
                lastGreenSent = green
                lastBlueSent = blue
                lastRgbWhiteSent = white
                lastWhiteCttSent = -1
            }
        }
    }

    /**
     * Loads the item for the locator and returns it, without storing it in item or touching the
     * view data.
     */
    protected fun initRepository(itemLocator: ItemLocator): OperableItem {
        operableItemRepository.initRepository(itemLocator)
        return operableItemRepository.getOperableItem()
    }

    /**
     * Internal Methods
     */
    open fun init(context: Context, itemLocator: ItemLocator) {
        // Sets the repository, the item and a new liveDataItem, in that order, because
        // fillLiveDataItem reads all three. It must run before other members are used.
        operableItemRepository = OperableItemRepository_.getInstance_(context)
        operableItemRepository.initRepository(itemLocator)
        item = operableItemRepository.getOperableItem()
        liveDataItem = MutableLiveData()
        fillLiveDataItem(item)
    }

    /**
     * For a group, every member must support the mode. Checks stop after the first failure, and an
     * empty group counts as supported; for example, members reporting RGBW true and false give
     * false.
     */
    private fun checkCapability(mode: CompletePresetsView.COLOR_MODE): Boolean {
        return if (item.typeTag == Item.Tag.GROUP) {
            var isSupported = true
            for (device in (item as Group).devices) {
                if (isSupported) {
                    isSupported = checkCapability(mode, device)
                }
            }
            isSupported
        } else {
            checkCapability(mode, item)
        }
    }

    /**
     * Modes other than HUE, RGBW and RGB are reported as unsupported.
     */
    private fun checkCapability(mode: CompletePresetsView.COLOR_MODE, item: OperableItem): Boolean {
        return when (mode) {
            CompletePresetsView.COLOR_MODE.HUE -> item.supportHue()
            CompletePresetsView.COLOR_MODE.RGBW -> item.supportRGBW()
            CompletePresetsView.COLOR_MODE.RGB -> item.supportRGB()
            else -> false
        }
    }

    companion object {
        private val TAG = SettingsViewModel::class.java.simpleName

        var staticEventManager = com.alvafen.event.EventManager()

        /**
         * Chooses the subclass from the stored item's type. Groups and plain items also enter
         * scene-member mode when schedAviId is passed; scenes do not. Without aviId, the result is
         * an uninitialised plain model, whose item must not be read before init.
         */
        fun build(context: Context, aviId: ItemLocator?, schedAviId: ItemLocator?): SettingsViewModel {
            if (aviId != null) {
                val operableItemRepository = OperableItemRepository_.getInstance_(AviOnApplication.getInstance().applicationContext)
                operableItemRepository.initRepository(aviId)
                val typeTag = operableItemRepository.item.typeTag

                if (typeTag == Item.Tag.GROUP) {
                    val settings = GroupSettingsViewModel_.getInstance_(AviOnApplication.getInstance().applicationContext)
                    settings.init(AviOnApplication.getInstance().applicationContext, aviId)
                    settings.isSceneMemberMode = schedAviId != null
                    if (settings.isSceneMemberMode) {
                        // inSceneModeCreated is true only when the repository finds the scene, and
                        // only then is the item swapped for the scene member's copy.
                        val operableItem = schedAviId?.let { operableItemRepository.find(it) }
                        settings.inSceneModeCreated = operableItem != null

                        if (settings.inSceneModeCreated) getSceneOperableItemMember(settings)
                    }
                    return settings
                } else if (typeTag == Item.Tag.SCENE) {
                    val settings = SceneSettingsViewModel_.getInstance_(AviOnApplication.getInstance().applicationContext)
                    // Scenes are initialised with the caller's context, while the other branches
                    // use the application context.
                    settings.init(context, aviId)
                    return settings
                }

                val settings = OperableItemSettingsViewModel_.getInstance_(AviOnApplication.getInstance().applicationContext)
                settings.init(AviOnApplication.getInstance().applicationContext, aviId)
                settings.isSceneMemberMode = schedAviId != null
                if (settings.isSceneMemberMode) {
                    val operableItem = schedAviId?.let { operableItemRepository.find(it) }
                    settings.inSceneModeCreated = operableItem != null

                    if (settings.inSceneModeCreated) getSceneOperableItemMember(settings)
                }

                return settings
            } else {
                return OperableItemSettingsViewModel()
            }
        }

        /**
         * Takes the scene from the sticky SceneEditEvent, which must already be posted, because
         * the cast fails when none is there. When the item is a member, its copy takes the scene's
         * operations and becomes model.item. Either way, the view data is refilled.
         */
        private fun getSceneOperableItemMember(model: SettingsViewModel) {
            model.sceneModified = (staticEventManager.getSticky(SceneEditEvent()) as SceneEditEvent).scene
            val sceneMemberGeneric = SceneMember(model.item)

            val sceneMember: SceneMember? = model.sceneModified?.members?.indexOf(sceneMemberGeneric)?.takeIf { it >= 0 }?.let {
                model.sceneModified?.members?.get(it)
            }

            val operableItem: OperableItem? = sceneMember?.operableItem

            operableItem?.overrideOperations(sceneMember?.operations)

            operableItem?.let {
                model.item = it
            }
            model.fillLiveDataItem(model.item)
        }
    }
}
