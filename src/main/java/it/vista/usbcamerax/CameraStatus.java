/*
 * Enumerates camera states, each with a display label that toString returns instead of the
 * constant name.
 */
package it.vista.usbcamerax;

public enum CameraStatus {
    OK("ok"),
    START("start"),
    STOP("stop"),
    ERROR("error"),
    PROCESSING("Processing.."),
    ERROR_WRITE_PERMISSION("no Permission WriteExternalStorage");

    private final String label;

    @Override
    public String toString() {
        return label;
    }

    CameraStatus(String label) {
        this.label = label;
    }

}
