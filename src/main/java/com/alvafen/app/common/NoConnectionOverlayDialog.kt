/*
 * Shows a full-screen, non-cancelable overlay while a Bluetooth mesh connection is pending, and
 * reacts when the connection takes too long. onResume resets the state flags, starts a timeout if
 * location permission is granted, registers with an EventManager and runs background location
 * checks; onPause and onDismiss cancel the timeout. When the timeout fires and the mesh is still
 * inactive, the runnable either switches a node or safe bridge to safe mode, shows a node-mode
 * error with a retry button, or opens an info dialog whose text depends on the device-found and
 * location flags that event handlers set. setActivity should be called before the dialog resumes,
 * because the permission check, node-mode detection and finishAffinity all use that activity.
 * isNodeBridge is set in onCreateDialog and picks both the timeout length and the timeout branch.
 */
package com.alvafen.app.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.ble.Bridge.BLEBridge.LogicType
import com.alvafen.app.device.add.AddNewDeviceActivity
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.session.LogoutRunner
import com.alvafen.bus.BLEDeviceFoundEvent
import com.alvafen.bus.LocationServicesEvent
import com.alvafen.bus.UpdateMeshInfoEvent
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.CustomDialogBuilder
import com.alvafen.util.FontUtils
import com.alvafen.util.PermissionsHelper
import com.alvafen.util.ScreenUtils
import com.alvafen.util.ViewUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread

@EFragment(R.layout.no_connection_layout)
open class NoConnectionOverlayDialog : DialogFragment(), Subscriber {

    @App
    protected lateinit var aviOnApplication: AviOnApplication

    @Bean
    protected lateinit var session: AviOnSession

    @Bean
    protected lateinit var logoutRunner: LogoutRunner

    @Bean
    protected lateinit var permissionsHelper: PermissionsHelper

    protected var retryButton: TextView? = null

    private var infoDialog: AlertDialog? = null
    private var customTitle: TextView? = null
    private var customMessage: TextView? = null

    /**
     * Both flags are cleared on every resume and then set only by events; together they pick the
     * info dialog's message and decide whether dismissing it asks for location services.
     */
    private var locationServicesEnabled = false
    private var hasFoundDevicesOnScan = false
    /**
     * The first back press sets this and shows a toast, and the second one closes the screen;
     * onResume clears it again.
     */
    var isBackAlreadyPressed = false

    private var authorizedAviOnActivity: AuthorizedAviOnActivity? = null
    /**
     * True when the bridge logic was NODE or SAFE at dialog creation; it selects the 5000 ms
     * timeout instead of 30000 ms and the safe-mode branch of the runnable.
     */
    private var isNodeBridge = false

    private val eventManager = EventManager()
    private val mConnectionTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable runs on the main looper, once for each post; if the mesh became active in the
     * meantime it only logs.
     */
    private val mConnectionTimeoutRunnable = object : Runnable {
        override fun run() {
            if (!session.bluetoothLeService.isMeshActive) {
                if(!isNodeBridge) {
                    AviOnLogger.i(TAG, "Connection took more than 30 sec.")
                    if (isFromNodeConnection()) {
                        setErrorConnectingFromNode()
                        // Retry restores the connecting layout and posts the timeout again, so
                        // this runnable can fire again and show the same error.
                        retryButton?.setOnClickListener {
                            setConnectingFromNode()
                            handleConnectionTimer(true)
                        }
                        requireView().findViewById<TextView>(R.id.dismiss_failed).setOnClickListener {
                            dismiss()
                        }
                    } else {
                        // This is the non-node path: the info dialog explains the failure, and its
                        // wording depends on hasFoundDevicesOnScan and locationServicesEnabled.
                        showInfoDialog()
                    }
                    FirebaseCrashlytics.getInstance().recordException(InterruptedException("Connection took more than 30 sec."))
                }else{
                    AviOnLogger.i(TAG, "Connection took more than 5 sec.")
                    AviOnLogger.i(TAG, "useSafeMode from NoConnectionOverlayDialog timeout")
                    // After switching to safe mode, the logout button is relabelled as dismiss;
                    // its listener in afterViews checks for SAFE logic at click time, so it now
                    // dismisses instead of logging out.
                    session.bluetoothLeService.useSafeMode()
                    requireView().findViewById<TextView>(R.id.title)?.setText(R.string.safe_mode_connection_enabled_title)
                    requireView().findViewById<TextView>(R.id.message)?.setText(R.string.safe_mode_connection_enabled_detail)
                    requireView().findViewById<TextView>(R.id.logout)?.setText(R.string.dismiss_all_caps)
                    FirebaseCrashlytics.getInstance().recordException(InterruptedException("Connection took more than 5 sec."))
                }
            }else{
                AviOnLogger.i(TAG, "mConnectionTimeoutRunnable but mesh is active")
            }
        }
    }

