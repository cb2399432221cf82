package com.galvarex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;

@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
public class Natives
{
	/** Char Encoding */
	private static final String CHAR_SET = "iso-8859-1";
	private static final String SHA1_ALGORITHM = "SHA-1";

	private static String[] GetSystemInformation()
	{
		// Slots 8 to 17 need the activity and are left null when it does not exist; slot 18 is
		// always filled.
		String[] system_info = new String[19];

		//  Android OS version
		system_info[0] = Build.VERSION.RELEASE;
		//  OS internal version string
		system_info[1] = Build.VERSION.INCREMENTAL;
		//  OS SDK version
		system_info[2] = Build.VERSION.SDK;
		//  Device (low level)
		system_info[3] = Build.DEVICE;
		//  Product model
		system_info[4] = Build.MODEL;
		//  Device fingerprint
		system_info[5] = Build.FINGERPRINT;
		//  Country
		system_info[6] = Locale.getDefault().getCountry();
		//  Timestamp
		system_info[7] = (DateFormat.format("dd-MM-yyyy HH:mm", new Date())).toString();

		UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();
		if (activity != null)
		{
			//  App version
			try
			{
				Context _context = UnityPlayerGalvaRexActivity.getInstance().getBaseContext();
				system_info[8] = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				//  Ignore
			}

			// Android ID
			String android_id = Settings.Secure.getString(UnityPlayerGalvaRexActivity.getInstance().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			//  Compute odin 1 ID
			system_info[9] = GetDeviceOdin1(android_id);
			//  Android ID
			system_info[10] = android_id;
			//  Product manufacturer
			system_info[11] = Build.MANUFACTURER;
			//  Product brand name
			system_info[12] = Build.BRAND;
			//  Hardware name
			system_info[13] = Build.HARDWARE;
			//  Product characteristics
			system_info[14] = Build.TAGS;
			//  Baseband radio firmware version
			system_info[15] = Build.getRadioVersion();

			//  Available RAM memory
			ActivityManager activityManager = (ActivityManager) UnityPlayerGalvaRexActivity.getInstance().getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);

			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);

			system_info[16] = String.valueOf(memoryInfo.availMem);
			//  Total RAM memory
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				system_info[17] = String.valueOf(memoryInfo.totalMem);
			}
			else
			{
				system_info[17] = "N/A: Requires Android 4.1";
			}
		}

		//  System uptime in seconds
		system_info[18] = String.valueOf((SystemClock.elapsedRealtime() / 1000));

		return system_info;
	}

	private static String GetVersionNumber(Activity act)
	{
		String version_number = "unknown";
		try
		{
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			version_number = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return version_number;
	}

	private static String GetDefaultLocale()
	{
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}
	
	private static void QuitApp()
	{
		UnityPlayerGalvaRexActivity.getInstance().finish();
	}
	
	private static void DisplayLoadingWheel(final boolean displayloading)
	{
		final UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
				View wheel = content.findViewWithTag(LOADING_WHEEL);
				if (displayloading && wheel == null)
				{
					ProgressBar bar = new ProgressBar(activity);
					bar.setIndeterminate(true);
					bar.setTag(LOADING_WHEEL);
					content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				}
				else if (!displayloading && wheel != null)
				{
					content.removeView(wheel);
				}
			}
		});
	}
	
	private static void KeepScreenOn(final boolean keepOn)
	{
		final UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (keepOn)
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	private static boolean RequestAudioFocus() 
	{
		AudioManager am = (AudioManager) UnityPlayerGalvaRexActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
		return am.requestAudioFocus(sAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}	
	
	private static void AbandonAudioFocus() 
	{
		AudioManager am = (AudioManager) UnityPlayerGalvaRexActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(sAudioFocusListener);
	}	

	private static final String LOADING_WHEEL = "loading_wheel";

	// One listener, so that AbandonAudioFocus gives back the focus RequestAudioFocus asked for
	private static final AudioManager.OnAudioFocusChangeListener sAudioFocusListener = new AudioManager.OnAudioFocusChangeListener()
	{
		public void onAudioFocusChange(int focusChange)
		{
		}
	};
	
	/**
	 * Compute odin 1 ID.
	 * 
	 * @return odin1 ID string.
	 */
	private static String GetDeviceOdin1(String androidID)
	{
		String device;
		/** i | attempt to use the Android ID **/
		if (null != androidID && !androidID.isEmpty())
		{
			device = SHA1(androidID);
		}
		else
		{
			/** a | fall back to the build fingerprint **/
			device = Build.FINGERPRINT;
		}

		/** @ret device id **/
		return device;
	}

	/**
	 * SHA-1 hash.
	 * 
	 * @param text
	 *            - Source string.
	 * @return - Hex digest, or the source string on failure.
	 */
	private static String SHA1(String text)
	{
		try
		{
			/**  | get SHA1 logic **/
			MessageDigest md = MessageDigest.getInstance(SHA1_ALGORITHM);

			/**  | update digest **/
			// The length passed is the character count, which equals the byte count because
			// ISO-8859-1 uses one byte per character.
			md.update(text.getBytes(CHAR_SET), 0, text.length());
			byte[] sha1hash = md.digest();

			/**  | convert to hex **/
			text = convertToHex(sha1hash);
		}
		catch (Exception e)
		{
			String error = "Error generating generating SHA-1" + e.toString();
			MabLog.msg(error);
		}

		/** @ret text **/
		return text;
	}

	/**
	 * Convert to hex.
	 * 
	 * @param data
	 *            - SHA1 data.
	 * @return - Hex string.
	 */
	private static String convertToHex(byte[] data)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			// The high nibble is emitted first, then the low one, so byte 0x3F gives "3f" and the
			// result is two lowercase hex digits per byte.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do
			{
				if ((0 <= halfbyte) && (halfbyte <= 9))
				{
					buf.append((char) ('0' + halfbyte));
				}
				else
				{
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data[i] & 0x0F;
			}
			while (two_halfs++ < 1);
		}

		/** @ret buff as string **/
		return buf.toString();
	}

}
