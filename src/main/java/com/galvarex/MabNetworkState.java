/*
 * Tracks the last network state passed on to the Unity activity and forwards each change to it.
 * While no activity exists the stored state stays unchanged, so the same change is forwarded again
 * once an activity appears.
 */
package com.galvarex;

public class MabNetworkState
{
	private static boolean was_connected = false;

	public static void setNetworkState(boolean connected)
	{
		if (was_connected != connected)
		{
			UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();
			if (activity != null)
			{
				MabLog.msg("MabNetworkState - change detected, now: " + connected);
				activity.onNetworkStateChanged(connected);
				
				was_connected = connected;
			}
		}
	}
	
	public static boolean getNetworkState()
	{
		return was_connected;
	}

}
