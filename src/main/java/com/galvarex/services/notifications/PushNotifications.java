package com.galvarex.services.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galvarex.Utilities;
import com.galvarex.core.ApplicationParams;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Handles registering the device with the Google Cloud Messaging service and notifying
 * Unity when the device is registered or errors have occurred.
 */
public class PushNotifications {
  private static final String UNITY_OBJECT = "PushNotifications";
  private static final String TAG = "UnityPushNotifications";
  private static final String PROPERTY_REG_ID = "registrationId";
  private static final String PROPERTY_APP_VERSION = "appVersion";
  private static final String ON_REGISTERED_MSG = "OnDeviceRegistered";
  private static final String ON_ERROR_MSG = "OnDeviceRegistrationError";

  private GoogleCloudMessaging gcm;
  private String registrationId;
  private String senderId;

  public boolean Initialise() {
    // If Play Services are installed, then use them.
    if (Utilities.DoesGooglePlayServicesExist()) {
      gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity.getApplicationContext());
    }

    return (gcm != null);
  }

  // Register device with GCM
  public void Register() {
    senderId = Utilities.GetStringResource("gcm_sender_id");
    Log.d(TAG, "Registering for Push Notifications using id:" + senderId);

    if (gcm != null) {
      // check if we have a reg id already, this must be manually unregistered
      registrationId = getRegistrationId();

      // A stored id is reused only while the app version is unchanged; otherwise a new one is
      // requested.
      if (registrationId.isEmpty()) {
        registerInBackground();
      } else {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, ON_REGISTERED_MSG, registrationId);
      }
    } else {
      Log.e(TAG, "GoogleCloudMessaging is required for push notifications");
    }
  }

  // Unregister device from GCM
  public void Unregister() {
    if (gcm != null) {
      try {
        // unregister device
        gcm.unregister();

        // clear the regId
        registrationId = "";
        // Stores an empty id, so the next Register call registers again.
        storeRegistrationId();
      } catch (IOException e) {
        Log.e(TAG, "Error while unregistering: " + e.getMessage());
      }
    } else {
      Log.e(TAG, "GoogleCloudMessaging is required for push notifications");
    }
  }

  public String CheckForDeepLink() {
    String deepLink = "";
    Activity activity = UnityPlayer.currentActivity;
    // Throws if there is no current activity.
    Intent i = activity.getIntent();
    if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
      deepLink = i.getDataString();
    }
    return deepLink;
  }

  /**
   * Gets the current registration ID for application on GCM service.
   * 
   * @return registration ID, or empty string if there is no existing
   * registration ID.
   */
  private String getRegistrationId() {
    final SharedPreferences prefs = getGCMPreferences();
    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    if (registrationId.isEmpty()) {
      Log.d(TAG, "No registration id");
      return "";
    }
    // Check if app was updated; if so, it must clear the registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    int currentVersion = ApplicationParams.getBundleVersionInteger();
    if (registeredVersion != currentVersion) {
      Log.d(TAG, "App version changed; Registering new id");
      return "";
    }
    return registrationId;
  }

  /**
   * Stores the registration ID and the app versionCode in the application's
   * {@code SharedPreferences}.
   */
  private void storeRegistrationId() {
    Log.d(TAG, "Saving registration");
    final SharedPreferences prefs = getGCMPreferences();
    int appVersion = ApplicationParams.getBundleVersionInteger();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    editor.putString(PROPERTY_REG_ID, registrationId);
    editor.commit();
  }

  private SharedPreferences getGCMPreferences() {
    return UnityPlayer.currentActivity.getSharedPreferences(UNITY_OBJECT, Context.MODE_PRIVATE);
  }

  /**
   * Registers the application with GCM servers asynchronously.
   * <p>
   * Stores the registration ID and the app versionCode in the application's
   * shared preferences.
   */
  private void registerInBackground() {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {

        if (gcm == null) {
          // There is no GCM instance so return
          return "No Google Cloud Messaging Instance";
        }

        String msg = "";
        registrationId = "";
        // Waits are 1s, 2s, 4s, 8s and 16s between attempts; the last wait still happens after the
        // final failure because i <= MAX_ATTEMPTS is always true.
        int backoff = 1000;
        final int MAX_ATTEMPTS = 5;
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
          try {
            Log.d(TAG, "Registering device with Google Cloud Messaging. Attempt " + i);
            // registrationId is a field shared with onPostExecute, which reads the result on the
            // UI thread.
            registrationId = gcm.register(senderId);
            msg = "Device Registered: " + registrationId;
          } catch (IOException ex) {
            msg = "Error during registration: " + ex.getMessage();
          }

          if (!registrationId.isEmpty()) {
            // Return as the regId is set
            return msg;
          }

          if (i <= MAX_ATTEMPTS) {
            try {
              Thread.sleep(backoff);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }

            // increase the back off time
            backoff *= 2;
          }
        }

        return msg;
      }

      @Override
      protected void onPostExecute(String msg) {
        Log.d(TAG, msg);

        // check if we have a registrationId
        if (!registrationId.isEmpty()) {
          storeRegistrationId();
          // Send message back to Unity
          UnityPlayer.UnitySendMessage(UNITY_OBJECT, ON_REGISTERED_MSG, registrationId);
        } else {
          UnityPlayer.UnitySendMessage(UNITY_OBJECT, ON_ERROR_MSG, msg);
        }
      }
    }.execute(null, null, null);
  }
}
