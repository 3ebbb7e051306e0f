/*
 * Robolectric tests that drive the item settings screen of one claimed device and check that each
 * control reaches the simulated lamp on the mesh, the server copy of the device, or both. Each
 * test first calls claimedDevice from the base class, which sets the email, simulated and device
 * fields that the private helpers read. Most tests then call connectMesh before open, so commands
 * have a bridge. Checks of the lamp go through waitWhileTimePasses, because the gateway holds back
 * quick repeat commands until the main looper's clock moves. Server checks wait on serverDevice,
 * sometimes after updateChanges, which these tests call in place of the sync timer's tick.
 */
package com.alvafen.app.settings.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.CompleteDimming;
import com.alvafen.app.device.details.Account;
import com.alvafen.app.device.details.TrimmingActivity;
import com.alvafen.app.device.details.TrimmingActivity_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.settings.ClaimedDeviceTestBase;
import com.alvafen.app.settings.common.PresetButton;
import com.alvafen.domain.Capability;
import com.alvafen.domain.User;
import com.alvafen.util.AviOnEditText;
import com.alvafen.utilities.misc.ColorsUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import stubs.mesh.MeshNetwork;
import stubs.mesh.SimulatedDevice;

/** The item settings screen of a claimed device, opened as a dashboard row opens it. */
public class OperableItemSettingsActivityTest extends ClaimedDeviceTestBase {

    /**
     * Starts the screen with the device's locator in its intent, as a dashboard row does, so the
     * screen finds the device in the current location.
     */
    private OperableItemSettingsActivity open() {
        return launch(OperableItemSettingsActivity_.class,
                OperableItemSettingsActivity_.intent(app()).locator(device.getLocator()).get());
    }

    /** Taps an entry of the screen's options menu, which must be shown to the user. */
    private void tapMenu(OperableItemSettingsActivity screen, int id) {
        // settle lets the work started by the menu entry run before the caller starts polling for
        // its result.
        pressMenu(screen, id);
        settle();
    }

