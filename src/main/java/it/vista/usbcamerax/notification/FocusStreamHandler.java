/*
 * Pushes focus results to Dart as booleans on the calling thread. The type is ignored, a body
 * other than "true" in any case becomes false, and messages are dropped while no listener is
 * attached.
 */
package it.vista.usbcamerax.notification;

import io.flutter.plugin.common.EventChannel;

import it.vista.usbcamerax.EventType;

public class FocusStreamHandler implements EventChannel.StreamHandler, EventSender {

    private EventChannel.EventSink eventSink = null;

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
        if (eventSink == null) return;
        eventSink.success(Boolean.parseBoolean(body));
    }
}
