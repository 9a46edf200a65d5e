package it.vista.usbcamerax;

/**
 * Hard-coded id that goes stale if resources get different ids.
 */
public final class LayoutIds {
    // generated resource id
    public final static int layoutId = 2131427356;
}
