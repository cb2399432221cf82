package com.dralato.sdk.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shows a little styled popup.
 *
 * Pretty simple, uses WebView with some extra javascript bits.
 */
public class GojiPopup extends Dialog {

    /**
     * Created in onCreate only when config.json loads; stays null otherwise, so later uses assume
     * a successful load.
     */
    WebView web;
    FrameLayout layout;
    Handler handler;
    /**
     * Set by show() before super.show(), so onCreate can build paths from it; null means nothing
     * was shown.
     */
    String bannerPath;
    static ZipDownloader downloader;

    // Only call this code on the main thread.  Call it on startup, before
    // showing any popups.
    public static void init() {
        // Idempotent: show() calls this every time, and only the first call builds the downloader.
        if (downloader == null) {
            downloader = new ZipDownloader(GojiState.getContext(),
                    "sdk-popup");
        }
    }

    // You should call this function from the UI thread, generally.
    public static void show(Activity ownerActivity) {
        init();
        GojiPopup popup = new GojiPopup(ownerActivity);
        popup.show();
    }

    public boolean didShow() {
        return bannerPath != null;
    }

    public GojiPopup(Context context) {
        super(context);
    }

    // Javascript bindings object
    Object javascriptInterface = new Object() {
        @JavascriptInterface
        public void dispatchFunctionResult(String result) {
            GojiPopup.this.dispatchFunctionResult(result);
        }
    };

    // Only access from UI thread!
    int nextFunctionCallSerial;

    JSONObject lastGetViewParametersResult;

    @Override
    @SuppressLint("SetJavaScriptEnabled")  // Popup is a static HTML banner.
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        handler = new Handler();

        getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        layout = new FrameLayout(getContext());
        layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        JSONObject config = BGHelpers.loadJsonFromFile(getContext(),
                bannerPath + "/config.json");
        if (config == null) {
            Log.e("BG", "Couldn't load popup config.json.");
        } else {
            // Determine which sized block to pick.
            String key;
            // Model strings select a size block in config.json; any other device uses
            // "DefaultAndroid".
            if (Build.MODEL.equals("KFTT")) {
                key = "FireHD7";
            } else if (Build.MODEL.equals("KFJWI")) {
                key = "FireHD9";
            } else {
                key = "DefaultAndroid";
            }
            // A missing block yields an empty object, so width and height fall back to 500 each.
            JSONObject params = config.getJSONObjectOrEmpty(key);
            int width = params.getInt("width", 500);
            int height = params.getInt("height", 500);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    width, height);
            setContentView(layout, layoutParams);

            web = new WebView(getContext());
            web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Add the view directly to the content.
            layout.addView(web);

            // The frame is drawn in hardware for the scale and alpha animation while the WebView
            // itself renders in software.
            layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            web.setBackgroundColor(Color.TRANSPARENT);

            // Settings
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setSupportZoom(false);

