/*
 * Builds the speaker section in code and passes button taps to a Callback. The owning screen then
 * sets what the section shows through the show, waiting and mode methods. Each constructor calls
 * init, which creates every child view, so the lateinit view fields are set before any other
 * method runs. A tap sets userPressedBtn until controlUpdate clears it, and showMode keeps
 * selectedMode and the two buttons' selected states in step. observe casts the view's context to
 * AppCompatActivity and uses it as the lifecycle owner, so the component only works inside such an
 * activity.
 */
package com.alvafen.app.settings.common

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.settings.model.SpeakerViewDataItem

/**
 * Speaker section of the settings screen: master / satellite mode buttons, the pairing button and
 * a status line. The buttons report to [callback]; the screen then tells the component what the
 * device answered.
 */
class SpeakerSettingsComponent : LinearLayout {

    interface Callback {
        fun onMasterButtonClicked()
        fun onPairButtonClicked()
        fun onSatelliteButtonClicked()
    }

    var callback: Callback? = null

    lateinit var masterButton: Button
    lateinit var satelliteButton: Button
    lateinit var pairButton: Button
    lateinit var statusText: TextView
    lateinit var progress: ProgressBar

    /**
     * Set by each of the three button taps and cleared only by controlUpdate; the screen reads it
     * through hasUserPressedBtn.
     */
    private var userPressedBtn = false
    /**
     * Mode last applied by showMode; it is null before any mode arrives and after deselectMode.
     */
    private var selectedMode: SpeakerModeMessageResponse.SpeakerMode? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        orientation = VERTICAL
        val title = TextView(context)
        title.setText(R.string.speaker_settings_title)
        addView(title)

        val modes = LinearLayout(context)
        modes.orientation = HORIZONTAL
        masterButton = Button(context).apply {
            id = R.id.speaker_master_button
            setText(R.string.speaker_mode_master)
        }
        satelliteButton = Button(context).apply {
            id = R.id.speaker_satellite_button
            setText(R.string.speaker_mode_satellite)
        }
        // Zero width with weight 1 each, so the master and satellite buttons share the row
        // equally.
        modes.addView(masterButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        modes.addView(satelliteButton, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(modes)

        pairButton = Button(context).apply {
            id = R.id.speaker_pair_button
            setText(R.string.speaker_pair)
        }
        addView(pairButton)

        val statusRow = LinearLayout(context)
        statusRow.orientation = HORIZONTAL
        statusRow.gravity = Gravity.CENTER_VERTICAL
        progress = ProgressBar(context)
        // Hidden until a mode button is tapped or waitingForModeFromDevice(true) is called; a pair
        // button tap does not show it.
        progress.visibility = View.GONE
        statusText = TextView(context)
        statusText.id = R.id.speaker_status_text
        statusRow.addView(progress)
        statusRow.addView(statusText)
        addView(statusRow)

        masterButton.setOnClickListener {
            userPressedBtn = true
            // The progress bar is shown before the callback runs, so a callback that hides it
            // synchronously leaves it hidden.
            progress.visibility = View.VISIBLE
            callback?.onMasterButtonClicked()
        }
        satelliteButton.setOnClickListener {
            userPressedBtn = true
            progress.visibility = View.VISIBLE
            callback?.onSatelliteButtonClicked()
        }
        pairButton.setOnClickListener {
            userPressedBtn = true
            callback?.onPairButtonClicked()
        }
    }

    /**
     * Shows each speaker state the view model posts (the mode stored on or read from the device).
     */
    fun observe(observable: MutableLiveData<SpeakerViewDataItem>): SpeakerSettingsComponent {
        observable.observe(context as AppCompatActivity, Observer { item ->
            if (item != null && item.mode != null) {
                showMode(item.mode)
            }
        })
        return this
    }

    fun hasUserPressedBtn(): Boolean = userPressedBtn

    fun showAsNoConnectivity() {
        statusText.setText(R.string.speaker_no_connectivity)
    }

    fun showAsNoReachability() {
        statusText.setText(R.string.speaker_not_reachable)
    }

    fun showAsChanged(success: Boolean) {
        statusText.setText(if (success) R.string.speaker_mode_changed else R.string.speaker_mode_not_changed)
    }

    /** A request ended: the buttons can be used again. */
    fun controlUpdate() {
        userPressedBtn = false
        // The buttons copy the component's own enabled state, so if the whole section is disabled
        // they stay disabled after a request ends.
        masterButton.isEnabled = isEnabled
        satelliteButton.isEnabled = isEnabled
        pairButton.isEnabled = isEnabled
    }

    fun hidePressedBtnProgressAndReachingDeviceToast() {
        // Only hides the progress bar; mode buttons disabled by waitingForModeFromDevice stay
        // disabled until controlUpdate or waitingForModeFromDevice(false).
        progress.visibility = View.GONE
    }

    fun deselectMode() {
        selectedMode = null
        masterButton.isSelected = false
        satelliteButton.isSelected = false
        statusText.text = ""
    }

    fun waitingForModeFromDevice(waiting: Boolean) {
        progress.visibility = if (waiting) View.VISIBLE else View.GONE
        // Only the two mode buttons are locked while waiting; the pair button keeps its enabled
        // state.
        masterButton.isEnabled = !waiting
        satelliteButton.isEnabled = !waiting
    }

    fun setAsMasterMode() {
        showMode(SpeakerModeMessageResponse.SpeakerMode.MASTER)
    }

    fun setAsSatelliteMode() {
        showMode(SpeakerModeMessageResponse.SpeakerMode.SATELLITE)
    }

    fun getSelectedMode(): SpeakerModeMessageResponse.SpeakerMode? = selectedMode

    private fun showMode(mode: SpeakerModeMessageResponse.SpeakerMode) {
        selectedMode = mode
        // Both selected flags are recomputed from mode, so switching from MASTER to SATELLITE also
        // clears the master button.
        masterButton.isSelected = mode == SpeakerModeMessageResponse.SpeakerMode.MASTER
        satelliteButton.isSelected = mode == SpeakerModeMessageResponse.SpeakerMode.SATELLITE
        // Any mode other than MASTER shows the satellite label.
        statusText.setText(
            if (mode == SpeakerModeMessageResponse.SpeakerMode.MASTER) R.string.speaker_mode_master
            else R.string.speaker_mode_satellite
        )
    }
}
