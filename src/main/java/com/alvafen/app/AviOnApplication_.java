package com.alvafen.app;

import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * The application class the manifest names. It keeps the running instance for
 * {@link #getInstance()}, injects the beans of {@link AviOnApplication} and calls its
 * afterInject before the application's own onCreate runs.
 */
public final class AviOnApplication_ extends AviOnApplication {

    private static AviOnApplication INSTANCE_;

    public static AviOnApplication getInstance() {
        return INSTANCE_;
    }

    public static void setForTesting(AviOnApplication application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        // Set before the beans are built: singleton beans take the application from here.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        session = AviOnSession_.getInstance_(this);
        aviOnUncaughtHandler = AviOnUncaughtHandler_.getInstance_(this);
        locationService = LocationService_.getInstance_(this);
        productsManager = ProductsManager_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        appDataCollector = AppDataCollector_.getInstance_(this);
        appDataManager = AppDataManager_.getInstance_(this);
        firmwareManager = FirmwareManager_.getInstance_(this);
        afterInject();
    }

    @Override
    public void updateProductsFromServer() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AviOnApplication_.super.updateProductsFromServer();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
