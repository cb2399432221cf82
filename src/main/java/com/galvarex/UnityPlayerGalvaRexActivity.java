/*
 * Hosts the Unity player inside a ViewFlipper and bridges GreenThrottle game controller input,
 * push notification registration, network state and expansion file paths to the Unity engine.
 * onCreate stores the activity in a static singleton, wraps Unity's view and binds an inner
 * GreenThrottleService subclass, and onDestroy unbinds it. That subclass's callbacks pass through
 * cutscene filtering and code mapping, then go to the Unity object GAME_OBJECT_NAME as
 * comma-joined or concatenated string messages. Static methods act on the stored singleton and do
 * nothing before onCreate has run. An accelerometer switch uses reflection to unregister Unity's
 * sensor listener, and it is applied again on each resume.
 */
package com.galvarex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.Cache;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.greenthrottle.gcs.api.ControllerEvent;
import com.greenthrottle.unifier.ControllerPlayer;
import com.greenthrottle.unifier.GreenThrottleService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

public class UnityPlayerGalvaRexActivity extends UnityPlayerNativeActivity
{
    /**
     * Method names invoked on GAME_OBJECT_NAME through UnitySendMessage, one for each kind of
     * message sent below.
     */
    private static final String controllerEvent = "controller_Event";
    private static final String analogEvent = "analog_Event";
    private static final String ButtonPress = "set_Button";
    private static final String ButtonRelease = "clear_Button";
    private static final String serviceEvent = "service_Event";
    
    /**
     * Appended after the player number in a controller_Event payload, so player 2 connecting sends
     * "2XC".
     */
    private static final String CONTROLLER_CONNECTED = "XC";
    private static final String CONTROLLER_DISCONNECTED = "XD";
    
    /**
     * Button codes appended after the player number in set_Button and clear_Button payloads, so
     * player 1 pressing A sends "1A".
     */
    private static final String BUTTON_A = "A";
    private static final String BUTTON_B = "B";
    private static final String BUTTON_X = "X";
    private static final String BUTTON_Y = "Y";
    private static final String BUTTON_START = "ST";
    private static final String BUTTON_BACK = "SEL";
    private static final String BUTTON_L1 = "L1";
    private static final String BUTTON_L2 = "L2";
    private static final String BUTTON_L3 = "L3";
    private static final String BUTTON_R1 = "R1";
    private static final String BUTTON_R2 = "R2";
    private static final String BUTTON_R3 = "R3";
    private static final String BUTTON_GREENTHROTTLE = "GT";
    
    private static final String DIRECTION_UP = "U";
    private static final String DIRECTION_RIGHT = "R";
    private static final String DIRECTION_DOWN = "D";
    private static final String DIRECTION_LEFT = "L";

    /**
     * Codes for an analog stick reported as a d-pad direction, sent the same way as button codes.
     */
    private static final String DIRECTION_LEFT_ANALOG_UP = "LAU";
    private static final String DIRECTION_LEFT_ANALOG_RIGHT = "LAR";
    private static final String DIRECTION_LEFT_ANALOG_DOWN = "LAD";
    private static final String DIRECTION_LEFT_ANALOG_LEFT = "LAL";
    
    private static final String DIRECTION_RIGHT_ANALOG_UP = "RAU";
    private static final String DIRECTION_RIGHT_ANALOG_RIGHT = "RAR";
    private static final String DIRECTION_RIGHT_ANALOG_DOWN = "RAD";
    private static final String DIRECTION_RIGHT_ANALOG_LEFT = "RAL";

    /**
     * Codes placed in the second field of an analog_Event payload; the stick codes carry an x and
     * a y value, the trigger codes only x.
     */
    private static final String LEFT_ANALOG = "LA";
    private static final String RIGHT_ANALOG = "RA";

    private static final String L2_ANALOG = "L2A";
    private static final String R2_ANALOG = "R2A";
    
    /**
     * Receiver of every controller and service message sent by this activity.
     */
    private static String GAME_OBJECT_NAME = "GreenThrottleSingleton";
    
    /**
     * The ViewFlipper that becomes the content view; its first child is a RelativeLayout holding
     * Unity's view.
     */
    private ViewFlipper root_view = null;
    private View playerView = null;
    private GLSurfaceView surfView = null;
    /**
     * Holds at most one web view at a time; set only by StartWebView.
     */
    private MabWebView webView = null;
    
    /**
     * singleton reference
     */
    private static UnityPlayerGalvaRexActivity sInstance = null;

    /**
     * Absolute paths of the APK expansion files, or "" when a file is absent or the package info
     * lookup failed.
     */
    protected String main_expansion_path = "";
    protected String patch_expansion_path = "";
    
