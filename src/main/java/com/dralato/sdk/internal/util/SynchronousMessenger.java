package com.dralato.sdk.internal.util;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Sends Messages to the service behind a binder.
 */
public class SynchronousMessenger {
	private final Messenger messenger;
	
	public SynchronousMessenger(IBinder service) {
		messenger = new Messenger(service);
	}
	
	/**
	 * Throws RemoteException when the service cannot be reached.
	 */
	public void send(Message msg) throws RemoteException {
		// Messenger.send returns once the message is handed over; it does not wait for the service
		// to handle it.
		messenger.send(msg);
	}
}
