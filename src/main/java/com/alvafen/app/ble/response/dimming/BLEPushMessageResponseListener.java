/*
 * Turns unasked push packets from the BLE layer into model updates and screen events. start
 * registers this singleton with its EventManager so that onEvent receives AviOnBleDataEvent, and
 * stop unregisters it. Both are synchronized and guarded by the started flag, so repeated calls
 * neither register twice nor unregister twice. onEvent drops anything that is not a PUSH of at
 * least four bytes and picks a parser by the noun in the second byte. For dim and colour pushes it
 * also looks up the item in the session's current location before changing it.
 */
package com.alvafen.app.ble.response.dimming;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadColorResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadDimResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.WakeUpResponseParser;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ReadDimmingEvent;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * While started, takes the states devices push over the mesh unasked (dim level, colour, wake-up)
 * into the model and tells the screens: a pushed dim level or colour updates the item and posts a
 * {@link ReadDimmingEvent} or {@link ColorChangedEvent}; a wake-up posts a {@link WakeUpPushEvent}.
 */
@EBean(scope = EBean.Scope.Singleton)
public class BLEPushMessageResponseListener {
    private static final String TAG = BLEPushMessageResponseListener.class.getSimpleName();

    @Bean
    protected AviOnSession session;

    private final EventManager eventManager = new EventManager();
    /**
     * Guarded by this object's monitor through the synchronized methods; onEvent does not read it.
     */
    private boolean started = false;

    public synchronized void start() {
        if (!started) {
            started = true;
            eventManager.register(this);
        }
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            eventManager.unregister(this);
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void onEvent(AviOnBleDataEvent event) {
        final byte[] data = event.getBleData();
        // Byte 0 is the verb and byte 1 the noun. Null data, packets under four bytes and any verb
        // other than PUSH are ignored here.
        if (data == null || data.length < 4 || Verb.Companion.fromCode(data[0]) != Verb.PUSH) {
            return;
        }
        // The event's BLE target is used as the device id, both to find the item and to tag the
        // wake-up event.
        final long aviId = event.getBleTarget();
        final Noun noun = Noun.Companion.fromCode(data[1]);
        switch (noun) {
            case DIMMING: {
                final OperableItem item = findItem(aviId);
                if (item != null) {
                    // Parsing runs only once the item exists, so a push from a device outside the
                    // current location costs no parse.
                    final MessageResponse response = new ReadDimResponseParser(aviId, Verb.PUSH, noun, data).getParsedResponse();
                    item.dim(((ReadDimMessageResponse) response).getDimming());
                    eventManager.post(new ReadDimmingEvent(item));
                }
                break;
            }
            case COLOR: {
                final OperableItem item = findItem(aviId);
                // Here the parse runs before the item check. The item is updated only when both
                // the item and the parsed colour are non-null.
                final MessageResponse response = new ReadColorResponseParser(aviId, Verb.PUSH, noun, data).getParsedResponse();
                if (item != null && response != null) {
                    item.colorUpdate((ReadColorResponse) response);
                    eventManager.post(new ColorChangedEvent(item));
                }
                break;
            }
            case WAKE_STATUS: {
                // Wake-ups are posted without an item lookup, so they reach listeners even for
                // devices outside the current location.
                final MessageResponse response = new WakeUpResponseParser(aviId, Verb.PUSH, noun, data).getParsedResponse();
                eventManager.post(new WakeUpPushEvent(aviId, (WakeUpMessageResponse) response));
                break;
            }
            default:
                AviOnLogger.d(TAG, "Push of " + noun + " from " + aviId + " not handled");
                break;
        }
    }

    private OperableItem findItem(long aviId) {
        // Returns null when there is no session, no current location or no item with that id,
        // which makes the cases above skip the update.
        final Location location = session != null ? session.getCurrentLocation() : null;
        return location != null ? location.getOperableItem(aviId) : null;
    }
}
