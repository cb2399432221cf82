/*
 * Full-screen sliding panel holding a WebView, a close button and a loading spinner. The
 * constructor loads the online page at once. The inner client keeps that page and the offline
 * fallback inside the view, opens every other link externally, and switches to the offline page
 * when the online one fails. It reports load, click, error and close events to the listener, while
 * load, launch and hide drive the ready, offline and shown flags that callers poll.
 */
package com.galvarex;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MabWebView extends MabSlidingView
{
	public interface MabWebViewListener
	{
		public void OnClosed();

		public void OnLoaded();

		public void OnError();

		public void OnClicked();
	}

	private String online_url = null;
	private String offline_url = null;
	private WebView webview = null;
	private ProgressBar loading = null;
	private MabWebViewListener listener = null;
	private boolean is_offline = false;
	private boolean is_ready = false;
	private boolean was_shown = false;

	private class MabWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			MabLog.msg("Load " + url);
			// Only the two configured pages load in place; returning false lets the WebView follow
			// them itself.
			if (url.equals(online_url) || url.equals(offline_url))
			{
				return false;
			}

			MabLog.msg("Following link");
			listener.OnClicked();

			// Any other link opens externally
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			UnityPlayerGalvaRexActivity.getInstance().startActivity(i);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			MabLog.msg("Error loading " + failingUrl);
			// A failure of the online page falls back to the offline page when one was given, and
			// is_offline then makes the next load retry online. Failures of the offline page or of
			// any other URL go to the listener and a centered toast.
			if (offline_url != null && failingUrl.equals(online_url))
			{
				is_offline = true;
				view.loadUrl(offline_url);
			}
			else
			{
				MabLog.msg("Error loading " + failingUrl);
				listener.OnError();
				Toast toast = Toast.makeText(UnityPlayerGalvaRexActivity.getInstance(), description, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			MabLog.msg("SIFWebView(" + MabWebView.this.online_url + ") page loaded");
			// Also reached when the offline page finishes, so a ready view may still be offline.
			is_ready = true;
			loading.setVisibility(View.GONE);
			listener.OnLoaded();
		}
	}

	public MabWebView(String online_url, String offline_url, MabWebViewListener listener)
	{
		super();

		// Create a relative layout to hold the web view, progress bar and close button
		final UnityPlayerGalvaRexActivity activity = UnityPlayerGalvaRexActivity.getInstance();

		MabLog.msg("Create new WebView");

		this.listener = listener;
		// Create a web view and add it to the layout
		webview = new WebView(activity);
		MabWebViewClient client = new MabWebViewClient();
		webview.setWebViewClient(client);
		webview.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		this.addView(webview, rlp);

		// Create close button
		Button b = new Button(activity);
		int resourceID = activity.getResources().getIdentifier("closeicon", "drawable", activity.getPackageName());
		MabLog.msg("Searched for closeicon resource, found ID: " + resourceID);
		b.setBackgroundResource(resourceID);
		b.setText("Close");
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MabLog.msg("MabWebView(" + MabWebView.this.online_url + ") close button clicked");
				hide();
			}
		});
		b.setPadding(2, 2, 2, 2);

		float density = activity.getResources().getDisplayMetrics().density;
		// Converts 50 density-independent pixels to pixels, rounded to the nearest pixel. At
		// density 2.0 this gives (int) 100.5 = 100, and at 1.5 it gives (int) 75.5 = 75.
		int sizePixel = (int) (50.0f * density + 0.5f);

		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(sizePixel, sizePixel);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.addView(b, btnParams);

		// Add loading progress bar
		loading = new ProgressBar(activity);
		RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(loading, pbParams);

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");

		this.online_url = online_url;
		this.offline_url = offline_url;
		// Both URL fields must be set before this call, since reload reads online_url.
		reload();
	}

	public void reload()
	{
		// Starts over from the online page; a later failure may set is_offline again.
		is_offline = false;
		webview.loadUrl(online_url);
		loading.setVisibility(View.VISIBLE);
	}

	public void load()
	{
		// Clears the shown flag for a new round. It fetches again only when no page has finished
		// loading or when the offline fallback is showing.
		was_shown = false;
		if (is_ready == false || is_offline == true)
			reload();
	}

	public void stopLoading()
	{
		webview.stopLoading();
	}

	public boolean isReady()
	{
		return is_ready;
	}

	public boolean isOffline()
	{
		return is_offline;
	}

	public boolean wasShown()
	{
		// True only after this panel has been launched or closed and is no longer on screen.
		// is_showing flips later, on the UI thread.
		return was_shown && !isShowing();
	}

	@Override
	public void show()
	{
		launch();
	}

	public void launch()
	{
		super.show();
		was_shown = true;
		MabLog.msg("Launching cross promo ad");
	}

	@Override
	public void hide()
	{
		MabLog.msg("MabWeView close");

		// The listener is told before the removal is posted to the UI thread.
		was_shown = true;
		listener.OnClosed();
		super.hide();
	}

}
