/*
 * Common send contract for the notification and focus streams, so helpers report without knowing
 * which channel carries the message.
 */
package it.vista.usbcamerax.notification;

import it.vista.usbcamerax.EventType;

public interface EventSender {
    void send(String msg, EventType type);
}
