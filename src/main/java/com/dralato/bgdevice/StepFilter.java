package com.dralato.bgdevice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * High-pass filters accelerometer samples, follows the axis with the most motion, detects steps on
 * that axis, and turns recent step counts into an intensity from 0 to 3.
 */
public class StepFilter
{
	private float mFilterConstant = 0.f;
	private float x;
	private float y;
	private float z;
	private float lastx;
	private float lasty;
	private float lastz;
	private IStepCallback mStepCallback;
	
	private int mFramesBetweenSteps = 6;
	private float mStepThreshold = 5;
	private int mFramesSinceLastStep = 0;
	private int mFrameCount = 0;
	private int mFps = 20;
	private int mSecs = 2;
	
	private float mDomAxisValue = 0.f;
	private int mDomAxis = 1;
	private int mLastDomAxis = 1;
	private int mCurrentIntensity = 0;
	private float mLerpIntensity = 0.f;
	private float mLastIntensity = 0.f;

	private LinkedList<Boolean> stepdata = new LinkedList<Boolean>();
	private LinkedList<Float> xhistory = new LinkedList<Float>();
	private LinkedList<Float> yhistory = new LinkedList<Float>();
	private LinkedList<Float> zhistory = new LinkedList<Float>();
	private List<Float> domHistory  = new ArrayList<Float>();
	
	public void setStepCallback(IStepCallback cb)
	{
		mStepCallback = cb;
	}
	
	/**
	 * A high-pass filter with default settings (20 Hz sampling, 2 Hz cutoff).
	 * 
	 */
	public StepFilter()
	{
		float samplePeriod = 1/20.f;
		float cutoffFrequency = 2.f;
		float RC = 1.0f / cutoffFrequency;
		// At 20 Hz and a 2 Hz cutoff: RC = 0.5, dt = 0.05, so the constant is 0.5 / 0.55 ≈ 0.909.
		mFilterConstant = RC / (samplePeriod + RC);
		mFramesBetweenSteps = 6;
		mStepThreshold = 5.0f;		
	}
	
	/**
	 * A high-pass filter that also counts "steps" based on data
	 * coming along that line.
	 * 
	 * @param sampleFrequency -
	 *            The rate (Hz) at which we expect to update at.
	 * @param cutoffFrequency -
	 *            The cutoff frequency (Hz) of the filter.
	 * @param framesBetweenSteps -
	 *            The minimum number of iterations between "steps" being
	 *            recognized.
	 * @param stepThreshold -
	 *            The minimum force required to decide someone took a "step".
	 */
	public StepFilter(float sampleFrequency, float cutoffFrequency,
			int framesBetweenSteps, float stepThreshold)
	{
		float dt = 1.0f / sampleFrequency;
		float RC = 1.0f / cutoffFrequency;
		mFilterConstant = RC / (dt + RC);
		mFramesBetweenSteps = framesBetweenSteps;
		mStepThreshold = stepThreshold;
		// The rate is truncated to an int because it sets history lengths and how often the
		// dominant axis is re-picked.
		mFps = (int)sampleFrequency;
	}

	/**
	 * Magnitude of the filtered acceleration.
	 */
	public float magnitude()
	{
		return (float) Math.sqrt(x * x + y * y + z * z);
	}
	
	/**
	 * Append axis history with the data. Drop existing data if the length is too
	 * long.
	 */
	private void addAxisHistory(List<Float> axishistory, float value, int length) {
		// Keeps at most length entries. With length 20, the 21st add drops the oldest value first.
		if (axishistory.size() > length - 1) {
			axishistory.remove(0);
		}
		axishistory.add (Float.valueOf(value));
	}
	
	/**
	 * Does nothing until a full window of mFps samples exists. On a tie for the largest sum,
	 * mDomAxis keeps its previous value.
	 */
	private void pickDominantAxis (int length) {
		if (xhistory.size() < length) {
			return;
		}
		// Sum the absolute values of each axis over the history.
		float sumx = 0, sumy = 0, sumz = 0;
		for (Float value : xhistory) {
			sumx += Math.abs(value);
		}
		for (Float value : yhistory) {
			sumy += Math.abs(value);
		}
		for (Float value : zhistory) {
			sumz += Math.abs(value);
		}
		
		// The winner this round.
		boolean usex = sumx > sumy && sumx > sumz;
		boolean usey = sumy > sumx && sumy > sumz;
		boolean usez = sumz > sumx && sumz > sumy;
		
		if (usex) mDomAxis = 1;
		if (usey) mDomAxis = 2;
		if (usez) mDomAxis = 3;
		
		// Test conditions for switching from last axis.
		if (mDomAxis != mLastDomAxis) {
			// Switch axis conditions
			List<Float> sums = new ArrayList<Float>();
			sums.add(sumx);
			sums.add(sumy);
			sums.add(sumz);
			float sumDomAxis = sums.get(mDomAxis-1);
			float sumLastDomAxis = sums.get(mLastDomAxis-1);
			// Set the dominant axis only when the new axis sum is 1.5x larger
			// than the old axis... This prevents jittering.
			if (sumDomAxis > 1.5f * sumLastDomAxis) {
				mLastDomAxis = mDomAxis;
			}
			else {
				mDomAxis = mLastDomAxis;
			}
		}
		
	}
	
