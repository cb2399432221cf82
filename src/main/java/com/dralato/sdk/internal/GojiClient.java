/*
 * Keeps one bound connection to the remote service and routes messages both ways. init creates the
 * singleton, whose constructor binds at once and listens for the install broadcast, and get throws
 * until init has run. When the binding connects, a handshake carrying the app id, SDK version and
 * package name is sent along with a reply messenger. Commands coming back go first to
 * handleCommand and then to CommandObservers. Outgoing messages wait in pendingMessages until the
 * messaging layer reports the connection ready, and on disconnect every open request is failed and
 * the binding is retried.
 */
package com.dralato.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.OwnedRunnable;
import com.dralato.sdk.internal.util.RunWhenReady;
import com.dralato.sdk.internal.util.SynchronousMessenger;
import com.dralato.sdk.json.JSONObject;

import java.util.Vector;

public class GojiClient
{
	BufferedMessaging mServiceHandler;
	/**
	 * Non-null only between onServiceConnected and a disconnect or shutdown; connectToService uses
	 * it to skip rebinding.
	 */
	SynchronousMessenger service;
	private static GojiClient singleton;
	RunWhenReady runWhenReadyHandler = new RunWhenReady();

	/**
	 * Created with no looper argument, so it posts to the thread that constructed the client.
	 */
	final Handler postHandler = new Handler();
	BroadcastReceiver myGojiInstalledListener;

    /**
     * Broadcast action received when the MyGoji app is installed or re-installed
     * and we should reconnect.
     */
    public static final String MYGOJI_APP_INSTALLED = "com.dralato.mygoji.installed";
    
    public static void init()
    {
    	if (singleton == null)
    		singleton = new GojiClient();
    }
    
    public static GojiClient get()
    {
    	if (singleton == null)
    		throw new RuntimeException("Blue Goji API used before initialization");
    	return singleton;
    }
	
	protected GojiClient()
	{
		connectToService();

		startMyGojiInstalledListener();
	}
	
	public boolean isReady()
	{
		return runWhenReadyHandler.isReady();
	}

	public void runWhenReady(OwnedRunnable r)
	{
		runWhenReadyHandler.runWhenReady(r);
	}

	public void removeRunWhenReady(Object parent)
	{
		runWhenReadyHandler.removeRunWhenReady(parent);
	}
	
	Vector<JSONObject> pendingMessages = new Vector<JSONObject>();
	
	/**
	 * Sends the pending messages. Now. DOES NOT RUN ASYNC!
	 */
	void sendPendingMessages()
	{
		// The list is swapped before sending, so any message that sendMessageToService buffers
		// again during this loop lands in the new list instead of being re-sent or growing the
		// list being iterated.
		Vector<JSONObject> messagesToSend = pendingMessages;
		pendingMessages = new Vector<JSONObject>();
		for (int i = 0; i < messagesToSend.size(); i++) {
			sendMessageToService(messagesToSend.get(i));
		}
	}

