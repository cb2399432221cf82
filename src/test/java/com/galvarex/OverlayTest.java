/*
 * Drives the web overlay and the alert dialogs through the running activity. Overlays are
 * MabWebView objects, and the test calls their WebViewClient by hand to play page loads, errors
 * and link clicks. The shared listener records each callback name in order, and the activity's
 * ViewFlipper shows which view is current. The alert test goes through SIFAlertView's static entry
 * points and reads the native responses from the log.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * ON is loaded first; OFF is the packaged page that is loaded after ON fails.
     */
    static final String ON = "http://localhost/promo", OFF = "file:///android_asset/promo.html";
    UnityPlayerGalvaRexActivity a;
    final List<String> calls = new ArrayList<>();
    final MabWebView.MabWebViewListener listener = new MabWebView.MabWebViewListener() {
        public void OnClosed() { calls.add("OnClosed"); }
        public void OnLoaded() { calls.add("OnLoaded"); }
        public void OnError() { calls.add("OnError"); }
        public void OnClicked() { calls.add("OnClicked"); }
    };

    @Before
    public void launch() {
        // commit writes synchronously, so the value is in place before the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("start", 0).edit().putBoolean("b", false).commit();
        a = Robolectric.buildActivity(UnityPlayerGalvaRexActivity.class).create().start().resume().visible().get();
    }

    static void idle() {
        // Every StartWebView, alert or button press is followed by this, so any work posted to the
        // main looper has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webView() {
        MabWebView mw = new MabWebView(ON, OFF, listener);
        WebView wv = (WebView) mw.getChildAt(0);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The constructor already starts loading ON, before the overlay is shown.
        assertEquals(ON, shadowOf(wv).getLastLoadedUrl());
        a.StartWebView(mw);
        idle();
        ViewFlipper vf = a.getViewFlipper();
        assertSame(mw, vf.getCurrentView());
        // A finished load marks the overlay ready and hides its third child; the listener gets
        // OnLoaded.
        client.onPageFinished(wv, ON);
        assertTrue(mw.isReady());
        assertEquals(View.GONE, mw.getChildAt(2).getVisibility());

        // A failure on ON switches the overlay to OFF and reports OnError.
        client.onReceivedError(wv, -2, "offline", ON);
        assertEquals(OFF, shadowOf(wv).getLastLoadedUrl());
        assertTrue(mw.isOffline());
        // A failure on OFF only shows the error description as a toast, with no further load and
        // no second OnError, as the final calls list shows.
        client.onReceivedError(wv, -2, "no page", OFF);
        assertEquals("no page", ShadowToast.getTextOfLatestToast());

        // The offline page stays in the WebView; any other URL goes to an external ACTION_VIEW
        // activity and is reported as OnClicked.
        assertFalse(client.shouldOverrideUrlLoading(wv, OFF));
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://localhost/shop"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://localhost/shop", i.getDataString());

        // A second overlay started while mw is shown leaves the flipper at two children: the first
        // child plus mw.
        a.StartWebView(new MabWebView(ON, null, listener));
        idle();
        assertEquals(2, vf.getChildCount());

        Button close = (Button) mw.getChildAt(1);
        assertEquals("Close", close.getText().toString());
        // Close removes mw from the flipper and returns to its first child, and OnClosed ends the
        // callback list.
        close.performClick();
        idle();
        assertEquals(1, vf.getChildCount());
        assertSame(vf.getChildAt(0), vf.getCurrentView());
        assertTrue(mw.wasShown());
        assertEquals(List.of("OnLoaded", "OnError", "OnClicked", "OnClosed"), calls);

        // An overlay that was closed can be shown again.
        a.StartWebView(mw);
        idle();
        assertSame(mw, vf.getCurrentView());
    }

    static AlertDialog request(Runnable r) {
        // Comparing with the dialog that was latest before the call proves that the call opened a
        // new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        r.run();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, d);
        assertTrue(d.isShowing());
        return d;
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void alerts() {
        // After CleanUp an alert opens no dialog; getInstance is called before the next requests,
        // which then do open dialogs.
        SIFAlertView.CleanUp();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        SIFAlertView.Alert("T", "M", "lost");
        idle();
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        SIFAlertView.getInstance();

        d = request(() -> SIFAlertView.Alert("Title", "Message", "alert"));
        assertEquals("Title", shadowOf(d).getTitle().toString());
        assertEquals("Message", shadowOf(d).getMessage().toString());
        // Presses reach native as nativeAlertViewResponse with the button index, 0 for positive
        // and 1 for negative, plus the tag given with the alert.
        press(d, DialogInterface.BUTTON_POSITIVE);
        press(request(() -> SIFAlertView.OK("T", "M", "ok")), DialogInterface.BUTTON_POSITIVE);

        d = request(() -> SIFAlertView.TwoButtonAlert("Buy?", "M", "Yes", "No", "buy"));
        assertEquals("Yes", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(d, DialogInterface.BUTTON_NEGATIVE);

        d = request(() -> SIFAlertView.AssertAlert("boom"));
        assertEquals("boom", shadowOf(d).getMessage().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);

        d = request(() -> SIFAlertView.MessageAlert("Wait", "Loading"));
        // Dismiss closes the message alert without a native response, so it adds nothing to the
        // list below.
        SIFAlertView.Dismiss();
        idle();
        assertFalse(d.isShowing());

        // The lost alert never showed, so it sends nothing.
        assertEquals(List.of("SIFAlertView.nativeAlertViewResponse(0, alert)", "SIFAlertView.nativeAlertViewResponse(0, ok)",
                "SIFAlertView.nativeAlertViewResponse(1, buy)", "SIFAlertView.nativeAssertAlertViewResponse(0)"),
                ShadowLog.getLogsForTag("native").stream().map(l -> l.msg).collect(Collectors.toList()));
    }
}
