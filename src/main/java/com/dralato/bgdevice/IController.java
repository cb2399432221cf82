/*
 * Controller model that ControllerService drives: ParseControllerData turns received bytes into
 * events while updating button, axis and battery state, which the service then reads through the
 * getters.
 */
package com.dralato.bgdevice;

import java.util.ArrayList;

public interface IController 
{
	public void setConnected(boolean bConnected);
	
	/**
	 * length is the count of valid bytes at the start of data.
	 */
	public ArrayList<ControllerEvent> ParseControllerData(byte[] data, int length);  
    		
	public void setButton1(boolean bPressed);
	public void setButton2(boolean bPressed);
	public void setButton3(boolean bPressed);
	public void setButton4(boolean bPressed);
	
	public boolean getButton1();
	public boolean getButton2();
	public boolean getButton3();
	public boolean getButton4();
	
	public void setAxisX(float xval);
	public void setAxisY(float yval);
	public void setAxisZ(float zval);	
	
	public float getAxisX();
	public float getAxisY();
	public float getAxisZ();

	public float getBatteryMotion();
	public float getBatteryLeft();
	public float getBatteryRight();

	/**
	 * ControllerService passes the connected device's Bluetooth address.
	 */
	public void setId(String uniqueId);
	public String getId();
	
	public boolean isConnected();

}
