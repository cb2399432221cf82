/*
 * Static helpers that read streams into bytes or UTF-8 text, load and save bytes, strings and
 * JSON, delete files and directory trees, decode base64 and join lists. Most failures come back as
 * null or false with a log line rather than as exceptions, so callers check return values. Every
 * stream reader goes through readDataFromStream, which consumes and closes the stream it is given.
 */
package com.dralato.sdk.internal.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.dralato.sdk.json.JSONException;
import com.dralato.sdk.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * File helpers resolve paths against the app-private "DralaTo" directory from getDataDir.
 */
public class BGHelpers {
	/**
	 * When set, systemSupported returns true; nothing here resets it.
	 */
	static boolean forceSystemSupport = false;
	
	public static void forceSystemSupported() {
		forceSystemSupport = true;
	}
	
	/**
	 * Without the override, the system counts as supported only when the manufacturer string
	 * matches, the API level is at least 15 and the model is not the excluded name; failing any
	 * one of these returns false.
	 */
	public static boolean systemSupported() {
		if (!forceSystemSupport) {
			if (	!Build.MANUFACTURER.equals("Amazon") ||
					Build.VERSION.SDK_INT < 15 ||
					Build.MODEL.equals("Kindle Fire"))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Reads to end of stream and closes it. Returns null on an IOException.
	 */
	public static ByteArrayOutputStream readDataFromStream(InputStream file) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// Each read appends only the bytes actually read, so a short final chunk is not padded.
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				int length = file.read(buffer);
				if (length == -1)
					break;
				result.write(buffer, 0, length);
			}
			file.close();	
		} catch (IOException e) {
			Log.e("BG", "Unexpected error reading file");
			result = null;
			// Close errors after a read failure are ignored so that null is still returned.
			try { file.close(); } catch (IOException e2) { }
		}
		return result;
	}
	
	public static byte[] readBytesFromStream(InputStream file) {
		ByteArrayOutputStream result = readDataFromStream(file);
		
		return (result == null) ? null : result.toByteArray();
	}
	
	public static String readUTF8FromStream(InputStream file) {
		ByteArrayOutputStream result = readDataFromStream(file);
		
		String text;
		if (result == null)
			text = null;
		else {
			try {
				// UTF-8 is a charset every Java platform must support, so this catch only wraps an
				// exception into an unchecked one.
				text = result.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		
		return text;
	}

	static File getDataDir(Context ctx) {
		// getDir creates the directory if it is missing, so the callers never need to create it.
		return ctx.getDir("DralaTo", Context.MODE_PRIVATE);
	}
	
	/**
	 * A missing file yields null, and read errors also yield null through readUTF8FromStream.
	 */
	public static String loadUTF8FromFile(Context ctx, String filename) {
		File dataDir = getDataDir(ctx);
		
		String s = null;

		InputStream stream;
		try {
			File file = new File(dataDir, filename);
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e1) {	
			return s;
		}

		s = BGHelpers.readUTF8FromStream(stream);
		
		return s;
	}
	
	/**
	 * Returns null for unreadable input or invalid JSON; the stream is closed in both cases by the
	 * read.
	 */
	public static JSONObject loadJsonFromStream(InputStream stream) {
		JSONObject object = null;
		String data = readUTF8FromStream(stream);
		if (data != null) {
			try {
				object = new JSONObject(data);
			} catch (JSONException e) {
				Log.e("BG", "Error decoding JSON from " + stream);
			}
		}
		return object;
	}
	
	public static JSONObject loadJsonFromFile(Context ctx, String filename) {
		JSONObject object = null;
		String data = loadUTF8FromFile(ctx, filename);
		if (data != null) {
			try {
				object = new JSONObject(data);
			} catch (JSONException e) {
				Log.e("BG", "Error decoding JSON from " + filename);
			}
		}
		
		return object;
	}
	
	/**
	 * Any IOException, including a missing file, yields null.
	 */
	public static byte[] loadBytesFromFile(Context ctx, String filename) {
		File dataDir = getDataDir(ctx);
		File file = new File(dataDir, filename);
		
		byte[] bytes = null;
		try {
			InputStream stream = new FileInputStream(file);
			bytes = readBytesFromStream(stream);
		} catch (IOException e) {
			// Assume that the file didn't exist
		}
		return bytes;
	}
	
	/**
	 * A null value deletes the file and still reports true. A write failure returns false.
	 */
	public static boolean saveBytesToFile(Context ctx, String filename, byte[] value) {
		boolean saved = true;
		File dataDir = getDataDir(ctx);
		File file = new File(dataDir, filename);
		if (value == null)
			file.delete();
		else {
			try {
				OutputStream stream = new FileOutputStream(file);
				try {
					stream.write(value);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				Log.e("BG", "Couldn't save " + filename + ": " + e);
				saved = false;
			}
		}
		return saved;
	}

	public static void saveStringToFile(Context ctx, String filename, String value) {
		// Null input deletes the file, following saveBytesToFile.
		saveBytesToFile(ctx, filename, (value != null) ? value.getBytes() : null);
	}
	
	public static void saveJsonToFile(Context ctx, String filename, JSONObject json) {
		saveStringToFile(ctx, filename, (json != null) ? json.toString() : null);
	}
	
	public static boolean deleteIfExists(Context ctx, String path) {
		File dataDir = getDataDir(ctx);
		File file = new File(dataDir, path);
		// True means the path is now absent: either it never existed or delete succeeded.
		return (!file.exists() ? true : file.delete());
	}
	
	public static boolean deleteRecursivelyIfExists(Context ctx, String path) {
		File file = getFile(ctx, path);
		return deleteRecursivelyIfExists(file);
	}
	
	/**
	 * Works depth-first, deleting children before their directory, since a non-empty directory
	 * cannot be deleted. The first failing child stops the walk and returns false, leaving the
	 * rest in place.
	 */
	public static boolean deleteRecursivelyIfExists(File file) {
		boolean deleted = true;
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] items = file.listFiles();
				for (File item : items)
					if (!deleteRecursivelyIfExists(item))
						return false;
			}
			
			if (!file.delete())
				deleted = false;
		}
		return deleted;
	}
	
	public static boolean fileExists(Context ctx, String path) {
		File dataDir = getDataDir(ctx);
		File file = new File(dataDir, path);
		
		return file.exists();
	}
	
	public static File getFile(Context ctx, String path) {
		File dataDir = getDataDir(ctx);
		return new File(dataDir, path);
	}
	
	/**
	 * Malformed input makes Base64.decode throw IllegalArgumentException, which is turned into a
	 * null result.
	 */
	public static byte[] decodeBase64(String string) {
		byte[] bytes = null;
		
		try {
			bytes = Base64.decode(string, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Return null
		}
		
		return bytes;
	}
	
	/**
	 * The separator goes only between items: [a, b, c] with ", " gives "a, b, c", and an empty
	 * list gives an empty string.
	 */
	public static String joinStrings(List<? extends Object> array, String separator) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Object s : array) {
			if (!first)
				result.append(separator);
			else
				first = false;
			
			result.append(s.toString());
		}
		
		return result.toString();
	}
}
