/*
 * Screen that shows one RAB's status, network and IP, and lets the user choose the Wi-Fi network
 * it joins. onCreate binds the view model to the locator extra and prepares the unclaim flow.
 * afterViews fills the views and asks the RAB for its IP over the mesh. Wi-Fi set-up runs as a
 * chain: configureWifi gathers the scan parts, showNetworks lists them, askPassword asks for a
 * password unless the network is open, and writeWifi sends the choice and stores it on the model.
 * The ipAddress and scanning fields are shared between the UI and the message callbacks.
 */
package com.alvafen.app.device.details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.Environment;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.app.ble.response.WifiScanMessageResponse;
import com.alvafen.app.common.UnclaimInterface;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.RabStatusUpdatedEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Rab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Settings of a remote-access bridge (RAB): name, picture, status, network and IP, and the Wi-Fi
 * set-up: the bridge scans the networks it sees (through the mesh), the user picks one and types
 * its password, and the choice is written to the bridge.
 */
@EActivity(R.layout.activity_rab_settings)
public class RabSettingsActivity extends ItemSettingsActivity<RabViewModel> implements UnclaimInterface, ViewModelContext {

    private static final String TAG = RabSettingsActivity.class.getSimpleName();

    /** Authentication type of an open network in the bridge's scan results. */
    private static final int OPEN_NETWORK_AUTH_TYPE = 0;

    /**
     * Locator of the RAB to show. onCreate passes it to viewModel.initialize, so it decides which
     * item every later getRab call returns.
     */
    @Extra("com.alvafen.app.device.details.RAB")
    protected ItemLocator locator;

    @ViewById(R.id.rab_status_image)
    protected ImageView statusImage;

    @ViewById(R.id.rab_network)
    protected TextView rabNetwork;

    @ViewById(R.id.configure_button)
    protected Button configureButton;

    /**
     * Last IP reported by readIP. It stays null until an answer arrives, and refreshInfo leaves
     * out the IP line while it is null or empty.
     */
    protected String ipAddress;
    /**
     * True while a Wi-Fi scan waits for its last part. configureWifi ignores taps during that
     * time, and the scan callback clears the flag when the scan ends.
     */
    protected boolean scanning = false;

    @Override
    protected RabViewModel createViewModel() {
        // Each call builds a new RabViewModel_ with this activity as its Context.
        return RabViewModel_.getInstance_(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.rab_settings_title);
        // The view model is bound to the locator and to this activity first, and the unclaim flow
        // is then given the item read back from it.
        viewModel.initialize(locator, this);
        unClaimProcess.init(viewModel.getItem(), this, getBLEService());
    }

    /**
     * Runs once the layout views are bound. It fills the common item data, the status text and the
     * configure button, then starts the asynchronous IP read, whose answer calls refreshInfo
     * again.
     */
    @AfterViews
    protected void afterViews() {
        loadItemData();
        refreshInfo();
        toggleConfigureButton();
        readIP();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unclaim receivers are registered only while the activity is started; onStop unregisters
        // them.
        unClaimProcess.registerReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unClaimProcess.unRegisterReceivers();
    }

    protected Rab getRab() {
        return viewModel.getItem();
    }

    /**
     * Overridden only to bind the item image click to the inherited picture editor; editName below
     * does the same for the name.
     */
    @Click(R.id.item_image)
    @Override
    protected void editPicture() {
        super.editPicture();
    }

    @Click(R.id.edit_name)
    @Override
    protected void editName() {
        super.editName();
    }

