package it.vista.usbcamerax.capture;

/**
 * Callback invoked when an operation completes.
 */
public interface CompletionListener {
	/**
	 * Called when the operation is complete.
	 */
	void onComplete();
}