    /**
     * This is true only when the host activity is an AddNewDeviceActivity and the user's
     * credentials have node mode enabled; with no activity set, it is false.
     */
    internal fun isFromNodeConnection() : Boolean {
        if(authorizedAviOnActivity is AddNewDeviceActivity && User.getInstance().credentials.isNodeModeEnabled()) return true
        return false
    }

    /**
     * This swaps the overlay to the node-mode connecting text and hides the retry and logout
     * controls; requireView throws if the fragment has no view yet.
     */
    internal fun setConnectingFromNode() {
        requireView().findViewById<LinearLayout>(R.id.retry_container).visibility= View.GONE
        requireView().findViewById<TextView>(R.id.title)?.setText(R.string.node_mode_connecting_new_devices_title)
        requireView().findViewById<TextView>(R.id.message)?.setText(R.string.node_mode_connecting_new_devices_detail)
        requireView().findViewById<TextView>(R.id.logout)?.visibility= View.GONE
    }

    /**
     * This is the error counterpart of setConnectingFromNode: the same texts are replaced with
     * error strings, and the retry container becomes visible so the timer can be restarted.
     */
    internal fun setErrorConnectingFromNode() {
        requireView().findViewById<LinearLayout>(R.id.retry_container)?.visibility= View.VISIBLE
        requireView().findViewById<TextView>(R.id.title)?.setText(R.string.node_mode_connection_change_gatt_error_title)
        requireView().findViewById<TextView>(R.id.message)?.setText(R.string.node_mode_connection_change_gatt_error_detail)
        requireView().findViewById<TextView>(R.id.logout)?.visibility= View.GONE
    }

