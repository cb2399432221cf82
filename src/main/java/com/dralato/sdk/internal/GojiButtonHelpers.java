/*
 * Chooses what to show when the overlay is requested and shows it. showOverlay checks three things
 * in order: whether the system is supported, whether any activity resolves the overlay intent, and
 * whether GojiState holds user info. The first failing check shows an unsupported dialog, an
 * install prompt or a login prompt, and only when all pass is the overlay activity started. Any
 * dialog shown gets an application-wide lifecycle callback that dismisses it when an activity
 * pauses, and that callback is unregistered when the dialog is dismissed.
 */
package com.dralato.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.dralato.sdk.internal.util.BGHelpers;

public class GojiButtonHelpers {

	public static Intent getOverlayIntent()
	{
		return new Intent("com.dralato.SHOW_OVERLAY");
	}

    private static Dialog showNotSupportedDialog(final Activity activity)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    	builder.setMessage("This device is not supported by Goji Play.");
    	builder.setTitle("DralaTo");
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	        dialog.dismiss();
    	    }
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    	return dialog;
    }
    
    /**
     * Plain AlertDialog fallback for the install prompt. On an unsupported system it returns null
     * without showing anything, so the caller registers no pause callback.
     */
    private static Dialog showBasicAskToInstallDialog(final Activity activity)
    {
    	if (!BGHelpers.systemSupported())
    	{
    		Log.e("BG", "showBasicAskToInstallDialog: unsupported device");
    		return null;
    	}
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    	builder.setMessage("Please install the app to use Goji Play.");
    	builder.setTitle("DralaTo");
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	        // The dialog closes itself after the click, and the store page opens from the
    	        // activity passed in.
    	        showAppOnAmazon(activity);
    	    }
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    	return dialog;
    }
    
    private static Dialog showAskToInstallDialog(final Activity activity)
    {
    	
    	if (!BGHelpers.systemSupported())
    	{
    		Log.e("BG", "showAskToInstallDialog: unsupported device");
    		return null;
    	}
    	
    	// The custom popup is tried first. When didShow reports it did not appear, the plain
    	// dialog is shown instead, so a Dialog comes back either way unless the system is
    	// unsupported.
    	GojiPopup popup = new GojiPopup(activity);
    	popup.show();
    	if (!popup.didShow())
    		return showBasicAskToInstallDialog(activity);
    	return popup;
    }
    
    private static Dialog showAskToLoginDialog(final Activity activity)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    	builder.setMessage("Log into Goji Play?");
    	builder.setTitle("DralaTo");
    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    	Intent intent = new Intent("com.dralato.mygoji");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
    	        activity.startActivity(intent);
    	    }
    	});
    	// The empty listener is enough, because an AlertDialog button dismisses the dialog after
    	// its click handler runs.
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    }
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    	return dialog;
    }

	public static boolean isMyGojiInstalled(Context ctx)
	{
		// resolveActivity returns null when no installed activity answers the overlay intent, and
		// that is taken to mean the app is not installed.
		return ctx.getPackageManager().resolveActivity(GojiButtonHelpers.getOverlayIntent(), 0) != null;
	}

    /**
     * Opens the Goji Play app page in the Amazon app store.
     */
	static void showAppOnAmazon(Context ctx)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dralato.mygoji&ref=mas_pm_mygoji"));
		ctx.startActivity(intent);
	}

    /**
     * Shows the Goji Play overlay, or a dialog explaining why it can't be shown.
     * 
     * Any dialog shown is dismissed when an activity is paused.
     *  
     * @param activity the activity to show the overlay or dialog from
     */
    public static void showOverlay(final Activity activity) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
        	throw new IllegalStateException("This function must be called in the UI thread.");
        }
        
        activity.runOnUiThread(
			new Runnable() {
				Dialog showDialog()
				{
					Intent intent = getOverlayIntent();
					// NO_HISTORY keeps the overlay activity out of the back stack once the user
					// leaves it, and NEW_TASK lets it start in its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

					if (!BGHelpers.systemSupported())
					{
						// we show a not supported dialog here

						Log.e("BG", "This device is not supported by Goji Play.");
						return showNotSupportedDialog(activity);

					}
					else
					{
						if (!GojiButtonHelpers.isMyGojiInstalled(activity))
						{
							Log.v("BG", "The Goji Play app isn't installed.");
							return showAskToInstallDialog(activity);
						}
						else
						{
							// Null user info is treated as not logged in, so the login prompt is
							// shown instead of the overlay.
							if (GojiState.getUserInfo() == null)
							{
								return showAskToLoginDialog(activity);
							}
						}
					}
					
					activity.startActivity(intent);
					// Null tells run that no dialog was shown, so no lifecycle callback is
					// registered.
					return null;
				}
				
				@Override
				public void run() {
					final Dialog dialog = showDialog();
					if (dialog != null)
					{
						final Application.ActivityLifecycleCallbacks activityCallbacks = new GojiActivityLifecycleCallbacks.SimpleActivityLifecycleCallbacks() {

							@Override
							public void onActivityPaused(Activity activity) {
								dialog.dismiss();
							}
							
						};
						
						// The callback is registered on the Application, so a pause of any of its
						// activities dismisses the dialog, not only the calling one.
						activity.getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
						
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								
								// Without this, the Application would keep the callback, and
								// through it the dialog, after the dialog is gone.
								activity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
							}
						});
					}
				}
				
			}
		
		);
        
        
    }
}
