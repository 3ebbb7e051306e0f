/*
 * A list cell for a slot that switches among three displays: an empty slot showing the slot label,
 * a filled slot showing an OperableItem's tag, name and picture, and a preset-mode display showing
 * a value. The slot label and a divider flag come from XML attributes read in the constructors.
 * configure applies the empty-slot look once the child views are bound. reset, setOperableItem,
 * changePresetMode and setPresetModeOnFor each choose one display by setting the visibility of the
 * slot containers, and setEnabled passes the enabled state on to the arrow and the row container.
 */
package com.alvafen.app.device.details

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.component.RoundedImageView
import com.alvafen.domain.OperableItem
import com.alvafen.util.PictureMapper
import com.alvafen.util.ViewUtils
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EViewGroup(value = R.layout.scene_controller_cell)
open class SceneControllerCellView : LinearLayout {

	constructor(context : Context) : super(context)

	/**
	 * Keeps "1" when no attributes are given, as with the one-argument constructor.
	 */
	private var slot : String = "1"
	private var bottomDivider : Boolean = true

	constructor(context : Context, attrs : AttributeSet) : this(context, attrs, 0) {
		initAttributes(context, attrs)
	}

	/**
	 * Runs in the constructors so that slot is set before configure copies it into slotText.
	 */
	private fun initAttributes(context : Context, attrs : AttributeSet?) {
		if (attrs != null) {
			// The TypedArray must be recycled after use, so the finally block recycles it even if
			// a read throws.
			val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SceneControllerCellView)
			try {
				// index 1: slot label, index 0: bottom divider flag
				slot = typedArray.getString(1) ?: ""
				bottomDivider = typedArray.getBoolean(0, true)
			} finally {
				typedArray.recycle()
			}
		}
	}

	constructor(context : Context, attrs : AttributeSet, defStyleAttr : Int) : super(context, attrs, defStyleAttr) {
		initAttributes(context, attrs)
	}

	@ViewById(R.id.item_device_thumbnail)
	protected lateinit var imageView : RoundedImageView

	@ViewById(R.id.item_device_label)
	protected lateinit var nameText : TextView

	@ViewById(R.id.item_tag_label)
	protected lateinit var tagText : TextView

	@ViewById(R.id.row_container)
	protected lateinit var rowContainer : RelativeLayout

	@ViewById(R.id.preset_item_tag_value)
	protected lateinit var keyValue : TextView

	@ViewById(R.id.edit_image)
	protected lateinit var editImage : ImageView

	@ViewById(R.id.empty_slot)
	protected lateinit var emptySlot : View

	@ViewById(R.id.full_slot)
	protected lateinit var fullSlot : View

	@ViewById(R.id.preset_mode_slot)
	protected lateinit var presetModeSlot : View

	@ViewById(R.id.slot_text)
	protected lateinit var slotText : TextView

	@ViewById(R.id.item_device_image_progress)
	protected lateinit var mProgressBar : ProgressBar

	@ViewById(R.id.arrow_image)
	protected lateinit var arrowImage : ImageView

	@AfterViews
	protected fun configure() {
		editImage.visibility = View.INVISIBLE
		emptySlot.visibility = View.VISIBLE
		fullSlot.visibility = View.GONE
		slotText.text = slot
	}

	@UiThread
	open fun reset() {
		editImage.visibility = View.GONE
		emptySlot.visibility = View.VISIBLE
		fullSlot.visibility = View.GONE
		presetModeSlot.visibility = View.GONE
		tagText.text = ""
		nameText.text = ""
	}

	/**
	 * Disabling the cell also disables the arrow and, through ViewUtils, rowContainer. It reads
	 * lateinit views, so calling it before they are bound throws.
	 */
	override fun setEnabled(enabled : Boolean) {
		super.setEnabled(enabled)
		arrowImage.isEnabled = enabled
		ViewUtils.enableDisableView(rowContainer, enabled)
	}

	@UiThread
	open fun setOperableItem(operableItem : OperableItem) {
		editImage.visibility = View.VISIBLE
		emptySlot.visibility = View.GONE
		fullSlot.visibility = View.VISIBLE
		presetModeSlot.visibility = View.GONE
		tagText.text = operableItem.getTypeTag().name
		nameText.text = operableItem.getName()
		PictureMapper.setImage(null, imageView, mProgressBar, operableItem.getPicture(), operableItem.pictureLastUpdate, true)
	}

	@UiThread
	open fun setOperableItemForPresetMode(operableItem : OperableItem) {
		//OVERRIDE IN SUB CLASSES
	}

	/**
	 * When presetModeOn is true, the edit icon and both slot views are hidden; when it is false,
	 * reset restores the empty slot. In both cases value is written to keyValue, so it is kept
	 * even while presetModeSlot is hidden.
	 */
	open fun changePresetMode(presetModeOn : Boolean, value : String) {
		if (presetModeOn) {
			editImage.visibility = View.GONE
			emptySlot.visibility = View.GONE
			fullSlot.visibility = View.GONE
		} else {
			reset()
		}

		presetModeSlot.visibility = if (presetModeOn) View.VISIBLE else View.GONE
		keyValue.text = value
	}

	@UiThread
	open fun setPresetModeOnFor(operableItem : OperableItem) {
		editImage.visibility = View.GONE
		emptySlot.visibility = View.GONE
		fullSlot.visibility = View.GONE
		presetModeSlot.visibility = View.VISIBLE
	}

}
