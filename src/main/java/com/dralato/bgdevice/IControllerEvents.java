/*
 * Callback contract that receives service log entries as text.
 */
package com.dralato.bgdevice;

public interface IControllerEvents 
{	
	public void onServiceMessage(String logentry);
}
