/*
 * Renders one row of the add-device list for a scanned hardware descriptor and ties its checkbox
 * to the adapter's checkedArray. bind reads the row's checked flag from the array at the
 * descriptor's position. It then looks the descriptor up in the products manager to show either a
 * known, enabled row or an unrecognized, disabled one. Clicks and long clicks on the row, and long
 * clicks on the checkbox, are turned into a checkbox click. The checkbox's click listener writes
 * back into the array and posts an AddNewItemEvent.
 */
package com.alvafen.app.device.add

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.AddNewItemEvent
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.util.PictureMapper
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById
import org.androidannotations.annotations.res.StringRes

@EViewGroup(R.layout.item_list_add_device)
open class AddNewDeviceItemView : RelativeLayout
{
    @ViewById(R.id.bg_layout)
    lateinit var bgLayout: View

    @ViewById(R.id.item_name)
    lateinit var itemName: TextView

    @ViewById(R.id.item_action)
    lateinit var itemAction: TextView

    @ViewById(R.id.item_device_thumbnail)
    lateinit var imageView: ImageView

    @ViewById(R.id.item_selected)
    lateinit var checkItem: CheckedTextView

    @StringRes(R.string.tap_to_start)
    lateinit var tapToStart: String

    @StringRes(R.string.tap_to_add)
    lateinit var tapToAdd: String

    @Bean
    lateinit var permissionsManager: PermissionsManager

    @ViewById(R.id.item_device_mac)
    lateinit var macAddress: TextView


    // A copy of the adapter's flag taken at bind time; the click listener reads the checkbox
    // itself, not this field.
    internal var isChecked = false
    private val eventManager = EventManager()


    companion object
    {
        private val TAG = AddNewDeviceItemView::class.java.simpleName
    }

    internal var unknown = true

    // Filled with the Item's name only when an unrecognized Item is bound under a test account.
    internal var unknownData = ""


    constructor(context: Context) : super(context)
    {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {}


    fun bind(descriptorable: HardwareDescriptorable, adapter: AddNewDeviceAdapter)
    {
        // getPosition must give a valid index into checkedArray for this descriptor, or the lookup
        // fails.
        isChecked = adapter.checkedArray[adapter.getPosition(descriptorable)]
        checkItem.isChecked = isChecked
        bgLayout.isSelected = true
        macAddress.isSelected = isChecked

        val product = AviOnApplication.getInstance().productsManager.find(descriptorable)
        // A product match alone is not enough: a descriptor whose aviId is -1 still takes the
        // unrecognized branch.
        if (product.isPresent && descriptorable.aviId != -1L)
        {
            unknown = false
            itemName.text = product.get().name
            itemAction.setText(R.string.tap_to_add)
            bgLayout.isEnabled = true
            checkItem.isEnabled = true
            PictureMapper.setImage(null, imageView, null, product.get().pictureURL, product.get().updatedAt)
            imageView.isActivated = true
            isEnabled = true
        }
        else
        {
            unknown = true
            itemName.text = context.getString(R.string.unrecognized)
            itemAction.text = ""
            if (descriptorable is Item)
            {
                if (User.getInstance().credentials.isTestAccount)
                {
                    // show data if is test account
                    unknownData = (descriptorable as Item).name
                }
            }
            // The row and checkbox are disabled for unrecognized devices, although the listeners
            // below are still attached.
            bgLayout.isEnabled = false
            checkItem.isEnabled = false

            isEnabled = false
        }

        if (User.getInstance().credentials.isTestAccount)
        {
            macAddress.visibility = View.VISIBLE
            // With an empty MAC address, the label is cleared.
            if (descriptorable.hardwareDescriptor.formattedMacAddress.isNotEmpty())
            {
                // For example, "aa:bb:cc:dd:ee:ff" loses its colons to become "aabbccddeeff"
                // before sanitizing and uppercasing, and an RSSI of -60 appends " - rssi: -60".
                macAddress.text = MACAddressSanitizer.changeOriginalFormat(descriptorable.hardwareDescriptor.formattedMacAddress.replace(":", "")).uppercase() + " - rssi: " + descriptorable.hardwareDescriptor.currentRssi
            }
            else
            {
                macAddress.text = ""
            }
        }
        else
        {
            macAddress.visibility = View.GONE
        }

        // Listeners are replaced on every bind, so they capture the descriptor and adapter from
        // the latest bind.
        setOnClickListener {
            checkItem.performClick()
        }

        setOnLongClickListener {
            checkItem.performClick()
        }

        checkItem.setOnClickListener { v ->
            AviOnLogger.d(TAG, "checkItem.setOnClickListener")
            // CheckedTextView does not toggle itself on click, so the inverse of the shown state
            // is stored; the checkbox's own checked flag is left as it is here.
            adapter.checkedArray[adapter.getPosition(descriptorable)] = !(v as CheckedTextView).isChecked
            // The event carries the same inverted value that was just written to the array.
            eventManager.post(AddNewItemEvent(descriptorable, !v.isChecked))
        }
        // A long press on the checkbox acts like a tap.
        checkItem.setOnLongClickListener {
            checkItem.performClick()
        }
    }
}
