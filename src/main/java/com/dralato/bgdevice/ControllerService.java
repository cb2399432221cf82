/*
 * Runs a started and bound Android service that finds a Bluetooth controller, connects to it over
 * RFCOMM, and relays what it sends to remote clients. Discovery goes through
 * mBTDeviceScanReceiver, and bonded devices go through connectToBondedDevice. A match starts
 * ConnectThread, and connected() then starts ConnectedThread and the step timer. ConnectedThread
 * posts raw reads to DeviceHandler, which parses them through mDevice into ControllerEvent lists.
 * The broadcast methods queue log, event, connection and discovery messages to BroadcastHandler,
 * which delivers them to every callback in mCallbacks. All of this shares static state, which
 * onCreate must set up first, because the broadcast methods post to mBroadcastHandler.
 */
package com.dralato.bgdevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ControllerService extends Service 
{
	/**
	 * Log tag used by debugLog and by the failure log in unpairDevice.
	 */
	final public static String LOGBGSERVICE = "BGService";
	/**
	 * Sent through broadcastDiscoverStatus when discovery ends or a connection attempt gives up,
	 * so clients can stop waiting.
	 */
	final public static String DISCOVER_FINISHED = "finished";
	
	final static public boolean USEBG = true;
	/**
	 * Checked by ConnectedThread before each read; it is static, so binding again resets it for
	 * any later connection.
	 */
	private static boolean mConnectedThreadShouldContinue = true;

	/**
	 * Written by the step timer thread and read by binder threads through getIntensity.
	 */
	private static int mCurrentIntensity;
		
	private static StepCallback mStepCallback;
	private static StepFilter mStepFilter;
	private static Timer mStepTimer;
	/**
	 * Starts at 0, so the first nonzero intensity produces an event; it is kept when the timer
	 * stops.
	 */
	private static int mLastIntensity;
	/**
	 * Holds the parsed controller state that the binder methods and the step timer read; onCreate
	 * replaces it with a new ControllerBG.
	 */
	private static IController mDevice = null;
	/**
	 * Set in connected() and cleared when ConnectedThread ends; startStepTimer runs only while it
	 * is true.
	 */
	private static boolean mIsConnected = false;
	private static Timer mDebugTimer;

	// the scan receiver is only registered when Bluetooth was enabled at creation
	private boolean mReceiverRegistered = false;
	
	@Override
	public void onCreate() 
	{		
		mDevice = new ControllerBG();
		
		// The service record UUID that ConnectThread passes to createRfcommSocketToServiceRecord.
		DEV_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

		// Null on devices without Bluetooth; the scan, bonded-device and count methods then do
		// nothing or return 0.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (mBluetoothAdapter == null)
		{
			Log.w(LOGBGSERVICE, "This device does not support Bluetooth.");
		}
		
		// If Bluetooth is off when the service is created, discovery results are never received
		// for this service instance.
		registerBTReceiver();
		
		// Both handlers use the looper of the thread that runs onCreate, the main thread, so work
		// posted from the connect, connected and timer threads runs in order on one thread.
		mDeviceMessageHandler = new DeviceHandler();
		mBroadcastHandler = new BroadcastHandler();
	}
	
	@Override
	public void onDestroy()
	{
		if (mReceiverRegistered)
		{
			unregisterReceiver(mBTDeviceScanReceiver);
			mReceiverRegistered = false;
		}
		// Stops the ConnectedThread loop at its next check.
		mConnectedThreadShouldContinue = false;
		// Closing the socket ends the read that ConnectedThread is blocked in.
		if (mConnectedThread != null)
			mConnectedThread.resetConnection();
		stopStepTimer();
		stopDebugTimer();
		debugLog("controller service stopped");
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		//have the service stick around, even when it's activities unbind.
		pinService();		
		
		mConnectedThreadShouldContinue = true;
		debugLog("controller service binding");
		// Does nothing until a connection exists; connected() starts the timer as well.
		startStepTimer();	
		
		return mBinder;
	}
	
	private void pinService()
	{
		Intent service = new Intent(ControllerService.this, this.getClass());
		startService(service);
	}
	
	@Override 
	public void onRebind(Intent intent)
	{
		// Called instead of onBind because onUnbind returns true.
		mConnectedThreadShouldContinue = true;
		debugLog("controller service rebinding");
		startStepTimer();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		debugLog("controller service unbinding");
		// While no client is bound, intensity and step events stop; rebinding restarts them with a
		// fresh StepFilter.
		stopStepTimer();
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		debugLog("controller service starting");
		return START_STICKY;
	}
	
	public static void debugLog(String str)
	{
		Log.d(LOGBGSERVICE, str);
	}
		
	///CONTROLLER TEST STUFF/////////////////////////
	
	final static public int MSG_LOG = 11;
	final static public String MSG_LOG_KEY = "log";
	
	final static public int MSG_EVENTS = 12;
	final static public String MSG_EVENTS_KEY = "events";
	
	final static public int MSG_CONNECT = 13;
	final static public String MSG_CONNECT_KEY = "connect";
	
	final static public int MSG_DISCOVER = 14;
	final static public String MSG_DISCOVER_KEY = "discover";
	
	/**
	 * Codes that ConnectedThread posts to DeviceHandler.
	 */
	final static public int DEV_READ = 120;
	final static public int DEV_CONNECTED = 121;
	final static public int DEV_DISCONNECTED = 122;
	
	/**
	 * Static, so the callbacks are shared by the binder and the static broadcast paths;
	 * RemoteCallbackList drops callbacks whose process has died.
	 */
	private static final RemoteCallbackList<IControllerServiceCallback> mCallbacks = new RemoteCallbackList<IControllerServiceCallback>();
	
	/**
	 * Methods run on binder threads and read mDevice and mCurrentIntensity directly.
	 */
	private final IControllerService.Stub mBinder = new IControllerService.Stub() 
	{
		@Override
		public void registerCallback(IControllerServiceCallback cb) 
		{
			// A null callback is ignored, not registered.
			if(cb != null)
			{
				debugLog("registering callback");
				mCallbacks.register(cb);
			}
		}
		
		@Override
		public void unregisterCallback(IControllerServiceCallback cb)
		{
			if(cb != null)
				mCallbacks.unregister(cb);
		}

		@Override
		public void startDeviceScan()
		{
			// Results arrive asynchronously in mBTDeviceScanReceiver.
			ControllerService.startDeviceScan();
		}
		
		@Override 
		public void stopDeviceScan()
		{
			if(mBluetoothAdapter != null)
				mBluetoothAdapter.cancelDiscovery();
		}
		
		@Override
		public void connectToBondedDevice()
		{
			ControllerService.connectToBondedDevice();
		}
		
		@Override
		public void clearBondedDevice()
		{
			ControllerService.clearBondedDevice();
		}
		
		@Override
		public int getNumBondedDevices()
		{
			return ControllerService.getNumBondedDevices();
		}

		@Override
		public String getUniqueId() 
		{
			// After a connection this is the Bluetooth address that connected() stored.
			return mDevice.getId();
		}
		
		@Override
		public boolean isConnected() 
		{
			return mDevice.isConnected();
		}

		// Ids 1, 2 and 3 select X, Y and Z; for example getAxis(2) returns getAxisY(), and any
		// other id, such as 0, returns 0.
		@Override
		public float getAxis(int axisid) 
		{
			float axisValue = 0;
			
			switch (axisid)
			{
				case 1:
					axisValue = mDevice.getAxisX();
					break;
				
				case 2:
					axisValue = mDevice.getAxisY();
					break;
					
				case 3:
					axisValue = mDevice.getAxisZ();
					break;
			}

			return axisValue;
		}

		// Ids 1 to 4 select the buttons; any other id returns false.
		@Override
		public boolean getButton(int buttonid) 
		{
			boolean isPressed = false;
			
			switch (buttonid)
			{
				case 1:
					isPressed = mDevice.getButton1();
					break;
				
				case 2:
					isPressed = mDevice.getButton2();
					break;
					
				case 3:
					isPressed = mDevice.getButton3();
					break;
					
				case 4:
					isPressed = mDevice.getButton4();
					break;

			}
			
			return isPressed;
		}

		@Override
		public int getIntensity()
		{
			// Keeps the last computed value after the step timer stops.
			return mCurrentIntensity;
		}

		@Override
		public float getBatteryMotion()
		{
			return mDevice.getBatteryMotion();
		}

		@Override
		public float getBatteryLeft()
		{
			return mDevice.getBatteryLeft();
		}

		@Override
		public float getBatteryRight()
		{
			return mDevice.getBatteryRight();
		}

		@Override
		public void saySomething(String s) 
		{
			// Goes through broadcastLog, so the text reaches logcat and every registered callback.
			broadcastLog("saySomething: " + s);
		}

		@Override
		public void testEvent() {
			// Builds a single synthetic BUTTON_1 down event and sends it through the normal event
			// path.
			ControllerEvent e = new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.BUTTON_1);
			ArrayList<ControllerEvent> ae = new ArrayList<ControllerEvent>();
			ae.add(e);
			broadcastEvents(ae);
		}
	};
	
	/**
	 * Each case opens one broadcast, calls one callback method per client, and closes it with
	 * finishBroadcast; the pairs never overlap because all of them run on the handler's single
	 * thread.
	 */
	private static class BroadcastHandler extends Handler
	{
		@Override
        public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case MSG_LOG:
			{
				String logStr = msg.getData().getString(MSG_LOG_KEY);
				// beginBroadcast returns the number of callbacks in a snapshot that
				// getBroadcastItem indexes until finishBroadcast.
				final int numCallbacks = mCallbacks.beginBroadcast();
				
				for (int i = 0; i < numCallbacks; i++) 
				{
			        try 
			        {
			        	IControllerServiceCallback callback = mCallbacks.getBroadcastItem(i);
			            callback.onServiceMessage(logStr);
			        } 
			        catch (RemoteException e)
			        {
			            // The RemoteCallbackList will take care of removing
			            // the dead object for us.
			        	e.printStackTrace();
			        }
			    }
				
				mCallbacks.finishBroadcast();
				break;
			}
			case MSG_EVENTS:
			{
				// For each callback the events are delivered in list order; for example 3
				// callbacks and 2 events make up to 6 onEvent calls.
				ControllerEvent[] events = (ControllerEvent[])msg.getData().getParcelableArray(MSG_EVENTS_KEY);
				final int numCallbacks = mCallbacks.beginBroadcast();
				
				for (int i = 0; i < numCallbacks; i++) 
				{
			        // The try surrounds the inner loop, so a RemoteException skips only the
			        // remaining events for that one callback.
			        try 
			        {
			        	for(int j = 0; j < events.length; j++)
			        	{
			        		final IControllerServiceCallback callback = mCallbacks.getBroadcastItem(i);
			        		callback.onEvent(events[j]);
			        	}
			        } 
			        catch (RemoteException e)
			        {
			            // The RemoteCallbackList will take care of removing
			            // the dead object for us.
			        	e.printStackTrace();
			        }
			    }
				
				mCallbacks.finishBroadcast();
				
				break;
			}
			case MSG_CONNECT:
			{
				// False means disconnected; the matching log text was queued first, so clients get
				// it before onConnection.
				final boolean bConnect = msg.getData().getBoolean(MSG_CONNECT_KEY);
				final int numCallbacks = mCallbacks.beginBroadcast();
				
				for (int i = 0; i < numCallbacks; i++) 
				{
			        try 
			        {
			        	IControllerServiceCallback callback = mCallbacks.getBroadcastItem(i);
			        	callback.onConnection(bConnect);
			        } 
			        catch (RemoteException e)
			        {
			            // The RemoteCallbackList will take care of removing
			            // the dead object for us.
			        	e.printStackTrace();
			        }
			    }
				
				mCallbacks.finishBroadcast();
				
				break;
			}
			case MSG_DISCOVER:
			{	
				final String discoverStr = msg.getData().getString(MSG_DISCOVER_KEY);
				final int numCallbacks = mCallbacks.beginBroadcast();
				
				for (int i = 0; i < numCallbacks; i++) 
				{
			        try 
			        {
			        	IControllerServiceCallback callback = mCallbacks.getBroadcastItem(i);
			        	callback.onDiscoverStatus(discoverStr);
			        } 
			        catch (RemoteException e)
			        {
			            // The RemoteCallbackList will take care of removing
			            // the dead object for us.
			        	e.printStackTrace();
			        }
			    }
				
				mCallbacks.finishBroadcast();
				
				break;
			}	
			} //end switch
		} //end handleMessage()
		
	};
	
	private static Handler mBroadcastHandler;
	
	/**
	 * Both messages go to the same handler in order, so the log line reaches clients before the
	 * connection change.
	 */
	public static void broadcastConnectionChange(boolean bConnect)
	{
		if(bConnect)
			broadcastLog("controller connected");
		else
			broadcastLog("controller disconnected");
			
		
		// The message has no target here; sendMessage sets mBroadcastHandler as its target.
		Message msg = Message.obtain(null, MSG_CONNECT, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean(MSG_CONNECT_KEY, bConnect);
		msg.setData(bundle);
		mBroadcastHandler.sendMessage(msg);
	}

	public static void broadcastDiscoverStatus(String s)
	{
		Message msg = Message.obtain(null, MSG_DISCOVER, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putString(MSG_DISCOVER_KEY, s);
		msg.setData(bundle);
		mBroadcastHandler.sendMessage(msg);
	}
	
	/**
	 * Writes to logcat right away and to clients later, on the handler thread.
	 */
	public static void broadcastLog(String str)
	{
		ControllerService.debugLog(str);
		
		Message msg = Message.obtain(null, MSG_LOG, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putString(MSG_LOG_KEY, str);
		msg.setData(bundle);
		mBroadcastHandler.sendMessage(msg);
	}
	
	public static void broadcastEvents(ArrayList<ControllerEvent> results)
	{
		// An empty list sends nothing, so clients never get an empty event batch.
		if(results.size() >= 1)
		{	
			Message msg = Message.obtain(null, MSG_EVENTS, 0, 0);
			Bundle bundle = new Bundle();		
			// Stored as a Parcelable array copied from the list, so the caller can reuse the list.
			bundle.putParcelableArray(MSG_EVENTS_KEY, 
					results.toArray(new ControllerEvent[results.size()]));
			msg.setData(bundle);
			
			mBroadcastHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Receives discovery broadcasts on the main thread once registerBTReceiver has registered it.
	 */
	final private BroadcastReceiver mBTDeviceScanReceiver = new BroadcastReceiver() 
	{
		@Override
        public void onReceive(Context context, Intent intent) 
		{
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) 
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Asks each found device for its service UUIDs through SDP; this receiver does not
                // handle the result.
                device.fetchUuidsWithSdp();
                
                String name = device.getName();
                
                // Devices that report no name are skipped.
                if(name != null)
                {
	                broadcastLog("discovered device. name: " + device.getName() + " address: " + device.getAddress());
	                
	                // The name is matched ignoring case, so "SPP Demo" matches; discovery is
	                // cancelled before connecting.
	                if(name.equalsIgnoreCase("spp demo"))
	                {
	                	mBluetoothAdapter.cancelDiscovery();
	                	
	                	broadcastLog("spp demo found, trying to connect...");
	                	
	                	connectToDevice(device);
	                }
                }
            }
            
            // Separate checks rather than else-if; each intent carries one action, so at most one
            // branch runs.
            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
            	broadcastLog("Service starting Bluetooth discovery...");
            }
            
            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
            	broadcastLog("Service finished Bluetooth discovery");
            	broadcastDiscoverStatus(DISCOVER_FINISHED);
            }
		}
	};

	// member fields
    private static BluetoothAdapter mBluetoothAdapter;
    private static ConnectedThread mConnectedThread; 
    private static ConnectThread mConnectThread;
    /**
     * Set in onCreate; ConnectThread reads it when it creates the socket.
     */
    private static UUID DEV_UUID = null;
	
	/**
	 * Starts asynchronous discovery; results arrive only if the receiver was registered in
	 * onCreate.
	 */
	private static void startDeviceScan()
	{
		if(mBluetoothAdapter != null)
			mBluetoothAdapter.startDiscovery();
	}
	
	/**
	 * Each call starts a new ConnectThread and replaces the reference held in mConnectThread.
	 */
	public static void connectToDevice(BluetoothDevice device)
	{
		ControllerService.debugLog("connecting to: " + device.getName());
		mConnectThread = new ConnectThread(device);	
		mConnectThread.start();
	}
	
	private void registerBTReceiver()
	{
		if (mBluetoothAdapter != null)
		{
			if(mBluetoothAdapter.isEnabled())
			{
		    	// Register the BroadcastReceiver
	            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	            registerReceiver(mBTDeviceScanReceiver, filter);
	            mReceiverRegistered = true;
			}
		}
	}
		
	/**
	 * Connects to the first bonded device whose name matches and then stops searching. If bonded
	 * devices exist but none match, only the header line is logged and nothing connects.
	 */
	private static void connectToBondedDevice()
	{		
		if(mBluetoothAdapter != null)
		{		
			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	
			if (pairedDevices.size() > 0) 
			{
				broadcastLog("list of bonded devices:");
				
				//find the controller device
				for (BluetoothDevice device : pairedDevices) 
				{
					String name = device.getName();
					
					// Calling equalsIgnoreCase on the constant also covers devices whose name is
					// null.
					if("spp demo".equalsIgnoreCase(name))
					{
						broadcastLog("bonded dev name: " + device.getName() + " address: " + device.getAddress());
						broadcastLog("connecting to bonded dev address: " + device.getAddress());
									
						mConnectThread = new ConnectThread(device);	
						mConnectThread.start();
						break;
					}					 
				}
			}
			else
			{
				broadcastLog("no controllers paired");
			}
		}
	}
	
	/**
	 * Unlike connectToBondedDevice, this goes on after a match, so every bonded device with the
	 * name is unpaired.
	 */
	private static void clearBondedDevice()
	{		
		if(mBluetoothAdapter != null)
		{
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	
			if (pairedDevices.size() > 0) 
			{
				//find the controller device
				for (BluetoothDevice device : pairedDevices) 
				{					
					String name = device.getName();
					
					if("spp demo".equalsIgnoreCase(name))
					{
						broadcastLog("removing paired device: " + name);
						unpairDevice(device);
					}					 
				}
			}
		}
	}
	
	/**
	 * Counts bonded devices whose name matches, ignoring case; for example two bonded devices
	 * named "spp demo" give 2.
	 */
	private static int getNumBondedDevices()
	{
		int num = 0;
		
		if(mBluetoothAdapter == null)
			return num;
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	
		for (BluetoothDevice device : pairedDevices)
		{
			String name = device.getName();
			if("spp demo".equalsIgnoreCase(name))
			{
				num++;
			}
		}
		
		return num;
	}
	
	// removeBond is a hidden API, so it is called through reflection
	private static void unpairDevice(BluetoothDevice device) 
	{
	    try 
	    {
			// Any failure, whether lookup, access or the call itself, is caught and logged, and
			// the bond stays as it was.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		}
	    catch (Exception e)
	    {
	    	Log.e(LOGBGSERVICE, e.getMessage());
	    }
	}
	
	/**
	 * Builds a newline-separated debug string and skips axis events; the result is empty when
	 * every event is an axis event.
	 */
	public static String EventsToStr(ArrayList<ControllerEvent> events)
	{
		//log for debugging
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < events.size(); i++)
		{
			final String n = events.get(i).getCode().name();
			final String act = events.get(i).getAction().name();
			final String v = Float.toString(events.get(i).getValue());
			
			ControllerEvent.CommonCodes c = events.get(i).getCode();
			
			//dont log axis, will fill up the adb log
			if(c == ControllerEvent.CommonCodes.AXIS_X || c == ControllerEvent.CommonCodes.AXIS_Y || c == ControllerEvent.CommonCodes.AXIS_Z)
			{
				continue;
			}
					
    		sb.append("event: " + n + " action: " + act + " value: " + v);
    		
			if(i != events.size()-1)
				sb.append("\n");
		}
	
		return sb.toString();
	}
	
	/**
	 * Delegates to mDevice, which updates its axis and button state while it parses.
	 */
	public static ArrayList<ControllerEvent> ParseControllerData(byte[] bData, int numBytes)
	{
		return mDevice.ParseControllerData(bData, numBytes);
	}
	
	public static boolean isConnected()
	{
		return mIsConnected;
	}
	
    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * @param socket  The BluetoothSocket on which the connection was made
     * @param device  The BluetoothDevice that has been connected
     */
    private static synchronized void connected(BluetoothSocket socket, BluetoothDevice device) 
    {     	
    	// mIsConnected must be true before startStepTimer, which returns early otherwise.
    	// Synchronized on the class, so two connect threads finishing together run this one after
    	// the other.
    	mIsConnected = true;
    	mDevice.setConnected(true);
    	mDevice.setId(device.getAddress());
    	
    	// Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // This is how the timer starts when a connection completes while a client is already
        // bound.
        startStepTimer();  
    }
	
    private static void stopDebugTimer()
    {
    	if(mDebugTimer != null)
    	{
	    	mDebugTimer.cancel();
	    	mDebugTimer = null;
    	}
    }

    /**
     * Runs only while connected and no timer exists, so calls from onBind, onRebind and
     * connected() never create a second timer. Each start uses a fresh StepFilter, so filter
     * history does not carry over.
     */
    static private void startStepTimer() 
	{		
    	if(isConnected())
    	{
			if(mStepTimer == null)
			{
		    	mStepTimer = new Timer();
		    	
		    	mStepFilter = new StepFilter();
		    	
		    	mStepCallback = new StepCallback();
		    
				mStepFilter.setStepCallback(mStepCallback);
			
			    // Timer running at ~20 Hz
			    TimerTask writeTask = new TimerTask() 
			    {
			        @Override
			        public void run() 
			        {   	        	
			           // Reads the latest axes that ParseControllerData stored, on the timer's own
			           // thread.
			           float x = mDevice.getAxisX();
			           float y = mDevice.getAxisY();
			           float z = mDevice.getAxisZ();
		        	   
		        	   mStepFilter.addAccel(x, y, z);	
		        	   
		        	   mCurrentIntensity = mStepFilter.getIntensity();
		        	   
		        	   // Only a change is broadcast: going from 2 to 3 sends one INTENSITY event
		        	   // with value 3, and staying at 3 sends nothing more.
		        	   if(mCurrentIntensity != mLastIntensity)
		        	   {
		        		   ArrayList<ControllerEvent> results = new ArrayList<ControllerEvent>();
		        		   results.add(new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.INTENSITY, mCurrentIntensity));
		        		   broadcastEvents(results);
		        		   
		        		   mLastIntensity = mCurrentIntensity;
		        	   }
			           	            
			        }
			    };
			    
			    // First run after 1000 ms, then every 50 ms, which is about 20 per second;
			    // fixed-rate scheduling runs late executions back to back to catch up.
			    mStepTimer.scheduleAtFixedRate(writeTask, 1 * 1000, 50);
			}
    	}    	

	}
	
	/**
	 * Clears the timer and filter so the next startStepTimer builds new ones.
	 */
	static private void stopStepTimer()
	{
		if(mStepTimer != null)
		{
			mStepTimer.cancel();
			mStepTimer = null;
			mStepFilter = null;
		}
	}
    
    private static Handler mDeviceMessageHandler;

    /**
     * Runs on the main thread; it turns raw reads into events and connection notices into
     * broadcasts.
     */
    private static class DeviceHandler extends Handler 
    {      
        @Override
        public void handleMessage(Message msg) 
        {          	
            switch(msg.what)
            {
	            case DEV_READ:
					// The buffer is a copy of the ConnectedThread's 1024-byte array; only the first
					// arg1 bytes are valid.
					byte[] readBuf = (byte[])msg.obj;
					int len = msg.arg1;
					
					ArrayList<ControllerEvent> events = ControllerService.ParseControllerData(readBuf, len);
					
					final String eventstr = EventsToStr(events);
					
					// Empty parse results are neither logged nor broadcast.
					if(events.size() > 0)
					{
						if(!(eventstr.equalsIgnoreCase("")))
						{
							ControllerService.debugLog(eventstr);
						}
						
						ControllerService.broadcastEvents(events);
					}

	               	break;
	           	// Posted by ConnectedThread as soon as its run loop starts.
	           	case DEV_CONNECTED:
	           		
					ControllerService.broadcastConnectionChange(true);	
	               	break;
	           	case DEV_DISCONNECTED:
					ControllerService.broadcastConnectionChange(false);
	            	break;	           
            } //switch
        } // handleMessage()
    }; // class DeviceHandler

    
	
	/**
	 * Set as the StepFilter callback; each step becomes a STEP down event with value 1.0.
	 */
	private static class StepCallback implements IStepCallback
	{
		@Override
		public void didStep() 
		{
			debugLog("step trigger");
			ArrayList<ControllerEvent> results = new ArrayList<ControllerEvent>();
   		                  
			//broadcast the step
			results.add(new ControllerEvent(ControllerEvent.Action.ACTION_DOWN, ControllerEvent.CommonCodes.STEP, 1.0f));
			
			broadcastEvents(results);
		}
	};
	
	///////////////////////////////////////CONNECTION CODE////////////////////////////////
	
	/**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private static class ConnectedThread extends Thread 
    {
        /**
         * All three belong to this thread; resetConnection closes them.
         */
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * If getting a stream throws, the exception is swallowed and that stream stays null.
         */
        public ConnectedThread(BluetoothSocket socket) 
        {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects
            // because member streams are final
            try 
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } 
            catch (IOException e) 
            { 
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() 
        {
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes; // bytes returned from read()

            // Keep listening to the InputStream until an exception occurs
            mDeviceMessageHandler.obtainMessage(DEV_CONNECTED).sendToTarget();
            
            // The loop ends when the flag is cleared, when the stream ends, or when read throws,
            // as it does when onDestroy closes the socket.
            while (mConnectedThreadShouldContinue) 
            {
                try 
                {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // At end of stream read returns -1: the controller has closed the link.
                    if (bytes < 0)
                        break;
                   
                    // Each message carries its own copy, so the next read cannot overwrite it.
                    mDeviceMessageHandler.obtainMessage(DEV_READ, bytes, -1, buffer.clone()).sendToTarget();      
                } 
                catch (IOException e) 
                {
                    break;
                }
            } // while
            
            // Connection state is cleared before DEV_DISCONNECTED is posted, so the handler and
            // binder already see the device as disconnected.
            resetConnection();
            
            mIsConnected = false;
            mDevice.setConnected(false);
            mDeviceMessageHandler.obtainMessage(DEV_DISCONNECTED).sendToTarget();
        }
        
        /**
         * Closes each resource in its own try, so one failure does not stop the others; it can run
         * twice, once from onDestroy and once when run ends.
         */
        private void resetConnection() 
        {
            if (mmInStream != null) 
            {
                try 
                {
                	mmInStream.close();} 
                catch (Exception e) 
                {
                }             
            }

            if (mmOutStream != null) 
            {
                try{
                	mmOutStream.close();} 
                catch (Exception e) 
                {
                }
       
            }

            if (mmSocket != null) 
            {
                try 
                {
                    mmSocket.close();
                } 
                catch (Exception e) 
                {
                }
            }    
        }
        
    }

    
    /**
     * The constructor runs on the caller's thread to cancel discovery and create the socket; run
     * then makes the blocking connect on this thread.
     */
    private static class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
     
        public ConnectThread(BluetoothDevice device) 
        {
            // Use a temporary object that is later assigned to mmSocket,
            // because mmSocket is final
            BluetoothSocket tmp = null;
            mmDevice = device;

            // Cancel any discovery as it will slow down the connection
            mBluetoothAdapter.cancelDiscovery();

            try 
            {
            	broadcastLog("creating rfcomm socket...");
            	
                tmp = device.createRfcommSocketToServiceRecord(DEV_UUID);
            } 
            catch (IOException e) 
            { 
            	broadcastLog("could not create socket");
            }
            // Stays null when socket creation failed; run then only reports the end of discovery.
            mmSocket = tmp;
        }
     
        public void run() 
        {
            // A null socket means creation failed; clients only get the discovery-finished status.
            if (mmSocket == null)
            {
            	broadcastDiscoverStatus(DISCOVER_FINISHED);
            	return;
            }
            
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            try 
            {
            	broadcastLog("connecting to socket...");
            	
                mmSocket.connect();
            } 
            catch (IOException connectException) 
            {
            	// Unable to connect; close the socket and get out
            	connectException.printStackTrace();
            	
            	try 
            	{
            		broadcastLog("not able to connect to device: " + connectException);
            		mmSocket.close();
            		
            		// Runs only if close succeeds, so a failed close also skips the
            		// discovery-finished status.
            		broadcastDiscoverStatus(DISCOVER_FINISHED);
            	}
            	catch (IOException closeException) 
            	{ 
            		closeException.printStackTrace();
            	}
     
            	return;
            }
     
            broadcastLog("connected");
            
            // Do work to manage the connection (in a separate thread)
            connected(mmSocket, mmDevice);
            
        }
    }
}
