/*
 * Reports device, OS, locale, carrier and app-version details through static getters, plus private
 * checks for large screens and low RAM. The getters that need a Context take it from
 * UnityPlayer.currentActivity and return a fixed default ("0.0.0", "1", 1, "" or false) when that
 * activity is null or the lookup throws. getDeviceOdin1 chains getAndroidId into SHA1 and
 * convertToHex, so an available id comes back as a hex digest rather than the raw value. The class
 * holds no mutable state, so its methods can be called in any order.
 */
package com.galvarex.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * This class provides params about the application/device.
 */
public class ApplicationParams {

  private static final String SHA1_ALGORITHM = "SHA-1";
  /**
   * A single-byte charset makes the encoded byte count equal s.length(), which SHA1 relies on when
   * it passes that length to the digest.
   */
  private static final String CHAR_SET = "iso-8859-1";

  public static String getDevice() {
    String model = android.os.Build.MODEL;
    String device = android.os.Build.DEVICE;
    return model + " - " + device;
  }

  public static String getModel() {
    return android.os.Build.MODEL;
  }

  public static String getDeviceShort() {
    return android.os.Build.DEVICE;
  }

  public static String getBrand() {
    return android.os.Build.BRAND;
  }

  public static String getManufacturer() {
    return android.os.Build.MANUFACTURER;
  }

  public static String getHardware() {
    return android.os.Build.HARDWARE;
  }

  public static String getOsVersion() {
    // Joins the kernel version from the JVM property and the build's incremental id with an
    // underscore.
    return System.getProperty("os.version") + "_" + android.os.Build.VERSION.INCREMENTAL;
  }

  public static String getSdkVersion() {
    return android.os.Build.VERSION.SDK_INT + "";
  }

