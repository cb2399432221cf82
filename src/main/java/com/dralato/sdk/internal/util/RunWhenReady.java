/*
 * Queues callbacks until ready() is called, then runs them in order. Callbacks added after that
 * are run later through a Handler post rather than inside runWhenReady.
 */
package com.dralato.sdk.internal.util;

import android.os.Handler;

import java.util.Vector;

public class RunWhenReady {
	boolean ready;
	Vector<OwnedRunnable> whenReadyCallbacks = new Vector<OwnedRunnable>();
	/**
	 * The no-argument Handler binds to the creating thread's Looper, so posted runs happen on that
	 * thread.
	 */
	Handler mHandler = new Handler();
	
	public void runWhenReady(OwnedRunnable onReady) {
		whenReadyCallbacks.add(onReady);
		
		if (ready) {
			// Callbacks should never be run immediately
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ready();
				}
			});
		}
	}
	
	public void removeRunWhenReady(Object owner) {
		Vector<OwnedRunnable> newCallbacks = new Vector<OwnedRunnable>();
		for (OwnedRunnable runnable : whenReadyCallbacks)
			if (runnable.owner != owner)
				newCallbacks.add(runnable);
		whenReadyCallbacks = newCallbacks;
	}
	
	public void ready() {
		ready = true;
		Vector<OwnedRunnable> callbacks = whenReadyCallbacks;
		// Swapping in a fresh list before running means each callback runs once, and a later
		// posted ready() that finds the list empty does nothing.
		whenReadyCallbacks = new Vector<OwnedRunnable>();
		for (OwnedRunnable runnable : callbacks)
			runnable.run();
	}
	
	public boolean isReady() {
		return ready;
	}
}
