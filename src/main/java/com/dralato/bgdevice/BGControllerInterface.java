/*
 * Keeps one shared instance that binds to the controller service over its AIDL interface,
 * registers a callback, and relays each service event onward. Events go either to the Unity object
 * as string messages (when no app callback is set) or to an IBGDeviceCallback through a Handler.
 * The last axis and battery values are cached between events. The requested discovery mode drives
 * one of two timers: a scan loop every 15 s or a bonded-device loop every 10 s. A connection
 * change stops both loops, and a disconnect restarts the one for the requested mode. An inst
 * overload with arguments must run before inst() returns non-null, and StartControllerService must
 * bind before queries return service values.
 */
package com.dralato.bgdevice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dralato.sdk.internal.BGUnity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every instance method reaches its state through inst() or mInterface, so all calls act on the
 * single object created by the inst overloads.
 */
public class BGControllerInterface
{
    //enumerated list of discovery modes.  auto discovery is initiated from a timer.
    public enum DiscoveryMode { NOT_SET, NONE, DISCOVERY_SCAN, CONNECT_PAIRED }
	
    //global log string for debugging
    public static final String LOGBGINTERFACE = "BGInterface";
    /**
     * Action string used to build the explicit intent for both binding and stopping the service.
     */
    public static final String CONTROLLERSERVICE = "com.dralato.bgdevice.CONTROLLER_SERVICE";
    /**
     * Name of the Unity object every unitySendMessage call targets; the second argument
     * ("devButton", "devAxis", and so on) selects the handler there.
     */
    public static final String UNITYOBJ = "BGController";

    /**
     * Set only by the inst overloads that take arguments; inst() returns null until one of them
     * has run.
     */
    private static BGControllerInterface mInterface;

    /**
     * Last known axis values, starting at zero; getAxis reads these instead of asking the service.
     * On the Unity route they are written on the binder thread, and on the app route inside the
     * posted Runnable on the handler's thread.
     */
    private float xAxisValue = 0.0f, yAxisValue = 0.0f, zAxisValue = 0.0f;
    /**
     * -1 means no report yet. These values are only updated on the app-callback route, so
     * getBatteryInfo stays at -1 when events go to Unity.
     */
    private float battMotion = -1.0f, battLeft = -1.0f, battRight = -1.0f;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each query method
     * checks it and returns its default while it is null.
     */
    private IControllerService mService = null;
    /**
     * Lets UnbindControllerService skip unbindService when no bind succeeded, since unbinding an
     * unregistered connection throws IllegalArgumentException.
     */
    private boolean mBound = false;     //is client bound to service?
    /**
     * Non-null only while the scan loop is scheduled; the start and stop methods use null as the
     * "not running" test, so at most one scan timer exists.
     */
    private Timer mScanAutoConnectTimer;
    /**
     * Same null-means-stopped rule as the scan timer, for the bonded-device loop.
     */
    private Timer mBondedAutoConnectTimer;

    /**
     * Created in inst(Context, IBGDeviceCallback) on the calling thread's Looper; every
     * app-callback delivery is posted here so the app sees it on that thread.
     */
    private Handler mAppHandler;

