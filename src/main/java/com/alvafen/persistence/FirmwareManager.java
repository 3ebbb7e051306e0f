/*
 * Keeps downloaded firmware images in an ota directory on external storage and fetches missing
 * ones. checkFirmware gathers the firmwares of products that match the current location's devices
 * and controllers. It starts a GetOTAImageURLTask for each firmware that is not available,
 * provided write-storage permission is granted. The task asks the REST service for the image URL
 * and streams the image to a file named from vendor, product, microcontroller and firmware id. It
 * then verifies the MD5, deletes older images with the same prefix, and posts an
 * AvailableFirmwareEvent through this instance's eventManager.
 */
package com.alvafen.persistence;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AvailableFirmwareEvent;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Product;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.rest.FirmwareImage;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.StringUtils;
import com.alvafen.utilities.misc.MD5;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;

@EBean
public class FirmwareManager implements Subscriber {

    private static String TAG = "FirmwareManager";
    private static String DOWNLOAD_DIR = "/ota/";
    /**
     * Each FirmwareManager instance owns its own EventManager, so events are posted through the
     * instance that did the check or the download.
     */
    private EventManager eventManager = new EventManager();

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession aviOnSession;

    @RestService
    public RestAPI myRestClient;

    @Bean
    protected PermissionsHelper permissionsHelper;

    /**
     * Runs only after a new image is saved. It removes every file in the firmware directory whose
     * name starts with the same vendor-product-microcontroller prefix but is not the current
     * image's name. For example, with prefix "5-12-1" and current file "5-12-1-340.img", the file
     * "5-12-1-310.img" is deleted. Errors are logged and never rethrown, so a failed cleanup does
     * not fail the download.
     */
    private boolean deleteOldFirmware(Firmware firmware) {
        try {
            String firmwareFilename = getFirmwareFilename(firmware);
            AviOnLogger.v(TAG, "Delete firmware on: " + getFirmwareDir());
            // Listing files is only attempted while external storage is mounted; otherwise nothing
            // is deleted.
            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                File[] files = getFirmwareDir().listFiles();
                int vendorCode = firmware.getProduct().getVendorCode();
                int productCode = firmware.getProduct().getProductCode();
                int microcontrollerId = firmware.getMicrocontrollerId();
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].getName().equals(firmwareFilename) && files[i].getName().startsWith(getFirmwareFilenamePrefix(vendorCode, productCode, microcontrollerId))) {
                        AviOnLogger.v(TAG, "Deleting file in directory: " + files[i].getName());
                        files[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, "Error deleting firmware for product: " + firmware.getProduct().getName());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Calls mkdirs on every call, so any path lookup also creates the directory when it is absent.
     */
    private static File getFirmwareDir() {
        String extendedPath = Environment.getExternalStorageDirectory() + DOWNLOAD_DIR;
        File firmwareDir = new File(extendedPath);
        firmwareDir.mkdirs();
        return firmwareDir;
    }

    /**
     * Builds "<prefix>-<id>.img". For example, vendor 5, product 12, microcontroller 1 and id 340
     * give "5-12-1-340.img". The product codes come from firmware.getProduct(), so the firmware's
     * product back-reference must be set first (ProductsManager does this after fetching).
     */
    private static String getFirmwareFilename(Firmware firmware) {
        int firmwareId = 0;

        if (firmware != null) {
            firmwareId = firmware.getId();
        }

        return getFirmwareFilenamePrefix(firmware.getProduct().getVendorCode(), firmware.getProduct().getProductCode(), firmware.getMicrocontrollerId()) + "-" + firmwareId + ".img";
    }

    /**
     * This prefix is shared by every image of one product and microcontroller, which lets
     * deleteOldFirmware find older versions by name.
     */
    private static String getFirmwareFilenamePrefix(int vendorCode, int productCode, int microcontrollerId) {
        return vendorCode + "-" + productCode + "-" + microcontrollerId;
    }

    public static String getFirmwarePath(Firmware firmware) {
        return getFirmwareDir().toString() + "/" + getFirmwareFilename(firmware);
    }

    /**
     * Collects candidates from the current location only when the session is ready; otherwise it
     * returns an empty set. For each DEVICE or CONTROLLER item, it looks up the product by the
     * vendor and product id in the item's hardware descriptor. It adds every firmware of that
     * product that has a version and a non-zero id. The item's current firmwares are only logged,
     * not compared. The HashSet collapses firmwares that are equal by Firmware's own equality when
     * several items share a product.
     */
    private Set<Firmware> getFirmwaresPendingUpdate() {
        Set<Firmware> firmwaresList = Sets.newHashSet();

        if (aviOnSession.isReady()) {
            for (Item item : aviOnSession.getCurrentLocation().getItems()) {
                if (Item.Tag.DEVICE.equals(item.getTypeTag()) || Item.Tag.CONTROLLER.equals(item.getTypeTag())) {

                    HardwareDescriptor hardwareDescriptor = ((HardwareDescriptorable) item).getHardwareDescriptor();
                    int productId = hardwareDescriptor.getProductID();
                    int vendorId = hardwareDescriptor.getVendor();
                    Optional<Product> productOpt = AviOnApplication.getInstance().getProductsManager().find(vendorId, productId);

                    AviOnLogger.v(TAG, " product " + productId + " vendor " + vendorId + " current firmwares " + Arrays.toString(hardwareDescriptor.getFirmwares()) + " --> " + item.getName());

                    if (productOpt.isPresent()) {
                        Product product = productOpt.get();
                        AviOnLogger.v(TAG, " product name: " + product.getName() + " : " + product.getVendorName());

                        for (Firmware firmware : product.getFirmwares()) {
                            AviOnLogger.v(TAG, "getFirmwaresPendingUpdate with id: " + firmware.getId() + " version: " + firmware.getVersion());
                            if (firmware != null && firmware.getVersion() != null && firmware.getId() != 0) {
                                AviOnLogger.v(TAG, "checking & add id: " + firmware.getId());
                                firmwaresList.add(firmware);
                            }
                        }
                    }

                }
            }
        }

        AviOnLogger.v(TAG, "getFirmwaresPendingUpdate count: " + firmwaresList.size());

        return firmwaresList;
    }

    /**
     * Reports whether the image file for this firmware already exists. As a side effect, it
     * triggers a storage permission request when write permission is missing and no request was
     * made before. Any exception is logged and the result stays false.
     */
    public static boolean isAvailableFirmware(Firmware firmware) {
        boolean availableFirmware = false;
        try {
            AviOnLogger.v(TAG, "Check available firmware on: " + getFirmwarePath(firmware));

            File file = new File(getFirmwarePath(firmware));
            availableFirmware = file.exists();

            if (!PermissionsHelper.isWriteExternalStoragePermissionGranted(AviOnApplication.getInstance().getCurrentActivity())
                    && !UserManager.wasStoragePermissionRequested()) {
                AviOnLogger.v(TAG, "Asking for permissions to download firmware");
                AviOnApplication.getInstance().getPermissionsHelper().checkStoragePermission(AviOnApplication.getInstance().getCurrentActivity(), false, true, true);
            }

        } catch (Exception e) {
            AviOnLogger.e(TAG, "Error checking available firmware " + firmware.getId()
                    + " micro " + firmware.getMicrocontrollerId()
                    + " product: " + firmware.getProduct().getProductCode()
                    + " vendor " + firmware.getProduct().getVendorCode());
            e.printStackTrace();
        }

        return availableFirmware;
    }

    /**
     * Runs on a background thread. For each candidate that is not available, it starts a download
     * only when write-storage permission is held; without permission it just logs. Each firmware
     * that is already available posts its own AvailableFirmwareEvent. Exceptions are logged and
     * swallowed.
     */
    @Background
    public void checkFirmware() {
        try {
            AviOnLogger.v(TAG, "Check firmware");
            Set<Firmware> firmwares = getFirmwaresPendingUpdate();

            if (firmwares != null) {
                for (Firmware firmware : firmwares) {

                    if (!firmware.isAvailable()) {
                        if (PermissionsHelper.isWriteExternalStoragePermissionGranted(context)) {
                            new GetOTAImageURLTask().execute(firmware);
                        } else {
                            AviOnLogger.v(TAG, "We don't have permissions to download firmware, ask for it");
                        }
                    } else {
                        AviOnLogger.v(TAG, "Available firmware on check firmware");
                        eventManager.post(new AvailableFirmwareEvent());
                    }
                }
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, "Error checking for firmware");
            e.printStackTrace();
        }
    }

    /**
     * Downloads one firmware image; only params[0] is used. doInBackground returns true only when
     * the file was written and, if an MD5 was supplied, that MD5 matched.
     */
    class GetOTAImageURLTask extends AsyncTask<Firmware, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Firmware... params) {
            Firmware firmware = params[0];
            int firmwareId = firmware.getId();
            String firmwarePath = getFirmwarePath(firmware);