    @AfterViews
    protected fun afterViews() {
        // This runs once after the layout is inflated, so a node-mode add-device flow starts with
        // the connecting texts rather than the layout defaults.
        if(isFromNodeConnection()) setConnectingFromNode()

        requireView().findViewById<TextView>(R.id.logout)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(LogicType.SAFE == session.bluetoothLeService?.currentBLEBridgeLogic) {
                    AviOnLogger.d(TAG, "dismiss on safe mode")
                    dismiss()
                }else {
                    AviOnLogger.d(TAG, "Logging out")
                    logoutRunner.logout()
                }
            }
        })
        // Only authenticated test accounts get the long-press escape on the logo and the visible
        // mesh_status text that onEventMainThread fills.
        if (session.isAuthenticated()) {
            if (User.getInstance().credentials.isTestAccount()) {
                requireView().findViewById<ImageView>(R.id.logo)?.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        dismiss()
                        Toast.makeText(activity, "Mock connection for test role!", Toast.LENGTH_SHORT).show()
                        return true
                    }
                })
                requireView().findViewById<TextView>(R.id.mesh_status).visibility = View.VISIBLE
            }
        }
        FontUtils.applyFont(requireView().findViewById<TextView>(R.id.title), FontUtils.Fonts.LIGHT)
        FontUtils.applyFont(requireView().findViewById<TextView>(R.id.message), FontUtils.Fonts.LIGHT)
    }

    @Background
    open fun checkForLocationService() {
        AviOnLogger.i(TAG, "checkForLocationService()")
        // The permission check runs off the main thread and uses the activity passed to
        // setActivity.
        permissionsHelper.checkForLocation(authorizedAviOnActivity)
    }

    /**
     * The delay runs this 10000 ms after the call; it is used when the info dialog is dismissed,
     * after askForLocationServicesEnabled, to check the system location setting again.
     */
    @Background(delay = CHECK_LOCATION_SERVICES_DELAY_TIME.toLong())
    open fun checkForLocationServiceWithDelay() {
        AviOnLogger.i(TAG, "checkForLocationServiceWithDelay()")
        aviOnApplication.checkSystemLocation(activity, false)
    }

    @Background
    protected open fun checkForLocationServicesEnabled() {
        AviOnLogger.i(TAG, "checkForLocationServicesEnabled()")
        aviOnApplication.checkSystemLocation(activity, false)
    }

    @Background
    protected open fun askForLocationServicesEnabled() {
        AviOnLogger.i(TAG, "askForLocationServicesEnabled()")
        // This uses the same call as checkForLocationServicesEnabled, but passes true instead of
        // false.
        aviOnApplication.checkSystemLocation(activity, true)
    }

    /**
     * When enabled, this posts the runnable after 5000 ms for node or safe bridges, or 30000 ms
     * otherwise; when disabled, it removes every pending post. For example, with isNodeBridge
     * true, the runnable fires 5000 ms after onResume unless the fragment pauses first.
     */
    fun handleConnectionTimer(enabled: Boolean) {
        if (enabled) {
            mConnectionTimeoutHandler?.postDelayed(mConnectionTimeoutRunnable, if(isNodeBridge) NODE_CONNECTION_TIMEOUT.toLong() else CSR_CONNECTION_TIMEOUT.toLong())
        } else {
            mConnectionTimeoutHandler?.removeCallbacks(mConnectionTimeoutRunnable)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws before any dialog exists, after passing the same exception to the FirebaseCrashlytics call.
        val activity = activity ?: throw NullPointerException("activity is null " + TAG).apply {
            FirebaseCrashlytics.getInstance().recordException(NullPointerException("activity is null $TAG"))
        }

        // The window is set to full screen with a translucent background, and cancel is turned off
        // so touches outside cannot close it.
        val dialog = Dialog(activity, R.style.OverlayDialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(R.color.connecting_overlay_background_90)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        // The instance is retained so the fragment and its dialog can survive configuration
        // changes; onDestroyView relies on this.
        setRetainInstance(true)

        ScreenUtils.keepScreenON(TAG, dialog.window, true)

        // The listener returns true for every key, so the dialog consumes all key events; only the
        // release of back acts.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { di, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (isBackAlreadyPressed) {
                    dialog.dismiss()
                    if(isFromNodeConnection()) {
                        // In the node add-device flow, the whole task's activities are finished;
                        // otherwise only the current activity is finished.
                        authorizedAviOnActivity?.finishAffinity()
                    } else {
                        this@NoConnectionOverlayDialog.activity?.finish()
                    }
                } else {
                    isBackAlreadyPressed = true
                    Toast.makeText(this@NoConnectionOverlayDialog.activity, R.string.press_back, Toast.LENGTH_SHORT).show()
                }
            }
            true
        })
        try {
            // Node and safe mode bridges use the shorter connection timeout
            isNodeBridge = LogicType.NODE == session.bluetoothLeService?.currentBLEBridgeLogic || LogicType.SAFE == session.bluetoothLeService?.currentBLEBridgeLogic
        }catch (e:Exception){
            // If reading the bridge logic throws, isNodeBridge keeps its previous value, which
            // starts as false and gives the 30000 ms timeout.
            AviOnLogger.e(TAG, "error getting session.getBluetoothLeService()")
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Disallow the dialog from be canceled
        setCancelable(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        // For a retained dialog, clearing the dismiss message means that tearing down the view
        // does not send the dialog's dismiss message; the screen-on flag is also released.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
            ScreenUtils.keepScreenON(TAG, dialog?.window, false)
        }

        // Unregistering here, as well as in onPause, stops events from reaching a fragment whose
        // view is gone.
        eventManager.unregister(this)

        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stopping the timer and closing the info dialog keeps neither of them alive once the
        // overlay has gone.
        handleConnectionTimer(false) // Stop timer
        if (infoDialog != null) {
            infoDialog?.dismiss()
        }
    }

    /**
     * Only the first found device in a resume cycle is logged; the flag stays true until the next
     * onResume.
     */
    fun onEvent(event: BLEDeviceFoundEvent?) {
        if (!hasFoundDevicesOnScan) {
            AviOnLogger.i(TAG, "BLEDeviceFoundEvent, no need to ask to enable location services")
            hasFoundDevicesOnScan = true
        }
    }

    fun onEventMainThread(event: UpdateMeshInfoEvent) {
        try {
            Log.d(TAG, "onEventMainThread: ${event.meshInfo}")
            // The newest entry is written first, labelled node or gatt and marked with "# ",
            // followed by a blank line and the earlier text with its "# " markers removed, so only
            // the latest entry keeps the marker.
            view!!.findViewById<TextView>(R.id.mesh_status)?.setText(("""
                ${if (isNodeBridge) "node " else "gatt "}# ${event.meshInfo}
                
                ${view!!.findViewById<TextView>(R.id.mesh_status)?.text.toString().replace("# ", "")}
                """.trimIndent()))
            // When the log text mentions connect, the progress description is replaced with the
            // claim_connection string.
            if(view!!.findViewById<TextView>(R.id.mesh_status).text.contains("connect")) {
                context?.let {ctx->

                    view!!.findViewById<TextView>(R.id.progress_text_description).setText(ctx.getString(R.string.claim_connection))
                }
            }
        }catch(ex:NullPointerException){

        }
    }

    override fun onPause() {
        super.onPause()

        // Cancelling here means the timeout can never fire while the fragment is paused; onResume
        // starts it again from zero.
        handleConnectionTimer(false) // Stop timer
        eventManager.unregister(this)
        if (infoDialog != null) {
            infoDialog?.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume starts a fresh cycle: the back-press and both location flags reset, so
        // devices found before a pause no longer count.
        isBackAlreadyPressed = false
        locationServicesEnabled = false
        hasFoundDevicesOnScan = false
        AviOnLogger.i(TAG, "check: isLocationPermissionGranted")
        // Without location permission no timer is posted, so the overlay stays until something
        // else dismisses it.
        if (PermissionsHelper.isLocationPermissionGranted(authorizedAviOnActivity)) {
            handleConnectionTimer(true)
        }
        eventManager.register(this)
        checkForLocationService()
        checkForLocationServicesEnabled()
    }

    /**
     * The reference is held until replaced, and it is used for permission checks, node-mode
     * detection and finishAffinity.
     */
    fun setActivity(activity: AuthorizedAviOnActivity?) {
        authorizedAviOnActivity = activity
    }

    @UiThread
    protected open fun showInfoDialog() {
        Log.i(TAG, "showInfoDialog, hasFoundDevicesOnScan: "
                + hasFoundDevicesOnScan + " locationServicesEnabled: "
                + locationServicesEnabled)
        customTitle = TextView(activity).also {
            it.setText(R.string.no_connection_title)
            it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            it.setTypeface(Typeface.DEFAULT_BOLD)
            it.setTextColor(resources.getColor(R.color.grey_1))
            it.setPadding(0, ViewUtils.dpToPixels(activity, 40), 0, 0)
        }

        customMessage = TextView(activity).also {
            // The location-services message is shown only when no device was found and no event
            // reported location as enabled.
            if (!hasFoundDevicesOnScan && !locationServicesEnabled) {
                it.setText(R.string.no_connection_msg_location_services_required)
            } else {
                it.setText(R.string.no_connection_msg)
            }
            it.gravity = Gravity.CENTER
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            it.setTextColor(resources.getColor(R.color.grey_1))
            it.setPadding(ViewUtils.dpToPixels(activity, 10), ViewUtils.dpToPixels(activity, 20), ViewUtils.dpToPixels(activity, 10), 0)
        }

        infoDialog = CustomDialogBuilder(activity)
                .setCustomTitle(customTitle)
                .setView(customMessage)
                .setPositiveButton(getString(R.string.ok), null)
                .setOnDismissListener {
                    // Closing the info dialog under the same condition asks the user to enable
                    // location services and schedules a recheck 10000 ms later.
                    if (!hasFoundDevicesOnScan && !locationServicesEnabled) {
                        askForLocationServicesEnabled()
                        checkForLocationServiceWithDelay()
                    }
                }
                .create()
                .also { it?.show() }

        try {

            // If the built dialog has a standard message view, it is centred and recoloured; a
            // NullPointerException during this is ignored.
            infoDialog?.findViewById<TextView?>(android.R.id.message)?.let {
                (it).gravity = Gravity.CENTER
                (infoDialog?.findViewById(android.R.id.message) as TextView).setTextColor(resources.getColor(R.color.grey_1))
            }
        } catch (e: NullPointerException) {
        }

    }

    /**
     * This keeps the latest reported state, which showInfoDialog reads when the timeout fires.
     */
    fun onEvent(event: LocationServicesEvent) {
        locationServicesEnabled = event.isEnabled
        AviOnLogger.i(TAG, "LocationServicesEvent enabled: " + locationServicesEnabled)
    }

    companion object {
        /**
         * All values are in milliseconds: 30000 for other bridges, 5000 for node or safe bridges,
         * and 10000 for the delayed location recheck.
         */
        private const val CSR_CONNECTION_TIMEOUT = 30000 // Show message dialog if connection takes more than 30 seconds
        private const val CHECK_LOCATION_SERVICES_DELAY_TIME = 10000
        private const val NODE_CONNECTION_TIMEOUT = 5000
        val TAG: String = NoConnectionOverlayDialog::class.java.getSimpleName()

    }
}