    private GoogleCloudMessaging gcm = null;
    private String sender_id = null;  // The gcm project unique id, the gcm_sender_id resource
    /**
     * When true, Unity's accelerometer listener is removed in onCreate and again on every resume.
     */
    private boolean shouldKillAccelerometer = false;
    /**
     * While true, analog events are dropped and button events are filtered in
     * controllerButtonEvent.
     */
    private boolean inCutscene = false;
    /**
     *Green throttle service reference
     */
    private GalvaRexGreenThrottleService service = null;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The singleton is set first so that getInstance() below and the static bridge methods
        // find this activity.
        sInstance = this;
        sender_id = Utilities.GetStringResource("gcm_sender_id");
        try {
            // The version code is part of the expansion file name, so both paths depend on this
            // lookup; on failure both stay "".
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            main_expansion_path = expansionFilePath("main", versionCode);
            patch_expansion_path = expansionFilePath("patch", versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("UnityPlayerGalvaRexActivity", "No package info for the expansion files: " + e);
        }

        // wrap the unity player view in a ViewFlipper
        playerView = mUnityPlayer.getView();
          
        // A view can have only one parent, so Unity's view is detached before it is added to the
        // RelativeLayout, and the ViewFlipper then takes its place in the old parent.
        ViewGroup vg = (ViewGroup)playerView.getParent();
        vg.removeView(playerView);
        root_view = new ViewFlipper(this);
        RelativeLayout root_layout = new RelativeLayout(this);
        
        root_layout.setGravity(Gravity.FILL);
        root_layout.addView(playerView);
        root_view.addView(root_layout);
        vg.addView(root_view);
        
        setContentView(root_view);
        Cache.showStartDialog(this);
        
        // The service is created and bound here and unbound in onDestroy; the left remap starts
        // switched on until removeLeftButtonRemap is called.
        service = new GalvaRexGreenThrottleService();
        service.BindService(this, getInstance().getApplication().getApplicationContext());
        service.addLeftRemap();
        if (shouldKillAccelerometer) {
        	killAccelerometer();
        }
    }

    /**
     * Passes a connected flag to MabNetworkState: false when there is no active network, when it
     * is not available or not connected, or when any exception is thrown while querying.
     */
    public void getNetworkStateAndSignal() {
    	boolean connected = false;
    	
        try {
       	 ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network_info = connectivityManager.getActiveNetworkInfo();
            connected = (network_info != null && network_info.isAvailable() && network_info.isConnected());
        } catch (Exception ex){
       	 connected = false;
        }

    	MabNetworkState.setNetworkState(connected);
    }
    