            // Exposed to page script as window.BG; its dispatchFunctionResult is how replies reach
            // bgRunFunctionInWebViewWithArgument.
            web.addJavascriptInterface(javascriptInterface, "BG");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                web.getSettings().setAllowUniversalAccessFromFileURLs(false);
                web.getSettings().setAllowFileAccessFromFileURLs(false);
            }

            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    switch (consoleMessage.messageLevel()) {
                        case WARNING:
                            Log.w("BG", consoleMessage.message());
                            break;
                        case DEBUG:
                            Log.d("BG", consoleMessage.message());
                            break;
                        case ERROR:
                            Log.e("BG", consoleMessage.message());
                            break;
                        default:
                            Log.i("BG", consoleMessage.message());
                            break;
                    }
                    // Returning true keeps the message out of the default console output, so it is
                    // logged once under "BG".
                    return true;
                }
            });

            final File siteFile = BGHelpers.getFile(getContext(),
                    bannerPath + "/index.html");
            web.loadUrl("file://" + siteFile.getAbsolutePath());

            // Clicks will go to the outside browser.
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    GojiPopup.this.finishedLoading();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView,
                                                        String urlString) {
                    boolean overrideResult = true;
                    Uri url = Uri.parse(urlString);
                    // getScheme() is null for a URL without a scheme, which would throw here.
                    if (url.getScheme().equals("bg")) {
                        overrideResult = false;
                    } else {
                        // For any non-"bg" URLs, launch them in the browser.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(url);
                        // The dialog's context may not be an Activity, so starting an activity
                        // from it can fail on some platform versions.
                        try {
                            getContext().startActivity(i);
                        } catch (ActivityNotFoundException anfe) {
                            // No installed app handles this link; the tap is ignored.
                        }
                    }
                    return overrideResult;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebView webView, final String urlString) {
                    WebResourceResponse result = null;
                    final Uri url = Uri.parse(urlString);
                    // Runs on a WebView background thread, so the command is posted to the
                    // main-thread handler rather than run here.
                    if (url.getScheme().equals("bg")) {
                        // Intercept bg://something "URLs" and treat them as
                        // function dispatches.  OK this is a super-hacky way
                        // to call into the Java from JavaScript, but it
                        // works well enough.
                        handler.post(new Runnable() {
                            public void run() {
                                handleViewRequest(webView,
                                        url.getSchemeSpecificPart());
                            }
                        });
                        try {
                            // Return some generic response.
                            ByteArrayInputStream bis =
                                    new ByteArrayInputStream(
                                            "".getBytes("UTF-8"));
                            // An empty text body stops the WebView from fetching the bg: URL over
                            // the network.
                            result = new WebResourceResponse("text/plain",
                                    "UTF-8", bis);
                        } catch (UnsupportedEncodingException uee) {
                            // Unlikely, we specified UTF-8
                            throw new RuntimeException(uee);
                        }
                    }
                    return result;
                }
            });

        }

    }

    // Handles a javascript function call into Java.  Call this method only
    // from the Main Thread (it immediately restarts the call back into
    // Javascript on this thread).
    void handleViewRequest(WebView webView, String jsonRequestEncoded) {
        JSONObject jsonRequest = JS.decode(jsonRequestEncoded);
        // Requests without "command_id" get the JSON library's default for getInt.
        int commandId = jsonRequest.getInt("command_id");
        JSONObject result = JS.obj("function_name", "webcmd_result",
                "command_id", commandId,
                "success", true);

        String errorCode = runCommandFromPage(jsonRequest, result);
        if (errorCode != null) {
            Log.e("BG", "Command error: " + errorCode);
            result.put("success", false);
            result.put("reason", errorCode);
            result.put("code", "webcmd-failed");
        }

        // Set when the page does not want a reply, which also skips the blocking wait for one.
        boolean skipResult = jsonRequest.getBoolean("skip_result");
        if (!skipResult) {
            bgRunFunctionInWebViewWithArgument(webView, result);
        }
    }

    // Runs a specific command from the webpage.  Pretty inexpensive.  Happens
    // only on the main thread.  If there is an error, this function returns
    // a token error string, otherwise it returns null.
    String runCommandFromPage(JSONObject jsonRequest, JSONObject result) {
        // Any command other than "close-overlay" is reported back as an error string.
        Log.v("BG", "Run: " + jsonRequest);
        String errorCode = null;
        String requestName = jsonRequest.getString("webcmd", null);
        if (requestName == null) {
            errorCode = "invalid-webview-command: missing command";
        } else if (requestName.equals("close-overlay")) {
            this.dismiss();
        } else {
            errorCode = "unknown-webview-command " + requestName;
        }
        return errorCode;
    }

    /**
     * Guards dispatchFunctionResult, which is written from the JavaScript bridge thread and read
     * on the main thread.
     */
    final ReentrantLock dispatchFunctionLock = new ReentrantLock();
    final Condition dispatchFunctionCondition = dispatchFunctionLock.newCondition();
    String dispatchFunctionResult;

    // Executes the given function with the given argument.  Waits for the
    // result to come back, giving up once a one-second wait passes without
    // a signal.
    JSONObject bgRunFunctionInWebViewWithArgument(WebView webView,
                                                  JSONObject argument) {
        // Each call gets a new serial so a late reply to an earlier call is not taken as the
        // answer to this one.
        int functionCallSerial = nextFunctionCallSerial;
        nextFunctionCallSerial++;
        argument.put("function_call_serial", functionCallSerial);
        final String jsonField = argument.toString();
        String functionText = String.format("dispatchFunction(%s)", jsonField);
        // The page must call BG.dispatchFunctionResult with JSON carrying the same
        // function_call_serial.
        webView.loadUrl("javascript:" + functionText);

        // Now wait for the results; there can only be one.
        dispatchFunctionLock.lock();
        try {
            // A reply with a wrong serial is left in place and the loop waits again; each wait
            // restarts the one-second timeout.
            while (true) {
                JSONObject functionResult = retrieveFunctionResult
                        (functionCallSerial);
                if (functionResult != null) {
                    // Clear the slot so a later call cannot consume this reply.
                    dispatchFunctionResult = null;
                    return functionResult;
                }
                // On timeout the caller gets null; a reply arriving later is dropped by the serial
                // check.
                if (!dispatchFunctionCondition.await(1, TimeUnit.SECONDS)) {
                    Log.e("BG", "Timed out waiting for result from: " + argument);
                    return null;
                }
            }
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
        } finally {
            dispatchFunctionLock.unlock();
        }
    }

    JSONObject retrieveFunctionResult(int functionCallSerial) {
        // Must be holding lock!
        JSONObject functionResult = null;
        if (dispatchFunctionResult == null) {
            functionResult = null;
        } else {
            // Undecodable text counts as no reply, so the caller keeps waiting until timeout.
            functionResult = JS.decode(dispatchFunctionResult);
            if (functionResult == null) {
                functionResult = null;
            } else {
                // Also verify that the serial number is correct.
                int resultCallSerial = functionResult.getInt(
                        "function_call_serial", -1);
                if (resultCallSerial != functionCallSerial) {
                    Log.i("BG", String.format("Ignoring function result with "
                            + "serial %d (expected %d)",
                            resultCallSerial, functionCallSerial));
                    functionResult = null;
                }
            }
        }
        return functionResult;
    }

    void dispatchFunctionResult(String result) {
        // Runs on an arbitrary thread.
        if (result == null) {
            // A null from JavaScript becomes a JSON string literal, so the waiter wakes, but the
            // reply has no serial and is ignored.
            result = "\"null\"";
        }
        dispatchFunctionLock.lock();
        try {
            dispatchFunctionResult = result;
            dispatchFunctionCondition.signal();
        } finally {
            dispatchFunctionLock.unlock();
        }
    }

    // Called once the page has finished loading.
    void finishedLoading() {
        // Update the settings, inform the webpage that the view is active
        // now.
        updateViewSettings();

        // Animate popping the view onto the screen.
        layout.setScaleX(0.8f);
        layout.setScaleY(0.8f);
        // Starts at 80% size and fully transparent, then grows to full size and opacity over 300
        // ms.
        layout.setAlpha(0);
        layout.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1)
                .setDuration(300)
                .start();
    }

    @Override
    public void show() {
        // Install any downloads that have been completed, then look for
        // any new downloads; if there are any new downloads, they will
        // be installed next time.
        downloader.install();
        downloader.checkForNewDownload();
        bannerPath = downloader.getCurrentDownloadPath();
        if (bannerPath == null) {
            Log.v("BG", "Not showing the styled popup because it's not " +
                    "yet available.");
        } else {
            // Skipped when no banner is installed, so onCreate never runs without a bannerPath.
            super.show();
        }
    }

    void updateViewSettings() {
        JSONObject update = JS.obj(
                "user_info", GojiState.getUserInfo(),
                "app_info", JS.obj("app_id", GojiState.getAppId())
        );
        JSONObject functionCommand = JS.obj(
                "function_name", "viewSettingsChanged",
                "update", update
        );
        // Blocks the main thread for up to one second waiting for the page to acknowledge.
        bgRunFunctionInWebViewWithArgument(web, functionCommand);
    }
}
