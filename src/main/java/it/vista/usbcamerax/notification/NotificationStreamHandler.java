/*
 * Sends notification events to Dart, moving each send onto the main thread through the shared
 * ThreadHelper. onListen sets the sink and onCancel clears it. send checks the sink before
 * posting, and sendEvent checks it again when the post runs.
 */
package it.vista.usbcamerax.notification;

import io.flutter.plugin.common.EventChannel;

import it.vista.usbcamerax.EventType;
import it.vista.usbcamerax.capture.ThreadHelper;

import java.util.HashMap;
import java.util.Map;

public class NotificationStreamHandler implements EventChannel.StreamHandler, EventSender {

    private EventChannel.EventSink eventSink = null;
    private ThreadHelper dispatcher;

    public NotificationStreamHandler(ThreadHelper dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Events reach Dart as a map with "event" and "body"; a null type is sent as Notification.
     * An event whose listener cancelled before this ran is dropped.
     */
    private void sendEvent(EventType type, String body) {
        if (eventSink == null) return;
        Map<String, Object> params = new HashMap<>();
        if (type == null) {
            type = EventType.Notification;
        }
        // The type's toString is the event name Dart sees.
        params.put("event", type.toString());
        params.put("body", body);
        eventSink.success(params);
    }

    @Override
    public void onCancel(Object listener) {
        eventSink = null;
    }

    @Override
    public void onListen(Object listener, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void send(String body, EventType type) {
        // Messages sent before Dart listens are printed to standard error and lost, not queued.
        if (eventSink == null) {
            System.err.println("eventSink non ready yet");
            return;
        }
        dispatcher.postOnMain(() -> sendEvent(type, body), 0);
    }
}
