/*
 * Abstract settings screen shared by item detail screens: it builds the options menu from the
 * account type, installer capability, mesh state and firmware state, and routes each choice to
 * cloning, the sniffer, OTA, test messages or removal. Subclasses supply the view model and the
 * item-specific hooks for removal, renaming, picture updates and date/time display, and this base
 * class calls those hooks from its dialogs, activity results and radio callbacks. The view model
 * is created in onCreate and is read by nearly every other method. Date and time are read from the
 * device over the radio service by first pinging it and only then asking for the date and time.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess;
import com.alvafen.app.device.list.CloneConfigurationActivity_;
import com.alvafen.app.device.list.CloneConfigurationViewModel;
import com.alvafen.app.device.test.SendTestMessageActivity_;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Capability;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.User;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AviOnEditText;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.utilities.NavigationUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class ItemSettingsActivity<VM extends ItemViewModel> extends AuthorizedAviOnActivity implements Subscriber {

	/**
	 * Filled in by view injection; loadItemData writes the item title, image and image date into
	 * it.
	 */
	@ViewById(R.id.settings_header)
	protected SettingsHeader settingsHeader;

	/**
	 * Stays null until onCreate calls createViewModel, so no menu, click or radio callback may run
	 * before that.
	 */
	protected VM viewModel;

	@Bean
	protected UnClaimProcess unClaimProcess;

	@Bean
	protected OverlayDialogHelper overlayDialogHelper;

	/**
	 * When true, the clone menu item is disabled in onPrepareOptionsMenu; its visibility is set
	 * separately.
	 */
	protected boolean blockCloneMenu = false;

	protected abstract void remove();

	protected abstract void refresh();

	protected abstract boolean isRemoveEnabled();

	protected abstract void updateName(String newName);

	protected abstract void onImageActive();

	protected abstract VM createViewModel();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created after super.onCreate so the subclass hook can rely on the base activity being
		// set up.
		viewModel = createViewModel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_device_details, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				backToHome();
				return true;
			case R.id.menu_clone:
				CloneConfigurationActivity_.intent(this).itemLocator(viewModel.getLocator()).start();
				return true;
			case R.id.menu_sniffer:
				SnifferActivity_.intent(this).itemLocator(viewModel.getLocator()).start();
				return true;
			case R.id.menu_force_ota:
				// The test-account check happens here as well as in onPrepareOptionsMenu, so
				// forced OTA only runs for test accounts even if the item is selected some other
				// way.
				if (User.getInstance().getCredentials().isTestAccount()) {
					forceOTA();
					return true;
				}
			case R.id.menu_otau:
				launchOTAU();
				return true;
			case R.id.menu_remove:
				remove();
				return true;
			case R.id.menu_send_message:
				if (User.getInstance().getCredentials().isTestAccount()) {
					launchSendTestMessage();
					return true;
				}
				CloneConfigurationActivity_.intent(this).itemLocator(viewModel.getLocator()).start();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		// Every item is looked up and null-checked on its own, so menus lacking an item are
		// skipped rather than failing.
		if (null != menu) {
			boolean isMeshActive = getBLEService().isMeshActive();
			MenuItem removeItem = menu.findItem(R.id.menu_remove);
			if (removeItem != null) {
				removeItem.setEnabled(isRemoveEnabled());
				// Remove is both enabled and shown from the same subclass answer, so it is either
				// fully usable or absent.
				removeItem.setVisible(isRemoveEnabled());
			}
			boolean isTestAccount = User.isAuthenticated() && User.getInstance().getCredentials().isTestAccount();
			MenuItem sendTestRemoteMessageItem = menu.findItem(R.id.menu_send_message);
			if (sendTestRemoteMessageItem != null) {
				sendTestRemoteMessageItem.setVisible(isTestAccount);
				// Test-only items are shown by account type but enabled only while the mesh is
				// active, so they appear greyed out when the mesh is down.
				sendTestRemoteMessageItem.setEnabled(isMeshActive);
			}
			MenuItem forceOTAItem = menu.findItem(R.id.menu_force_ota);
			if (forceOTAItem != null) {
				forceOTAItem.setVisible(isTestAccount && (viewModel.isDevice() || viewModel.isController()));
				forceOTAItem.setEnabled(isMeshActive);
			}
			MenuItem mockSuccessItem = menu.findItem(R.id.menu_mock_success_messages);
			if (mockSuccessItem != null) {
				mockSuccessItem.setVisible(isTestAccount && (viewModel.isDevice() || viewModel.isController()));
			}
			MenuItem otaItem = menu.findItem(R.id.menu_otau);
			if (otaItem != null) {
				// The OTA item is shown only when all of these hold: the item is upgradeable,
				// hardware descriptor utilities exist, firmware needs an update, newer firmware is
				// available and the permissions manager allows an upgrade; any single failure
				// hides it.
				if (viewModel.isUpgradeable() && viewModel.hardwareDescriptorUtils != null && viewModel.hardwareDescriptorUtils.isFirmwareNeedsUpdate()) {
					if (viewModel.hardwareDescriptorUtils.isAvailableFirmware() && permissionsManager.isUpgradeAvailable(viewModel.getItem())) {
						otaItem.setVisible(true);
					} else {
						otaItem.setVisible(false);
					}
				} else {
					otaItem.setVisible(false);
				}
			}
			MenuItem infoItem = menu.findItem(R.id.menu_info);
			if (infoItem != null) {
				infoItem.setVisible(viewModel.getItem().isHardwareDescriptorable());
			}
			boolean isInstaller = false;
			if (User.isAuthenticated() && User.getInstance().getCredentials().hasCapability(Capability.Installer)) {
				isInstaller = true;
			}
			MenuItem cloneItem = menu.findItem(R.id.menu_clone);
			if (cloneItem != null) {
				// The clone item needs an installer, a controller that is not battery powered, and
				// at least one other controller of the same kind without a battery in the current
				// location.
				if (isInstaller && viewModel.isController() && !((HardwareDescriptorable) viewModel.getItem()).getHardwareDescriptor().isBatteryPowered() &&
						!(CloneConfigurationViewModel.getControllersOfSameKindAndNonBattery((Controller) viewModel.getItem(), session.getCurrentLocation()).isEmpty())) {
					cloneItem.setVisible(true);
				} else {
					cloneItem.setVisible(false);
				}
				cloneItem.setEnabled(!blockCloneMenu);
				// Cloning is currently disabled: the menu item is always hidden
				cloneItem.setVisible(false);
			}
			boolean isAviOnTest = User.isAuthenticated() && User.getInstance().getCredentials().isAviOnTestAccount();
			MenuItem snifferItem = menu.findItem(R.id.menu_sniffer);
			if (snifferItem != null) {
				// The sniffer needs both the AviOn test account flag and the installer capability.
				snifferItem.setVisible(isAviOnTest && isInstaller);
				snifferItem.setEnabled(isMeshActive);
			}
		}
		return ret;
	}

	private void launchSendTestMessage() {
		SendTestMessageActivity_.intent(this)
				.deviceId(viewModel.getAviId())
				.start();
	}

	private void forceOTA() {
		// Starts OTA on the device by its id through the radio service, skipping the firmware
		// checks made for the regular OTA item.
		getBLEService().ota(viewModel.getAviId());
	}

	@Click(R.id.menu_edit_name)
	protected void editName() {
		// Without editing permission the click does nothing and no dialog opens.
		if (permissionsManager.isEditingAvailable(viewModel.getItem())) {
			final EditText input = new AviOnEditText(this);
			input.setText(viewModel.getName());
			final AlertDialog editNameDialog = new CustomDialogBuilder(ItemSettingsActivity.this)
					.setTitle(getString(R.string.edit_name))
					.setCustomView(input)
					.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
					})
					.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
						KeyboardUtils.dismissKeyboard(getBaseContext(), input);
					})
					.create();
			KeyboardUtils.showKeyboard(editNameDialog);
			editNameDialog.show();
			input.selectAll();
			Button button = editNameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Replacing the listener stops the dialog from closing on its own, so a blank name
			// such as three spaces shows an error and keeps the dialog open, while a valid name is
			// passed to updateName untrimmed.
			button.setOnClickListener((view) -> {
				if (TextUtils.isEmpty(input.getText().toString().trim())) {
					input.setError(getString(R.string.device_name_empty));
				} else {
					updateName(input.getText().toString());
					KeyboardUtils.dismissKeyboard(getBaseContext(), input);
					editNameDialog.dismiss();
				}
			});
		}
	}

	@Click(R.id.menu_take_picture)
	protected void editPicture() {
		obtainImage();
	}

	protected void backToHome() {
		// Progress is cleared before leaving so no indicator stays on screen after navigation.
		unpublishProgress();
		NavigationUtils.navigateParent(this);
	}

	/**
	 * Runs on the UI thread through AndroidAnnotations, so it may be called from radio callbacks.
	 */
	@UiThread
	protected void launchOTAU() {
		OTAHelper.startOTA(viewModel.getItem(), this);
	}

	protected void obtainImage() {
		if (permissionsManager.isEditingAvailable(viewModel.getItem())) {
			// Storage permission is checked first and camera permission second; only one
			// permission request is made per call, so the user must tap again after granting.
			if (PermissionsHelper.isWriteExternalStoragePermissionGranted(this)) {
				if (PermissionsHelper.isCameraPermissionGranted(this)) {
					// The longer disconnect period is set before the image activity opens, because
					// this screen leaves the foreground while it runs.
					getBLEService().setExtendDisconnectPeriod(true);
					// Request code 1002 must match the value checked in onActivityResult.
					startActivityForResult(ObtainImageIntent.build(getResources()
									.getString(R.string.take_picture_description),
							viewModel.requestPicture(), getBaseContext()), 1002);
				} else {
					permissionsHelper.askForCameraPermission(this);
				}
			} else {
				permissionsHelper.checkStoragePermission(this, true, false, true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
			try {
				// A returned URI means a picture was picked and is passed on; with no URI the
				// no-argument changePicture is used instead.
				if (data != null && data.getData() != null) {
					viewModel.changePicture(data.getData());
				} else {
					viewModel.changePicture();
				}
				// Saving and onImageActive run only when changePicture did not throw; on
				// FileNotFoundException an error message is shown and nothing is saved.
				viewModel.save();
				onImageActive();
			} catch (FileNotFoundException exception) {
				showMessage(R.string.error_fetch_image);
			}
		}

		// The superclass is always called so other request codes, such as permission flows, still
		// reach it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Expects viewModel to hold an item, since the image date is read from it directly.
	 */
	protected void loadItemData() {
		settingsHeader.setItemTitle(viewModel.getName())
				.setItemImage(viewModel.getPictureResource())
				.setItemImageDate(viewModel.getItem().getPictureLastUpdate())
				.setItemImageSelected(true);
	}

	void fetchDate() {
		final long id = viewModel.getAviId();
		// The ping comes first; date and time are read only when the view model accepts the ping
		// and the ping flags equal DATE_TIME_SET, otherwise onDateAndTimeNotUpdated is called.
		getBLEService().ping(id, (response, code) -> {
			PingMessageResponse pingMessageResponse = (PingMessageResponse) response;
			boolean validDate = viewModel.processPingInfo(response, code);
			if (validDate && PingMessageResponse.PingFlags.DATE_TIME_SET.equals(pingMessageResponse.getFlags())) {
				// The date and time reads are sent one after the other without waiting, so their
				// callbacks can arrive in either order and each must update its own field.
				getBLEService().readDate(id, (response1, code1) -> {
					if (MessageResponseCode.SUCCESS.equals(code1)) {
						ReadDateMessageResponse readDateMessageResponse = (ReadDateMessageResponse) response1;
						// Formats as month abbreviation, two-digit day and four-digit year in the
						// US locale, whatever the device locale is.
						SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
						if (!User.getInstance().getCredentials().isTestAccount()) {
							onDateInfoLoaded(dateFormat.format(readDateMessageResponse.getDateFromDevice()));
						} else {
							SimpleDateFormat deviceDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
							// Test accounts get a second line in parentheses under the formatted
							// value.
							onDateInfoLoaded(dateFormat.format(readDateMessageResponse.getDateFromDevice()) + "\n(" + deviceDateFormat.format(readDateMessageResponse.getDateFromDevice()) + ")");
						}
					}
				});
				getBLEService().readTime(id, (response12, code12) -> {
					if (MessageResponseCode.SUCCESS.equals(code12)) {
						ReadTimeMessageResponse readTimeMessageResponse = (ReadTimeMessageResponse) response12;
						SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
						if (!User.getInstance().getCredentials().isTestAccount()) {
							onTimeInfoLoaded(timeFormat.format(readTimeMessageResponse.getTimeFromDevice()));
						} else {
							// For test accounts the second line adds the time zone, so a time
							// shows as 24-hour HH:mm:ss and then again with its zone.
							SimpleDateFormat deviceDateFormat = new SimpleDateFormat("HH:mm:ss z", Locale.US);
							onTimeInfoLoaded(timeFormat.format(readTimeMessageResponse.getTimeFromDevice()) + "\n(" + deviceDateFormat.format(readTimeMessageResponse.getTimeFromDevice()) + ")");
						}
					}
				});
			} else {
				onDateAndTimeNotUpdated();
			}
		});
		// The microcontroller version read is sent straight away, whatever the ping result, and
		// only for items that carry a hardware descriptor.
		HardwareDescriptorable descriptorAble = viewModel.isHardwareDescriptorable() ? ((HardwareDescriptorable) viewModel.getItem()) : null;
		if (null != descriptorAble) {
			getBLEService().readAllMicrocontrollersVersion(descriptorAble, (response, errorCode) -> {
			});
		}
	}

	/**
	 * Called from the radio callback with the already formatted date text.
	 */
	protected abstract void onDateInfoLoaded(String dateInfo);

	protected abstract void onTimeInfoLoaded(String timeInfo);

	/**
	 * Called when the ping is rejected by the view model or the device reports that its date and
	 * time are not set.
	 */
	protected abstract void onDateAndTimeNotUpdated();

}
