/*
 * Static helpers for a Unity Android activity. They cover Google Play Services availability with
 * an optional fix-up dialog, resource lookup by name, immersive full screen and window sizing,
 * storage paths, and checking for and sharing to installed apps. Most helpers read
 * UnityPlayer.currentActivity at call time, so they must run after Unity has set it. The resource
 * helpers resolve a name to an ID in the app's own package with getIdentifier, then load the
 * resource of the matching kind.
 */
package com.galvarex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class Utilities {
	private static final String TAG = "UnityUtilities";

	/**
	 * Request code handed to the error dialog, so a result coming back from the resolution screen
	 * can be recognised by this number.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	public Utilities() {}
	
	/**
	 * The cast assumes the current Unity activity is a UnityPlayerGalvaRexActivity, otherwise it throws
	 * ClassCastException.
	 */
	public static UnityPlayerGalvaRexActivity GetActivity() {
		return (UnityPlayerGalvaRexActivity)UnityPlayer.currentActivity;
	}
	
	public static boolean DoesGooglePlayServicesExist() {
		return DoesGooglePlayServicesExist(true);
	}
	
	/**
	 * Returns true only when Play Services report SUCCESS. For an error the user can fix, with
	 * pShowDialog true, the library's error dialog is shown if one exists. Any other case,
	 * including a fixable error with pShowDialog false, only logs a message. Both non-success
	 * paths return false at once, even if the dialog later fixes the problem.
	 */
	public static boolean DoesGooglePlayServicesExist(boolean pShowDialog) {
	    GoogleApiAvailability playServiceInstance = GoogleApiAvailability.getInstance();
	    Activity unityActivity = UnityPlayer.currentActivity;
	    int googlePlayAvailable = playServiceInstance.isGooglePlayServicesAvailable(unityActivity);
	    if (googlePlayAvailable == ConnectionResult.SUCCESS){
	         return true;
	    }
	    else if (playServiceInstance.isUserResolvableError(googlePlayAvailable) && pShowDialog){
	    	Dialog dialog = playServiceInstance.getErrorDialog(unityActivity, googlePlayAvailable,
	                PLAY_SERVICES_RESOLUTION_REQUEST);
	        if (dialog != null)
	        {
	        	dialog.show();
	        }
	    } else {
	        Log.i(TAG, "This device does not support Google Play Services.");
	    }
	    return false;
	}
	
	/**
	 * getIdentifier returns 0 for an unknown name, and getString then throws
	 * Resources.NotFoundException; the drawable, integer and color getters below fail the same
	 * way.
	 */
	public static String GetStringResource(String name) {
		Resources res = UnityPlayer.currentActivity.getResources();
		int id = res.getIdentifier(name, "string", UnityPlayer.currentActivity.getPackageName());
		return res.getString(id);
	}
	
	public static Drawable GetDrawableResource(String name) {
		Resources res = UnityPlayer.currentActivity.getResources();
		int id = res.getIdentifier(name, "drawable", UnityPlayer.currentActivity.getPackageName());
		return res.getDrawable(id);	
	}
	
	public static int GetIntResource(String name) {
		Resources res = UnityPlayer.currentActivity.getResources();
		int id = res.getIdentifier(name, "integer", UnityPlayer.currentActivity.getPackageName());
		return res.getInteger(id);
	}
	
	public static int GetColorResource(String name) {
		Resources res = UnityPlayer.currentActivity.getResources();
		int id = res.getIdentifier(name, "color", UnityPlayer.currentActivity.getPackageName());
		return res.getColor(id);	
	}
	
	/**
	 * Inflates with attachToRoot false, so parent only supplies layout parameters and the caller
	 * must add the returned view itself.
	 */
	public static View GetLayoutResource(LayoutInflater inflater, ViewGroup parent, String name) {
	    final Resources resources = UnityPlayer.currentActivity.getResources();
	    final String packageName = UnityPlayer.currentActivity.getPackageName();
	    int layoutId = resources.getIdentifier(name, "layout", packageName);
	    return inflater.inflate(layoutId, parent, false);
	}
	
	/**
	 * Looks the child up by a name of type id; findViewById returns null when no view in the
	 * hierarchy has that ID.
	 */
	public static View GetChildView(View parent, String name) {
	    final Resources resources = UnityPlayer.currentActivity.getResources();
	    final String packageName = UnityPlayer.currentActivity.getPackageName();
	    int childId = resources.getIdentifier(name, "id", packageName);
	    return parent.findViewById(childId);
	}
	
	/**
	 * Unlike the getters above, an unknown name does not throw here; it returns 0.
	 */
	public static int GetResourceId(String name) {
	    final Resources resources = UnityPlayer.currentActivity.getResources();
	    final String packageName = UnityPlayer.currentActivity.getPackageName();
	    return resources.getIdentifier(name, "id", packageName);
	}
	
	public static int GetXmlId(String name) {
	    final Resources resources = UnityPlayer.currentActivity.getResources();
	    final String packageName = UnityPlayer.currentActivity.getPackageName();
	    return resources.getIdentifier(name, "xml", packageName);
	}
	
	/**
	 * Sets immersive-sticky flags that hide both system bars while laying content out behind them.
	 * It also installs a listener that re-applies the same flags on every visibility change, so
	 * bars the system brings back are hidden again.
	 */
	static void HideSystemUI(Window mainWindow, final View mainView) {
		// This snippet hides the system bars.
		int KITKAT_FLAGS = 
				  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		
		mainView.setSystemUiVisibility(KITKAT_FLAGS);

		// Re-apply the flags whenever the system bars change visibility
		mainView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			int uiVisibilityFlags;
			View view;
			// init stores the view and flags in the anonymous listener's fields and returns the
			// listener itself, so it can be passed straight to the setter.
			public View.OnSystemUiVisibilityChangeListener init(View view, int uiVisibilityFlags) {
				this.view = view;
				this.uiVisibilityFlags = uiVisibilityFlags;
				return this;
			}
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				view.setSystemUiVisibility(uiVisibilityFlags);
			}
		}.init(mainView, KITKAT_FLAGS));
	}
	
	/**
	 * Copies the display size reported by getSize into the window's layout width and height,
	 * fixing the window to that pixel size.
	 */
	public static void SetStandardResolution(Window mainWindow) {
		WindowManager.LayoutParams layoutParams = mainWindow.getAttributes();
		Point windowRealSize = new Point();
		mainWindow.getWindowManager().getDefaultDisplay().getSize( windowRealSize );
		int windowRealHeight = windowRealSize.y;
		int windowRealWidth  = windowRealSize.x;
		layoutParams.width = windowRealWidth;
		layoutParams.height = windowRealHeight;
		mainWindow.setAttributes(layoutParams);
	}
	
	/**
	 * Only Error subclasses are caught, not Exception; after such an error the empty string is
	 * returned.
	 */
	public static String GetInternalStoragePath(Activity unityActivity) {
		String storagePath = "";
		try {
			storagePath = unityActivity.getApplicationContext().getFilesDir().getAbsolutePath();
		} catch (Error e) {
			Log.i("GetLocalPath: " ," Error");
		}
		return storagePath;
	}
	
	/**
	 * When primary external storage is mounted, read-write or read-only, returns the storage root
	 * plus /Android/data/<package>/files/ with a trailing slash. For example, root
	 * /storage/emulated/0 and package com.example.app give
	 * /storage/emulated/0/Android/data/com.example.app/files/. In any other state, or after an
	 * Error, it returns an empty string.
	 */
	public static String GetExternalStoragePath(Activity unityActivity) {
		String storagePath = "";
		try {
			String extState = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(extState) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
				storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (storagePath.length() > 0) {
					storagePath += "/Android/data/" + unityActivity.getApplicationContext().getPackageName() + "/files/";
				}
			}

		} catch (Error e) {
			Log.i("GetExternalPath:", " Error");
		}
		return storagePath;
	}

	/**
	 * True if either of the two listed packages is installed.
	 */
	private static boolean IsFacebookInstalled() {
		return isAppInstalled("com.facebook.android") || isAppInstalled("com.facebook.katana");
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed or not
	 * visible to this app, and that exception becomes false.
	 */
	private static boolean isAppInstalled(String uri) {
		PackageManager pm = GetActivity().getApplicationContext().getPackageManager();
		try {
			pm.getApplicationInfo(uri, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Builds one send intent carrying text and a PNG file URI, limited to a single package, and
	 * opens it through a chooser. The list holds only that intent, so after remove(0) it is empty
	 * and EXTRA_INITIAL_INTENTS adds nothing. Any exception is only printed.
	 */
	private static void ShareToFacebook(String thoughts, String filePath) {
		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent facebookIntent = new Intent(Intent.ACTION_SEND);
			facebookIntent.putExtra(Intent.EXTRA_TEXT, thoughts);
			facebookIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
			facebookIntent.setType("image/png");
			facebookIntent.setPackage("com.facebook.katana");
			targetedShareIntents.add(facebookIntent);

			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			GetActivity().startActivity(chooserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
