/*
 * Runs runnables on the main thread or on one worker HandlerThread made in the constructor. Both
 * post methods first remove any pending copy of the same runnable, so repeat posts replace each
 * other rather than stack. A zero interval runs the runnable inline when the caller is already on
 * the target thread. Exceptions from a worker-side call are swallowed; those from an inline run on
 * the main thread are logged.
 */
package it.vista.usbcamerax.capture;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

/**
 * Posts runnables to the main thread or to a private worker thread.
 */
public class ThreadHelper {
	private static final String TAG = "ThreadHelper";
	private final Handler mainHandler;
	private final Thread mainThread;
	private Handler workerHandler;
	private long workerThreadId = -1;

	public ThreadHelper() {
		mainHandler = new Handler(Looper.getMainLooper());
		mainThread = mainHandler.getLooper().getThread();
		workerThreadId = -1;

		if (workerHandler == null) {
			HandlerThread worker = new HandlerThread(TAG);
			worker.start();
			this.workerHandler = new Handler(worker.getLooper());
			workerThreadId = workerHandler.getLooper().getThread().getId();
		}
	}

	/**
	 * Synchronized, so an inline run on the worker holds this object's lock for as long as it
	 * runs.
	 */
	public final synchronized void postOnWorker(final Runnable runnable, final long interval) {
		if ((runnable != null) && (workerHandler != null)) {
			try {
				workerHandler.removeCallbacks(runnable);
				if (interval > 0L) {
					workerHandler.postDelayed(runnable, interval);
				} else if (workerThreadId == Thread.currentThread().getId()) {
					runnable.run();
				} else {
					workerHandler.post(runnable);
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Removes only from the main handler; runnables queued with postOnWorker stay pending.
	 */
	public final void cancel(final Runnable runnable) {
		if (runnable != null) {
			mainHandler.removeCallbacks(runnable);
		}
	}

	public final void postOnMain(final Runnable runnable, final long interval) {
		if (runnable == null) {
			return;
		}
		mainHandler.removeCallbacks(runnable);
		// A zero interval off the main thread is still queued, as postDelayed with 0, instead of
		// running inline.
		if ((interval > 0L) || (Thread.currentThread() != mainThread)) {
			mainHandler.postDelayed(runnable, interval);
		} else {
			try {
				runnable.run();
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}
}
