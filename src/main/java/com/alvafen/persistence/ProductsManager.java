/*
 * Holds the product catalogue as a singleton, cached in memory and persisted through Manager.
 * updateProductsFromServer fetches the catalogue at most once per minute. It links each firmware
 * to its product, saves the result, updates user credentials when included, refreshes item
 * products, and then schedules a firmware check one second later. Failures are mapped to
 * ServerIssues values instead of being thrown.
 */
package com.alvafen.persistence;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.ServerIssues;
import com.alvafen.app.login.ServerIssuesHandler;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Product;
import com.alvafen.domain.User;
import com.alvafen.rest.Products;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;

import java.net.SocketTimeoutException;
import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

@EBean(scope = EBean.Scope.Singleton)
public class ProductsManager extends Manager<Products> {

    private static String TAG = "ProductsManager";
    /**
     * Static, so the one-minute limit holds across instances. reset() clears it so that the next
     * update call fetches at once.
     */
    private static Date lastUpdate;

    @Bean
    protected AviOnSession aviOnSession;

    @Bean
    protected FirmwareManager firmwareManager;

    @RestService
    public RestAPI myRestClient;

    public static void reset() {
        lastUpdate = null;
    }

    protected Products products;

    public ProductsManager() {
        super(Products.class);
    }

    @Background(delay = 1000)
    protected void checkForFirmware() {
        firmwareManager.checkFirmware();
    }

    public Optional<Product> find(HardwareDescriptorable hardwareDescriptorable) {
        HardwareDescriptor hardwareDescriptor = hardwareDescriptorable.getHardwareDescriptor();
        return find(hardwareDescriptor.getVendor(), hardwareDescriptor.getProductID());
    }

    public Optional<Product> find(int vendorId, int productId) {
        return getProducts().find(vendorId, productId);
    }

    /**
     * Loads from storage only while the cache is null. Load errors are logged. The finally block
     * replaces a null result with an empty Products, so callers never receive null.
     */
    public Products getProducts() {
        try {
            if (products == null) {
                AviOnLogger.i(TAG, "products where null");
                products = load();
            }
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error getting products");
        } finally {
            if (products == null) {
                products = new Products();
            }
            return products;
        }
    }

    /**
     * The cache is replaced even when products is null; only non-null values are written to
     * storage.
     */
    public void saveProducts(Products products) {
        try {
            this.products = products;
            if (this.products != null) {
                save(products);
            }
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error saving products");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the products from the server at most once per minute.
     *
     * @return the server issue found, or NONE
     */
    public ServerIssues updateProductsFromServer() {
        try {
            // Null means no fetch has happened yet or reset() was called.
            if (lastUpdate == null || DateUtils.get().isTimeElapsedMinutes(lastUpdate, 1)) {
                Products products = myRestClient.getAllProducts();

                // lastUpdate is not stamped on this path, so the next call retries immediately.
                if (products.getProductList().isEmpty()) { // an empty product list is reported as a products error
                    return ServerIssues.PRODUCTS_ERROR;
                }

                // FirmwareManager builds file names from firmware.getProduct(), so the
                // back-reference must be set before saving and before the firmware check.
                for (Product product : products.getProductList()) {
                    for (Firmware firmware : product.getFirmwares()) {
                        firmware.setProduct(product);
                    }
                }

                saveProducts(products);
                lastUpdate = new Date();

                // Credentials returned with the catalogue replace the current user's credentials,
                // and the user is saved.
                if (products.getCredentials() != null) {
                    User user = aviOnSession.getUser();
                    user.updateCredentials(products.getCredentials());
                    User.setCurrentUser(user);
                    UserManager.saveCurrentUser();
                }

                aviOnSession.refreshItemProducts();
                checkForFirmware();
            }
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error getting products from server");
            if (e instanceof HttpStatusCodeException) {
                HttpStatusCodeException statusCodeException = (HttpStatusCodeException) e;
                if (statusCodeException.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    //Changes Executor
                    AviOnApplication.getInstance().getChangesService().changesExecutor.updateCredentials();
                }
                return ServerIssuesHandler.Companion.getServerIssues((HttpStatusCodeException) e);
            } else if (e.getCause() instanceof SocketTimeoutException) {
                return ServerIssues.NO_RESPONDING;
            } else {
                return ServerIssues.GENERIC_ERROR;
            }
        }
        return ServerIssues.NONE;
    }

}