    /**
     * Opens the page that explains the bridge.
     */
    @Click(R.id.rab_link)
    protected void rabLink() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Environment.RAB_LINK_INFO)));
    }

    /**
     * Asks the bridge for the Wi-Fi networks it sees. The answer can come in several parts; the
     * list is offered once the last part (or a failure) arrives.
     */
    @Click(R.id.configure_button)
    protected void configureWifi() {
        // Without a BLE service or an active mesh, no scan is sent, scanning stays false and the
        // user is told the device is out of range.
        if (getBLEService() == null || !getBLEService().isMeshActive()) {
            showMessage(getString(R.string.device_not_in_range));
            return;
        }
        // A second tap while a scan is pending is dropped, so only one callback chain fills a map
        // at a time.
        if (scanning) {
            return;
        }
        scanning = true;
        publishProgress(R.string.rab_wifi_scanning_title, R.string.rab_wifi_scanning_message);
        // The map is keyed by SSID, so a network reported in several parts appears once, holding
        // its latest report but its first-seen position. Example: parts [A, B] then [B, C] give A,
        // B, C, with B from the second part.
        final Map<String, Wifi> networks = new LinkedHashMap<>();
        getBLEService().scanWifi(getRab().getAviId(), new MessageResponseCallback<MessageResponse>() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                // Starts as true, so a failure code or an unexpected response type ends the scan
                // and shows whatever has been gathered so far.
                boolean completed = true;
                if (MessageResponseCode.SUCCESS.equals(code) && response instanceof WifiScanMessageResponse) {
                    WifiScanMessageResponse scan = (WifiScanMessageResponse) response;
                    if (scan.getWifiList() != null) {
                        for (Wifi wifi : scan.getWifiList()) {
                            // Networks without a name are dropped, because the SSID is both the
                            // map key and the label shown in the list.
                            if (wifi.getSsid() != null && !wifi.getSsid().isEmpty()) {
                                networks.put(wifi.getSsid(), wifi);
                            }
                        }
                    }
                    // Only a successful part can keep the scan open. When isCompleted is false,
                    // the chain waits for the next onMessageEnd call and keeps the map.
                    completed = scan.isCompleted();
                }
                if (completed) {
                    scanning = false;
                    unpublishProgress();
                    // The values are copied into a fixed list in map order before the dialog uses
                    // them.
                    final List<Wifi> found = new ArrayList<>(networks.values());
                    // showNetworks builds a dialog, so it is posted to the UI thread instead of
                    // running in the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNetworks(found);
                        }
                    });
                }
            }
        });
    }

    protected void showNetworks(final List<Wifi> networks) {
        // The scan can finish after the user has left the screen, and no dialog is shown on a
        // finishing activity.
        if (isFinishing()) {
            return;
        }
        if (networks.isEmpty()) {
            showMessage(getString(R.string.rab_wifi_none_found));
            return;
        }
        String[] names = new String[networks.size()];
        for (int i = 0; i < networks.size(); i++) {
            Wifi wifi = networks.get(i);
            // Each label is the SSID, plus the signal when the scan reported one, for example
            // "Home  (-62 dBm)". Index i matches networks.get(which) in the click listener.
            names[i] = wifi.getSsid() + (wifi.getSignal() != null ? "  (" + wifi.getSignal() + " dBm)" : "");
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.rab_wifi_choose_network)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askPassword(networks.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void askPassword(final Wifi wifi) {
        // A missing auth type counts as open, so such a network is written at once with an empty
        // password and no dialog.
        int authType = wifi.getAuthType() != null ? wifi.getAuthType() : OPEN_NETWORK_AUTH_TYPE;
        if (authType == OPEN_NETWORK_AUTH_TYPE) {
            writeWifi(wifi, "");
            return;
        }
        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setId(R.id.rab_wifi_password);
        new AlertDialog.Builder(this)
                .setTitle(wifi.getSsid())
                .setMessage(R.string.rab_wifi_password)
                .setView(password)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is sent exactly as typed, without trimming; an empty field
                        // sends an empty password.
                        writeWifi(wifi, password.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Writes the network to the bridge and keeps it on the bridge's model.
     */
    protected void writeWifi(Wifi wifi, String password) {
        // Uses the same default as askPassword: a null auth type is treated as open.
        int authType = wifi.getAuthType() != null ? wifi.getAuthType() : OPEN_NETWORK_AUTH_TYPE;
        // Raw SSID bytes from the scan are preferred. The name's bytes in the platform default
        // charset are used only when the scan gave none.
        byte[] ssidBytes = wifi.getSsidBytes() != null ? wifi.getSsidBytes() : wifi.getSsid().getBytes();
        AviOnLogger.i(TAG, "Configure Wi-Fi " + wifi.getSsid() + " on RAB " + getRab().getAviId());
        // No callback is passed here, and the model and the screen are updated as soon as this
        // call returns.
        getBLEService().configureRab(getRab().getAviId(), ssidBytes, authType, password, authType);

        // The choice is kept on the Rab, so the network line that refreshInfo writes below shows
        // the new SSID. saveAndUpdate stores the session and reports the change.
        Rab rab = getRab();
        rab.setSsid(wifi.getSsid());
        rab.setSsidBytes(ssidBytes);
        rab.setAuthenticationMethod(authenticationMethodOf(authType));
        viewModel.saveAndUpdate();

        showMessage(getString(R.string.rab_wifi_configured, wifi.getSsid()));
        refreshInfo();
        toggleConfigureButton();
    }

    /**
     * Maps the scan's auth type to the enum by position, shifted by one. Auth type 0 gives
     * values()[1] and 2 gives values()[3]; an index below 0 or past the last constant, such as
     * auth type -2, gives UNDEFINED.
     */
    protected Rab.AuthenticationMethod authenticationMethodOf(int authType) {
        Rab.AuthenticationMethod[] methods = Rab.AuthenticationMethod.values();
        // The scan reports the authentication as an index: 0 open, 1 WEP, 2 WPA, ...
        int index = authType + 1;
        return index >= 0 && index < methods.length ? methods[index] : Rab.AuthenticationMethod.UNDEFINED;
    }

    /**
     * Does nothing when the mesh is not active. On success the IP is kept in ipAddress and the
     * text is redrawn; a failure leaves the previous value in place.
     */
    protected void readIP() {
        if (getBLEService() == null || !getBLEService().isMeshActive()) {
            return;
        }
        getBLEService().readIP(getRab(), new MessageResponseCallback<RabIPMessageResponse>() {
            @Override
            public void onMessageEnd(RabIPMessageResponse response, MessageResponseCode code) {
                if (MessageResponseCode.SUCCESS.equals(code) && response != null) {
                    ipAddress = response.getIp();
                    refreshInfo();
                }
            }
        });
    }

    @UiThread
    protected void toggleConfigureButton() {
        if (configureButton == null) {
            return;
        }
        configureButton.setText(getRab().hasSSIDConfigured() ? R.string.rab_wifi_change : R.string.rab_wifi_configure);
        configureButton.setEnabled(permissionsManager.isEditingAvailable(getRab()));
    }

    /**
     * Posted to the UI thread, so the scan and IP callbacks can call it directly.
     */
    @UiThread
    protected void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @UiThread
    @Override
    public void refresh() {
        loadItemData();
        refreshInfo();
    }

    /**
     * Status picture and text: online, offline or not configured; then network and IP.
     */
    @UiThread
    public void refreshInfo() {
        Rab rab = getRab();
        if (statusImage != null) {
            // Online takes precedence over offline, and a RAB that is neither is shown as not
            // configured, both in the picture and in the first text line.
            int status = rab.isOnline() ? R.drawable.rab_status_online
                    : (rab.isOffline() ? R.drawable.rab_status_offline : R.drawable.rab_status_unconfigured);
            statusImage.setImageResource(status);
        }
        if (rabNetwork != null) {
            StringBuilder text = new StringBuilder();
            if (rab.isOnline()) {
                text.append(getString(R.string.rab_status_online));
            } else if (rab.isOffline()) {
                text.append(getString(R.string.rab_status_offline));
            } else {
                text.append(getString(R.string.rab_status_not_configured));
            }
            // Extra lines are added only for what is known: the SSID once one is configured, and
            // the IP once readIP got one. For example, an online RAB with both shows three lines.
            if (rab.hasSSIDConfigured()) {
                text.append("\n").append(getString(R.string.rab_network_name, rab.getSsid()));
            }
            if (ipAddress != null && !ipAddress.isEmpty()) {
                text.append("\n").append(getString(R.string.rab_ip_address, ipAddress));
            }
            rabNetwork.setText(text.toString());
        }
    }

    /**
     * The event's contents are not read. Every RabStatusUpdatedEvent redraws the status text and
     * the configure button from the current model.
     */
    public void onEvent(RabStatusUpdatedEvent event) {
        refreshInfo();
        toggleConfigureButton();
    }

    @Override
    protected void remove() {
        // Removal goes through the unclaim flow, whose progress and outcome come back through the
        // unclaim callbacks below.
        unClaimProcess.unClaim();
    }

    @Override
    protected boolean isRemoveEnabled() {
        // The remove option follows the claiming permission, while the configure button follows
        // the editing permission.
        return permissionsManager.isClaimingAvailable(getRab());
    }

    @Override
    protected void updateName(String newName) {
        // The name is trimmed before changeName compares it, so a name that differs only in
        // surrounding spaces causes no save.
        viewModel.changeName(newName.trim());
        loadItemData();
    }

    @Override
    protected void onImageActive() {
        // Once the new image is active, the item is saved and reported, then the screen is
        // redrawn.
        viewModel.saveAndUpdate();
        refresh();
    }

    @UiThread
    @Override
    protected void onDateInfoLoaded(String dateInfo) {
        // The date and time hooks only log what was read; nothing is shown on screen.
        AviOnLogger.i(TAG, "RAB date: " + dateInfo);
    }

    @UiThread
    @Override
    protected void onTimeInfoLoaded(String timeInfo) {
        AviOnLogger.i(TAG, "RAB time: " + timeInfo);
    }

    @UiThread
    @Override
    protected void onDateAndTimeNotUpdated() {
        AviOnLogger.i(TAG, "RAB date and time not read");
    }

    @Override
    public void onUnClaimFail() {
        // Every unclaim outcome first hides the progress. A failure shows a message, and
        // completion goes back to home.
        unpublishProgress();
        showMessage(R.string.unclaim_fail);
    }

    @UiThread
    @Override
    public void onItemNotFound() {
        unpublishProgress();
        showMessage(R.string.device_not_in_range);
    }

    @Override
    public void onUnClaimCompleted() {
        unpublishProgress();
        backToHome();
    }

    @Override
    public void onDeviceUnclaimProcess() {
        // Mains-powered and battery devices show the same progress text while unclaiming.
        publishProgress(R.string.unregistering_device, R.string.processing_message);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        publishProgress(R.string.unregistering_device, R.string.processing_message);
    }

    @Override
    public void askForForceRemove() {
        // No confirmation is shown; the request goes straight to forceRemove.
        unClaimProcess.forceRemove();
    }
}
