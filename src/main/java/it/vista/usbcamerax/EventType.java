/*
 * Enumerates event kinds, each with a lowercase label that toString returns, so Picture prints as
 * "picture".
 */
package it.vista.usbcamerax;

public enum EventType {
    Notification("notification"),
    Picture("picture"),
    Battery("battery"),
    IR("ir"),
    Focus("focus"),
    Error("error");

    private final String label;
    @Override
    public String toString() {
        return label;
    }

    EventType(String label) {
        this.label = label;
    }

}
