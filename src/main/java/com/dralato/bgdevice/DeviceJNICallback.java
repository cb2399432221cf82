package com.dralato.bgdevice;

/**
 * Passes controller callbacks on to native code through BGDeviceJNI static methods.
 */
public class DeviceJNICallback implements IBGDeviceCallback
{
	public DeviceJNICallback()
	{
		
	}
	
	@Override
	public void onButton(boolean pressed, int id)
	{
		BGDeviceJNI.onButton(pressed, id);
	}
	
	//called when the device moves
	public void onAxis(float x, float y, float z)
	{
		BGDeviceJNI.onAxis(x, y, z);
	}
	
	//called when a step is detected
	public void onStep(float step)
	{
		BGDeviceJNI.onStep(step);
	}

	public void onBattery(float motion, float left, float right)
	{
		// battery levels are not forwarded to native code
	}
	
	public void onIntensity(int value)
	{
		BGDeviceJNI.onIntensity(value);
	}
	
	public void onServiceMessage(String str)
	{
		BGDeviceJNI.onServiceMessage(str);
	}
	
	public void onConnection(boolean bConnect)
	{
		BGDeviceJNI.onConnection(bConnect);
	}
	
}
