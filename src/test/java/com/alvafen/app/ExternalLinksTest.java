/*
 * Tests three ways out of the app. The empty controllers section opens the products page, a
 * bridge's settings open the bridge article, and a lamp whose product carries an external_link
 * configuration offers its companion app. The product goes into the server catalogue before the
 * account's lamp is created on another phone. The companion is tried twice: first with the package
 * absent, leading through a confirmation dialog to its store page, then with a launchable package
 * installed.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity;
import com.alvafen.app.device.details.Account;
import com.alvafen.app.device.details.RabSettingsActivity;
import com.alvafen.app.device.details.RabSettingsActivity_;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.domain.Location;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Links out of the app: the products page, a support article and a product's companion app. */
public class ExternalLinksTest extends AccountTestBase {

    private static final String COMPANION = "com.example.halo";

    @Test
    public void productsPageSupportArticleAndCompanionAppOpenAsNamed() {
        // Vendor 30 and product 40 are the codes OtherPhone.hardware gives the lamp below, so the
        // lamp's settings screen picks up this product's configurations.
        JsonObject product = Account.product(30, 40, "Halo lamp", "ON_OFF", "DIM");
        JsonObject link = new JsonObject();
        link.addProperty("name", "Halo");
        link.addProperty("link", "https://play.google.com/store/apps/details?id=" + COMPANION);
        JsonArray value = new JsonArray();
        value.add(link);
        JsonObject configuration = new JsonObject();
        configuration.addProperty("key", "external_link");
        configuration.add("value", value);
        product.getAsJsonArray("configurations").add(configuration);
        servers.api().addProduct(product);
        OtherPhone otherPhone = accountOnOtherPhone("lee@example.com").create("device", OtherPhone.hardware(101, "Halo lamp", 40));
        DashboardActivity dashboard = logIn("lee@example.com");

        // The empty controllers section's "learn more" opens the products page.
        openDrawerItem(dashboard, R.drawable.icon_controller);
        press(dashboard.findViewById(R.id.action));
        assertView("http://www.company.example/products/", nextStartedActivity());

        // A bridge's settings link to the article on bridges.
        otherPhone.create("rab", OtherPhone.hardware(401, "Porch bridge", 32));
        // Both items must reach the current location by sync before their locators can be read for
        // the settings screens.
        waitFor("the lamp", () -> location() != null && location().findItem(101).isPresent());
        waitLong("the bridge", () -> location().findRab(401).isPresent());
        RabSettingsActivity bridge = launch(RabSettingsActivity_.class,
                RabSettingsActivity_.intent(app()).locator(location().findRab(401).get().getLocator()).get());
        press(bridge.findViewById(R.id.rab_link));
        assertView(Environment.RAB_LINK_INFO, nextStartedActivity());

        // The companion app, not installed: its store page.
        OperableItemSettingsActivity screen = launch(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app()).locator(location().findItem(101).get().getLocator()).get());
        // The row is found by the text it shows; find then climbs to the nearest parent that takes
        // clicks.
        View open = viewWithText(screen.getWindow().getDecorView(), "Open Halo");
        press(open);
        settle();
        // Without the package, the press shows a dialog, and its positive button leads to the
        // store.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        press(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        assertView("market://details?id=" + COMPANION, nextStartedActivity());

        // Installed: the app itself.
        PackageInfo installed = new PackageInfo();
        installed.packageName = COMPANION;
        shadowOf(app().getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName(COMPANION, COMPANION + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a MAIN/LAUNCHER filter for the activity gives the package a launch intent,
        // so the same row now starts that activity instead of the store page.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        press(open);
        settle();
        Intent started = nextStartedActivity();
        assertNotNull(started);
        assertEquals(main, started.getComponent());
    }

    /**
     * A null intent fails first, then the action must be VIEW and the data exactly the given URL.
     */
    private static void assertView(String url, Intent intent) {
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private Location location() {
        return AviOnSession_.getInstance_(app()).getCurrentLocation();
    }

    private static View viewWithText(View root, String text) {
        textsIn(root);
        View found = find(root, text);
        assertNotNull("no view showing " + text, found);
        return found;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text, or
     * null. A match is replaced by its nearest ancestor with a click listener, or by the topmost
     * view when none has one, because the loop stops where the parent is no longer a View.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The whole menu row takes the click.
            View row = view;
            while (row.getParent() instanceof View && !row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
