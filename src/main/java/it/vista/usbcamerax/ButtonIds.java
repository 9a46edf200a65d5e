package it.vista.usbcamerax;

 /**
  * Hard-coded id that goes stale if resources get different ids.
  */
 public final class ButtonIds{
    // generated resource id
    public final static int buttonId = 2131230821;
}
