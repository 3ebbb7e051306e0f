package com.alvafen.app;

import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.ProductsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

/**
 * What a new process gives the app on a phone: Robolectric keeps the classes (and so their static
 * state) from one test to the next, so the per-process singletons are dropped between tests: the
 * signed-in user, the AndroidAnnotations singletons (instance_) and the event bus subscriptions.
 * The sync of the test that ends is stopped, as the end of its process would stop it.
 */
public final class FreshProcess {

    private FreshProcess() {
    }

    public static void reset() {
        AviOnApplication app = AviOnApplication_.getInstance();
        if (app != null && app.getChangesService() != null) {
            app.getChangesService().stopSync();
        }
        User.setCurrentUser(null);
        // When the catalogue was last fetched (a static: a new process has fetched nothing yet).
        ProductsManager.reset();
        clearStatic(EventManager.class, "SUBSCRIPTIONS");
        clearStatic(EventManager.class, "STICKY_EVENTS");
        dropSingletons();
    }

    /** Drops the AndroidAnnotations singletons (instance_), as a new process starts without them. */
    public static void dropSingletons() {
        try {
            String self = "com/alvafen/app/AviOnApplication_.class";
            Path classes = new File(ClassLoader.getSystemClassLoader().getResource(self).toURI()).toPath();
            for (int i = 0; i < self.split("/").length; i++) {
                classes = classes.getParent();
            }
            final Path root = classes;
            try (Stream<Path> files = Files.walk(root.resolve("com/alvafen"))) {
                files.filter(f -> f.getFileName().toString().endsWith("_.class")).forEach(f -> {
                    String name = root.relativize(f).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    dropSingleton(name);
                });
            }
        } catch (URISyntaxException | java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void dropSingleton(String className) {
        try {
            Class<?> type = Class.forName(className, false, FreshProcess.class.getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals("instance_") && Modifier.isStatic(field.getModifiers())
                        && field.getType().isAssignableFrom(type)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | NoClassDefFoundError e) {
            // not a class of its own (nested) or not loadable here: nothing kept
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
