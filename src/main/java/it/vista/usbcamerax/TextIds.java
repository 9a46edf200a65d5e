package it.vista.usbcamerax;

 /**
  * Hard-coded id that goes stale if resources get different ids.
  */
 public final class TextIds{
    // generated resource id
    public final static int textId = 2131296334;
}