	void updateServerState(JSONObject msg)
	{
		Log.v("BG", "Setting new service state");
		GojiState.load(msg.getJSONObject("state"));
		// ready is deferred through postHandler, so the queued runnables run on that thread after
		// GojiState has been loaded.
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				runWhenReadyHandler.ready();
			}
		});
	}
	
    void handleCommand(String cmd, JSONObject msg) {
        if (cmd.equals("client/set-state")) {
        	updateServerState(msg);
        	
        } else if (cmd.equals("client/request-finished")) {
        	long requestId = msg.getLong("requestId");
        	
        	JSONObject result = msg.getJSONObject("result");
        	if (result == null) {
        		Log.e("BG", "Service response missing result parameter");
        		// The substituted error result still lets the request complete and unregister.
        		result = JS.apiError("internal-error", "An internal error occurred.");
        	}
	        
        	GojiClientRequest.Finished(requestId, result);
        	
        }
    }

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v("BG", "test client connected");

            GojiClient.this.service = new SynchronousMessenger(service);
            mServiceHandler = new BufferedMessaging(null) {

                @Override
                public void handleCommand(JSONObject msg) {
					String cmd = msg.getString("cmd");
					if (cmd == null) {
						Log.e("BG", "Client request parameter missing \"cmd\" field");
					}
					else {
						// The client's own handling runs before the observers, so observers of
						// client/set-state already see the loaded GojiState.
						GojiClient.this.handleCommand(cmd, msg);
						CommandObservers.runCommand(cmd, msg);
					}
				}

				@Override
				public void onConnectionReady() {
					GojiClient.this.sendPendingMessages();
				}

            };


            // Handshake message with what set to 0; replyTo gives the service the messenger to
            // answer on.
            Message msg = Message.obtain(null, 0);

            Bundle data = new Bundle();
            data.putString("bgAppId", GojiState.getAppId());
            data.putString("sdkVersion", Version.VERSION);
            data.putString("packageName", GojiState.getContext().getApplicationInfo().packageName);
            msg.setData(data);

            msg.replyTo = mServiceHandler.getReceiveMessenger();

            try {
                GojiClient.this.service.send(msg);
            } catch (RemoteException e) {
                Log.e("BG", "The service has disconnected");
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.v("BG", "Service disconnected");
            service = null;
            if (mServiceHandler != null)
                mServiceHandler.close();
            mServiceHandler = null;
            
            // Every open request is completed with a service-disconnected error before the binding
            // is retried.
            GojiClientRequest.serviceConnectionLost();
            
            connectToService();
        }
	};
	
	private void connectToService() {
		// Avoids rebinding while a connection is held.
		if (service != null)
			return;

		Intent intent = new Intent();
        intent.setAction("com.dralato.SERVICE");
        // Setting the package makes the intent explicit, so only that package's service with this
        // action is bound, and BIND_AUTO_CREATE creates the service if it is not running.
        intent.setPackage("com.dralato.mygoji");
		
		GojiState.getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

	}
	
	/**
	 * 
	 * @param msg the message to send
	 * @return false if the message couldn't be sent [service disconnected]
	 */
	public boolean sendMessageToService(JSONObject msg)
	{
		connectToService();
		// remove both reads and strips the flag, so the service never receives it. Flagged
		// messages are dropped, not buffered, while no service is bound.
		boolean dontBufferIfDisconnected = msg.remove("drop_if_disconnected") != null;
		if (service == null)
		{
			if (!dontBufferIfDisconnected) {
				Log.v("BG", "Buffering message because the service isn't connected yet");
				pendingMessages.add(msg);
			}
		}
		else if (mServiceHandler != null && !mServiceHandler.isConnecting())
		{
			// Reached only when a handler exists and has finished connecting. Otherwise the last
			// branch buffers the message until onConnectionReady flushes it.
			mServiceHandler.send(msg);
			if (mServiceHandler.isDisconnected()){
				Log.e("BG", "The service has disconnected");
				// A send that finds the link dropped keeps the message for the next flush, and
				// this is the only case that returns false.
				pendingMessages.add(msg);
				return false;
			}
		}
		else {
			Log.v("BG", "Buffering message because we aren't yet connected to the service");
			pendingMessages.add(msg);
		}
		return true;
	}
	
	public void shutdown()
	{
		if (mServiceHandler != null)
			mServiceHandler.close();
		mServiceHandler = null;
		service = null;
		GojiState.getContext().unbindService(mConnection);
		GojiState.getContext().unregisterReceiver(myGojiInstalledListener);
	}
	
	/**
	 * Constructing the request is what sends it; the user id comes from userInfoOrBlank.
	 */
	public static void updateServiceUserInfo(JSONObject userInfo)
	{
		// We create the request, which will automatically send it.
		new GojiClientRequest(JS.obj("cmd", "service/set-user-info", "for_user_id", GojiState.userInfoOrBlank().getString("user_id"), "userInfo", userInfo));
	}
	
    void startMyGojiInstalledListener() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MYGOJI_APP_INSTALLED);
		GojiState.getContext().registerReceiver(
				myGojiInstalledListener = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The reconnect is posted so it runs on postHandler's thread, and
						// connectToService does nothing while a binding is held.
						postHandler.post(new Runnable() {
							@Override
							public void run() {
								connectToService();
							}
						});
					}
				}
			, intentFilter
		);
	}

}
