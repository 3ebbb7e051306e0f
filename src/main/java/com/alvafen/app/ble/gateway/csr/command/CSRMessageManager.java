/*
 * Requests leave through send, which picks a single packet or a data stream by payload size, and
 * dispatch, which lists a PendingMessage and schedules its timeout before handing the message to
 * the MessageSender. Answers enter through processResponse, which takes the matching
 * PendingMessage from the list, builds a parser and calls the request's callback; the timeout task
 * on the executor thread ends whatever is still listed. A stream's head registers its parser in
 * dataStreams only after the head's callback has run, and the chunks and the end, arriving through
 * the serial DATASTREAM background methods, wait briefly for that registration. pendingMessages is
 * guarded by its own lock, and dataStreams is a concurrent map read from several threads.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.gateway.csr.command.parser.AcknowledgeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ConfigurationMessageResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.CountResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.DataStreamResponse;
import com.alvafen.app.ble.gateway.csr.command.parser.FadeTimeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.FirmwareVersionResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.PingResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.PushParser;
import com.alvafen.app.ble.gateway.csr.command.parser.RabIPResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadColorResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadDateResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadDimResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadTableResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ReadTimeResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.ResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.WakeUpResponseParser;
import com.alvafen.app.ble.gateway.csr.command.parser.WifiScanResponseParser;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MacAddressMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.event.EventManager;
import com.alvafen.util.DataUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeBackground;

/**
 * Sends the app's data-model messages and matches what devices answer to them.
 * <p>
 * A message sent with a callback gets a message id (body[4]); the device echoes it at [2] of its
 * answer. An answer is matched to its request by that id, else by verb, noun and device; the
 * parser is chosen by verb and noun, and the request's callback gets the parsed response and
 * code. A request no device answers within {@link #getResponseTimeoutMillis()} ends in FAIL.
 * Every answer, asked for or not, is posted as an {@link AviOnBleDataEvent}.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CSRMessageManager {
    private static final String TAG = CSRMessageManager.class.getSimpleName();

    public static final long DEFAULT_RESPONSE_TIMEOUT_MILLIS = 5000L;
    /**
     * Target id of a request sent to every device; takePending lets an answer from any device
     * match such a request.
     */
    private static final int BROADCAST_TARGET = 0;
    /**
     * Longest time a stream chunk or stream end waits for its head to be registered, polled in 10
     * ms steps by awaitStream.
     */
    private static final long STREAM_HEAD_WAIT_MILLIS = 500L;

    /**
     * Static and volatile, so one value serves every instance and any thread sees a new value;
     * dispatch reads it per request, so a change affects only requests sent afterwards.
     */
    private static volatile long responseTimeoutMillis = DEFAULT_RESPONSE_TIMEOUT_MILLIS;

    @Bean
    protected AviOnSession session;
    /**
     * Filled with a DataModelMessageSender; every message dispatch sends goes through it.
     */
    @Bean(DataModelMessageSender.class)
    protected MessageSender messageSender;

    /**
     * Posts every answer processResponse accepts, whether a request waits for it or not.
     */
    private final EventManager eventManager = new EventManager();
    /**
     * Requests with a callback that still wait, oldest first; every access locks on this list, and
     * takePending scans it in this order, so the oldest matching request wins.
     */
    private final List<PendingMessage> pendingMessages = new ArrayList<>();
    /**
     * At most one open stream per device: a new head from the same device replaces the older
     * entry. Entries stay until dataStreamCompleted or cancelDataStream removes them.
     */
    private final Map<Long, DataStreamResponse> dataStreams = new ConcurrentHashMap<>();
    /**
     * One daemon thread, so timeout callbacks run one at a time and this thread does not keep the
     * process alive.
     */
    private final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "CSRMessageManager-timeout");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Last id handed out; read and written only inside the synchronized nextMessageId.
     */
    private int lastMessageId = 0;

    /**
     * How long a request waits for its answer before it ends in FAIL.
     */
    public static long getResponseTimeoutMillis() {
        return responseTimeoutMillis;
    }

    public static void setResponseTimeoutMillis(long millis) {
        responseTimeoutMillis = millis;
    }

    public MessageSender getMessageSender() {
        return messageSender;
    }

    /**
     * Sends a message no answer is awaited for.
     */
    public void send(Verb verb, Noun noun, long target, byte... payload) {
        send(verb, noun, target, null, payload);
    }

    /**
     * Sends a message; the callback (when given) gets the answer, or FAIL when none comes.
     */
    public void send(Verb verb, Noun noun, long target, MessageResponseCallback callback, byte... payload) {
        // Requests without a callback keep id 0, which takePending treats as carrying no id.
        final byte messageId = callback != null ? nextMessageId() : 0;
        // Payloads longer than one short packet go out as a data stream; null or short payloads go
        // out as a single CSRMessage.
        final CSRMessage message = payload != null && payload.length > CSRMessage.SHORT_PAYLOAD_SIZE
                ? new CSRDataStreamMessage(target, verb, noun, messageId, payload)
                : new CSRMessage(target, verb, noun, messageId, payload);
        dispatch(message, callback);
    }

    /**
     * Sends the given values as they are, as a data stream when they do not fit in one packet.
     */
    public void sendRaw(Verb verb, Noun noun, long target, MessageResponseCallback callback, byte[] data) {
        // A null array becomes an empty one, which always fits in a single CSRMessage.
        send(verb, noun, target, callback, data != null ? data : new byte[0]);
    }

    private void dispatch(CSRMessage message, MessageResponseCallback callback) {
        if (callback != null) {
            // The request is listed before it is sent, so an answer arriving right away can find
            // it.
            final PendingMessage pending = new PendingMessage(message.getTargetId(), message.getVerb(), message.getNoun(),
                    message.getMessageId(), callback);
            synchronized (pendingMessages) {
                pendingMessages.add(pending);
            }
            // Scheduled after listing, so the timeout field can still be null while an early
            // answer is processed; if the answer wins, this task later finds the request gone and
            // does nothing.
            pending.timeout = timeoutExecutor.schedule(() -> onTimeout(pending), responseTimeoutMillis, TimeUnit.MILLISECONDS);
        }
        messageSender.send(message);
    }

    /**
     * Cycles through 1 to 255 and skips 0: after 254 comes 255, then 255 % 255 + 1 gives 1. Ids
     * above 127 become negative bytes, 200 for example becomes -56, which still equals the echoed
     * byte at [2] because both are compared as bytes.
     */
    private synchronized byte nextMessageId() {
        lastMessageId = lastMessageId % 255 + 1;
        return (byte) lastMessageId;
    }

    private void onTimeout(PendingMessage pending) {
        final boolean removed;
        synchronized (pendingMessages) {
            removed = pendingMessages.remove(pending);
        }
        // Only the side that removes the request calls back, so an answer and a timeout never both
        // reach the same callback.
        if (removed) {
            AviOnLogger.i(TAG, "No answer from " + pending.target + " to " + pending.verb + " " + pending.noun);
            pending.callback.onMessageEnd(emptyResponseFor(pending.callback), MessageResponseCode.FAIL);
        }
    }

    /**
     * The answer a callback gets when none came: Kotlin callbacks that take a non-null
     * MessageResponse, AcknowledgeMessageResponse, CountMessageResponse or
     * MacAddressMessageResponse get an empty one of that type (null would throw in them); others
     * get null.
     */
    private static MessageResponse emptyResponseFor(MessageResponseCallback callback) {
        // Only interfaces the callback's own class declares with a type argument are seen; a
        // lambda, a raw implementation or one inherited from a superclass falls through to null.
        // EmptyAckMessageResponse, for example, declares
        // MessageResponseCallback<AcknowledgeMessageResponse> and so gets an
        // AcknowledgeMessageResponse with code FAIL.
        for (Type type : callback.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == MessageResponseCallback.class) {
                final Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument == AcknowledgeMessageResponse.class) {
                    return new AcknowledgeMessageResponse(MessageResponseCode.FAIL);
                } else if (argument == MessageResponse.class) {
                    return new MessageResponse();
                } else if (argument == CountMessageResponse.class) {
                    return new CountMessageResponse(0, 0);
                } else if (argument == MacAddressMessageResponse.class) {
                    return new MacAddressMessageResponse("");
                }
            }
        }
        return null;
    }

    /**
     * An answer (or unasked message) from a device.
     */
    @SupposeBackground
    public void processResponse(long deviceId, byte[] data) {
        // Without verb and noun there is nothing to match or parse, so such data is dropped
        // without posting an event.
        if (data == null || data.length < 2) {
            return;
        }
        // Posted before matching and parsing, so listeners get every answer, even one that later
        // fails to parse.
        eventManager.post(new AviOnBleDataEvent(deviceId, data));

        final Verb verb = Verb.Companion.fromCode(data[0]);
        final Noun noun = Noun.Companion.fromCode(data[1]);
        // A two-byte answer carries no id and falls back to matching by verb, noun and device.
        final byte messageId = data.length > 2 ? data[2] : 0;
        AviOnLogger.d(TAG, "Answer from " + deviceId + ": " + verb + " " + noun + " " + DataUtils.bytesToHex(data));

        // Taken before parsing, so a request whose answer cannot be parsed still leaves the list
        // and gets FAIL below instead of waiting for its timeout.
        final PendingMessage pending = takePending(deviceId, verb, noun, messageId);
        ResponseParser parser = null;
        try {
            parser = createParser(deviceId, verb, noun, data);
        } catch (RuntimeException e) {
            AviOnLogger.e(TAG, "Unreadable answer from " + deviceId + ": " + e);
        }

        if (pending != null) {
            // Null when the answer came before dispatch assigned the timeout; that task then finds
            // nothing to remove.
            if (pending.timeout != null) {
                pending.timeout.cancel(false);
            }
            // A streamed push answer keeps the request's callback, so later notifications of that
            // stream reach the same callback.
            if (parser instanceof PushParser && parser instanceof DataStreamResponse) {
                ((PushParser) parser).setPushCallback(pending.callback);
            }
            if (parser != null) {
                pending.callback.onMessageEnd(parser.getParsedResponse(), parser.getResponseCode());
            } else {
                pending.callback.onMessageEnd(emptyResponseFor(pending.callback), MessageResponseCode.FAIL);
            }
            // After the head's callback, so the rest of the stream reaches it after the head.
            if (parser instanceof DataStreamResponse) {
                dataStreams.put(deviceId, (DataStreamResponse) parser);
            }
        } else if (parser instanceof PushParser) {
            ((PushParser) parser).notifyMessage();
        }
    }

    /**
     * The parser for an answer, chosen by its verb and noun. Pushed dim levels, colours and
     * wake-ups are handled by BLEPushMessageResponseListener from the {@link AviOnBleDataEvent}.
     */
    protected ResponseParser createParser(long deviceId, Verb verb, Noun noun, byte[] data) {
        // Verbs without a parser of their own get an acknowledge parser.
        switch (verb) {
            case PING:
                return new PingResponseParser(deviceId, verb, noun, data);
            case COUNT:
                return new CountResponseParser(deviceId, verb, noun, data);
            case READ:
            case PUSH:
                return createReadParser(deviceId, verb, noun, data);
            case SCAN_WIFI:
                return new WifiScanResponseParser(deviceId, verb, noun, data);
            default:
                // An acknowledge needs at least 4 bytes; shorter answers get no parser, so a
                // waiting request ends in FAIL with the empty response from emptyResponseFor.
                return data.length >= 4 ? new AcknowledgeResponseParser(deviceId, verb, noun, data) : null;
        }
    }

    /**
     * Nouns for READ and PUSH answers; the table nouns share ReadTableResponseParser, and
     * WIFI_NETWORKS reuses the Wi-Fi scan parser.
     */
    private ResponseParser createReadParser(long deviceId, Verb verb, Noun noun, byte[] data) {
        switch (noun) {
            case DIMMING:
                return new ReadDimResponseParser(deviceId, verb, noun, data);
            case COLOR:
                return new ReadColorResponseParser(deviceId, verb, noun, data);
            case FADE_TIME:
                return new FadeTimeResponseParser(deviceId, verb, noun, data);
            case DATE:
                return new ReadDateResponseParser(deviceId, verb, noun, data);
            case TIME:
                return new ReadTimeResponseParser(deviceId, verb, noun, data);
            case CONFIG:
                return new ConfigurationMessageResponseParser(deviceId, verb, noun, data);
            case SCENES:
            case SCHEDULE:
            case SCHEDULE_2:
            case ASSOCIATION:
            case ASSOCIATION_2:
                return new ReadTableResponseParser(deviceId, verb, noun, data);
            case FIRMWARE_VERSION:
                return new FirmwareVersionResponseParser(deviceId, verb, noun, data);
            case RAB_IP:
                return new RabIPResponseParser(deviceId, verb, noun, data);
            case WAKE_STATUS:
                return new WakeUpResponseParser(deviceId, verb, noun, data);
            case WIFI_NETWORKS:
                return new WifiScanResponseParser(deviceId, verb, noun, data);
            default:
                return data.length >= 4 ? new AcknowledgeResponseParser(deviceId, verb, noun, data) : null;
        }
    }

    /**
     * Returns and removes at most one request, so each request gets one answer at most. The first
     * pass needs the same id, verb and noun from any device; the second, run when the id is 0 or
     * nothing matched, needs the same verb and noun sent to this device or to BROADCAST_TARGET.
     * Example: a READ DIMMING sent to 0 is taken by the first device that answers, and later
     * answers only produce events.
     */
    private PendingMessage takePending(long deviceId, Verb verb, Noun noun, byte messageId) {
        synchronized (pendingMessages) {
            PendingMessage found = null;
            if (messageId != 0) {
                for (PendingMessage pending : pendingMessages) {
                    if (pending.messageId == messageId && pending.verb == verb && pending.noun == noun) {
                        found = pending;
                        break;
                    }
                }
            }
            if (found == null) {
                for (PendingMessage pending : pendingMessages) {
                    if (pending.verb == verb && pending.noun == noun
                            && (pending.target == deviceId || pending.target == BROADCAST_TARGET)) {
                        found = pending;
                        break;
                    }
                }
            }
            if (found != null) {
                pendingMessages.remove(found);
            }
            return found;
        }
    }

    /**
     * A chunk of a data stream a device sends.
     */
    @Background(serial = "DATASTREAM")
    public void receiveDataStream(long deviceId, int number, byte[] data) {
        // The serial DATASTREAM queue keeps chunks and completion in arrival order, one at a time.
        processPartialResponse(deviceId, data, number);
    }

    /**
     * Drops the chunk, logging it, when no head is registered within STREAM_HEAD_WAIT_MILLIS.
     */
    @SupposeBackground
    public void processPartialResponse(long deviceId, byte[] data, int number) {
        final DataStreamResponse stream = awaitStream(deviceId);
        if (stream != null) {
            stream.appendNewData(data, number);
            stream.notifyIfNeed();
        } else {
            AviOnLogger.i(TAG, "Stream data from " + deviceId + " nobody waits for");
        }
    }

    @Background(serial = "DATASTREAM")
    public void dataStreamCompleted(long deviceId) {
        // Waits for the head first, so an end that overtakes its head still closes the stream; the
        // entry is removed before dataStreamCompleted is called on it.
        final DataStreamResponse stream = awaitStream(deviceId) != null ? dataStreams.remove(deviceId) : null;
        if (stream != null) {
            stream.dataStreamCompleted();
        }
    }

    /**
     * The stream a device sends, once its head is parsed: the head block is parsed on another
     * thread than the chunks and the end that follow it, so they may come first and wait for it.
     */
    private DataStreamResponse awaitStream(long deviceId) {
        final long end = System.currentTimeMillis() + STREAM_HEAD_WAIT_MILLIS;
        DataStreamResponse stream = dataStreams.get(deviceId);
        // Example: with a head registered 120 ms late, about 12 sleeps pass before the map returns
        // it; with no head at all, null comes back after about 500 ms.
        while (stream == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and gives up at once, returning null.
                Thread.currentThread().interrupt();
                break;
            }
            stream = dataStreams.get(deviceId);
        }
        return stream;
    }

    /**
     * Later chunks and the end from this device then wait for a new head and are dropped if none
     * comes.
     */
    public void cancelDataStream(long deviceId) {
        dataStreams.remove(deviceId);
    }

    /**
     * True from a stream head's callback until its end or a cancel.
     */
    public boolean existDataStream(long deviceId) {
        return dataStreams.containsKey(deviceId);
    }

    /**
     * @return whether a request to this target still waits for its answer
     */
    public boolean isWaitingFor(long target) {
        // A broadcast request counts only for target 0, not for each device it reached.
        synchronized (pendingMessages) {
            final Iterator<PendingMessage> iterator = pendingMessages.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().target == target) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class PendingMessage {
        final long target;
        final Verb verb;
        final Noun noun;
        final byte messageId;
        final MessageResponseCallback callback;
        /**
         * Set by dispatch after the request is listed, so it may still be null when
         * processResponse takes the request.
         */
        ScheduledFuture<?> timeout;

        PendingMessage(long target, Verb verb, Noun noun, byte messageId, MessageResponseCallback callback) {
            this.target = target;
            this.verb = verb;
            this.noun = noun;
            this.messageId = messageId;
            this.callback = callback;
        }
    }
}
