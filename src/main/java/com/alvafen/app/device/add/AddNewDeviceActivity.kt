/*
 * Hosts the add-device fragment while the screen is kept on. On every resume it switches the BLE
 * service into GATT bridge mode and checks the connection. On destroy it posts a model-update
 * event so subscribers can refresh their items after this screen closes.
 */
package com.alvafen.app.device.add

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.FragmentTransaction

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.help.HelpDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.domain.Item
import com.alvafen.event.Subscriber
import com.alvafen.utilities.NavigationUtils

import org.androidannotations.annotations.EActivity

@EActivity(R.layout.activity_add_new_device)
open class AddNewDeviceActivity : AuthorizedAviOnActivity(), Subscriber {

    private lateinit var addDeviceListFragment: AddNewDeviceFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpHelpActionBar(getString(R.string.title_claim_devices), HelpDialog.HelpType.CLAIMING)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        keepScreenOn = true

        addDeviceListFragment = AddNewDeviceFragment_()

        // The fragment manager restores a tagged fragment after the activity is recreated, so
        // adding it only when the tag is absent prevents a duplicate. In that case the fresh
        // instance created above is never attached.
        if (supportFragmentManager.findFragmentByTag(ADD_NEW_DEVICE_FRAGMENT_TAG) == null) {
            val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.new_devices_fragment, addDeviceListFragment, ADD_NEW_DEVICE_FRAGMENT_TAG)
            fragmentTransaction.commit()
        }
    }

    override fun onDestroy() {
        // Clears keepScreenOn before super.onDestroy so the screen is not left held on once the
        // activity goes away.
        keepScreenOn = false
        eventManager.post(UpdatedModelEvent<Item>())
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation goes to the parent and finishes this activity, and the event is
                // consumed by returning true.
                backToHome()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        AviOnLogger.i(TAG, "useGattBridgeMode from AddNewDeviceActivity")
        // This runs on each resume, not just at creation, so bridge mode is applied again whenever
        // the activity returns to the foreground. It happens before checkConnection.
        bleService.useGattBridgeMode()
        checkConnection()
    }

    private fun backToHome() {
        NavigationUtils.navigateParent(this)
        finish()
    }

    companion object {
        val ADD_NEW_DEVICE_FRAGMENT_TAG = "ADD_NEW_DEVICE_FRAGMENT"

        private val TAG = AddNewDeviceActivity::class.java.simpleName
    }
}
