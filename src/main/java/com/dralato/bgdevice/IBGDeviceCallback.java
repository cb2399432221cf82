package com.dralato.bgdevice;

/**
 * Callback set for controller input, battery levels, step intensity, service log lines and
 * connection changes.
 */
public interface IBGDeviceCallback
{
	public void onButton(boolean pressed, int id);
	
	//called when the device moves
	public void onAxis(float x, float y, float z);
	
	//called when a step is detected
	public void onStep(float step);

	public void onBattery(float motion, float left, float right);
	
	public void onIntensity(int value);
	
	public void onServiceMessage(String str);
	
	public void onConnection(boolean bConnect);
}
