/*
 * Shows the About alert on click, filling it from the fragment's application version data, the
 * User singleton's email and the current year. Test accounts get the about_message_tester text
 * instead, which adds the server URL, online state, database version, device address, bridge
 * connection time and a sorted capability list. The support button opens a web page, and the other
 * button has no handler.
 */
package com.alvafen.app.device

import android.content.Intent
import android.net.Uri
import android.view.View
import com.alvafen.R
import com.alvafen.app.Environment
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.domain.User
import com.alvafen.persistence.PersistenceUtils
import com.alvafen.util.DateUtils
import com.alvafen.util.OperableItemHelper
import java.util.Calendar

class AboutClickListener(private val settingsFragment: SettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        val version = settingsFragment.aviOnApplication.versionName
        val code = settingsFragment.aviOnApplication.versionCode
        val now = DateUtils.get().calendar()

        // Test accounts get a different message below, which replaces this one rather than adding
        // to it.
        var message = settingsFragment.getString(
            R.string.about_message,
            User.getInstance().email,
            version,
            code.toString(),
            now.get(Calendar.YEAR)
        )

        if (User.getInstance().credentials.isTestAccount) {
            // Get Test Account capabilities
            var caps = arrayOf("")
            if (User.getInstance().credentials.capabilities != null) {
                // Drops the first and last characters of the capabilities' string form, splits on
                // commas and trims each part, so "[write, admin]" becomes "write", "admin". That
                // is sorted to "admin", "write" and joined below as "admin\n write". With no
                // capabilities, the single empty entry joins to an empty string.
                caps = User.getInstance().credentials.capabilities.toString()
                    .substring(1, User.getInstance().credentials.capabilities.toString().length - 1).split(",")
                    .toTypedArray()
                    .map { it.trim() }
                    .toTypedArray()
                caps.sort()
            }

            message = settingsFragment.getString(
                R.string.about_message_tester,
                User.getInstance().email,
                version,
                code,
                Environment.serverURL(),
                if (settingsFragment.session.hasRabOnline()) "online" else "offline",
                PersistenceUtils.getDBVersion().toString(),
                settingsFragment.aviOnApplication.bleService.lastConnectedDeviceMACAddress
                    ?.let {
                        // A known address with the mesh active loses its colons before
                        // changeOriginalFormat, so "AA:BB" becomes "AABB". With the mesh inactive
                        // the text is "offline", and with no address it is "-".
                        if (settingsFragment.aviOnApplication.bleService.isMeshActive) it.replace(
                            ":",
                            ""
                        ).let { MACAddressSanitizer.changeOriginalFormat(it) }
                        else "offline"
                    }
                    ?: "-",
                settingsFragment.aviOnApplication.lastBridgeConnectionTime,
                caps.joinToString("\n "),
                now.get(Calendar.YEAR)
            )
        }

        OperableItemHelper.showAlert(
            settingsFragment.fragmentManager,
            message,
            R.string.about_title,
            R.string.about_supp_but,
            R.string.ok,
            {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("http://support.example/hc/en-us")
                settingsFragment.startActivity(intent)
            },
            null
        )

    }
}
