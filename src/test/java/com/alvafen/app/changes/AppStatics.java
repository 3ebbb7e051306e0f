package com.alvafen.app.changes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The application's singletons (the AndroidAnnotations singleton beans, the current user, the
 * changes listener) live in static fields, which outlive the application Robolectric makes for
 * each test: they would keep the previous test's context, services and server address. Dropped
 * after each test, the next application builds them again as the program does at start.
 */
public final class AppStatics {

    private static final String[] SINGLETONS = {
            "com.alvafen.rest.LoginInterceptor_",
            "com.alvafen.rest.LoggingInterceptor_",
            "com.alvafen.rest.ReqResLoggingInterceptor_",
            "com.alvafen.rest.AviOnRequestFactory_",
            "com.alvafen.rest.MyAuthInterceptor_",
            "com.alvafen.persistence.ProductsSerializer_",
            "com.alvafen.persistence.LocationsSerializer_",
            "com.alvafen.persistence.LocationsManager_",
            "com.alvafen.persistence.ProductsManager_",
            "com.alvafen.app.AviOnSession_",
            "com.alvafen.app.LocationService.LocationService_",
            "com.alvafen.app.changes.ChangesExecutor_",
            "com.alvafen.app.group.GroupRepairLauncher_",
            "com.alvafen.app.rating.AppDataSerializer_",
            "com.alvafen.app.rating.AppRatingCoordinator_",
            "com.alvafen.app.rating.AppDataCollector_",
            "com.alvafen.app.common.DiagnoseTool_",
            "com.alvafen.app.ble.gateway.GenymotionServiceGateway_",
            "com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway_",
            "com.alvafen.app.ble.gateway.csr.command.DataModelMessageSender_",
            "com.alvafen.app.ble.gateway.csr.command.CSRMessageManager_",
            "com.alvafen.app.ble.gateway.rab.RabGateway_",
            "com.alvafen.app.ble.response.dimming.RemoteResponseListener_",
            "com.alvafen.app.ble.response.dimming.BLEPushMessageResponseListener_",
            "com.alvafen.app.ble.Bridge.BridgeController_",
            "com.alvafen.app.ble.Bridge.BLEIssuesSolver_",
            "com.alvafen.app.AviOnNotificationsCenter_",
            "com.alvafen.app.AviOnNotificationsManager_",
            "com.alvafen.app.device.schedule.ScheduleRepairLauncher_",
            "com.alvafen.app.logger.FileLoggerExecutor_",
            "com.alvafen.app.favorites.FavoriteManager_",
            "com.alvafen.app.AviOnUncaughtHandler_",
            "com.alvafen.app.PermissionsManager_",
            "com.alvafen.radar.RadarManager_",
            "com.alvafen.radar.TrackEventExecutor_",
            "com.alvafen.domain.User",
            "com.alvafen.app.changes.ChangesListener",
    };

    private AppStatics() {
    }

    /** Stops the sync timer of the test's application, forgets every singleton and the products' fetch time. */
    public static void reset(com.alvafen.app.AviOnApplication app) {
        if (app != null && app.getChangesService() != null) {
            app.getChangesService().forceStop();
        }
        com.alvafen.persistence.ProductsManager.reset();
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
