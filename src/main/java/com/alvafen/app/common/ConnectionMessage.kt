/*
 * Displays a short-lived banner that says how the app is connected (BLE, node or Rab) or whether a
 * scene was turned on or off. showConnectionType picks the BLE or Rab variant. Each variant sets
 * the text and icon, then showMessage animates the view in and hides it again when the animation
 * ends. Visibility also works as shared state: GONE means no banner is showing, and the connection
 * methods check it so they do not restart a banner that is already up.
 */
package com.alvafen.app.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.ble.Bridge.BLEBridge.LogicType
import com.alvafen.event.EventManager
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * Widget for application messages
 *
 */
@EViewGroup(R.layout.connection_message)
open class ConnectionMessage : LinearLayout
{
	@ViewById(R.id.messageView) protected lateinit var messageView: TextView
	@ViewById(R.id.messageImage) protected lateinit var messageImage: ImageView

	val eventManager = EventManager()
	var animationDuration = 3000

	constructor(context: Context) : super(context)
	{

	}

	// Views inflated from XML start hidden, while the plain-context constructor keeps the default
	// visibility.
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	{
		visibility = View.GONE
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
	{
		visibility = View.GONE
	}

	fun showConnectionType(connectedUsingBle: Boolean, logicType: LogicType)
	{
		if (connectedUsingBle)
		{
			showConnectionViaBle(logicType)
		}
		else
		{
			showConnectionViaRab()
		}
	}

	@UiThread
	protected open fun showConnectionViaBle(logicType: LogicType)
	{
		// SAFE logic shows nothing, and NODE replaces the BLE text with the node text but keeps
		// the Bluetooth icon.
		if (visibility == View.GONE && LogicType.SAFE != logicType)
		{
			messageView.setText(R.string.connected_via_ble)
			messageImage.setImageResource(R.drawable.ic_bluetooth_connection)

			if (LogicType.NODE == logicType)
			{
				messageView.setText(R.string.connected_via_node)
			}

			showMessage()
		}
	}

	@UiThread
	protected open fun showConnectionViaRab()
	{
		messageView.setText(R.string.connected_via_rab)
		messageImage.setImageResource(R.drawable.ic_rab_connection)

		// The text and icon are updated even while a banner is visible, but the animation starts
		// only when the view is hidden.
		if (visibility == View.GONE)
		{
			showMessage()
		}
	}

	@UiThread
	protected open fun showMessage()
	{
		// The view is visible from animation start to end, so the banner stays up for
		// animationDuration ms (3000 by default) before going GONE.
		animate().translationY(0f).setDuration(animationDuration.toLong()).setListener(object : AnimatorListenerAdapter()
		{
			override fun onAnimationStart(animation: Animator)
			{
				super.onAnimationStart(animation)
				visibility = View.VISIBLE
			}

			override fun onAnimationEnd(animator: Animator)
			{
				visibility = View.GONE
			}
		})
	}

	@UiThread
	open fun showSceneAction(turnedOn: Boolean)
	{
		messageView.setText(if (turnedOn) R.string.scene_is_on else R.string.scene_is_off)
		messageImage.setImageDrawable(null)
		showMessage()
	}
}
