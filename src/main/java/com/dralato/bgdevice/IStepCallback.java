package com.dralato.bgdevice;

/**
 * Notified whenever a step is detected.
 */
public interface IStepCallback
{
	/**
	 * Called from StepFilter.addAccel on the frame in which a step is detected.
	 */
	public void didStep();
}