    /**
     * Forwards a network change to native code without touching MabNetworkState.
     */
    public void onNetworkStateChanged(boolean connected) {
        nativeNetworkStateChanged(connected);
   }

    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Pairs with the BindService call made in onCreate.
        service.UnbindService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the accelerometer listener again after each resume while the disable flag is
        // set.
        if (shouldKillAccelerometer) {
        	killAccelerometer();
        }
    }
    
    /**
     * @return the current instance
     */
    public static UnityPlayerGalvaRexActivity getInstance() 
    {
        return sInstance;
    }
    
    public ViewFlipper getViewFlipper() {
    	return root_view;
    }
    /**
     * Synchronized so the GLSurfaceView is looked up and cached only once; the first call succeeds
     * only if the view that has focus is a GLSurfaceView, and later calls reuse the cached view
     * without checking focus again.
     */
    public synchronized boolean runOnRenderThread(Runnable r) // returns true once queued
    {
        if(surfView == null)
        {
            Log.d("GalvaRexUnityPlayer", "Getting current focus as GLSurfaceView");
            if(!(getCurrentFocus() instanceof GLSurfaceView))
            {
                Log.d("GalvaRexUnityPlayer", "Unable to convert current focus to a GLSurfaceView");
                return false;
            }
            surfView = (GLSurfaceView)getCurrentFocus();
            if(surfView == null)
            {
                Log.d("GalvaRexUnityPlayer", "Unable to start runnable");
                return false;
            }
        }
        
        surfView.queueEvent(r);
        return true;
    }
    
    public void StartWebView(MabWebView mw) {
    	// A second, different web view is only logged and never launched; passing the view already
    	// held launches it again.
    	if (webView != null && mw != webView) {
    		MabLog.msg("Already have a webView, can't add another");
    	}
    	else {
    		webView = mw;
    		webView.launch();
    	}
    }

    /**
     * Both directory getters end the path with a separator so callers can append a file name
     * directly.
     */
    public String getFilePath() {
    	String path = getFilesDir().getAbsolutePath();
    	if (!path.endsWith(File.separator)) {
    		path += File.separator;
    	}
    	return path;
    }
    
    public String getCachePath() {
    	String path = getCacheDir().getAbsolutePath();
    	if (!path.endsWith(File.separator)) {
    		path += File.separator;
    	}
    	return path;
    }
    
    // The APK expansion file of the given kind for this version, or "" when there is none.
    private String expansionFilePath(String kind, int versionCode) {
    	// For version code 12 and package name com.galvarex the main file is
    	// "main.12.com.galvarex.obb" inside getObbDir().
    	File obb = new File(getObbDir(), kind + "." + versionCode + "." + getPackageName() + ".obb");
    	return obb.exists() ? obb.getAbsolutePath() : "";
    }

    public String getExpansionMainPath() {
    	return main_expansion_path;
    }
    
    public String getExpansionPatchPath() {
    	return patch_expansion_path;
    }
    
    /**
     * Does nothing when sender_id is null; otherwise the task is created and started on the UI
     * thread, and the blocking GCM register call runs in the background.
     */
    public void RegisterPushNotifications(final String object_name) {
    	if (sender_id != null) 	{
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				new AsyncTask<Void, String, String>() 	{
    					@Override
    					protected String doInBackground(Void... params) 	{
    						String reg_id = null;
    						try 	{
    							// The GoogleCloudMessaging instance is created on first use and
    							// reused by later registrations.
    							if (gcm == null) 	{
    								gcm = GoogleCloudMessaging.getInstance(getApplication().getApplicationContext());
    							}
    							
    							MabLog.msg("UnityPlayerPushNotifications registering with sender_id: " + sender_id);
    							
    							reg_id = gcm.register(sender_id);
    						}
    						catch (IOException ex) 	{
    							// A failed registration returns null, so onPostExecute logs it and
    							// sends nothing to Unity.
    							MabLog.msg("UnityPlayerPushNotifications registration failed: " + ex);
    						}
    						
    						return reg_id;
    					}
    					
    					@Override
    					protected void onPostExecute(String reg_id) 	{
    						MabLog.msg("UnityPlayerPushNotifications registration returned: " + reg_id);
    						
    						if (reg_id != null) 	{
    							OnDeviceRegistration(object_name, reg_id);
    						}
    					}
    				}.execute(null, null, null);
    			}
    		});
    	}
    }
    
    public void OnDeviceRegistration(String object_name, String reg_id) {
    	MabLog.msg("UnityPlayerPushNotifications Registration: " + reg_id);
    	MabLog.msg("Sending message to object: " + object_name);
    	// Invokes the method OnDeviceRegistration on the Unity object named by the caller, with
    	// the registration id as its argument.
    	UnityPlayer.UnitySendMessage(object_name, "OnDeviceRegistration", reg_id);
    }

    /*====================================================================
     * GreenThrottle Input interface
     *===================================================================*/
    

	public static void addLeftButtonRemap() {
		// Each remap bridge does nothing when no activity exists yet or its service has not been
		// created.
		if (sInstance != null && sInstance.service != null ) {
			sInstance.service.addLeftRemap();
		}
	}
	public static void removeLeftButtonRemap() {
		if (sInstance != null && sInstance.service != null ) {
			sInstance.service.removeLeftRemap();
		}
	}
    
	public static void addRightButtonRemap() {
		if (sInstance != null && sInstance.service != null ) {
			sInstance.service.addRightRemap();
		}
	}
	public static void removeRightButtonRemap() {
		if (sInstance != null && sInstance.service != null )	{
			sInstance.service.removeRightRemap();
		}
	}

	public static void hideAndroidSystemUI() {
		if (sInstance != null) {
			// Window and view flags are changed on the UI thread because the caller may be on
			// another thread.
			sInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utilities.HideSystemUI(sInstance.getWindow(), sInstance.playerView);
				}
			});
		}
	}	

	public static void disableAccelerometer() {
		if (sInstance != null) {
			// The flag is set as well, so that onResume removes the listener again after the
			// engine registers it.
			sInstance.shouldKillAccelerometer = true;
			sInstance.killAccelerometer();
		}
	}
	
	public static void enableAccelerometer() {
		if (sInstance != null) {
			// This only clears the flag. The engine registers its listener again at the next
			// resume.
			sInstance.shouldKillAccelerometer = false;
		}
	}
	
	/**
	 * Cutscene mode only toggles inCutscene; the filtering happens in controllerAnalogEvent and
	 * controllerButtonEvent.
	 */
	public static void enableCutsceneMode() {
		if (sInstance != null) {
			sInstance.inCutscene = true;
		}
	}
	
	public static void disableCutsceneMode() {
		if (sInstance != null) {
			sInstance.inCutscene = false;
		}
	}
	
    private void controllerAnalogEvent(ControllerPlayer player, ControllerEvent.CommonCodes code, float x, float y) 
    {
    	// Analog input is discarded entirely during a cutscene.
    	if (inCutscene) { return ;}
    	
        String codeString = "";
        boolean hasY = false;

        switch (code) 
        {
            case LEFT_ANALOG:
                codeString = LEFT_ANALOG;
                hasY = true;
                break;
            case RIGHT_ANALOG:
                codeString = RIGHT_ANALOG;
                hasY = true;
                break;
            case L2_ANALOG:
                codeString = L2_ANALOG;
                break;
            case R2_ANALOG:
                codeString = R2_ANALOG;
                break;
            // Any other code leaves codeString empty and is still sent, with an empty code field
            // and no y value.
            default:
                break;
        }

        AnalogEvent(player, codeString, x, y, hasY);
    }
	    
	private void controllerButtonEvent(ControllerPlayer player, ControllerEvent.CommonCodes code, boolean check) {

		if (inCutscene) {
			// During a cutscene, releasing START, BACK, B or HOME sends a touch down and up at
			// (0,0) one millisecond apart, so the button acts as a screen tap to skip or advance.
			if (check == false && (code.equals(ControllerEvent.CommonCodes.START_BUTTON) || code.equals(ControllerEvent.CommonCodes.BACK_BUTTON) ||  code.equals(ControllerEvent.CommonCodes.B_BUTTON) || code.equals(ControllerEvent.CommonCodes.HOME_BUTTON) )) {
				// send a tap
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sInstance.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis() - 2, SystemClock.uptimeMillis() - 2, MotionEvent.ACTION_DOWN, 0, 0, 0));
						sInstance.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis() - 1, SystemClock.uptimeMillis() - 1, MotionEvent.ACTION_UP,  0, 0, 0));
					}
				});
			}
			// Only HOME continues to the mapping below during a cutscene; every other button event
			// ends here after any tap has been sent.
			if (!code.equals(ControllerEvent.CommonCodes.HOME_BUTTON)) { return; }
		}
		

		String button = null;

		switch (code) {
		case A_BUTTON:
			button = BUTTON_A;
			break;
		case B_BUTTON:
			button = BUTTON_B;
			break;
		case X_BUTTON:
			button = BUTTON_X;
			break;
		case Y_BUTTON:
			button = BUTTON_Y;
			break;

		case START_BUTTON:
			button = BUTTON_START;
			break;
		case BACK_BUTTON:
			button = BUTTON_BACK;
			break;
		case HOME_BUTTON:
			button = BUTTON_GREENTHROTTLE;
			break;

		case R1_BUTTON:
			button = BUTTON_R1;
			break;
		case R2_BUTTON:
			button = BUTTON_R2;
			break;
		case R3_BUTTON:
			button = BUTTON_R3;
			break;

		case L1_BUTTON:
			button = BUTTON_L1;
			break;
		case L2_BUTTON:
			button = BUTTON_L2;
			break;
		case L3_BUTTON:
			button = BUTTON_L3;
			break;

		case DPAD_DOWN:
			button = DIRECTION_DOWN;
			break;
		case DPAD_UP:
			button = DIRECTION_UP;
			break;
		case DPAD_LEFT:
			button = DIRECTION_LEFT;
			break;
		case DPAD_RIGHT:
			button = DIRECTION_RIGHT;
			break;

		case LEFT_ANALOG_AS_DPAD_DOWN:
			button = DIRECTION_LEFT_ANALOG_DOWN;
			break;
		case LEFT_ANALOG_AS_DPAD_UP:
			button = DIRECTION_LEFT_ANALOG_UP;
			break;
		case LEFT_ANALOG_AS_DPAD_LEFT:
			button = DIRECTION_LEFT_ANALOG_LEFT;
			break;
		case LEFT_ANALOG_AS_DPAD_RIGHT:
			button = DIRECTION_LEFT_ANALOG_RIGHT;
			break;

		case RIGHT_ANALOG_AS_DPAD_DOWN:
			button = DIRECTION_RIGHT_ANALOG_DOWN;
			break;
		case RIGHT_ANALOG_AS_DPAD_UP:
			button = DIRECTION_RIGHT_ANALOG_UP;
			break;
		case RIGHT_ANALOG_AS_DPAD_LEFT:
			button = DIRECTION_RIGHT_ANALOG_LEFT;
			break;
		case RIGHT_ANALOG_AS_DPAD_RIGHT:
			button = DIRECTION_RIGHT_ANALOG_RIGHT;
			
			break;

		default:
			break;
		}

		// Codes not mapped above leave button null and are not sent.
		if (button != null) {
			ButtonAction(player, button, check);

		}
    }

    private void ButtonAction(ControllerPlayer player, String code, boolean press) 
    {       
        // Player 1 releasing START sends clear_Button with "1ST".
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, press? ButtonPress:ButtonRelease, Integer.toString(player.getPlayerNumber()) + code);
    }
    
    private void AnalogEvent(ControllerPlayer player, String code, float x, float y, boolean hasY) 
    { 
        // Player 1 at stick position (0.5, -0.25) sends "1,LA,0.5,-0.25"; a trigger at 0.8 sends
        // "1,L2A,0.8," with an empty last field.
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, analogEvent, TextUtils.join(",", 
                                     new String[] {
                                             Integer.toString(player.getPlayerNumber()), 
                                             code, 
                                             Float.toString(x),
                                             hasY ? Float.toString(y) : "" }));
    }
    
    private void ControllerAction(ControllerPlayer player, String code)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, controllerEvent, Integer.toString(player.getPlayerNumber()) + code);
    }
    
    private void ServiceStatus(boolean isConnected)
    {
        // The payload is "true" or "false".
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, serviceEvent, Boolean.toString(isConnected));
    }

    /**
     * Being an inner class, each override reaches this activity's private handlers, so all
     * controller callbacks are filtered and mapped in one place.
     */
    class GalvaRexGreenThrottleService extends GreenThrottleService {
		@Override
		protected void ButtonAction(ControllerPlayer player, ControllerEvent.CommonCodes code, boolean check) {
			controllerButtonEvent(player, code, check);
        }

        @Override
        protected void AnalogEvent(ControllerPlayer player, ControllerEvent.CommonCodes code, float x, float y) {
            controllerAnalogEvent(player, code, x, y);
        }

        @Override
        protected void ControllerAction(ControllerPlayer player, boolean isConnecting) {
            // The connection flag becomes the XC or XD suffix after the player number.
            UnityPlayerGalvaRexActivity.this.ControllerAction(player, isConnecting?CONTROLLER_CONNECTED:CONTROLLER_DISCONNECTED );
        }
        
        @Override
        protected void ServiceStatus(boolean isConnected)
        {
            UnityPlayerGalvaRexActivity.this.ServiceStatus(isConnected);
        }
    }

    /**
     * Looks up Unity's accelerometer listener via reflection and
     * unregisters it from the SensorManager.
     */
    private void killAccelerometer() {
    	SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    	try {
    		if (sm != null) {
    			UnityPlayer up = null;
    			// The fields of UnityPlayerNativeActivity, which declares mUnityPlayer, are scanned,
    			// and the first field of type UnityPlayer is used.
    			Field[] fields = UnityPlayerNativeActivity.class.getDeclaredFields();
    			for (int i= 0; i < fields.length; i++) {
    				if (fields[i].getType() == UnityPlayer.class) {
    					fields[i].setAccessible(true);
    					up = (UnityPlayer)fields[i].get(this);
    					break;
    				}
    			}
    			
    			if (up != null) {
    				
    				SensorEventListener sel = null;
	    			fields = UnityPlayer.class.getDeclaredFields();
	    			for (int i= 0; i < fields.length; i++) {
	    				// The listener is found by the exact class name of the field's type; if no
	    				// field matches, sel stays null and nothing is unregistered.
	    				if (fields[i].getType().getName().equals("com.unity3d.player.p")) {
	    					fields[i].setAccessible(true);
	    					sel = (SensorEventListener)fields[i].get(up);
	    					break;
	    				}
	    			}
	    			
	    			if (sel != null) {
	    				// Unregistering the listener without naming a sensor removes it from every
	    				// sensor it was registered for.
	    				sm.unregisterListener(sel);
	    			}
    			}
    		}
    	} catch (Exception ex) {
    		// Any reflection or cast failure is only logged, so the accelerometer stays active.
    		Log.w("UnityPlayerGalvaRexActivity", "Exception during attempt to find sensor listener (GreenThrottle)" + ex.toString());
    	}
    }
	/**
	 * Called by onNetworkStateChanged.
	 */
	public static native void nativeNetworkStateChanged(boolean connected);

}