    /** A text of the shown dialog fragment with this tag. */
    private static String dialogText(OperableItemSettingsActivity screen, String tag, int id) {
        // Returns null both when the fragment is not shown yet and when its view is not built yet.
        // A polling condition that compares with equals therefore just stays false until the
        // dialog appears.
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null || dialog.getView() == null ? null
                : ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** Gives the user a capability on the server; it comes to the phone with the next credentials. */
    private void grant(String serverName, Capability capability) {
        servers.api().grantCapability(email, serverName);
        // Expiring the tokens makes the next request fetch new credentials, and updateChanges
        // makes that request now. Without both steps the capability would stay off the phone for
        // the rest of the test.
        servers.api().expireTokens(email);
        app().getChangesService().updateChanges();
        waitFor("the capability", () -> User.getInstance().getCredentials().hasCapability(capability));
    }

    /** Opens the screen of the device while another light is the bridge and the device is out of reach. */
    private OperableItemSettingsActivity openWithTheDeviceOutOfReach() {
        SimulatedDevice lamp = simulated;
        // Order matters: connectMesh advertises whatever the simulated field holds, so the field
        // briefly points at a second lamp with the next id and product 1. That lamp becomes the
        // bridge, then the field goes back so serverDevice and pingsReceived still refer to the
        // device under test.
        simulated = MeshNetwork.get().addClaimedDevice(lamp.getDeviceId() + 1, VENDOR, 1, "00:11:22:33:44:99");
        connectMesh();
        simulated = lamp;
        // Taken out of range only after the bridge is up, so the app has a mesh but gets no answer
        // from this device.
        lamp.setInRange(false);
        return open();
    }

    /** Whether the screen's message bar shows this title. */
    private static boolean messageShown(OperableItemSettingsActivity screen, int title) {
        View message = screen.findViewById(R.id.userMessage);
        // viewsOf also returns the root itself if it is a TextView. The first text equal to the
        // title decides, and the result is whether the whole bar is visible. With no matching text
        // the result is false, so a hidden bar or another message both count as not shown.
        for (TextView text : viewsOf(message, TextView.class)) {
            if (screen.getString(title).equals(text.getText().toString())) {
                return message.getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    /** Taps the preset button of this name in the screen's preset section. */
    private void tapPreset(OperableItemSettingsActivity screen, String name) {
        // Looks only inside the preset container and matches on the preset's name, not the
        // button's label. If no name matches, the test fails at once instead of timing out.
        for (PresetButton button : viewsOf(screen.findViewById(R.id.normalPresetViewContainer), PresetButton.class)) {
            if (name.equals(button.getPreset().getName())) {
                press(button.getPresetBtnContainer());
                settle();
                return;
            }
        }
        throw new AssertionError("no preset " + name);
    }

    /** The sliders of the screen's main section, in order (dim first). */
    private List<CompleteDimming> sliders(OperableItemSettingsActivity screen) {
        // The dim slider comes first in layout order. The colour tests pick the others by index,
        // for example 1 for red on the strip and the last slider for white temperature.
        return viewsOf(screen.findViewById(R.id.generalSettingsContainer), CompleteDimming.class);
    }

    @Test
    public void powerButtonSwitchesTheDeviceOnAndOff() {
        claimedDevice("power@example.com", 1, "Desk lamp");
        connectMesh();
        OperableItemSettingsActivity screen = open();

        press(screen.findViewById(R.id.onOffButton));
        // The lamp's own state is checked first; only after it changed does the test assert the
        // app's model, which must agree.
        waitWhileTimePasses("device on", () -> simulated.isOn());
        assertTrue(device.isOn());

        press(screen.findViewById(R.id.onOffButton));
        waitWhileTimePasses("device off", () -> !simulated.isOn());
        assertFalse(device.isOn());
    }

    @Test
    public void dimmingSliderSetsTheDeviceLevel() {
        claimedDevice("dim@example.com", 1, "Desk lamp");
        connectMesh();
        OperableItemSettingsActivity screen = open();

        typeValue(sliders(screen).get(0), 50);

        // The raw levels this class expects match a percentage of 255: 127 for 50 %, 51 for 20 %
        // and, in the trim tests, 179 for 70 % and 204 for 80 %.
        waitWhileTimePasses("level 50 %", () -> simulated.getDimLevel() == 127);
        assertEquals(127, device.dim());
    }

    @Test
    public void screenShowsTheLevelReadFromTheDevice() {
        claimedDevice("readdim@example.com", 1, "Desk lamp");
        // Set on the simulated lamp before connecting, so the only way the screen can show 20 is
        // by reading the level back from the device.
        simulated.setDimLevel(51); // set at the wall, not by the app
        connectMesh();
        OperableItemSettingsActivity screen = open();

        EditText box = sliders(screen).get(0).findViewById(R.id.value);
        waitWhileTimePasses("20 % shown", () -> "20".equals(box.getText().toString()));
        assertEquals(51, device.dim());
    }

    @Test
    public void colourChannelReachesTheStrip() {
        claimedDevice("colour@example.com", 3, "Shelf strip");
        connectMesh();
        OperableItemSettingsActivity screen = open();

        typeValue(sliders(screen).get(1), 200); // red, after the dimmer

        // Byte 1 of the lamp's colour holds the red channel. The mask is needed because Java bytes
        // are signed: 200 is stored as -56, and without & 0xFF the comparison would never hold.
        waitWhileTimePasses("red 200", () -> (simulated.getColor()[1] & 0xFF) == 200);
    }

    @Test
    public void whiteTemperatureReachesTheDownlight() {
        claimedDevice("white@example.com", 2, "Hall downlight");
        connectMesh();
        OperableItemSettingsActivity screen = open();
        List<CompleteDimming> sliders = sliders(screen);

        typeValue(sliders.get(sliders.size() - 1), 4000);

        waitWhileTimePasses("4000 K", () -> {
            byte[] colour = simulated.getColor();
            // A white colour has 1 in byte 0 and the temperature big-endian in bytes 1 and 2. For
            // 4000 = 0x0FA0 the bytes are 15 and 160, and (15 << 8) | 160 gives 4000. Masking
            // keeps 160, stored as -96, from sign-extending.
            return colour[0] == 1 && ((colour[1] & 0xFF) << 8 | (colour[2] & 0xFF)) == 4000;
        });
    }

    @Test
    public void whitePresetReachesTheDownlight() {
        claimedDevice("preset@example.com", 2, "Hall downlight");
        connectMesh();
        OperableItemSettingsActivity screen = open();

        tapPreset(screen, "3000K");

        waitWhileTimePasses("3000 K", () -> {
            byte[] colour = simulated.getColor();
            // Same layout as the slider test: for 3000 = 0x0BB8, (11 << 8) | 184 gives 3000.
            return colour[0] == 1 && ((colour[1] & 0xFF) << 8 | (colour[2] & 0xFF)) == 3000;
        });
    }

    @Test
    public void colourPresetReachesTheStrip() {
        claimedDevice("colourpreset@example.com", 3, "Shelf strip");
        connectMesh();
        OperableItemSettingsActivity screen = open();

        tapPreset(screen, "FOCUS");

        // The expected colour is computed with the app's own conversion from hue 190. Bytes 1 to 3
        // are compared with its red, green and blue parts.
        int focus = ColorsUtils.colorFromHue(190);
        waitWhileTimePasses("FOCUS colour", () -> {
            byte[] colour = simulated.getColor();
            return (colour[1] & 0xFF) == Color.red(focus) && (colour[2] & 0xFF) == Color.green(focus) && (colour[3] & 0xFF) == Color.blue(focus);
        });
    }

    @Test
    public void candlelightSwitchReachesTheDevice() {
        // The candlelight product is added to the server catalogue before sign-up, so the products
        // list the app downloads already contains it.
        servers.api().addProduct(Account.product(VENDOR, 6, "Candle bulb", "ON_OFF", "DIM", "CANDLELIGHT"));
        claimedDevice("candle@example.com", 6, "Candle bulb");
        simulated.setFirmwareVersion(0, 1, 10, 0);
        // claimedDevice builds the device without the claim's firmware read, so the descriptor
        // gets the lamp's version here, as the claim would store it.
        device.getHardwareDescriptor().addFirmware(simulated.getFirmwareVersion(), 0); // as the claim reads it
        connectMesh();
        OperableItemSettingsActivity screen = open();

        SwitchCompat candlelight = screen.findViewById(R.id.candlelight_switch);
        assertFalse(candlelight.isChecked());
        press(candlelight);

        waitWhileTimePasses("candlelight on", () -> {
            // The lamp keeps configuration registers by number. The test reads register 14 and
            // waits for a first byte of 1; an absent or empty register keeps the condition false.
            byte[] register = simulated.getConfiguration(14);
            return register != null && register.length > 0 && register[0] == 1;
        });
        assertTrue(device.isCandlelightActive());
    }

    @Test
    public void speakerModeAndPairingReachTheDevice() {
        JsonObject product = Account.product(VENDOR, 7, "Speaker downlight", "ON_OFF", "DIM");
        // The product's configurations list carries a speaker entry, and the capability is granted
        // before connecting. Both are in place before the screen opens.
        product.add("configurations", JsonParser.parseString("[{\"key\": \"speaker\", \"value\": []}]"));
        servers.api().addProduct(product);
        claimedDevice("speaker@example.com", 7, "Speaker downlight");
        grant("DEVICE_CONFIG_BT_SPEAKER", Capability.DeviceConfigBtSpeaker);
        connectMesh();
        OperableItemSettingsActivity screen = open();

        press(screen.findViewById(R.id.speaker_satellite_button));
        waitWhileTimePasses("satellite mode on the device", () -> {
            byte[] register = simulated.getConfiguration(57);
            return register != null && register.length > 0 && register[0] == 1;
        });
        // Server side: the device's configurations must gain a speaker object whose mode is 1,
        // mirroring register 57 on the lamp.
        waitWhileTimePasses("satellite mode on the server", () -> serverDevice().getAsJsonObject("configurations").has("speaker")
                && serverDevice().getAsJsonObject("configurations").getAsJsonObject("speaker").get("mode").getAsInt() == 1);

        press(screen.findViewById(R.id.speaker_pair_button));
        waitWhileTimePasses("pairing started on the device", () -> {
            byte[] register = simulated.getConfiguration(58);
            return register != null && register.length > 0 && register[0] == 1;
        });
    }

    @Test
    public void lumenPresetTrimsTheDevice() {
        JsonObject product = Account.product(VENDOR, 5, "Lumen downlight", "ON_OFF", "DIM");
        // Two lumen presets, 70 and 100. The first button shows the first preset's name, and
        // tapping it makes the last row of the lamp's dimming table end at 179.
        product.add("configurations", JsonParser.parseString("[{\"key\": \"lumen_preset\", \"value\": "
                + "[{\"name\": \"800 lm\", \"value\": 70}, {\"name\": \"1100 lm\", \"value\": 100}]}]"));
        servers.api().addProduct(product);
        claimedDevice("lumen@example.com", 5, "Hall downlight");
        connectMesh();
        OperableItemSettingsActivity screen = open();

        Button button = screen.findViewById(R.id.lm_preset_1);
        assertEquals("800 lm", button.getText().toString());
        press(button);

        waitWhileTimePasses("high end 70 % on the device", () -> {
            List<int[]> table = simulated.getDimmingTable();
            return !table.isEmpty() && table.get(table.size() - 1)[1] == 179;
        });
        waitFor("trim stored", () -> device.getHighTrim() == 179);
    }

    @Test
    public void highEndTrimReachesTheDownlightAndTheServer() {
        // A downlight whose firmware supports trimming, and a user allowed to trim.
        JsonObject product = Account.product(VENDOR, 4, "Trimmable downlight", "ON_OFF", "DIM", "TRIM");
        // A supported_since of 0.0.0 makes any firmware version qualify for trimming.
        product.add("configurations", JsonParser.parseString(
                "[{\"key\": \"trimming\", \"value\": [{\"supported_since\": \"0.0.0\"}]}]"));
        servers.api().addProduct(product);
        claimedDevice("trim@example.com", 4, "Hall downlight");
        grant("HIGH_TRIMMING", Capability.HighTrimming);
        connectMesh();
        OperableItemSettingsActivity screen = open();

        press(screen.findViewById(R.id.trim_section));
        TrimmingActivity trimming = launch(TrimmingActivity_.class, waitForStart(TrimmingActivity_.class));
        NumberPicker wheel = viewsOf(trimming.findViewById(R.id.percentage_picker), NumberPicker.class).get(0);
        // The picker's index is offset by HIGH_LEVEL_MIN, so 80 % is index 80 - HIGH_LEVEL_MIN.
        // NumberPicker.setValue does not notify its listener, so the next line calls the listener
        // itself, with the old index for 100 %.
        wheel.setValue(80 - TrimmingActivity.HIGH_LEVEL_MIN); // the user turns the wheel to 80 %
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, 100 - TrimmingActivity.HIGH_LEVEL_MIN, wheel.getValue());
        press(trimming.findViewById(R.id.save_cancel_bar_save));

        // 80 % gives 204 in the last row of the dimming table. The model's high trim, then the
        // server's dim.high, are expected to hold the same raw value.
        waitWhileTimePasses("high end 80 % on the device", () -> {
            List<int[]> table = simulated.getDimmingTable();
            return !table.isEmpty() && table.get(table.size() - 1)[1] == 204;
        });
        waitFor("trim stored", () -> device.getHighTrim() == 204);
        // One tick is enough here because the trim is already stored in the model before it runs.
        app().getChangesService().updateChanges(); // the sync timer's tick
        waitFor("trim on the server", () -> serverDevice().getAsJsonObject("configurations")
                .getAsJsonObject("dim").get("high").getAsInt() == 204);
    }

    @Test
    public void renameReachesTheServer() {
        claimedDevice("rename@example.com", 1, "Desk lamp");
        connectMesh(); // editing needs the mesh (or a remote-access bridge online)
        OperableItemSettingsActivity screen = open();

        press(screen.findViewById(R.id.deviceName));
        AlertDialog dialog = null;
        // Of the dialogs shown so far, the loop keeps the last one in the list that is still
        // showing. If none is showing, dialog stays null and the next line fails.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing()) {
                dialog = (AlertDialog) shown;
            }
        }
        viewsOf(dialog.getWindow().getDecorView(), AviOnEditText.class).get(0).setText("Reading lamp");
        press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        assertEquals("Reading lamp", device.getName());

        app().getChangesService().updateChanges(); // the sync timer's tick
        waitFor("name on the server", () -> "Reading lamp".equals(serverDevice().get("name").getAsString()));
    }

    @Test
    public void infoDialogShowsTheFirmwareTheDeviceAnswersAndTellsTheServer() {
        claimedDevice("info@example.com", 1, "Desk lamp");
        // The version is set on the lamp before connecting. The dialog must show what the lamp
        // answers, and the server's first versions entry must then match it.
        simulated.setFirmwareVersion(0, 2, 1, 7);
        connectMesh();
        OperableItemSettingsActivity screen = open();

        tapMenu(screen, R.id.menu_info);

        waitWhileTimePasses("firmware 2.1.7 shown", () ->
                "2.1.7".equals(dialogText(screen, "INFO_DIALOG_FRAGMENT_ID", R.id.firmware_value)));
        waitFor("2.1.7 on the server", () -> "2.1.7".equals(serverDevice().getAsJsonArray("versions").get(0).getAsString()));
    }

    @Test
    public void infoDialogSetsTheDeviceClockAndShowsItsDate() {
        claimedDevice("clock@example.com", 1, "Desk lamp");
        connectMesh();
        OperableItemSettingsActivity screen = open();
        tapMenu(screen, R.id.menu_info);
        String noSync = screen.getString(R.string.no_sync);
        // Before syncing, the date field must show the no-sync text, so the later check proves the
        // date came from the device after the sync.
        waitWhileTimePasses("clock not set", () -> noSync.equals(dialogText(screen, "INFO_DIALOG_FRAGMENT_ID", R.id.date_value)));

        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("INFO_DIALOG_FRAGMENT_ID");
        press(dialog.getView().findViewById(R.id.button_sync));

        // Date and time are read from the device one after the other.
        waitWhileTimePasses("device date and time shown", () -> simulated.isDateTimeSet()
                && new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(simulated.getClock().getTime())
                        .equals(dialogText(screen, "INFO_DIALOG_FRAGMENT_ID", R.id.date_value))
                && dialogText(screen, "INFO_DIALOG_FRAGMENT_ID", R.id.time_value).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void infoDialogTellsWhenTheDeviceDoesNotAnswer() {
        claimedDevice("away@example.com", 1, "Desk lamp");
        OperableItemSettingsActivity screen = openWithTheDeviceOutOfReach();

        tapMenu(screen, R.id.menu_info);

        String noSync = screen.getString(R.string.no_sync);
        // With the device out of reach, the date field must show the same no-sync text as before a
        // sync.
        waitWhileTimePasses("no sync shown", () -> noSync.equals(dialogText(screen, "INFO_DIALOG_FRAGMENT_ID", R.id.date_value)));
    }

    @Test
    public void deviceIssuesCheckReportsTheDeviceAnswered() {
        claimedDevice("issues@example.com", 1, "Desk lamp");
        connectMesh();
        OperableItemSettingsActivity screen = open();

        tapMenu(screen, R.id.menu_check_device_issues);

        // The device answers the check, so the message bar must show the no-issues title.
        waitWhileTimePasses("no issues found shown", () -> messageShown(screen, R.string.no_issues_found));
    }

    @Test
    public void deviceIssuesCheckReportsADeviceNotFound() {
        claimedDevice("lost@example.com", 1, "Desk lamp");
        OperableItemSettingsActivity screen = openWithTheDeviceOutOfReach();

        tapMenu(screen, R.id.menu_check_device_issues);

        // The ping goes unanswered, then a scan for the device's address finds nothing.
        waitWhileTimePasses("could not connect shown", () -> messageShown(screen, R.string.could_not_connect_to_device));
    }

    @Test
    public void newPictureReachesTheServer() throws Exception {
        claimedDevice("picture@example.com", 1, "Desk lamp");
        connectMesh(); // editing needs the mesh (or a remote-access bridge online)
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        OperableItemSettingsActivity screen = open();

        press(screen.findViewById(R.id.pictureSelection));
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        File photo = new File(app().getCacheDir(), "photo.jpg"); // the one the user picks
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is delivered to the intent the screen started, with the photo's file URI as
        // the user's pick, as a gallery or camera would return it.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();

        waitFor("picture on the server", () -> {
            // Sync runs on every poll, so the test passes whenever the picture change enters the
            // queue, even after the first tick.
            app().getChangesService().updateChanges(); // the sync timer's tick
            return serverDevice().has("thumbnail");
        });
    }

    @Test
    public void diagnoseToolPingsTheDevice() {
        claimedDevice("diagnose@example.com", 1, "Desk lamp");
        grant("DIAGNOSE", Capability.Diagnose);
        connectMesh();
        OperableItemSettingsActivity screen = open();
        // Pings sent while connecting are counted before the tool runs, so only pings from the
        // diagnose run can raise the count.
        int pings = pingsReceived();

        tapMenu(screen, R.id.menu_diagnose);

        waitWhileTimePasses("diagnose finished", () ->
                screen.getString(R.string.diagnose_finished).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pingsReceived() > pings);
    }

    private int pingsReceived() {
        int pings = 0;
        // Counts the messages the lamp received whose first byte is the PING command. Other
        // commands to the same lamp are not counted.
        for (byte[] message : simulated.getReceivedMessages()) {
            pings += message[0] == SimulatedDevice.PING ? 1 : 0;
        }
        return pings;
    }

    @Test
    public void favouriteStarPutsTheDeviceInFavourites() {
        claimedDevice("star@example.com", 1, "Desk lamp");
        // Opened without connecting to the mesh: the favourite star is expected to work without
        // it, unlike the rename and picture edits.
        OperableItemSettingsActivity screen = open();

        press(screen.findViewById(R.id.settings_header_favorite));

        waitFor("favourite", () -> FavoriteManager_.getInstance_(app())
                .getFavoriteOperableItems(AviOnSession_.getInstance_(app()).getCurrentLocation()).contains(device));
        // The server keeps favourite as a number, and any value above 0 counts as favourite.
        waitFor("favourite on the server", () -> serverDevice().has("favorite") && serverDevice().get("favorite").getAsInt() > 0);
    }
}
