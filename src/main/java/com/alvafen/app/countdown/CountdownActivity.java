/*
 * Screen for one item's countdown, found through the ItemLocator extra in the session's current
 * location. buildContentView makes the pickers and buttons in code. Start turns the picked hours
 * and minutes into seconds, and stop clears the countdown. Both update the item's countdown fields
 * first, then tell whichever of the Bluetooth, countdown and changes services exist, then refresh
 * the remaining-time text from CountdownService. The views must be built before refreshRemaining
 * can show anything.
 */
package com.alvafen.app.countdown;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.domain.Countdown;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.google.common.base.Optional;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * Sets or stops a countdown on an item: after the chosen hours and minutes the item switches off.
 * The device runs the countdown (sent over the mesh), the app shows it (CountdownService) and the
 * server hears of it.
 */
@EActivity
public class CountdownActivity extends AuthorizedAviOnActivity {
    /**
     * With these limits the longest countdown is 23 hours 59 minutes, 86340 seconds.
     */
    private static final int MAX_HOURS = 23;
    private static final int MAX_MINUTES = 59;

    @Extra
    protected ItemLocator itemLocator;

    protected NumberPicker hoursPicker;
    protected NumberPicker minutesPicker;
    protected TextView remainingText;

    /**
     * The screen: an hours and a minutes picker, the time left, start and stop.
     */
    protected View buildContentView() {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        remainingText = new TextView(this);
        root.addView(remainingText);
        final LinearLayout pickers = new LinearLayout(this);
        hoursPicker = new NumberPicker(this);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(MAX_HOURS);
        minutesPicker = new NumberPicker(this);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(MAX_MINUTES);
        pickers.addView(hoursPicker);
        pickers.addView(minutesPicker);
        root.addView(pickers);
        final Button start = new Button(this);
        start.setText(android.R.string.ok);
        // Picker values are read when the button is clicked, not when the listener is set.
        start.setOnClickListener(view -> startCountdown(hoursPicker.getValue(), minutesPicker.getValue()));
        root.addView(start);
        final Button stop = new Button(this);
        stop.setText(android.R.string.cancel);
        stop.setOnClickListener(view -> stopCountdown());
        root.addView(stop);
        return root;
    }

    /**
     * Called from the subclass's onViewChanged, which runs each time a content view is set.
     */
    protected void afterViews() {
        refreshRemaining();
    }

    /**
     * Null when there is no current location, no locator extra, or no operable item with the
     * locator's key.
     */
    protected OperableItem getItem() {
        final Location location = session.getCurrentLocation();
        if (location == null || itemLocator == null) {
            return null;
        }
        final Optional<OperableItem> item = location.findAllOperableItem(itemLocator.getKey());
        return item.isPresent() ? item.get() : null;
    }

    /**
     * Starts a countdown of the given length on the item.
     */
    public void startCountdown(int hours, int minutes) {
        final OperableItem item = getItem();
        // 1 hour 30 minutes gives 3600 + 1800 = 5400 seconds; 0:00 gives 0, so nothing is started
        // and no service is called.
        final int seconds = hours * 3600 + minutes * 60;
        if (item == null || seconds <= 0) {
            return;
        }
        final Countdown countdown = new Countdown();
        // The start time is in epoch milliseconds, while the remaining time is in seconds.
        countdown.setStimer(System.currentTimeMillis());
        countdown.setRemaining(seconds);
        item.setCountdown(countdown);
        item.setActiveCountdown(true);
        item.setCountdownAction(BluetoothLeService.CountdownAction.OFF);

        final AviOnApplication application = AviOnApplication.getInstance();
        // The Bluetooth service gets hours and minutes while CountdownService gets seconds; a
        // missing service is skipped, so the item's fields can change without any device message.
        if (application.getBLEService() != null) {
            application.getBLEService().countdown(item.getAviId(), hours, minutes, BluetoothLeService.CountdownAction.OFF);
        }
        if (application.getCountdownService() != null) {
            application.getCountdownService().startNewCountdown(item, seconds);
        }
        if (application.getChangesService() != null) {
            application.getChangesService().countdownCreate(item);
        }
        refreshRemaining();
    }

    /**
     * Stops the item's countdown.
     */
    public void stopCountdown() {
        final OperableItem item = getItem();
        if (item == null) {
            return;
        }
        item.setActiveCountdown(false);
        // The old countdown is replaced by an empty Countdown object rather than null.
        item.setCountdown(new Countdown());
        final AviOnApplication application = AviOnApplication.getInstance();
        if (application.getBLEService() != null) {
            application.getBLEService().resetCountdown(item.getAviId());
        }
        if (application.getCountdownService() != null) {
            application.getCountdownService().stopTimer(item);
        }
        if (application.getChangesService() != null) {
            application.getChangesService().countdownDelete(item);
        }
        refreshRemaining();
    }

    protected void refreshRemaining() {
        final OperableItem item = getItem();
        final CountdownService service = AviOnApplication.getInstance().getCountdownService();
        // remainingText is null until buildContentView has run.
        if (remainingText == null) {
            return;
        }
        final int remaining = item != null && service != null ? service.getRemainingSeconds(item) : 0;
        // 5400 seconds shows as 1:30:00; Locale.US keeps the digits ASCII; zero or less clears the
        // text.
        remainingText.setText(remaining > 0
                ? String.format(java.util.Locale.US, "%d:%02d:%02d", remaining / 3600, (remaining / 60) % 60, remaining % 60)
                : "");
    }
}