            try {
                AviOnLogger.v(TAG, "Getting firmware URL for ID: " + firmwarePath);
                // REST Call
                FirmwareImage firmwareImage = myRestClient.getFirmwareImageURL(firmwareId);

                AviOnLogger.v(TAG, "Getting firmware from: " + firmwareImage.getUrl());

                URL url = new URL(firmwareImage.getUrl());

                // The connection is opened and connected before the file is created, so a failed
                // connection leaves no file behind.
                URLConnection conexion = url.openConnection();
                conexion.connect();

                conexion.getContentLength();

                File file = new File(firmwarePath);
                InputStream input = new BufferedInputStream(conexion.getInputStream());
                OutputStream output = null;
                // A failed copy deletes the partial file before rethrowing, so a truncated image
                // is never left for a later existence check to find. The finally block closes both
                // streams quietly: passing true to Closeables.close swallows IOExceptions during
                // close.
                try {
                    output = new FileOutputStream(file);

                    ByteStreams.copy(input, output);

                    output.flush();
                    output.close();
                } catch (Exception e) {
                    file.delete();
                    throw e;
                } finally {
                    Closeables.close(output, true);
                    Closeables.close(input, true);
                }

                // An empty or missing MD5 skips verification. A mismatch deletes the file and
                // throws, which takes the false path below.
                if (!StringUtils.isNullOrEmpty(firmwareImage.getMd5()) && !MD5.checkMD5(firmwareImage.getMd5(), file)) {
                    file.delete();
                    String error = "Downloaded firmware MD5 error";
                    AviOnLogger.e(TAG, error);
                    throw new Exception(error);
                } else {
                    AviOnLogger.d(TAG, "MD5 ok, Firmware downloaded to: " + firmwarePath);
                }
                // Old versions are removed only after the new image passed verification.
                deleteOldFirmware(firmware);
            } catch (Exception e) {
                AviOnLogger.e(TAG, "Error getting firmware for ID: " + firmwareId);
                // The failure is recorded to Crashlytics wrapped in an InterruptedException that
                // carries the id and message, and false is returned instead of rethrowing.
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error getting firmware for ID: " + firmwareId + " error " + e.getMessage()));
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * AsyncTask calls this on the main thread. An event is posted only on success.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (Boolean.TRUE.equals(result)) {
                eventManager.post(new AvailableFirmwareEvent());
            }
        }
    }

}