  public static String getBundleVersion() {
    String bundleVersion = "0.0.0";

    // Returning before the try means no log entry is written when Unity has no activity yet, only
    // the default.
    Activity activity = UnityPlayer.currentActivity;
    if (activity == null) {
      return bundleVersion;
    }

    try {
      PackageInfo pinfo = activity.getBaseContext()
              .getPackageManager()
              .getPackageInfo(activity.getBaseContext().getPackageName(), 0);
      if (pinfo != null) {
        bundleVersion = pinfo.versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {
      String error = "Error getting bundle version: " + e.toString();
      Log.d("ApplicationParams", error);
    }

    return bundleVersion;
  }

  public static String getBundleVersionInternal() {
    String bundleVersionInternal = "1";

    Activity activity = UnityPlayer.currentActivity;
    if (activity == null) {
      return bundleVersionInternal;
    }

    try {
      PackageInfo pinfo = activity.getBaseContext()
              .getPackageManager()
              .getPackageInfo(activity.getBaseContext().getPackageName(), 0);
      if (pinfo != null) {
        bundleVersionInternal = String.valueOf(pinfo.versionCode);
      }
    } catch (PackageManager.NameNotFoundException e) {
      String error = "Error getting bundle version internal: " + e.toString();
      Log.d("ApplicationParams", error);
    }

    return bundleVersionInternal;
  }

  public static int getBundleVersionInteger() {
    int bundleVersionInteger = 1;

    // This integer is what PushNotifications stores beside a registration id and compares later,
    // so the default 1 is returned here too whenever no activity exists.
    Activity activity = UnityPlayer.currentActivity;
    if (activity == null) {
      return bundleVersionInteger;
    }

    try {
      PackageInfo pinfo = activity.getBaseContext()
              .getPackageManager()
              .getPackageInfo(activity.getBaseContext().getPackageName(), 0);
      if (pinfo != null) {
        bundleVersionInteger = pinfo.versionCode;
      }
    } catch (PackageManager.NameNotFoundException e) {
      String error = "Error getting bundle version internal: " + e.toString();
      Log.d("ApplicationParams", error);
    }

    return bundleVersionInteger;
  }

  public static String getLocale() {
      return Locale.getDefault().getCountry();
  }

  public static String getDefaultLanguage() {
      return Locale.getDefault().getLanguage();
  }

  /**
   * Returns the network operator of the carrier
   * @return the carrier's operator code
   */
  public static String getCarrier() {
      String carrier = "";
      // No null check here: a null activity throws inside the try, the catch logs it, and the
      // empty string is returned.
      Activity activity = UnityPlayer.currentActivity;
      
      try {
          TelephonyManager telephonyManager = ((TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
          if (telephonyManager != null) {
              // The network operator is the MCC+MNC string of the registered network; for CDMA
              // phones it is replaced by the SIM operator, but only once the SIM reports it is
              // ready.
              carrier = telephonyManager.getNetworkOperator();
              
              // If the phone is CDMA check the SIM state is ready
              if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ) {
                  if ( telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ) {
                      carrier = telephonyManager.getSimOperator();
                  }
              } 
          }
      } catch (Exception e) {
          String error = "Error getting carrier: " + e.toString();
          Log.d("ApplicationParams", error);
      }
      
      return carrier;
  }
  
  public static String getAndroidId() {
    String androidId = "";
    Activity activity = UnityPlayer.currentActivity;

    if (activity != null) {
      try {
        androidId = Settings.Secure.getString(activity.getBaseContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        // Fall back to the device id when the android id is missing or the known shared value
        if (("9774d56d682e549c").equals(androidId) || (androidId == null)) {
          TelephonyManager tManager = ((TelephonyManager) activity.getBaseContext()
                  .getSystemService(Context.TELEPHONY_SERVICE));
          // If the telephony service is null or the call throws, the catch runs and androidId
          // keeps whatever value it already held before this line.
          androidId = tManager.getDeviceId();
        }
      } catch (Exception e) {
        String error = "Error getting androidId: " + e.toString();
        Log.d("ApplicationParams", error);
      }
    }

    return androidId;
  }

  public static String getDeviceOdin1() {
    String result = getAndroidId();
    // With no usable id the build fingerprint is returned unhashed; otherwise the id becomes a
    // 40-character lowercase SHA-1 hex string.
    if ((result == null) || result.isEmpty()) {
      result = Build.FINGERPRINT;
    } else {
      result = SHA1(result);
    }
    return result;
  }

  /**
   * Takes an unHashed string and returns the SHA-1 equivalent
   * @param s normal string
   * @return SHA-1 hashed string
   */
  private static String SHA1(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance(SHA1_ALGORITHM);
      // Any exception here, such as an unsupported charset or algorithm, is logged and the input
      // string is returned unchanged instead of a digest.
      digest.update(s.getBytes(CHAR_SET), 0, s.length());
      return convertToHex(digest.digest());
    } catch (Exception e) {
      String error = "Error generating generating SHA-1" + e.toString();
      Log.d("ApplicationParams", error);
    }
    return s;
  }

  /**
   * Converts a byte array to a lowercase hex string
   */
  private static String convertToHex(byte[] data) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      // The byte is widened to a sign-extended int, so the mask keeps only the high nibble; for
      // byte 0xA5 this gives 10, written as 'a', then the low nibble 5 gives '5', so the output is
      // "a5".
      int halfbyte = (data[i] >>> 4) & 0x0F;
      int two_halfs = 0;
      do {
        if ((0 <= halfbyte) && (halfbyte <= 9)) {
          buf.append((char) ('0' + halfbyte));
        } else {
          buf.append((char) ('a' + (halfbyte - 10)));
        }
        halfbyte = data[i] & 0x0F;
      } while (two_halfs++ < 1);
    }
    return buf.toString();
  }

  private static boolean IsTablet() {
    boolean is_device_tablet_big = false;

    Activity activity = UnityPlayer.currentActivity;
    if (activity == null) {
      Log.d("ApplicationParams", "IsTablet() - called before activity instanciated");
    } else {
      // The masked value is the size class; LARGE and XLARGE are at or above
      // SCREENLAYOUT_SIZE_LARGE and pass the first check, while SMALL and NORMAL fail it.
      int device_size = activity.getResources()
              .getConfiguration().screenLayout
              & Configuration.SCREENLAYOUT_SIZE_MASK;
      Log.d("ApplicationParams", "IsTablet() - deviceSize: " + device_size
              + " Configuration.SCREENLAYOUT_SIZE_LARGE: "
              + Configuration.SCREENLAYOUT_SIZE_LARGE);
      is_device_tablet_big = device_size >= Configuration.SCREENLAYOUT_SIZE_LARGE;

      if (is_device_tablet_big) {
        // if larger than normal check density still
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Log.d("ApplicationParams", "IsTablet() - DisplayMetrics.densityDpi: " + metrics.densityDpi);

        // A large screen still counts only above low density: a large layout at 160 dpi returns
        // true, but the same layout at 120 dpi returns false.
        is_device_tablet_big = (metrics.densityDpi > DisplayMetrics.DENSITY_LOW);
      }
      Log.d("ApplicationParams", "IsTablet() - isTablet: " + is_device_tablet_big);
    }

    return is_device_tablet_big;
  }

  // Util to check if the device has low memory
  // Returns true if the device ram is <800MB
  // Android units are in kiloBytes so comparisons are made with: 800,000KB=800MB
  private static boolean IsLowMemory() {
    boolean is_low_memory = false;
    int mem = 0;

    try {
      RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
      // Only the first line of /proc/meminfo is read, which is expected to be the total, for
      // example "MemTotal:  1536000 kB".
      String load = reader.readLine();
      reader.close();
      Log.d("ApplicationParams", "IsLowMemory() - " + load);

      // Extract amount of ram as a string
      load = load.replace("MemTotal:", "").replace("kB", "").trim();

      // Try convert to a number
      try {
        mem = Integer.parseInt(load);
      } catch (NumberFormatException nfe) {
        Log.d("ApplicationParams", "IsLowMemory() - error parsing: " + load
                + " switching to low_memory");
        // Resetting to 0 makes an unparseable line count as low memory.
        mem = 0;
      }
    } catch (IOException ex) {
      // After an IOException mem is still 0, so the device is also reported as low memory.
      ex.printStackTrace();
    }

    is_low_memory = (mem < 800000);

    Log.d("ApplicationParams", "IsLowMemory() - is_low_memory: " + is_low_memory);

    return is_low_memory;
  }
}