    /**
     * Registered with the service in onServiceConnected; its methods run on binder threads, and
     * each checks mAppCallback at call time to pick the Unity route or the app route.
     */
    private IControllerServiceCallback mCallback = new IControllerServiceCallback.Stub() {
        @Override
        public void onServiceMessage(String s) throws RemoteException {
            if (inst().mAppCallback == null) {
                BGUnity.unitySendMessage(UNITYOBJ, "devicelog", s);
            } else {
                serviceMessage(s);
            }
        }
        @Override
        public void onConnection(boolean isConnected) throws RemoteException {
            if (inst().mAppCallback == null) {
                if (isConnected) {
                    BGUnity.unitySendMessage(UNITYOBJ, "devConnection", "1");
                }
                else {
                    BGUnity.unitySendMessage(UNITYOBJ, "devConnection", "0");
                }
            } else {
                // Copied into a final local so the anonymous Runnable can capture it.
                final boolean finalIsConnected = isConnected;
                inst().mAppHandler.post(new Runnable() {
                    @Override
                    // This gets executed on the app handler's thread.
                    public void run()
                    {
                        inst().mAppCallback.onConnection(finalIsConnected);
                    }
                });
            }

            // Stop looking for new devices
            mIsTryingToConnect = false;

            // Stop auto connect; a disconnect starts it again for the requested mode
            StopAutoConnectBondedDevice();
            StopAutoConnectScanDevices();
            // With NONE or NOT_SET requested, updateDiscoveryMode starts nothing, so no loop
            // resumes after the disconnect.
            if (!isConnected) updateDiscoveryMode();
		}

        @Override
        public void onDiscoverStatus(String s) throws RemoteException {
			// Only the exact string "finished" is acted on; clearing the flag lets the next timer
			// tick start a new scan or connect attempt.
			if (s.equals("finished")) {
                serviceMessage("discovery finished, no longer trying to connect");
				mIsTryingToConnect = false;
			}
        }

        @Override
        public void onEvent(final ControllerEvent event) throws RemoteException {
            if (inst().mAppCallback == null) {
                // Built from the cached axis fields, updated first from this event.
                if (event.getCode() == ControllerEvent.CommonCodes.AXIS_X) xAxisValue = event.getValue();
                if (event.getCode() == ControllerEvent.CommonCodes.AXIS_Y) yAxisValue = event.getValue();
                if (event.getCode() == ControllerEvent.CommonCodes.AXIS_Z) zAxisValue = event.getValue();
                // Built for every event but only sent for axis codes; for example, x=0.5, y=0,
                // z=-1 gives "0.5,0.0,-1.0".
                final String axisStr = Float.toString(getAxis(1)) + "," + Float.toString(getAxis(2)) + "," + Float.toString(getAxis(3));
                switch (event.getCode())
                {
                    // Button messages are "pressed,index": "1,1" on ACTION_DOWN and "0,1" on
                    // ACTION_UP. Other actions send nothing, and two event codes map to each
                    // index.
                    case BUTTON_1:
					case A_BUTTON:
                        if (event.getAction() == ControllerEvent.Action.ACTION_DOWN) {
                            BGUnity.unitySendMessage(UNITYOBJ, "devButton", "1,1");
                        } else if (event.getAction() == ControllerEvent.Action.ACTION_UP) {
                            BGUnity.unitySendMessage(UNITYOBJ, "devButton", "0,1");
                        }
                        break;
                    case BUTTON_2:
					case B_BUTTON:
                        if (event.getAction() == ControllerEvent.Action.ACTION_DOWN) {
                            BGUnity.unitySendMessage(UNITYOBJ, "devButton", "1,2");
                        } else if (event.getAction() == ControllerEvent.Action.ACTION_UP) {
                            BGUnity.unitySendMessage(UNITYOBJ, "devButton", "0,2");
                        }
                        break;
                    case BUTTON_3:
					case X_BUTTON:
                        if (event.getAction() == ControllerEvent.Action.ACTION_DOWN) {
                            BGUnity.unitySendMessage(UNITYOBJ, "devButton", "1,3");
                        } else if (event.getAction() == ControllerEvent.Action.ACTION_UP) {
                            BGUnity.unitySendMessage(UNITYOBJ, "devButton", "0,3");
                        }
                        break;
                    case BUTTON_4:
					case Y_BUTTON:
                        if (event.getAction() == ControllerEvent.Action.ACTION_DOWN) {
                            BGUnity.unitySendMessage(UNITYOBJ, "devButton", "1,4");
                        } else if (event.getAction() == ControllerEvent.Action.ACTION_UP) {
                            BGUnity.unitySendMessage(UNITYOBJ, "devButton", "0,4");
                        }
                        break;
                    // All three axis codes send the same full triple, so Unity always receives x,
                    // y and z together.
                    case AXIS_X:
                        BGUnity.unitySendMessage(UNITYOBJ, "devAxis", axisStr);
                        break;
                    case AXIS_Y:
                        BGUnity.unitySendMessage(UNITYOBJ, "devAxis", axisStr);
                        break;
                    case AXIS_Z:
                        BGUnity.unitySendMessage(UNITYOBJ, "devAxis", axisStr);
                        break;
                    // Step and intensity values are sent as float strings, such as 3.0 becoming
                    // "3.0". Battery codes are not forwarded on this route.
                    case STEP:
                        BGUnity.unitySendMessage(UNITYOBJ, "devStep", Float.toString(event.getValue()));
                        break;
                    case INTENSITY:
                        BGUnity.unitySendMessage(UNITYOBJ, "devIntensity", Float.toString(event.getValue()));
                        break;
                }
            } else {
                // deliver events to the app callback through the app handler
                switch (event.getCode())
                {
                    case BUTTON_1:
					case A_BUTTON:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (event.getAction() == ControllerEvent.Action.ACTION_DOWN) {
                                    inst().mAppCallback.onButton(true, 1);
                                } else if (event.getAction() == ControllerEvent.Action.ACTION_UP) {
                                    inst().mAppCallback.onButton(false, 1);
                                }
                            }
                        });
                        break;
                    case BUTTON_2:
					case B_BUTTON:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (event.getAction() == ControllerEvent.Action.ACTION_DOWN) {
                                    inst().mAppCallback.onButton(true, 2);
                                } else if (event.getAction() == ControllerEvent.Action.ACTION_UP) {
                                    inst().mAppCallback.onButton(false, 2);
                                }
                            }
                        });
                        break;
                    case BUTTON_3:
					case X_BUTTON:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (event.getAction() == ControllerEvent.Action.ACTION_DOWN) {
                                    inst().mAppCallback.onButton(true, 3);
                                } else if (event.getAction() == ControllerEvent.Action.ACTION_UP) {
                                    inst().mAppCallback.onButton(false, 3);
                                }
                            }
                        });
                        break;
                    case BUTTON_4:
					case Y_BUTTON:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (event.getAction() == ControllerEvent.Action.ACTION_DOWN) {
                                    inst().mAppCallback.onButton(true, 4);
                                } else if (event.getAction() == ControllerEvent.Action.ACTION_UP) {
                                    inst().mAppCallback.onButton(false, 4);
                                }
                            }
                        });
                        break;
                    case AXIS_X:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                BGControllerInterface bgi = BGControllerInterface.inst();
                                // The axis cache is updated on the handler thread, so the reported
                                // triple carries the previous values of the other two axes. For
                                // example, x=0.2 followed by y=0.4 reports onAxis(0.2, 0.4, 0.0).
                                bgi.xAxisValue = event.getValue();
                                bgi.mAppCallback.onAxis(bgi.xAxisValue, bgi.yAxisValue, bgi.zAxisValue);
                            }
                        });
                        break;
                    case AXIS_Y:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                BGControllerInterface bgi = BGControllerInterface.inst();
                                bgi.yAxisValue = event.getValue();
                                bgi.mAppCallback.onAxis(bgi.xAxisValue, bgi.yAxisValue, bgi.zAxisValue);
                            }
                        });
                        break;
                    case AXIS_Z:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                BGControllerInterface bgi = BGControllerInterface.inst();
                                bgi.zAxisValue = event.getValue();
                                bgi.mAppCallback.onAxis(bgi.xAxisValue, bgi.yAxisValue, bgi.zAxisValue);
                            }
                        });
                        break;
                    case STEP:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                inst().mAppCallback.onStep(event.getValue());
                            }
                        });
                        break;
                    case INTENSITY:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                // The cast truncates toward zero, so an intensity of 7.9 is
                                // reported as 7.
                                inst().mAppCallback.onIntensity((int)event.getValue());
                            }
                        });
                        break;
                    // Only BATT_LEG triggers onBattery, passing all three cached levels.
                    case BATT_LEG:
                        inst().mAppHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                BGControllerInterface bgi = BGControllerInterface.inst();
                                bgi.battMotion = event.getValue();
                                inst().mAppCallback.onBattery(bgi.battMotion, bgi.battLeft, bgi.battRight);
                            }
                        });
                        break;
                    case BATT_LEFT:
                        // Stored directly on the binder thread with no callback; the value reaches
                        // the app only with the next BATT_LEG report.
                        inst().battLeft = event.getValue();
                        break;
                    case BATT_RIGHT:
                        inst().battRight = event.getValue();
                        break;
                }
            }
        }
    };

    /**
     * Bound through bindService in StartControllerService; the system calls these methods when the
     * service connects or drops.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            inst().mService = IControllerService.Stub.asInterface(service);
            // Marked bound before registering the callback, so UnbindControllerService still
            // unbinds even if registration throws.
            inst().mBound = true;

            try {
                // Registration comes before updateDiscoveryMode, so a connection started by the
                // auto-connect loop reports back through mCallback.
                inst().mService.registerCallback(mCallback);
                inst().mService.saySomething("testing dana");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // auto-connect to device if previous state indicates
            updateDiscoveryMode();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
			inst().mService = null;
			// The timers are not stopped here. A running bonded loop then sees GetNumBondedDevices
			// return 0 and logs "no paired devices" every tick, while the scan loop's ScanDevices
			// call does nothing.
			inst().mBound = false;
        }
    };

    /**
     * Defaults to NOT_SET, which updateDiscoveryMode's switch ignores, so no loop runs until a
     * mode is chosen.
     */
    DiscoveryMode requestedDiscoveryMode = DiscoveryMode.NOT_SET;
    private Context mContext = null;
	/**
	 * Null selects the Unity route in every relay method.
	 */
	private IBGDeviceCallback mAppCallback = null;
    /**
     * Set once a scan or bonded-connect request returns without error. Both timer tasks skip new
     * requests while it is true, so a slow attempt is not reissued on every tick.
     */
    private boolean mIsTryingToConnect = false;

    private BGControllerInterface() {}
	
    /**
     * Returns null until inst(Activity) or inst(Context, IBGDeviceCallback) has run.
     */
    public static BGControllerInterface inst() { return mInterface; }
    /**
     * Stores the application context and clears any app callback, which switches all relays to the
     * Unity route; mAppHandler is left unchanged.
     */
    public static BGControllerInterface inst(Activity act) {
        if (mInterface ==  null) { mInterface = new BGControllerInterface(); }
        mInterface.mContext = act.getApplicationContext();
		mInterface.mAppCallback = null;
        return mInterface;
    }
    /**
     * Creates a new Handler on the calling thread's Looper on every call, and that thread must
     * have a Looper. A null cb still selects the Unity route.
     */
    public static BGControllerInterface inst(Context context, IBGDeviceCallback cb) {
        if (mInterface ==  null) { mInterface = new BGControllerInterface(); }
        mInterface.mContext = context;
        mInterface.mAppHandler = new Handler();
		mInterface.mAppCallback = cb;
        return mInterface;
    }

    /**
     * A non-null callback is delivered by posting to mAppHandler, which only inst(Context,
     * IBGDeviceCallback) creates.
     */
    public void setCallback(IBGDeviceCallback cb) {
		mInterface.mAppCallback = cb;
	}

    /**
     * Asks the service directly; returns false when unbound or when the remote call throws.
     */
    public boolean isConnected() {
        boolean isconnect = false;
        if (inst().mService != null) {
            try {
                isconnect = inst().mService.isConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return isconnect;
    }

    /**
     * Ids 1, 2 and 3 map to x, y and z; any other id returns 0.0. Reads the cache, not the
     * service.
     */
    public float getAxis(int id) {
        float res = 0.0f;
        switch (id) {
            case 1:
                res = xAxisValue;
                break;
            case 2:
                res = yAxisValue;
                break;
            case 3:
                res = zAxisValue;
                break;
        }
        return res;
    }

    /**
     * Queried live from the service; false when unbound or when the call fails.
     */
    public boolean getButton(int id) {
        boolean buttonValue = false;
        if (inst().mService != null) {
            try {
                buttonValue = inst().mService.getButton(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return buttonValue;
    }

    /**
     * Returns 0 when unbound or when the remote call fails.
     */
    public int getIntensity() {
        int intensityValue = 0;
        if (inst().mService != null) {
            try {
                intensityValue = inst().mService.getIntensity();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return intensityValue;
    }

    /**
     * Returns a new list each call, ordered motion, left, right; a -1 entry means no report has
     * arrived for that part.
     */
    public List<Float> getBatteryInfo() {
        List<Float> binfo = new ArrayList<>();
        binfo.add(battMotion); binfo.add(battLeft); binfo.add(battRight);
        return binfo;
    }

    /**
     * Defaults to 1.0, so an unbound service reads as not low. A level of -1 from the service is
     * treated as unknown, so it also reads as not low. Otherwise the threshold is strict: 0.25 is
     * low, but 0.3 is not.
     */
    public boolean isBatteryLow() {
        float level = 1.0f;
        if (inst().mService != null) {
            try {
                level = inst().mService.getBatteryMotion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return (level != -1.0f && level < 0.3f);
    }

    /**
     * Called from binder threads and timer threads; static, so it reaches the state only through
     * inst().
     */
    private static void serviceMessage(String s) {
        final String copy_s = s;
        // The Unity route has no app handler or callback; its lines go to Unity as "devicelog".
        if (inst().mAppCallback == null) {
            BGUnity.unitySendMessage(UNITYOBJ, "devicelog", copy_s);
            return;
        }
        // Posted so the app's onServiceMessage runs on the handler thread rather than the
        // caller's.
        inst().mAppHandler.post(new Runnable() {
            @Override
            public void run()
            {
                inst().mAppCallback.onServiceMessage(copy_s);
            }
        });
    }

    /*  Start service based on Intent to be controlled */
    public void StartControllerService()
    {
        // The action names the service; the package makes the intent explicit, as bindService needs.
        Intent intent = new Intent(CONTROLLERSERVICE).setPackage(inst().mContext.getPackageName());
        try {
            // BIND_AUTO_CREATE creates the service if needed. The binder arrives later through
            // mConnection.onServiceConnected, and the boolean result of bindService is not
            // checked.
            inst().mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*  Stop service based on Intent to be controlled */
    public void StopControllerService()
    {
        // Unbinding first unregisters the callback and stops both timers before the service is
        // asked to stop.
        UnbindControllerService();
	
        try {
            Log.d(LOGBGINTERFACE, "try stopping service...");
            Intent intent = new Intent(CONTROLLERSERVICE).setPackage(inst().mContext.getPackageName());
            inst().mContext.stopService(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void UnbindControllerService() {
        if (inst().mBound) {
            if (inst().mService != null) {
                StopAutoConnectBondedDevice();
                StopAutoConnectScanDevices();
                try {
                    inst().mService.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Runs even when mService is null, so a binding whose service dropped is still
            // released.
            mInterface.mContext.unbindService(mConnection);
            mInterface.mBound = false;
        }
    }

    /**
     * Setting the same mode again does nothing, so repeated calls do not restart timers.
     */
    public void setDiscoveryMode(DiscoveryMode mode) {
        if (mode != requestedDiscoveryMode) {
            requestedDiscoveryMode = mode;
            updateDiscoveryMode();
        }
    }

    /**
     * Each mode stops the other loop before starting its own, so at most one loop runs; NOT_SET
     * changes nothing, and nothing happens while mService is null.
     */
    private void updateDiscoveryMode() {
        if (inst().mService != null) {
            switch (requestedDiscoveryMode) {

                case NONE:
                    StopAutoConnectBondedDevice();
                    StopAutoConnectScanDevices();
                    break;

                case DISCOVERY_SCAN:
                    StopAutoConnectBondedDevice();
                    AutoConnectScanDevices();
                    break;

                case CONNECT_PAIRED:
                    StopAutoConnectScanDevices();
                    AutoConnectBondedDevice();

                    break;
            }
        }
    }

    /**
     * Synchronized with StopAutoConnectBondedDevice, because start and stop can be called from
     * binder threads and caller threads on the same timer field.
     */
    private synchronized void AutoConnectBondedDevice() {
        if (mBondedAutoConnectTimer == null) {
            TimerTask t = new TimerTask() {

                @Override
                public void run() {

                    // if we're not yet connected, let's look for a bonded device.
                    if (!mInterface.isConnected()) {

                        // On each unconnected tick, if bonded devices exist and no attempt is
                        // pending, a connect request is sent; otherwise the flag is cleared and
                        // the lack of devices is logged.
                        if (mInterface.GetNumBondedDevices() > 0) {
                            if (!mInterface.mIsTryingToConnect) {
                                serviceMessage("attempt connecting to bonded");
                                mInterface.ConnectBondedDevice();
                            }
                        } else {
                            mInterface.mIsTryingToConnect = false;
                            serviceMessage("autoconnect bonded: no paired devices");
                        }
                    }
                }
            };

            mBondedAutoConnectTimer = new Timer();
            // The first tick runs at once (delay 0) and then every 10000 ms on the Timer's own
            // background thread, so the service calls and serviceMessage run there.
            mBondedAutoConnectTimer.scheduleAtFixedRate(t, 0, 10000);
        }
    }

    private synchronized void StopAutoConnectBondedDevice() {
        if (mBondedAutoConnectTimer != null) {
            mBondedAutoConnectTimer.cancel();
            // Purge drops the cancelled tasks from the timer's queue; the field is then nulled so
            // a later start creates a new Timer, since a cancelled one cannot be reused.
            mBondedAutoConnectTimer.purge();
            mBondedAutoConnectTimer = null;
        }

        // Asks the service to stop scanning on every call, even when no timer was running.
        try { inst().mService.stopDeviceScan(); } catch (RemoteException e) { e.printStackTrace(); }
    }

    public void ConnectBondedDevice() {
        if (inst().mService != null) {
            try {
                inst().mService.connectToBondedDevice();
                // The flag is set only after the remote call returns without throwing.
                mIsTryingToConnect = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the service is unbound; a remote failure is only printed.
     */
    public void ClearBondedDevice() {
        if (inst().mService != null) {
            try {
                inst().mService.clearBondedDevice();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when unbound or when the call fails, which the bonded loop treats the same as
     * having no paired devices.
     */
    public int GetNumBondedDevices() {
        int i = 0;
        if (inst().mService != null) {
            try {
                i = inst().mService.getNumBondedDevices();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return i;
    }

    /**
     * Returns an empty string when unbound or when the call fails.
     */
    public String GetUniqueId() {
        String s = "";
        if (inst().mService != null) {
            try {
                s = inst().mService.getUniqueId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /* Start a timer that will continually look for new devices around the app */
    private synchronized void AutoConnectScanDevices() {
        if (mScanAutoConnectTimer == null) {
            TimerTask t = new TimerTask() {

                @Override
                public void run() {

                    // if we're not yet connected, let's look for a BG device.
                    if (!mInterface.isConnected()) {

                        // A scan starts only when unconnected with no attempt pending; the flag is
                        // cleared by onConnection, by a "finished" discovery status, or by a tick
                        // that finds the device connected.
                        if (!mInterface.mIsTryingToConnect) {
                            serviceMessage("autoconnect: scanning for bg device");
                            mInterface.ScanDevices();
                        }
                    } else {
                        mInterface.mIsTryingToConnect = false;
                    }
                }
            };

            mScanAutoConnectTimer = new Timer();
            // The first tick runs at once and then every 15000 ms.
            mScanAutoConnectTimer.scheduleAtFixedRate(t, 0, 15000);
        }

    }

    private synchronized void StopAutoConnectScanDevices() {
        if (mScanAutoConnectTimer != null) {
            mScanAutoConnectTimer.cancel();
            mScanAutoConnectTimer.purge();
            mScanAutoConnectTimer = null;
        }

        // Stops any scan on the service side even when no timer was running.
        try { inst().mService.stopDeviceScan(); } catch (RemoteException e) { e.printStackTrace(); }
    }

    public void ScanDevices() {
        if (inst().mService != null) {
            try {
                inst().mService.startDeviceScan();
                // Marks a scan as pending so the scan loop waits for it to finish or connect.
                mIsTryingToConnect = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
	
}
