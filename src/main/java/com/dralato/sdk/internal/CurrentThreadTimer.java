package com.dralato.sdk.internal;

import android.os.Handler;

/**
 * Facilitates running some code on the current thread of execution after a delay.
 */
public class CurrentThreadTimer {

	/**
	 * The underlying handler to post.
	 */
	Handler handler = new Handler();

	/**
	 * A runnable containing the user code to run.
	 */
	Runnable userRunnable = null;

	/**
	 * -1 marks a one-shot timer; any other value is the repeat delay in milliseconds.
	 */
	long repeatPeriod = -1;

	/**
	 * @param r - <tt>Runnable</tt> to run at some point in the future.
	 */
	CurrentThreadTimer(Runnable r) {
		userRunnable = r;
	}

	/**
	 * @param r - <tt>Runnable</tt> to run
	 * @return the <tt>CurrentThreadTimer</tt> instance
	 */
	public static CurrentThreadTimer post(Runnable r)
	{
		CurrentThreadTimer result = new CurrentThreadTimer(r);
		result.handler.post(result.runnable);
		return result;
	}

	/**
	 * @param initialDelay - the initial delay in milliseconds
	 * @param r the <tt>Runnable</tt> to run
	 * @return the <tt>CurrentThreadTimer</tt> instance in case it is required to cancel the request.
	 */
	public static CurrentThreadTimer postDelayed(long initialDelay, Runnable r)
	{
		CurrentThreadTimer result = new CurrentThreadTimer(r);
		result.handler.postDelayed(result.runnable, initialDelay);
		return result;
	}

	/**
	 * @param initialDelay - the initial delay in milliseconds.
	 * @param period - the repeat delay in milliseconds.
	 * @param r - the <tt>Runnable</tt> to run.
	 * @return the <tt>CurrentThreadTimer</tt> instance in case it is required to cancel.
	 */
	public static CurrentThreadTimer postRepeated(long initialDelay, long period, Runnable r)
	{
		CurrentThreadTimer result = new CurrentThreadTimer(r);
		result.repeatPeriod = period;
		result.handler.postDelayed(result.runnable, initialDelay);
		return result;
	}

	/**
	 * The internal runnable is posted to the handler of the thread that created
	 * the timer, so the user supplied <tt>Runnable</tt> runs on that thread.
	 */
	final Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// One-shot timers clear userRunnable before running, so isPending() is already false
			// inside the callback.
			Runnable r = userRunnable;
			if (repeatPeriod == -1) userRunnable = null;
			// Execute the user Runnable.
			if (null != r) r.run();
			// Checked after the user code so a cancel() from inside the callback stops the repeat.
			if (repeatPeriod != -1) {
				handler.postDelayed(runnable, repeatPeriod);
			}
		}
	};

	/**
	 * It <b>is</b> safe to call this multiple times.  Cancels any remaining
	 * pending jobs.
	 */
	public void cancel() {
		userRunnable = null;
		repeatPeriod = -1;
	}

	public boolean isPending()
	{
		return userRunnable != null;
	}
}