	/**
	 * See if there has been a step within the last frames.
	 * 
	 * @return true if a step was detected.
	 */
	private boolean detectStep(float threshold, int framesBetweenSteps)
	{
		boolean stepped = false;
		// Needs more than framesBetweenSteps samples so the window below and index lasttest - 2
		// both stay in range.
		if (domHistory.size() <= framesBetweenSteps) {
			return false;
		}
		
		// Get the index range that we're testing. The last element is the newest value.
		int lasttest = domHistory.size() ;
		int firsttest = lasttest - framesBetweenSteps;
		
		// Refractory period: no second step is reported until framesBetweenSteps frames have
		// passed since the last one.
		if (mFramesSinceLastStep >= framesBetweenSteps) {
			float value = domHistory.get(lasttest - 2);
			float value2 = domHistory.get(lasttest - 1);
			for (int i = firsttest; i < lasttest; ++i) {
				// A step needs a sign change between the two newest samples and some sample in the
				// window that reaches the threshold in the matching direction.
				if ( value >= 0 && value2 < 0) {
					float value3 = domHistory.get(i);
					if (value3 >= threshold) {
						stepped = true;
						break;
					}					
				}
				// Vice versa for when we're coming down a valley...
				if (value < 0 && value2 >= 0) {
					float value3 = domHistory.get(i);
					if (value3 <= -threshold) {
						stepped = true;
						break;
					}					
				}
			}		
		}
		
		if (stepped) {
			mFramesSinceLastStep = 0;
		}
		return stepped;
	}
	
	public void addAccel(float ix, float iy, float iz)
	{
		// First-order high-pass: constant * (previous output + new input - previous input). This
		// removes steady components such as gravity.
		x = mFilterConstant * (x + ix - lastx);
		y = mFilterConstant * (y + iy - lasty);
		z = mFilterConstant * (z + iz - lastz);

		mFrameCount++;
		mFramesSinceLastStep++;
		
		// Update historic values.
		addAxisHistory(xhistory, x, mFps);
		addAxisHistory(yhistory, y, mFps);
		addAxisHistory(zhistory, z, mFps);

		// With the defaults, the dominant axis is re-evaluated once per second, every 20 frames.
		if (mFrameCount % mFps == 0) {
			pickDominantAxis(mFps);
		}
		
		float currentAxisValue = 0.f;
		switch (mDomAxis) {
			case 1: currentAxisValue = x; break;
			case 2: currentAxisValue = y; break;
			case 3: currentAxisValue = z; break;
		}
		
		// Smooth out jumps.
		float diff = Math.min(Math.abs(currentAxisValue - this.mDomAxisValue), 10.0f);
		float lerpPercent = diff * 0.05f;
		this.mDomAxisValue = lerp(mDomAxisValue, currentAxisValue, lerpPercent);
		
		// Save the last position of the accelerometer for obtaining the filtered data.
		lastx = ix;
		lasty = iy;
		lastz = iz;
		addAxisHistory(domHistory, mDomAxisValue, mFps);
		boolean didStep = detectStep(mStepThreshold, mFramesBetweenSteps);
		if (didStep && mStepCallback != null) mStepCallback.didStep();
		addStepTick(didStep);
		ComputeStepHistoryIntensity();		
	}
	
	public void addStepTick(boolean didStep)
	{
		// Make sure we drop history that is more than a couple seconds old.
		if (stepdata.size() > mFps * mSecs - 1) {
			stepdata.remove(0);
		}
		stepdata.add(Boolean.valueOf(didStep));
	}
		
	// Test the total number of steps to generate the appropriate magnitude of
	// force.
	private void ComputeStepHistoryIntensity() {
		// Make sure we aren't trying to compute stuff from new history.
		if (stepdata.size() < (mFps * mSecs)) {
			return;
		}
		
		// Check the history array for a lot of steps.
		float latestIntensity = 0;
		int numTicks = 0;
		for (Boolean tick : stepdata){
			if (tick) {
				numTicks++;
			}
		}
		
		// Set the intensity based on the number of stride ticks in the history.
		if (numTicks >= 4) {
			latestIntensity = 3;
		}
		else if (numTicks >= 3) {
			latestIntensity = 2;
		}
		else if (numTicks >= 1) {
			latestIntensity = 1;
		}
		        
		// Interpolate the intensity.
		mLerpIntensity = lerp(mLerpIntensity, latestIntensity, 0.5f);
		// Rising and falling use different thresholds, so intensity does not flicker when the
		// smoothed value sits near a boundary.
		if (mLastIntensity < mLerpIntensity) {
			if (mLerpIntensity > 2.3f) {
			    mCurrentIntensity = 3;
			}
			else if (mLerpIntensity > 1.3f) {
			    mCurrentIntensity = 2;
			}
			else if (mLerpIntensity > 0.7f) {
			    mCurrentIntensity = 1;
			}
		}
		if (mLastIntensity > mLerpIntensity) {
			if (mLerpIntensity < 0.2f) {
				mCurrentIntensity = 0;
			}
			else if (mLerpIntensity < 0.8f) {
				mCurrentIntensity = 1;
			}
			else if (mLerpIntensity < 1.8f) {
				mCurrentIntensity = 2;
			}
		}
		mLastIntensity = mCurrentIntensity;		
	}
		
	public int getIntensity() {
		return mCurrentIntensity;
	}

	/**
	 * Linear interpolation function
	 * @param a start value
	 * @param b end value
	 * @param t float from 0 to 1
	 * @return the interpolated value
	 */
	float lerp(float a, float b, float t) {
		return a + t * (b - a);
	}
	
}
