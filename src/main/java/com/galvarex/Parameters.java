/*
 * Static helpers that report device, app, locale and identifier details. They read Build
 * constants, Locale, and services and package data reached through UnityPlayer.currentActivity.
 * Most return a fixed fallback ("unknown", "0.0.0", "1", 1 or "") when there is no activity or a
 * lookup throws, and log the error instead of passing it on. getDeviceOdin1 builds an identifier
 * from getAndroidId, hashed with SHA-1 and written as lowercase hex. IsTablet and IsLowMemory
 * classify the device from screen configuration and /proc/meminfo.
 */
package com.galvarex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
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

public class Parameters
{
    /**
     * Joins model and device code with " - ", so model "M1" and device "d1" give "M1 - d1".
     */
    public static String getDevice()
    {
        return Build.MODEL + " - " + Build.DEVICE;
    }

    public static String getModel()
    {
        return Build.MODEL;
    }

    public static String getDeviceShort()
    {
        return Build.DEVICE;
    }
    
    public static String getBrand()
    {
        return Build.BRAND;
    }
    
    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getHardware()
    {
        return Build.HARDWARE;
    }

    /**
     * Returns the label of the current activity, not the application. It returns "unknown" if
     * there is no activity, no PackageManager, or the activity is not found.
     */
    public static String getAppName()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null)
            return "unknown";

        final PackageManager packageManager = currentActivity.getBaseContext().getPackageManager();
        if (packageManager == null)
            return "unknown";

        try
        {
            final ActivityInfo activityInfo = packageManager.getActivityInfo(currentActivity.getComponentName(), 0);
            return activityInfo.loadLabel(packageManager).toString();
        }
        catch (final PackageManager.NameNotFoundException exception)
        {
            Log.d("ApplicationParams", "Error getting app name: " + exception.toString() );
        }

        return "unknown";
    }

    public static String getAppShortName()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null)
            return "unknown";

        return currentActivity.getBaseContext().getPackageName();
    }
    
    /**
     * Joins the os.version system property and the build's incremental id with an underscore.
     */
    public static String getOsVersion()
    {
        return System.getProperty("os.version") + "_" + android.os.Build.VERSION.INCREMENTAL;
    }
    
    public static String getSdkVersion()
    {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    /**
     * Returns the user-facing versionName, or "0.0.0" when it cannot be read.
     */
    public static String getBundleVersion()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        String bundle_version = "0.0.0";

        if (currentActivity == null)
            return bundle_version;
        
        try
        {
            final PackageManager packageManager = currentActivity.getBaseContext().getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(currentActivity.getBaseContext().getPackageName(), 0);
            if(packageInfo != null)
                bundle_version = packageInfo.versionName;
        }
        catch(final PackageManager.NameNotFoundException e)
        {
            Log.d("ApplicationParams", "Error getting bundle version: " + e.toString());
        }

        return bundle_version;
    }
    
    /**
     * Returns the integer versionCode as a string, or "1" when it cannot be read.
     */
    public static String getBundleVersionInternal()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        String bundle_version = "1";

        if (currentActivity == null)
            return bundle_version;
        
        try
        {
            final PackageManager packageManager = currentActivity.getBaseContext().getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(currentActivity.getBaseContext().getPackageName(), 0);
            if(packageInfo != null)
                bundle_version = String.valueOf(packageInfo.versionCode);
        }
        catch(final PackageManager.NameNotFoundException e)
        {
            Log.d("ApplicationParams", "Error getting bundle version internal: " + e.toString());
        }

        return bundle_version;
    }

    /**
     * Same lookup as getBundleVersionInternal but returns the int, with 1 as the fallback.
     */
    public static int getBundleVersionInteger()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        int bundle_version = 1;

        if (currentActivity == null)
            return bundle_version;

        try
        {
            final PackageManager packageManager = currentActivity.getBaseContext().getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(currentActivity.getBaseContext().getPackageName(), 0);
            if(packageInfo != null)
                bundle_version = packageInfo.versionCode;
        }
        catch(final PackageManager.NameNotFoundException e)
        {
            Log.d("ApplicationParams", "Error getting bundle version internal: " + e.toString());
        }

        return bundle_version;
    }

    /**
     * Returns only the country code of the default locale (for example "US" for en_US), not the
     * full locale.
     */
    public static String getLocale()
    {
        return Locale.getDefault().getCountry();
    }
    
    public static String getDefaultLanguage()
    {
        return Locale.getDefault().getLanguage();
    }
    
    /**
     * Starts from the network operator and switches to the SIM operator only on CDMA phones whose
     * SIM is ready. A missing activity throws inside the try and is caught, so the result is then
     * "".
     */
    public static String getCarrier()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        String carrier = "";
        
        try
        {
            TelephonyManager telephoneManager = (TelephonyManager)currentActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephoneManager != null)
            {
                carrier = telephoneManager.getNetworkOperator();
                if (telephoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                {
                    if (telephoneManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                    {
                        carrier = telephoneManager.getSimOperator();
                    } 
                }
            }
        }
        catch(Exception e)
        {
            Log.d("ApplicationParams", "Error getting carrier: " + e.toString());
        }
    
        return carrier;
    }
    
    /**
     * Returns "" with no activity. If the device-id fallback throws, the catch keeps whatever
     * Settings returned, either the fixed value or null.
     */
    public static String getAndroidId()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        String android_id = "";
        
        if (currentActivity == null)
            return android_id;

        try
        {
            android_id = Settings.Secure.getString(
                currentActivity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            // Some devices report this fixed value as their android_id; fall back to the device id
            if ("9774d56d682e549c".equals(android_id) || android_id == null)
                android_id = ((TelephonyManager)currentActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        catch(Exception exception)
        {
            Log.d("ApplicationParams", "Error getting androidId: " + exception.toString());
        }

        return android_id;
    }
    
    /**
     * A null or empty id makes the function return the raw build fingerprint, unhashed. Otherwise
     * it returns the 40-character hex SHA-1 of the id.
     */
    public static String getDeviceOdin1()
    {
        String android_id = getAndroidId();

        if (android_id == null || android_id.isEmpty())
        {
            android_id = android.os.Build.FINGERPRINT;
        }
        else
        {
            android_id = SHA1(android_id);
        }

        return android_id;
    }
    
    private static final String SHA1_ALGORITHM = "SHA-1";
    private static final String CHAR_SET       = "iso-8859-1";

    /**
     * On any failure the input text is returned unchanged. Hashing text.length() bytes is correct
     * because ISO-8859-1 encodes each char as exactly one byte; characters outside that set become
     * one replacement byte.
     */
    private static String SHA1(final String text)
    {
        String szSHA1 = text;
        
        try
        {
            MessageDigest mdSHA1 = MessageDigest.getInstance(SHA1_ALGORITHM);

            final byte[] textBytes = text.getBytes(CHAR_SET);
            mdSHA1.update(textBytes, 0, text.length());
            final byte[] sha1hash = mdSHA1.digest();

            szSHA1 = convertToHex(sha1hash);
        }
        catch (Exception e)
        {
            Log.d("ApplicationParams", "Error generating generating SHA-1" + e.toString());
            // gracefully don't fail
        }

        return szSHA1;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. The do-while runs twice:
     * two_halfs++ compares 0<1, then 1<1. The 0x0F mask undoes sign extension. For byte 0xA3
     * (-93), the int is 0xFFFFFFA3, >>>4 gives 0x0FFFFFFA, the mask gives 0xA, so the output is
     * "a3".
     */
    private static String convertToHex(byte[] data)
    {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do
            {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    sb.append((char) ('0' + halfbyte));
                else
                    sb.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            }
            while (two_halfs++ < 1);
        }
        
        return sb.toString();
    }
    
    /**
     * A device is a tablet only when the screen-size bits are LARGE or bigger and the density is
     * above DENSITY_LOW. A large screen at 160 dpi qualifies; at 120 dpi it does not.
     */
    private static boolean IsTablet()
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null)
        {
            Log.d("ApplicationParams", "IsTablet() - called before activity instanciated");
            return false;
        }

        boolean is_tablet = false;
        int device_size = currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Log.d("ApplicationParams","IsTablet() - deviceSize: " + device_size + " Configuration.SCREENLAYOUT_SIZE_LARGE: " + Configuration.SCREENLAYOUT_SIZE_LARGE);
        
        if (device_size >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            DisplayMetrics metrics = currentActivity.getResources().getDisplayMetrics();
            Log.d("ApplicationParams","IsTablet() - DisplayMetrics.densityDpi: " + metrics.densityDpi);
            
            is_tablet = metrics.densityDpi > DisplayMetrics.DENSITY_LOW;
        }

        Log.d("ApplicationParams","IsTablet() - isTablet: " + is_tablet);
        return is_tablet;
    }
    
    /**
     * Reads only the first line of /proc/meminfo, expected as "MemTotal: N kB", and strips the
     * label and unit before parsing. "MemTotal: 3870000 kB" gives 3870000, which is not low. A
     * parse or I/O failure leaves the total at 0, so the device is then reported as low memory.
     */
    private static boolean IsLowMemory()
    {
        long mem_total_amount_kb = 0;
        RandomAccessFile process_info_file = null;
        boolean low_memory = false;

        try
        {
            process_info_file = new RandomAccessFile("/proc/meminfo", "r");
            String line = process_info_file.readLine();
            process_info_file.close();

            Log.d("ApplicationParams", "IsLowMemory() - " + line);

            line = line.replace("MemTotal:", "");
            line = line.replace("kB", "");
            line = line.trim();

            try
            {
                mem_total_amount_kb = Integer.parseInt(line); 
            }
            catch (NumberFormatException e)
            {
                Log.d("ApplicationParams","IsLowMemory() - error parsing: " + line + 
                        " switching to low_memory");
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // 800 MB
        if (mem_total_amount_kb < 800000)
            low_memory = true;

        Log.d("ApplicationParams","IsLowMemory() - is_low_memory: " + low_memory);

        return low_memory;
    }
}
