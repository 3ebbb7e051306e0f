/*
 * Drives a four-step over-the-air firmware update of one mesh device, from a view-model the screen
 * calls into and the update manager calls back through its listener methods. Step 1 pings the
 * device and sends it into its bootloader, step 2 connects over GATT and reads its keys and
 * bootloader version, step 3 merges those keys into the image file and streams it, and step 4
 * waits for the device back on the mesh and pings it. currentStep, the shared static Handler and
 * flags such as deviceBonded and step2Timeout tie the asynchronous callbacks together, and
 * initialConfiguration must run before any step while leaveOTA undoes its registrations.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.LogType;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.MeshStatus;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.util.analytics.AvionEventStatus;
import com.alvafen.util.analytics.OTAEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.api.BackgroundExecutor;
import org.xmlpull.v1.XmlPullParserException;

@EBean
public class OTAUViewModel extends OTAUBaseViewModel implements IOtaMessageListener, Subscriber {
	private static final String TAG = OTAUViewModel.class.getSimpleName();

	/**
	 * 30000 ms, so CONNECT_TIMEOUT_SECONDS is 30; each GATT connect attempt gets this long before
	 * connectTimeout fires.
	 */
	public static final int CONNECT_TIMEOUT_MILLIS = 30000;
	public static final int CONNECT_TIMEOUT_SECONDS = CONNECT_TIMEOUT_MILLIS / 1000;
	/**
	 * 60000 ms, so REBOOT_TIMEOUT_SECONDS is 60; used both for the step 4 reconnection check and
	 * for the restartProcess fallback.
	 */
	public static final int REBOOT_TIMEOUT_MILLIS = 60000;
	public static final int REBOOT_TIMEOUT_SECONDS = REBOOT_TIMEOUT_MILLIS / 1000;

	/**
	 * Attempt count at which connectTimeout stops retrying: attempts 1 and 2 reconnect, the third
	 * fails the current step.
	 */
	public static final int RETRY_CONNECT_OTA = 3;
	/**
	 * Bootloader versions below 74 are rejected by wrongBootloader for firmware that
	 * needsNewBootloader matches.
	 */
	public static final int MIN_BOOTLOADER_VERSION_REQUIRED_FOR_113_114 = 74;

	private Device deviceToMigrate;
	/**
	 * Filled from the device's CS key blocks or from the direct update callbacks, then passed to
	 * the update manager with the image in MergeCsKeysToImage.
	 */
	private String mBtAddress, mIdentityRoot, mEncryptionRoot;
	private UserKeyConfiguration mUserConfig;
	public static final String REBOOT_TIMEOUT_ID = "checkForConnection";
	/**
	 * Reads the whole image file on a background thread, hands it to the update manager together
	 * with the device's address, crystal trim, roots and bootloader version, and starts sending
	 * chunks only if that merge succeeded.
	 */
	private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			File imageFile = new File(params[0]);
			// The file length is cast to int, so the whole image is read into one array in a
			// single read call.
			int length = (int) imageFile.length();
			byte[] imageData = new byte[length];
			BufferedInputStream stream = null;
			boolean result = false;
			try {
				stream = new BufferedInputStream(new FileInputStream(imageFile));
				stream.read(imageData, 0, length);
				result = OtaUpdateManager.getInstance().setImageData(imageData, mBtAddress, mCrystalTrim,
						mIdentityRoot, mEncryptionRoot, bootloaderVersionHex);
				stream.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				// Each failure path marks step 3 failed and leaves result false, so onPostExecute
				// sends nothing.
				view.failStep3();
			} catch (NullPointerException e2) {
				e2.printStackTrace();
				view.failStep3();
			} catch (IOException e3) {
				e3.printStackTrace();
				view.failStep3();
			} finally {
				// The stream may already be closed by the try block; closing again here covers the
				// paths where an exception skipped that close.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e4) {
						e4.printStackTrace();
					}
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Only a successful merge sends the first chunk; later chunks are driven by the update
			// manager.
			if (success) {
				OtaUpdateManager.getInstance().sendNextImageChunk();
			}
		}
	}
	private static final int MESSAGE_UNKNOWN = -1;
	/**
	 * mCSVersion is reset to this value on every connection change, and onCsBlockData treats it as
	 * no build id read yet.
	 */
	private static final int DEFAULT_CS_VERSION = 0;
	/**
	 * Exclusive upper bound for a build id accepted by LoadCskeysFromXmlFileTask, so valid ids are
	 * 1 to 99.
	 */
	private static final int MAX_CS_KEY_NUMBER = 100;
	/**
	 * Delay in ms before startDFUMode when the device is already in DFU status at step 1.
	 */
	private static final int RESTART_DEVICE_DELAY = 10000;

	@Bean
	protected ScheduleAndScenesHelper scheduleAndScenesHelper;

	@Bean protected BLEIssuesSolver bleIssuesSolver;

	@RootContext
	protected Context context;

	/**
	 * Set when a connect attempt times out; startDownloading refuses to start step 3 while it is
	 * true, and only a retry or step2 clears it.
	 */
	private boolean step2Timeout = false;
	private BluetoothDevice mBleDevice = null;
	private BluetoothAdapter mBtAdapter = null;

	private String mFilePath = null;                // file path for firmware
	/**
	 * -1 means no crystal trim read yet; startDownloading stops with a message while it is still
	 * -1.
	 */
	private int mCrystalTrim = -1;
	/**
	 * Hex text, most significant byte first; "0" parses to bootloader version 0 until the device
	 * reports one.
	 */
	private String bootloaderVersionHex = "0";
	private boolean bootloaderOK = true;

	private String firmwareFilepath = "";
	/**
	 * Shared by every instance; waitAndConnectOTA replaces it, so callbacks must be removed from
	 * the current instance before it is swapped.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * True while a battery-powered device is asked to wake up; fetchToTarget then does not fail
	 * step 1 on a missing device, and clears the flag after each call.
	 */
	protected boolean dfuCheck= false;
	/**
	 * Chosen from the product descriptor; when true the phone's Bluetooth is switched off instead
	 * of going straight to unpairAndExecute.
	 */
	private boolean needOTAPowerCycle = true;
	/**
	 * Captured before the update so needScheduleMigration can tell whether the device lacked V2
	 * schedule firmware beforehand.
	 */
	private boolean deviceSupportedV2Schedules = true;


	static class PairingRequest extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares against a plain string literal rather than the platform pairing action
			// constant, and confirms pairing for whatever device the intent carries.
			if(intent.getAction().equals("ACTION_PAIRING_REQUEST") ){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				device.setPairingConfirmation(true);
			}
		}
	}
	/**
	 * Set by bond state 17 or a connected state; once true, connectTimeout only retries or fails
	 * while currentStep is 2.
	 */
	private boolean deviceBonded = false;

	private EventManager eventManager = new EventManager();

	// Retries the OTA connection until RETRY_CONNECT_OTA attempts, then fails the current step
	private Runnable connectTimeout = () -> {
		// Trace: attempt 0 times out and becomes 1, below 3, so it disconnects and reconnects; the
		// third timeout fails step 3 if the transfer has started, otherwise step 2.
		step2Timeout = true;
		setRetryOTAAttempt(getRetryOTAAttempt() + 1);
		AviOnLogger.i(TAG, "connect timeout: " + getRetryOTAAttempt());
		if (!deviceBonded || currentStep == 2) {
			if (getRetryOTAAttempt() < RETRY_CONNECT_OTA) {
				AviOnLogger.e(TAG, "retry: " + getRetryOTAAttempt());
				OtaUpdateManager.getInstance().disconnect();
				startOta();
				step2Timeout = false;
			} else if (currentStep == 3) {
				FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step3: connect timeout after fail and return to screen"));
				view.failStep3();
			} else {
				FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step2: Reached max number of connection retries"));
				view.failStep2();
			}
		}
	};

	/**
	 * Registered in initialConfiguration for the platform pairing request, so the target can bond
	 * without the user confirming a dialog.
	 */
	private final BroadcastReceiver mPairingRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
				// Only the device fetched in fetchToTarget is auto-confirmed; requests from any
				// other device are left to the system.
				if (!isOtaTarget(device)) {
					AviOnLogger.w(TAG, "Pairing request from non target device ignored");
					return;
				}
				// Pairing requests are ordered broadcasts, so aborting keeps lower-priority
				// receivers, such as the system prompt, from handling this one.
				abortBroadcast();
				AviOnLogger.w(TAG, "Pairing type: " + pairingVariant);
				acceptPairRequest(device);
			}
		}
	};

	@Override
	public void initialConfiguration(Firmware firmware) {
		// Registered before the base setup so ConnectionEvent reaches onEvent from the start;
		// OTACompleted and leaveOTA unregister it.
		eventManager.register(this);
		super.initialConfiguration(firmware);
		// Only items with a hardware descriptor get a firmware path; otherwise the empty path
		// fails the exists check below.
		if(isHardwareDescriptorable()) {
			firmwareFilepath = FirmwareManager.getFirmwarePath(firmware);
			needOTAPowerCycle = hardwareDescriptorUtils.getProduct().needOtaPowerCycle();
		}
		AviOnLogger.i(TAG, "MAC address: " + getMacAddress());
		OtaUpdateManager.initialize(app);

		final BluetoothManager bluetoothManager =
				(BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = bluetoothManager.getAdapter();

		try {
			AviOnLogger.i(TAG, "get firmware from: " + firmwareFilepath, LogType.LOCAL);
			File dfuFile = new File(firmwareFilepath);
			// A missing firmware file finishes the view, but setup continues with mFilePath null,
			// which later makes startDownloading return at once.
			if (!dfuFile.exists()) {
				throw new Exception("firmware not found");
			}
			mFilePath = dfuFile.getPath();
		}
		catch (Exception e) {
			AviOnLogger.i("OTA", "File not found");
			view.finish();
		}

		mUserConfig = new UserKeyConfiguration();
		File userKeyFile = new File(OtaUpdateManager.USER_KEYS_CONFIGURATION);
		// A key configuration file on storage takes precedence over the one bundled as a raw
		// resource.
		if (userKeyFile.exists()) {
			mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
		} else {
			mUserConfig.load(app.getResources().openRawResource(R.raw.userkey));
		}

		loadUserKeyConfiguration();
		// Must be balanced by leaveOTA, since unregistering a receiver that was never registered
		// throws.
		app.registerReceiver(mPairingRequestReceiver,
				new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

		if (isDevice()) {
			deviceToMigrate = getDeviceItem();
			deviceSupportedV2Schedules = deviceToMigrate.hasScenesFirmware();
		}
	}

	private boolean isOtaTarget(BluetoothDevice device) {
		// Addresses are compared ignoring case; a null device, missing target or missing address
		// counts as no match.
		return device != null && mBleDevice != null
				&& device.getAddress() != null
				&& device.getAddress().equalsIgnoreCase(mBleDevice.getAddress());
	}

	private void loadUserKeyConfiguration() {
		// Host validation is enabled only for confirmation methods 2 and 4 of the loaded key
		// configuration.
		if (mUserConfig.getConfirmationMethod() != 2 && mUserConfig.getConfirmationMethod() != 4) {
			OtaUpdateManager.getInstance().setHostValidation(false);
		} else {
			OtaUpdateManager.getInstance().setHostValidation(true);
		}
	}

	public void onOtaMessageUpdate(int errorMessageId) {
		/* Process error message */
		AviOnLogger.i(TAG, "onOtaMessageUpdate: errorMessageId: " + errorMessageId);
		// Ids without a case below are shown as this fallback text, for example 11 shows "Error
		// id:=11".
		String errorMessage = "Error id:=" + errorMessageId;

		switch (errorMessageId) {

			case 1:
				errorMessage = getString(R.string.error_message_id_readcskey_btaddress);
				break;
			case 2:
				errorMessage = getString(R.string.error_message_id_readcskey_xlst);
				break;
			case 3:
				errorMessage = getString(R.string.error_message_id_readcskey_idroot);
				break;
			case 4:
				errorMessage = getString(R.string.error_message_id_readcskey_encroot);
				break;
			case 5:
				errorMessage = getString(R.string.error_message_id_challenge_response);
				break;
			case 6:
				errorMessage = getString(R.string.error_message_id_enable_ota);
				break;
			// Only a write-to-target error fails the step; every other id is shown in the log and
			// the update continues.
			case 7:
				errorMessage = getString(R.string.error_message_id_write_to_target);
				FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step3: " + getString(R.string.error_message_id_write_to_target)));
				view.failStep3();
				break;
			case 8:
				errorMessage = getString(R.string.error_message_id_bl_transfercontrol_notification);
				break;
			case 9:
				errorMessage = getString(R.string.error_message_id_null_characteristic);
				break;
			case 10:
				errorMessage = getString(R.string.error_message_id_null_service);
				break;
			case 12:
				errorMessage = getString(R.string.error_message_id_set_application_id);
				break;
			case 13:
				errorMessage="REQUEST_GET_APPLCATION_ONCHIP";
				break;
			case 30:
				errorMessage = "REQUEST_READ_AUTHENTICATED_CHARACTERISTIC";
				break;
			default:
				break;
		}
		if (errorMessage != null) {
			view.showMessageLog(errorMessage);
		}
	}

	public void onApplicationVersionUpdate(String appVersionValue) {
		view.showMessageLog(getString(R.string.ble_csr_ota_version_desc)
				+ getString(R.string.ble_ota_success));
	}

	public void onEncryptionRootUpdate(String encRootValue) {
		mEncryptionRoot = encRootValue;
		view.showMessageLog(getString(R.string.ble_encryption_root_value) + encRootValue );
	}

	public void onIdentityRootUpdate(String idRootValue) {
		mIdentityRoot = idRootValue;
		view.showMessageLog(getString(R.string.ble_identity_root_value) + idRootValue );
	}
	@org.androidannotations.annotations.UiThread(delay = 500)
	protected void acceptPairRequest(BluetoothDevice bleDevice) {
		try {
			bleDevice.setPairingConfirmation(true);
		} catch (SecurityException e) {
			FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step2: SecurityException on setPairingConfirmation(), BLUETOOTH_PRIVILEGED not allowed on this phone"));
		}

	}
	public void onBondStateUpdate(int state) {
		AviOnLogger.e(TAG, "onBondStateUpdate:" + state);
		try {
			switch (state) {
				// 17 marks the device bonded, which changes how connectTimeout behaves; 16 only
				// logs progress and any other state logs as not bonded.
				case 17:
					view.showMessageLog(getString(R.string.ble_bonded_state_desc));
					deviceBonded = true;
					break;
				case 16:
					view.showMessageLog(getString(R.string.ble_bonding_desc));
					break;
				default:
					view.showMessageLog(getString(R.string.ble_nobond_desc));
					break;
			}
		} catch (Exception e){
			AviOnLogger.e(TAG, "onBondStateUpdate error");
			e.printStackTrace();
		}
	}
	@org.androidannotations.annotations.UiThread(delay = 500)
	protected void fetchToTarget() {
		AviOnLogger.i(TAG, "fetchToTarget " + getAviId());

		BluetoothDevice bleDevice = null;
		// getRemoteDevice needs an upper-case, colon-separated address, which
		// checkBluetoothAddress verifies first.
		String tmpBdAddress = MACAddressSanitizer.changeOriginalFormat(getMacAddress());

		if (mBtAdapter != null && BluetoothAdapter.checkBluetoothAddress(tmpBdAddress)) {
			AviOnLogger.i(TAG, "Fetch Device " + tmpBdAddress);
			bleDevice = mBtAdapter.getRemoteDevice(tmpBdAddress);
			mBleDevice = bleDevice;
			unpairDevice(mBleDevice);
			step2();
		}

		// A null adapter or an invalid address leaves bleDevice null, failing step 1 unless a
		// battery wake-up check is running.
		if (bleDevice == null) {
			AviOnLogger.i(TAG, "device not found " + getAviId());
			if(!dfuCheck) view.failStep1();
		}
		dfuCheck = false;
	}

	@org.androidannotations.annotations.UiThread(delay = 3000)
	protected void disconnectGatAndTurnOffBle() {
		AviOnLogger.i(TAG, "disconnectGatAndTurnOffBle");
		OtaUpdateManager.getInstance().disconnect();
		checkNeedForPowerCycle();
	}

	@org.androidannotations.annotations.UiThread
	protected void turnOffBLE() {
		AviOnLogger.i(TAG, "turnOffBLE");
		mBtAdapter.disable();
	}

	public void onConnectionStateUpdate(int state) {
		AviOnLogger.i(TAG, "onConnectionStateUpdate: " + state);

		// States 2 and 3 are logged as connected and disconnected; every listed state resets the
		// build id so the next BUILD_ID block is accepted.
		if (state == 2) {
			AviOnLogger.i(TAG, "onConnectionStateUpdate: MESSAGE_CONNECTED");
			view.showMessageLog(getString(R.string.gatt_connected_desc));
			mCSVersion = DEFAULT_CS_VERSION;
			deviceBonded = true;
		} else if (state == 3) {
			AviOnLogger.i(TAG, "onConnectionStateUpdate: MESSAGE_DISCONNECTED");
			view.showMessageLog(getString(R.string.menu_disconnect));
			mCSVersion = DEFAULT_CS_VERSION;
		} else if (state == MESSAGE_UNKNOWN) {
			AviOnLogger.e(TAG, "onConnectionStateUpdate: MESSAGE_UNKNOWN: OTA NOT SUPPORTED !");
			view.showMessageLog(getString(R.string.ble_not_support_ota_feature));
			mCSVersion = DEFAULT_CS_VERSION;
		}
	}

	public void onOtauEnabled(boolean result) {
		AviOnLogger.i(TAG, "onOtauStarted");
		// Update user-interface to show success
		view.showMessageLog(getString(R.string.ota_started));

		/* Enable OTA mode */
		OtaUpdateManager.getInstance().enableOTAMode();

	}

	@org.androidannotations.annotations.UiThread
	public void onOtauStarted() {
		AviOnLogger.i(TAG, "onOtauStarted");
		setApplicaitonId();
		OtaUpdateManager.getInstance().setTransferControlInProgress();
	}

	public void onCsrOtaVersionUpdate(String otaVersion) {
		view.showMessageLog(getString(R.string.ble_csr_ota_version_desc)
				+ getString(R.string.ble_ota_success));
		try {
			int ota_version = Integer.parseInt(otaVersion);
			// Only CS block reading for versions above 4 is started here; non-numeric text is
			// ignored.
			if (ota_version > 4) {
				readNextCsBlock();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public void onBtAddressUpdate(String btAddress) {
		mBtAddress = btAddress;
		view.showMessageLog(getString(R.string.ble_read_btaddress) + getString(R.string.ble_ota_success));
	}

	public void onCrystalTrimUpdate(int crystalTrim) {
		mCrystalTrim = crystalTrim;
		view.showMessageLog(getString(R.string.ble_read_xlst) + getString(R.string.ble_ota_success));
	}

	public void onSoftwareVersionUpdate(String softwareVersion) {
		view.showMessageLog(getString(R.string.btloader_software_version) + softwareVersion);
	}

	/**
	 * Build id of the last CS key set loaded; 0 means none.
	 */
	private int mCSVersion = 0;
	public void onCsBlockData(byte[] data) {
		// Blocks of fewer than two bytes are ignored, since several cases read data[0] and
		// data[1].
		if ((data != null) && (data.length != 0) && (data.length != 1)) {
			State.ReadCsBlockState state = State.getReadCsBlockState();
			if (state == null) {
				return;
			}

			if (state == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
				// A second BUILD_ID block with a higher id than the one already loaded is dropped,
				// so the key mapping stays the one first loaded.
				int newVersion = ((data[1] << 8) | data[0]);
				if ((mCSVersion < newVersion) && (mCSVersion != DEFAULT_CS_VERSION)) {
					return;
				}
			}

			String stringData = "";
			switch (state) {
				case READ_CS_BLOCK_BT_ADDRESS:
					// Bytes are written in reverse with colons; for {0x01, 0x02, 0x03} this gives
					// "03:02:01:", and the trailing colon is cut off below.
					for (int index = (data.length - 1); index >= 0; index--) {
						stringData += String.format("%02X:", data[index]);
					}
					mBtAddress = stringData.substring(0, stringData.length() - 1);
					setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), data);
					break;
				case READ_CS_BLOCK_XLST:
					// Little-endian 16-bit value: data[0] = 0x34, data[1] = 0x12 gives 0x1234.
					mCrystalTrim = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
					setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), data);
					break;
				case READ_CS_BLOCK_IDENTITY_ROOT:
					for (byte temp : data) {
						stringData += String.format("%02x", temp);
					}
					mIdentityRoot = stringData;
					setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), data);
					break;
				case READ_CS_BLOCK_ENCRYPTION_ROOT:
					for (byte temp : data) {
						stringData += String.format("%02x", temp);
					}
					mEncryptionRoot = stringData;
					setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), data);
					break;
				case READ_CS_BLOCK_BOOTLOADER_VERSION:
					// Kept as plain hex, most significant byte first, as getBootloaderVersion parses it.
					for (int index = (data.length - 1); index >= 0; index--) {
						stringData += String.format("%02X", data[index]);
					}
					bootloaderVersionHex = stringData;
					setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BOOTLOADER_VERSION.valueOf(), data);
					break;
				case READ_CS_BLOCK_BUILD_ID:
					/* Load the cs key mapping for this build id from the XML file */
					mCSVersion = ((data[1] << 8) | data[0]);
					new LoadCskeysFromXmlFileTask().execute(mCSVersion);
					return;
				default:
					view.showMessageLog(getString(R.string.invalid_csblock_id));
					break;
			}
			// Each handled block moves the read state on and requests the next block, so blocks
			// are read one after another.
			OtaUpdateManager.getInstance().setNextReadCsBlockState();
			readNextCsBlock();
		}
	}

	private void setApplicaitonId() {
		AviOnLogger.i(TAG, "setApplicaitonId");
		// Only upgrade behaviours 1 and 4 set an application on the chip; any other value leaves
		// it unchanged.
		if (mUserConfig.getUpgradeBehaviour() == 1 || mUserConfig.getUpgradeBehaviour() == 4) {
			OtaUpdateManager.getInstance().setApplicationOnChip(1);
		}
	}

	/**
	 * Copies the bytes read from the device into a new item built from the first entry with the
	 * same id, and records it as merged for the image; ids absent from the list are skipped.
	 */
	private void setMergedCskeyValue(int cskeyId, byte[] cskeyValue) {
		try {
			List<CskeyItem> cskeyList = OtaUpdateManager.getInstance().getCskeyList();
			if (cskeyList == null) {
				return;
			}

			for (CskeyItem cskeyItem : cskeyList) {
				if (cskeyItem.id == cskeyId) {
					CskeyItem mergedCskeyItem = new CskeyItem(cskeyItem.name, cskeyItem.id, cskeyItem.offset, cskeyItem.length);
					System.arraycopy(cskeyValue, 0, mergedCskeyItem.value, 0, cskeyValue.length);
					OtaUpdateManager.getInstance().addMergedCskeyItem(mergedCskeyItem);
					break;
				}
			}
		} catch (Exception e) {
			AviOnLogger.e(TAG, "Error with cskey on setMergedCskeyValue");
			view.finish();
		}
	}

	public void onEvent(ConnectionEvent connectionEvent) {
		AviOnLogger.i(TAG, "ConnectionEvent received, state: " + connectionEvent.isConnected()+ " - step: " + currentStep);
		// Only connections count, and only while the process has not failed: at step 0 they start
		// the update, at step 4 they replace the 60 s reconnection wait with an immediate check.
		if(connectionEvent.isConnected() && !isProcessFail()) {
			AviOnLogger.i(TAG, "ConnectionEvent isConnected && !isProcessFail");
			switch(currentStep) {
				case 0:
					doIt();
					break;
				case 4:
					if(connectionEvent.isConnected()) {
						BackgroundExecutor.cancelAll(REBOOT_TIMEOUT_ID, false);
						checkForConnection();
					}
					break;
				default:
					break;
			}
		}
	}

	public boolean isOnDFUStatus(){
		return getHardwareDescriptor().isOnDFUStatus();
	}

	@org.androidannotations.annotations.UiThread(delay = 500)
	public void doIt() {
		// Without an active mesh the screen waits, unless the device is already in DFU status and
		// needs no mesh to reach its bootloader.
		if(!getBLEService().isMeshActive() && !isOnDFUStatus()) {
			view.waitingForMesh();
		} else {
			// Clears the step 1 fallback that restartProcess posted, so a restart that reconnects
			// does not later fail step 1.
			mHandler.removeCallbacks(retryConnectionTimeout);
			retryConnectionTimeout = null;
			// Battery devices must be woken by the user first; dfuCheck keeps fetchToTarget from
			// failing step 1 while that happens.
			if(isBatteryPowered()) {
				AviOnLogger.i(TAG, "DFU check");
				dfuCheck = true;
				view.wakeUpForStart();
			} else if(((HardwareDescriptorable) getItem()).getHardwareDescriptor().isOnDFUStatus()) {
				AviOnLogger.i(TAG, "step1dfu()");
				step1dfu();
			} else {
				step1();
			}
		}
	}
	/**
	 * Delayed by REBOOT_TIMEOUT_MILLIS under REBOOT_TIMEOUT_ID, so onEvent can cancel it when the
	 * mesh reconnects first.
	 */
	@org.androidannotations.annotations.UiThread(delay = REBOOT_TIMEOUT_MILLIS, id = REBOOT_TIMEOUT_ID)
	protected void checkForConnectionDelayed() {
		checkForConnection();
	}

	@org.androidannotations.annotations.UiThread(delay = 3000)
	protected void checkForConnection() {
		AviOnLogger.i(TAG, "checkForConnection");
		if(currentStep == 4) {
			if(app.getBLEService().isMeshActive()){
				if(!isBatteryPowered()) {
					AviOnLogger.i(TAG, "ping " + getAviId());
					app.getBLEService().ping(getAviId(), (result, status) -> {
						if (status.isSuccess()) {
							finishOTAProcess();
						} else {
							FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step4: Ping fails"));
							view.failStep4();
						}
					});
				} else {
					forceUpdateVersion();
					OTACompleted();
				}
			} else {
				FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step4: Mesh is not available"));
				view.failStep4();
			}
		}
	}

	@org.androidannotations.annotations.UiThread(delay = 1000)
	protected void waitAndConnectOTA() {
		AviOnLogger.i(TAG, "waitAndConnectOTA 1 seg");
		// A pending timeout is removed from the old Handler before a new one replaces the shared
		// static one, so later removeCallbacks calls reach every posted timeout. The timeout is
		// posted before connecting so a connect that never reports back still ends in a retry or a
		// failure.
		mHandler.removeCallbacks(connectTimeout);
		mHandler = new Handler();
		mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MILLIS);
		OtaUpdateManager.getInstance().connect(mBleDevice, this);
	}

	/**
	 * Loads the CS key mapping for one build id, preferring an XML file on storage; the bundled
	 * resource is parsed with id 0 rather than the device's id.
	 */
	private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {
		private String mXmlFilepath;
		@Override
		protected Boolean doInBackground(Integer... params) {
			/* Load cskey database xml file */
			InputStream stream = null;
			AviOnLogger.e("OTAUpdateActivity", "Pskey build id is:" +params[0]);
			// Build ids outside 1 to 99 are rejected before any file is read, so no key blocks
			// follow.
			if(params[0] <=0 ||  params[0] >= MAX_CS_KEY_NUMBER  ){
				AviOnLogger.e("OTAUpdateActivity", "Pskey BUILDID is not right,"+params);
				return false;
			}
			File file = new File(CsKeyXmlParser.CSKEY_XML_FILE);
			try {
				// Use the cskey XML file from the file system if present, otherwise the bundled one
				CsKeyXmlParser parser = new CsKeyXmlParser();
				ArrayList<CskeyItem> inputCskeyList;
				mXmlFilepath = getString(R.string.default_cskey_db_xml);
				if(file.exists()) {
					stream = new FileInputStream(file);
					inputCskeyList = (ArrayList<CskeyItem>) parser.parse(stream, params[0]);
					mXmlFilepath = file.getPath();
				}else{
					stream = app.getResources().openRawResource(R.raw.cskey_db);
					inputCskeyList = (ArrayList<CskeyItem>) parser.parse(stream, 0);
				}
				stream.close();
				// A missing or empty mapping stops here with a message, and onPostExecute then
				// reads no more blocks.
				if (inputCskeyList == null || inputCskeyList.size() <= 0) {
					view.showMessageLog(getString(R.string.cskey_db_xml_not_found));
					return false;
				}
				OtaUpdateManager.getInstance().setCskeyList(inputCskeyList);
			} catch (FileNotFoundException e) {
				view.showMessageLog(getString(R.string.cskey_db_xml_not_found));
				try {
					if(stream != null) stream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
					return false;
				}
				e.printStackTrace();
				return false;
			} catch (XmlPullParserException e) {
				view.showMessageLog(getString(R.string.cskey_db_xml_parsed_error));
				try {
					if(stream != null) stream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				view.showMessageLog(getString(R.string.cskey_db_xml_io_error));
				try {
					if(stream != null) stream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			//Start the read cskey blocks
			if(success) {
				view.showMessageLog(getString(R.string.loading_cskey_db_xml));
				OtaUpdateManager.getInstance().setNextReadCsBlockState();
				OtaUpdateManager.getInstance().readNextCsBlock();
			}else{
				AviOnLogger.e(TAG, "Loading cskey XML file ERROR");
			}
		}
	}

	@org.androidannotations.annotations.UiThread
	protected void readNextCsBlock() {
		OtaUpdateManager.getInstance().readNextCsBlock();
	}

	public void onOtaProgressUpdate(int percent, int bytesSent, int bytesWaiting) {
		view.onOtaProgressUpdate(percent);
	}

	public void onOtaStateUpdate(State.OtaState state) {
		AviOnLogger.i(TAG, "onOtaStateUpdate OtaState: " + state.toString());
		switch (state) {
			case STATE_OTA_INIT_READ_BT_ADDRESS:
				view.showMessageLog(getString(R.string.ble_read_btaddress));
				break;
			case STATE_OTA_INIT_READ_XTAL_TRIM:
				view.showMessageLog(getString(R.string.ble_read_xlst));
				break;
			case STATE_OTA_SET_MODE:
				view.showMessageLog(getString(R.string.ble_boot_loader_mode));
				AviOnLogger.w(TAG, "onOtaStateUpdate STATE_OTA_SET_MODE, disconnect and connect");
				// Entering bootloader mode drops the link; reconnecting after 1 s through
				// waitAndConnectOTA also restarts the connect timeout.
				OtaUpdateManager.getInstance().disconnect();
				waitAndConnectOTA();
				break;
			case STATE_OTA_INIT_READ_IDENTITY_ROOT:
				view.showMessageLog(getString(R.string.ble_read_identity_root));
				break;
			case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
				view.showMessageLog(getString(R.string.ble_read_encryption_root));
				AviOnLogger.i(TAG, "onOtaStateUpdate STATE_OTA_INIT_READ_ENCRYPTION_ROOT for v4 bootloader");
				view.showMessageLog(getString(R.string.ota_started));
				break;
			case STATE_OTA_SET_CURRENT_APP:
				view.showMessageLog(getString(R.string.ble_set_onchip_application_desc));
				break;
			// Transfer control reached means the keys are read, so the image merge and step 3 can
			// start.
			case STATE_OTA_SET_TRANSFER_CTRL:
				view.showMessageLog(getString(R.string.ble_downloading_desc));
				startDownloading();
				break;
			case STATE_OTA_SET_TRANSFER_COMPLETE:
				view.showMessageLog(getString(R.string.ble_download_complete_desc));
				// Transfer complete moves to step 4, which then waits for the device to return to
				// the mesh.
				step4();
				break;
			case STATE_OTA_PAUSE_DATA_TRANSFER:
				view.showMessageLog(getString(R.string.ble_download_paused_desc));
				break;
			case STATE_OTA_ABORT_DATA_TRANSFER:
				view.showMessageLog(getString(R.string.ble_download_cancelled_desc));
				break;
			case STATE_OTA_INIT_READ_CHALLENGE:
				view.showMessageLog(getString(R.string.ble_read_challenge_key));
				break;
			case STATE_OTA_WRITE_RESPONSE:
				view.showMessageLog(getString(R.string.ble_respond_challenge_key));
				break;
			case STATE_OTA_READ_CS_BLOCK:
				view.showMessageLog(getString(R.string.ble_read_cs_block));
				break;
			case STATE_OTA_RECONNECT_GATT:
				view.showMessageLog(getString(R.string.reconnect_gatt));
				break;
			default:
				break;
		}
	}

	public void onOtaTransferControlStatus(short otaControlMsgId) {
		switch (otaControlMsgId) {
			case 0:
				OtaUpdateManager instance = OtaUpdateManager.getInstance();
				// Each reply is acted on only when the bootloader software version is supported;
				// otherwise nothing further is requested here.
				if (instance.getBootloaderSoftwareVersionSupported()) {
					AviOnLogger.i(TAG, "onOtaTransferControlStatus SET_TRANSFER_CONTROL_INIT");
					instance.readDataTransferCharacteristic();
				}
				break;
			case 1:
				AviOnLogger.i(TAG, "SET_TRANSFER_CONTROL_READY");
				instance = OtaUpdateManager.getInstance();
				if (instance.getBootloaderSoftwareVersionSupported()) {
					AviOnLogger.i(TAG, "getBootloaderSoftwareVersionSupported");
					AviOnLogger.i(TAG, "onOtaTransferControlStatus SET_TRANSFER_CONTROL_READY");
					instance.registerBootloaderTransferControlNotifiocation();
					instance.readBootloadVersion();
					instance.readBootloaderSoftwareVersion();
					// The four key reads below are each followed by a read of the data transfer
					// characteristic, and happen only when the manager reads keys from the
					// bootloader.
					if (instance.getReadCskeyFromBootloader()) {
						instance.readCSKeysFromBootloaderService(21, 1);
						instance.readDataTransferCharacteristic();
						instance.readCSKeysFromBootloaderService(22, 2);
						instance.readDataTransferCharacteristic();
						instance.readCSKeysFromBootloaderService(23, 17);
						instance.readDataTransferCharacteristic();
						instance.readCSKeysFromBootloaderService(24, 18);
						instance.readDataTransferCharacteristic();
						AviOnLogger.i(TAG, "getBootloaderSoftwareVersionSupported from V5 onwards");
					}
					// Called at the end so the application id and transfer control are set after
					// the reads above are requested.
					onOtauStarted();
				}
				break;
			case 3:
				view.showMessageLog(getString(R.string.bl_contransfer_control_paused));
				break;
			case 6:
				view.showMessageLog(getString(R.string.bl_contransfer_control_aborted));
				break;
			case 5:
				view.showMessageLog(getString(R.string.bl_contransfer_control_failed));
				break;
			case 4:
				view.showMessageLog(getString(R.string.bl_contransfer_control_completed));
				break;
			case 15:
				view.showMessageLog(getString(R.string.bl_contransfer_control_inprogress));
				break;
			default:
				view.showMessageLog(getString(R.string.bl_contransfer_control_unknown));
				break;
		}
	}

	public void onBootloaderVersionUpdate(String blVersion) {
		// Stored as given, so it must be hex text for getBootloaderVersion to parse it.
		this.bootloaderVersionHex = blVersion;
		view.showMessageLog(getString(R.string.ble_read_boot_loader_version_desc)
				+ getString(R.string.ble_ota_success) + ": " + bootloaderVersionHex);
	}

	public boolean isBootloaderOK() {
		return bootloaderOK;
	}

	public int getBootloaderVersion() {
		// Hex parse: "004A" gives 74, exactly MIN_BOOTLOADER_VERSION_REQUIRED_FOR_113_114; non-hex
		// text throws NumberFormatException.
		return Integer.parseInt(bootloaderVersionHex, 16);
	}

	@org.androidannotations.annotations.UiThread
	protected void startDownloading() {
		AviOnLogger.i(TAG, "startDownloading: btAdd: " + mBtAddress + " cytrim: " + mCrystalTrim);
		// Without an image file or the device's address and crystal trim there is nothing to
		// merge, so the step stops without a failure.
		if (mFilePath == null) {
			return;
		}

		if (mBtAddress == null || mCrystalTrim == -1) {
			view.showMessageLog(getString(R.string.null_btaddress_xlst));
			return;
		}

		// The connection has clearly succeeded, so the pending timeout is removed before step 3
		// begins.
		mHandler.removeCallbacks(connectTimeout);
		// After the last allowed timeout step2Timeout stays true, so a late transfer control reply
		// does not start a download.
		if(!step2Timeout) {
			Firmware firmware = hardwareDescriptorUtils.getFirmware(0);
			if(!wrongBootloader(firmware, getBootloaderVersion())){
				bootloaderOK = true;
				AviOnLogger.i(TAG, "step 3 starting");
				step3();
				new MergeCsKeysToImage().execute(mFilePath);
				// The device is recorded as in DFU status before the transfer, so a restart goes
				// to step1dfu or dfuModeDelayed.
				getHardwareDescriptor().setMeshStatus(MeshStatus.DFU);
				saveStatusChange();
			}else{
				bootloaderOK = false;
				view.failStep2();
			}
		}
	}

	public void unpairAndExecute() {
		AviOnLogger.i(TAG, "unpairAndExecute");
		// Step 1 continues by fetching the target for step 2; step 4 unpairs and waits for the
		// device to rejoin the mesh.
		if(currentStep == 1) {
			AviOnLogger.i(TAG, "onBLEActivated currentStep 1");
			unpairAndFetch();
		}
		if(currentStep == 4) {
			unpairAndReconnect();
		}
	}
	@org.androidannotations.annotations.UiThread
	protected void unpairAndFetch() {
		AviOnLogger.i(TAG, "unpairAndFetch");
		fetchToTarget();
	}
	@org.androidannotations.annotations.UiThread(delay = 3000)
	protected void unpairAndReconnect() {
		AviOnLogger.i(TAG, "unpairAndReconnect");
		unpairDevice(mBleDevice);
		refreshCacheAfterOTA();
		app.setInOTAUMode(false);
		app.getBLEService().pauseAndResume();
		checkForConnectionDelayed();
	}

	@org.androidannotations.annotations.UiThread
	protected void refreshCacheAfterOTA() {
		bleIssuesSolver.refreshBLEDeviceCache(mBleDevice);
	}

	private void step1() {
		AviOnLogger.i(TAG, "step 1");
		currentStep = 1;
		view.step1();
		// A device already in DFU status skips the version ping and gets the OTA message after
		// RESTART_DEVICE_DELAY.
		if(isOnDFUStatus()) {
			dfuModeDelayed();
		} else {
			app.getBLEService().ping(getAviId(), (response, responseCode) -> {
				if (responseCode.isSuccess()) {
					PingMessageResponse data = (PingMessageResponse) response;
					// Only a firmware newer than the version the device reports starts the update;
					// an equal or newer device version goes straight to the finished path.
					if (firmware.isNewerThanVersion(data.getVersion())) {
						startDFUMode();
					} else {
						view.step4();
						finishOTAProcess();
					}
				} else {
					view.failStep1();
				}
			});
		}
	}

	@org.androidannotations.annotations.UiThread(delay = RESTART_DEVICE_DELAY)
	protected void dfuModeDelayed() {
		AviOnLogger.i(TAG, "dfuModeDelayed");
		startDFUMode();
	}

	public void startStep1DFU() {
		step1();
	}

	private void step1dfu() {
		view.step1dfu();
	}

	/**
	 * Sends the OTA message over the mesh, marks the app as in OTA mode and 2.5 s later checks
	 * that the device has left the mesh.
	 */
	private void startDFUMode() {
		AviOnLogger.i(TAG, "Send OTA msg");
		app.getBLEService().ota(getAviId());
		app.setInOTAUMode(true);
		pauseBLEServiceOnBackground();
	}

	@org.androidannotations.annotations.UiThread(delay = 2500)
	protected void pauseBLEServiceOnBackground() {
		AviOnLogger.i(TAG, "Pause BLE service");
		// A reply means the device is still running its application and did not enter the
		// bootloader, so step 1 fails; no reply lets the mesh service pause.
		app.getBLEService().ping(getAviId(), (response, responseCode) -> {
			if (responseCode.isSuccess()) {
				view.failStep1();
			} else {
				app.getBLEService().pause();
				checkNeedForPowerCycle();
			}
		});
	}

	protected void checkNeedForPowerCycle() {
		AviOnLogger.i(TAG, "checkNeedForPowerCycle");
		if(needOTAPowerCycle) {
			AviOnLogger.i(TAG, "OTA PowerCycle needed");
			turnOffBLE();
		} else {
			AviOnLogger.i(TAG, "dont need OTA PowerCycle");
			unpairAndExecute();
		}
	}

	private void step2() {
		// Each step 2 starts with zero retries and cleared timeout and bootloader flags, so
		// earlier attempts do not carry over.
		currentStep = 2;
		setRetryOTAAttempt(0);
		step2Timeout = false;
		bootloaderOK = true;
		view.step2();
		try {
			startOta();

		} catch (Exception e) {
			e.printStackTrace();
			AviOnLogger.e(TAG, "Error starting OTA");
			FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step2: Unexpected error starting OTA process: " + e.getLocalizedMessage()));
			view.failStep2();
		}
	}

	private void step3() {
		currentStep = 3;
		view.step3();
	}

	private void step4() {
		currentStep = 4;
		view.step4();
	}

	public void startOta() {
		AviOnLogger.i(TAG, "start OTA");
		// Only logs a prompt when both are missing; a missing device alone still fails step 2
		// below.
		if (mFilePath == null && mBleDevice == null) {
			view.showMessageLog(getString(R.string.choose_image_or_target_prompt));
		}

		if (mBleDevice != null) {
			waitAndConnectOTA();
		} else {
			FirebaseCrashlytics.getInstance().recordException(new InterruptedException("step2: Lost target device reference"));
			view.failStep2();
		}
	}

	public void restartProcess() {
		resetCurrentStep();
		app.setInOTAUMode(false);
		app.getBLEService().pauseAndResume();
		view.step1();
		// If no connection brings the flow back through doIt within 60 s, step 1 is failed.
		retryConnectionTimeout = () -> ((OTAUViewContext)view).failStep1();
		mHandler.postDelayed(retryConnectionTimeout, REBOOT_TIMEOUT_MILLIS);
	}

	public void leaveOTA() {
		// Undoes initialConfiguration: the manager, OTA mode, the pairing receiver and event
		// registration, resuming the mesh only if it is not active.
		OtaUpdateManager.getInstance().destroy(app);
		app.setInOTAUMode(false);
		if(!app.getBLEService().isMeshActive()){
			app.getBLEService().pauseAndResume();
		}
		unpairDevice(mBleDevice);
		app.unregisterReceiver(mPairingRequestReceiver);
		eventManager.unregister(this);
	}

	private void unpairDevice(BluetoothDevice device) {
		try {
			// removeBond is not public API, so it is called by reflection; any failure, including
			// a null device, is only logged locally.
			AviOnLogger.i(TAG,"unpairDevice: " + device.getAddress());
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
			view.showMessageLog("BOND removed!");
		} catch (Exception e) { AviOnLogger.i(TAG,"Unpair error: " + e.toString(), LogType.LOCAL); }
	}

	@org.androidannotations.annotations.UiThread
	protected void finishOTAProcess() {
		// Syncs the device clock first, then migrates schedules when needed before the update
		// counts as finished.
		app.getBLEService().setCurrentDateToDevice(getAviId());
		if(needScheduleMigration()) {
			scheduleAndScenesHelper.migrateDeviceSchedules(itemLocator, (response, responseCode) -> {
				migrateGroupsInScenes();
			});
		} else {
			OTACompleted();
		}

	}

	private void migrateGroupsInScenes() {
		List<Group> groupsAffected = deviceToMigrate.getGroups();
		// A set, so a scene reached through several of the device's groups gets the member added
		// once.
		Set<Scene> scenesUnion = new HashSet<>();
		for (Group group : groupsAffected) {
			scenesUnion.addAll(group.getScenes());
		}
		SceneMember groupMember = new SceneMember((OperableItem) item);

		insertItemInScenes(scenesUnion.iterator(), groupMember);

	}

	private void insertItemInScenes(Iterator<Scene> scenesIterator, SceneMember groupMember) {
		if (scenesIterator.hasNext()) {
			Scene next = scenesIterator.next();
			// Adds run one at a time, each callback starting the next whatever its result; an
			// empty set completes at once.
			scheduleAndScenesHelper.addSceneMember(next, groupMember, (result, status) -> insertItemInScenes(scenesIterator, groupMember));
		} else {
			OTACompleted();
		}
	}

	private void OTACompleted() {
		// Marks the device available again and saves, closing the DFU status set in
		// startDownloading.
		getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);
		getSession().save();
		currentStep = 5;
		markAsResolvedOtaNotification();
		view.stepFinished();
		AviOnApplication.logEvent(new OTAEvent(AvionEventStatus.OK, getRetryOTAAttempt(), null), context);
		eventManager.unregister(this);
	}

	private boolean needScheduleMigration() {
		// True only for a device that lacked scenes firmware before the update but is scheduleable
		// and uses V2 schedules.
		return deviceToMigrate != null &&
				!deviceSupportedV2Schedules &&
				deviceToMigrate.isScheduleable() &&
				deviceToMigrate.usesSchedulesV2();
	}

	private void forceUpdateVersion() {
		getSession().forceUpdateToFirmware(getItem(), getFirmware());
	}

	protected boolean wrongBootloader(Firmware firmware, int bootloaderVersion){
		// A null firmware never counts as a wrong bootloader.
		return firmware != null && needsNewBootloader(firmware) && bootloaderVersion < MIN_BOOTLOADER_VERSION_REQUIRED_FOR_113_114;
	}
	protected boolean needsNewBootloader(Firmware firmware){
		// Evaluated as (at least 1.13.0 and not newer than 1.13.100) or equal to 1.14.0 or newer
		// than 1.14.0, by isNewerThanVersion's ordering.
		return (firmware.getVersion().equals("1.13.0") || firmware.isNewerThanVersion("1.13.0"))
				&& !firmware.isNewerThanVersion("1.13.100") || firmware.getVersion().equals("1.14.0")
				|| firmware.isNewerThanVersion("1.14.0");
	}

	public void batteryDeviceFound() {
		// Ends the wake-up wait, so a later fetchToTarget that finds no device fails step 1 again.
		dfuCheck = false;
	}
}
