/*
 * Fetches a URL in the background for a native object identified by the handle passed to the
 * constructor. Download starts an AsyncTask from the UI thread. The task reads the whole body into
 * memory, then reports through the native callbacks with that handle: success with the bytes, or
 * an error.
 */
package com.galvarex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SIFWebDownloader
{
	SIFWebDownloader(long obj)
	{
		thiz = obj;
	}

	void Destroy()
	{
		// Callbacks that arrive later still fire, but with a zero handle.
		thiz = 0;
	}

	void Download(final String url_string)
	{
		UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					URL url = new URL(url_string);
					// The task is started from the UI thread; a malformed URL is reported as a
					// download error.
					new DownloadTask().execute(url);
				}
				catch (MalformedURLException e)
				{
					OnDownloadError(thiz);
				}
			}
		});
	}

	private long thiz = 0;

	private static native void OnConnectionSuccess(long thiz);

	private static native void OnDownloadError(long thiz);

	private static native void OnDownloadComplete(long thiz, byte[] data);

	private class DownloadTask extends AsyncTask<URL, Void, Boolean>
	{
		private ByteArrayOutputStream output = null;

		public DownloadTask()
		{
			output = new ByteArrayOutputStream();
		}

		@Override
		protected Boolean doInBackground(URL... params)
		{
			HttpURLConnection urlConnection = null;
			try
			{
				URL url = params[0];

				urlConnection = (HttpURLConnection) url.openConnection();

				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
				try
				{
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					// Copies in 1024-byte chunks until end of stream, so the whole body is held in
					// memory.
					while ((bufferLength = inputStream.read(buffer)) != -1)
					{
						output.write(buffer, 0, bufferLength);
					}
				}
				finally
				{
					inputStream.close();
				}
			}
			catch (Exception e)
			{
				// Any failure, including an HTTP error status for which getInputStream throws,
				// yields false, and no bytes are reported.
				return false;
			}
			finally
			{
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (success)
					{
						// Success calls the connection callback first, then delivers the bytes; an
						// empty body yields an empty array.
						OnConnectionSuccess(thiz);
						OnDownloadComplete(thiz, output.toByteArray());
					}
					else
					{
						OnDownloadError(thiz);
					}
				}
			});
		};
	};
};
