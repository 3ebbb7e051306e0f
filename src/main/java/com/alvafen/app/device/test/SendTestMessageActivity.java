/*
 * Screen that sends one hand-built message to the device whose id arrives as an extra, and shows
 * what happens in a log view. afterViews fills the verb and noun spinners. send parses the hex
 * payload, checks that the mesh is active and passes verb, noun and bytes to the BLE service. Each
 * outgoing line and each answer is appended to the log with a time stamp. parseHex and toHex are
 * static and convert between text and bytes in both directions, so the echoed payload shows the
 * bytes exactly as they were parsed.
 */
package com.alvafen.app.device.test;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Test tool: sends a raw mesh message (verb, noun and a hexadecimal payload) to one device and
 * lists the answers.
 */
@EActivity(R.layout.activity_send_test_message)
public class SendTestMessageActivity extends AuthorizedAviOnActivity {

    @Extra
    protected long deviceId;

    @ViewById(R.id.test_message_target)
    protected TextView targetTv;

    @ViewById(R.id.test_message_verb)
    protected Spinner verbSpinner;

    @ViewById(R.id.test_message_noun)
    protected Spinner nounSpinner;

    @ViewById(R.id.test_message_payload)
    protected EditText payloadEt;

    @ViewById(R.id.test_message_send)
    protected Button sendButton;

    @ViewById(R.id.test_message_log)
    protected TextView logTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.send_test_message_title);
    }

    @AfterViews
    protected void afterViews() {
        targetTv.setText(getString(R.string.send_test_message_target, deviceId));
        verbSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Verb.values()));
        nounSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Noun.values()));
        // Selecting READ by its ordinal works because the adapter lists Verb.values() in
        // declaration order, which is the order ordinal counts.
        verbSpinner.setSelection(Verb.READ.ordinal());
        nounSpinner.setSelection(0);
    }

    /**
     * Reads "0A FF 01", "0aff01" or "0A:FF:01" as bytes. Returns null for anything else.
     */
    public static byte[] parseHex(String text) {
        // Null becomes empty text, and whitespace, colons and commas are stripped before pairing,
        // so "0A FF" and "0a:ff" give the same two bytes. Empty text yields an empty array, not
        // null, and is sent as an empty payload.
        String hex = text == null ? "" : text.replaceAll("[\\s:,]", "");
        // An odd digit count would leave half a byte, so text such as "ABC" is rejected.
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for any character that is not a hex digit, and the check
            // below turns that into a null result.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // Example: "F0" gives high 15 and low 0, so (15 << 4) | 0 = 240, which is stored as
            // the byte -16.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    @Click(R.id.test_message_send)
    protected void send() {
        final byte[] payload = parseHex(payloadEt.getText().toString());
        if (payload == null) {
            // Bad input is flagged on the field itself and nothing is logged or sent.
            payloadEt.setError(getString(R.string.send_test_message_bad_payload));
            return;
        }
        // When the service is absent or the mesh is down, the message is only logged and not sent.
        if (getBLEService() == null || !getBLEService().isMeshActive()) {
            appendLog(getString(R.string.device_not_in_range));
            return;
        }
        final Verb verb = (Verb) verbSpinner.getSelectedItem();
        final Noun noun = (Noun) nounSpinner.getSelectedItem();
        appendLog("> " + verb + " " + noun + " " + toHex(payload));
        // The answer is logged through appendLog, which is marked UiThread, so the generated
        // subclass posts the log line to the main thread whatever thread the callback uses.
        getBLEService().sendRawMessage(deviceId, payload, verb, noun, new MessageResponseCallback<MessageResponse>() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                appendLog("< " + code + (response != null ? " " + response : ""));
            }
        });
    }

    /**
     * Prints two upper-case digits per byte, separated by single spaces. For example, {10, -1}
     * gives "0A FF", because %02X prints a byte argument as its unsigned value. An empty array
     * gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    @UiThread
    protected void appendLog(String line) {
        // Formats the current time with Locale.US, so the digits are always ASCII.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logTv.append(time + "  " + line + "\n");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
