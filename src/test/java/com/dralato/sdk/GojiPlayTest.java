/*
 * Robolectric tests drive the SDK end to end against a local GojiApiServer, which serves a
 * temporary banner folder, and an in-process MyGojiService bound through the shadowed application.
 * setUp clears static SDK state by reflection so each test starts uninitialized, and tearDown
 * waits for the direct-request executor to drain before stopping the server. Tests post work and
 * then idle the main looper, or poll with until when results arrive asynchronously. Every
 * completion result goes into the shared got list, and assertions read it together with the shadow
 * log, started intents, shown dialogs and files under the app's data folder.
 */
package com.dralato.sdk;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralato.apiserver.GojiApiServer;
import com.dralato.mygoji.MyGojiService;
import com.dralato.sdk.internal.BGDirectRequest;
import com.dralato.sdk.internal.BGUnity;
import com.dralato.sdk.internal.CommandObservers;
import com.dralato.sdk.internal.GojiClient;
import com.dralato.sdk.internal.GojiClientRequest;
import com.dralato.sdk.internal.GojiPopup;
import com.dralato.sdk.internal.GojiState;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONObject;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GojiPlayTest {
    /**
     * Gives each test a fresh folder for banner content, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    ActivityController<Activity> ctl;
    Activity activity;
    File banner, data;
    GojiApiServer server;
    MyGojiService myGoji;
    /**
     * Holds completion results in arrival order; tests compare its size after each step to show a
     * request completed exactly once and no more.
     */
    final List<JSONObject> got = new ArrayList<>();

    /**
     * Finds a declared field of any access and makes it accessible; a renamed field throws
     * NoSuchFieldException, so setUp fails loudly instead of leaving stale state.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The null target only works because every field written this way is static.
     */
    static void set(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // Starts each test with the manufacturer the SDK treats as supported; tests that check the
        // unsupported branch switch it and switch back.
        ShadowBuild.setManufacturer("Amazon");
        app = RuntimeEnvironment.getApplication();
        // Both permissions are needed for direct requests; one test later denies INTERNET to get
        // missing-permissions.
        shadowOf(app).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        set(BGSDK.class, "initialized", false);
        set(GojiClient.class, "singleton", null);
        set(GojiPopup.class, "downloader", null);
        set(BGDirectRequest.class, "broadcastListenerInitialized", false);
        set(Observers.class, "observers", new WeakHashMap<>());
        // Static flags, singletons and the observer map have just been reset, since they outlive a
        // test in the same JVM; user info is cleared too, so no login carries over.
        GojiState.setUserInfo(null);
        GojiState.setContext(app);
        banner = tmp.newFolder();
        // The popup frame takes its size from this entry, which is why the banner test expects 320
        // by 240.
        Files.writeString(new File(banner, "config.json").toPath(), "{\"DefaultAndroid\":{\"width\":320,\"height\":240}}");
        Files.writeString(new File(banner, "index.html").toPath(), "<html><body>Goji Play</body></html>");
        // Port 0 lets the server pick a free port; the retry test reads it back with getPort to
        // restart the server on the same one.
        server = new GojiApiServer(banner, 0);
        GojiState.setRequestURL(server.getURL());
        myGoji = new MyGojiService(server.getURL());
        // Maps the SDK's bind intent to the in-process binder, so bindService reaches myGoji with
        // no other app installed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dralato.SERVICE").setPackage("com.dralato.mygoji"),
                new ComponentName("com.dralato.mygoji", "MyGoji"), myGoji.getBinder());
        // setup() runs create, start and resume, so the activity is resumed and can show dialogs;
        // pause and resume are driven through ctl later.
        ctl = Robolectric.buildActivity(Activity.class).setup();
        // BGUnity entry points take no activity argument, so the test publishes this one on
        // UnityPlayer for them.
        UnityPlayer.currentActivity = activity = ctl.get();
        // Downloaded zips, download status files and unpacked banner trees all live under this
        // folder, as the paths in the tests show.
        data = app.getDir("DralaTo", 0);
    }

    @After
    public void tearDown() throws Exception {
        // Requests still running would finish in the next test.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) field(BGDirectRequest.class, "executor").get(null);
        // until fails the assertion after about ten seconds, so a hung request fails tearDown
        // instead of blocking the run.
        until(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        server.stop();
    }

    /**
     * Runs only tasks already due on the main looper; delayed tasks wait until its clock is
     * advanced, as the retry test does with idleFor.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each pass idles first, so callbacks posted to the main thread run before the check. It
     * checks 1001 times with 1000 sleeps of 10 ms between, so it times out after roughly ten
     * seconds.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; ; i++) {
            idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
        }
    }

    /**
     * Messages come back in the order they were logged for that tag.
     */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Counts the messages for the tag that contain the fragment anywhere.
     */
    static long logged(String tag, String part) {
        return logs(tag).stream().filter(m -> m.contains(part)).count();
    }

    /**
     * Throws NullPointerException if no alert dialog has been shown yet.
     */
    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Registers an activity answering SHOW_OVERLAY, which is what makes the SDK see the companion
     * app as installed.
     */
    void installOverlay() {
        ComponentName overlay = new ComponentName("com.dralato.mygoji", "Overlay");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(overlay);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(overlay, new IntentFilter("com.dralato.SHOW_OVERLAY"));
    }

    /**
     * Every message gets allow_direct_request. The tests never call a send method after
     * construction, yet results still arrive in got.
     */
    BGDirectRequest request(Object... keysAndValues) {
        JSONObject msg = JS.obj(keysAndValues);
        msg.put("allow_direct_request", true);
        return new BGDirectRequest(msg) {
            @Override
            public void onComplete(JSONObject response) {
                got.add(response);
            }
        };
    }

    /**
     * Same pattern as request, but for requests sent to the bound service; the result lands in
     * got.
     */
    GojiClientRequest clientRequest(Object... keysAndValues) {
        return new GojiClientRequest(JS.obj(keysAndValues)) {
            @Override
            public void onComplete(JSONObject result) {
                got.add(result);
            }
        };
    }

    @Test
    public void initFromUnitySendsUserStateAtStartAndOnChange() {
        // With an unsupported manufacturer the first call must send nothing to Unity; the second
        // call, on a supported one, sends the start state.
        ShadowBuild.setManufacturer("Google");
        BGUnity.initFromUnity();
        idle();
        assertEquals(0, logs("Unity").size());
        ShadowBuild.setManufacturer("Amazon");
        BGUnity.initFromUnity();
        idle();
        // Only userId and username reach Unity; user_token is left out, and installed stays false
        // because no overlay activity is registered.
        myGoji.setUserInfo(JS.obj("user_id", "u1", "username", "Rex", "user_token", "t1"));
        idle();
        assertEquals(Arrays.asList(
                "BGUser.cbUpdateState({\"userId\":null,\"username\":null,\"installed\":false})",
                "BGUser.cbUpdateState({\"userId\":\"u1\",\"username\":\"Rex\",\"installed\":false})"), logs("Unity"));
    }

    /**
     * Walks four stages: unsupported device, app not installed (store prompt), installed but
     * logged out (login prompt), then logged in (overlay started).
     */
    @Test
    public void showOverlayPicksDialogOrStartsOverlay() {
        ShadowBuild.setManufacturer("Google");
        BGSDK.showOverlay(activity);
        assertEquals("This device is not supported by Goji Play.", alert());
        ShadowBuild.setManufacturer("Amazon");
        BGSDK.init(app);
        BGSDK.showOverlay(activity);
        assertEquals("Please install the app to use Goji Play.", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts an ACTION_VIEW intent whose p query parameter names the
        // package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.dralato.mygoji", store.getData().getQueryParameter("p"));
        BGSDK.showOverlay(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing the activity must dismiss the prompt it was showing.
        ctl.pause();
        assertFalse(dialog.isShowing());
        ctl.resume();
        installOverlay();
        BGUnity.showOverlay();
        idle();
        assertEquals("Log into Goji Play?", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The login intent uses the package name as its action.
        assertEquals("com.dralato.mygoji", shadowOf(app).getNextStartedActivity().getAction());
        myGoji.setUserInfo(JS.obj("user_id", "u1"));
        idle();
        BGUnity.showOverlay();
        idle();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dralato.SHOW_OVERLAY", overlay.getAction());
        // The flags must match exactly, with no extra bits set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK, overlay.getFlags());
    }

    @Test
    public void requestsRoundTripInChunksToObservers() {
        BGSDK.init(app);
        // A 70000-character field is large enough to exercise the chunked transfer the test name
        // refers to; the equality check below shows it arrives whole.
        char[] text = new char[70000];
        Arrays.fill(text, 'x');
        JSONObject user = JS.obj("user_id", "u1", "bio", new String(text));
        GojiClient.updateServiceUserInfo(user);
        Object owner = new Object();
        // Pausing, resuming and removing are all keyed by this same owner object, and only the
        // result part of each message is recorded.
        CommandObservers.observe("client/request-finished", owner, (cmd, msg) -> got.add(msg.getJSONObject("result")));
        idle();
        assertEquals(user, GojiState.getUserInfo());
        assertEquals(Arrays.asList(JS.obj("success", true)), got);
        // While paused, updates still apply to GojiState, but the observer is not called.
        CommandObservers.pauseObservers(owner);
        GojiClient.updateServiceUserInfo(JS.obj("user_id", "u2"));
        idle();
        assertEquals("u2", GojiState.getUserInfo().getString("user_id"));
        assertEquals(1, got.size());
        CommandObservers.resumeObservers(owner);
        GojiClient.updateServiceUserInfo(JS.obj("user_id", "u3"));
        idle();
        assertEquals(2, got.size());
        // After removal no further calls arrive, although the state keeps changing.
        CommandObservers.removeAllObservers(owner);
        GojiClient.updateServiceUserInfo(JS.obj("user_id", "u4"));
        idle();
        assertEquals(2, got.size());
    }

    @Test
    public void cancelAndServiceLossCompleteOnceAndRebind() {
        BGSDK.init(app);
        idle();
        // CancelWithCompletion completes with an aborted result, unlike Cancel in the
        // direct-request test, which completes nothing.
        clientRequest("cmd", "user/get-friends").CancelWithCompletion();
        idle();
        assertEquals(Arrays.asList(JS.obj("success", false, "code", "aborted", "reason", "The request was aborted.", "aborted", true)), got);
        clientRequest("cmd", "user/get-friends");
        // Dropping the service completes the pending request at once, since the check comes before
        // idling.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName("com.dralato.mygoji", "MyGoji"));
        assertEquals("service-disconnected", got.get(1).getString("code"));
        idle();
        // After idling, the SDK has bound again, so a fresh request succeeds and applies the new
        // user.
        clientRequest("cmd", "service/set-user-info", "userInfo", JS.obj("user_id", "u2"));
        idle();
        assertEquals(3, got.size());
        assertTrue(got.get(2).getBoolean("success"));
        assertEquals("u2", GojiState.getUserInfo().getString("user_id"));
    }

    @Test
    public void directRequestAnswersAndUserChecks() throws Exception {
        // omit_user_token lets this request run with no login set.
        request("cmd", "app/get-static-data", "omit_user_token", true);
        until(() -> got.size() == 1);
        assertNotNull(got.get(0).pathJSONObject("static_data.sdk-popup").getString("default0"));
        GojiState.setUserInfo(JS.obj("user_id", "u1", "user_token", "t1"));
        request("cmd", "user/get-info");
        // Switching users while the request is in flight gives login-changed, and the new user is
        // kept.
        GojiState.setUserInfo(JS.obj("user_id", "u2", "user_token", "t2"));
        until(() -> got.size() == 2);
        assertEquals("login-changed", got.get(1).getString("code"));
        assertEquals("u2", GojiState.getUserInfo().getString("user_id"));
        // The server rejects u2's token, and that failure also clears user info.
        request("cmd", "user/get-info");
        until(() -> got.size() == 3);
        assertEquals("invalid-user-token", got.get(2).getString("code"));
        assertNull(GojiState.getUserInfo());
        GojiState.setUserInfo(JS.obj("user_id", "u1", "user_token", "t1"));
        BGDirectRequest cancelled = request("cmd", "user/get-info");
        // Cancel after the user is cleared must still produce no completion.
        GojiState.setUserInfo(null);
        cancelled.Cancel();
        assertEquals(3, got.size()); // a cancelled request does not complete
    }

    @Test
    public void directRequestRetriesWaitsAndFails() throws Exception {
        int port = server.getPort();
        server.stop();
        // With retries disabled, the first failed connection completes with communication-error.
        request("cmd", "app/get-static-data", "omit_user_token", true).disableAutomaticRetries();
        until(() -> got.size() == 1);
        assertEquals("communication-error", got.get(0).getString("code"));
        request("cmd", "app/get-static-data", "omit_user_token", true);
        // With retries on, the test waits for the first retry to be queued, restarts the server on
        // the same port, then advances the main clock one second so the delayed retry runs.
        until(() -> logged("BG", "Queueing retry #1") == 1);
        server = new GojiApiServer(banner, port);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(() -> got.size() == 2);
        assertTrue(got.get(1).getBoolean("success"));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The request starts with no active network. The broadcast marked no-connectivity must not
        // release it: only 3 attempts are logged, 1 from the first request and 2 from the retried
        // one.
        shadowOf(cm).setActiveNetworkInfo(null);
        request("cmd", "app/get-static-data", "omit_user_token", true);
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertEquals(3, logged("BG", "-> API"));
        // A plain connectivity broadcast lets the waiting request go.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> got.size() == 3);
        assertTrue(got.get(2).getBoolean("success"));

        // This request is still pending when the next one fails at once with missing-permissions,
        // so it lands fourth; changing the request URL then completes it fifth with
        // server-changed.
        request("cmd", "app/get-static-data", "omit_user_token", true);
        shadowOf(app).denyPermissions(INTERNET);
        request("cmd", "app/get-static-data", "omit_user_token", true);
        assertEquals("missing-permissions", got.get(3).getString("code"));
        GojiState.setRequestURL(server.getURL() + "/v2");
        assertEquals("server-changed", got.get(4).getString("code"));
        assertEquals(5, got.size()); // each request completes once
    }

    @Test
    public void bannerDownloadedInstalledAndShownWithItsBridge() throws Exception {
        BGSDK.init(app);
        File zip = new File(data, "bg-data-sdk-popup.zip");
        // init starts the banner download; the test waits for the zip to appear.
        until(zip::exists);
        // A stale tree that must be gone once the new banner is installed.
        File old = new File(data, "data-sdk-popup/old");
        assertTrue(old.mkdirs());
        // Showing the overlay installs the zip: it is deleted, the stale tree removed, and exactly
        // one tree remains.
        BGUnity.showOverlay();
        idle();
        GojiPopup popup = (GojiPopup) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertFalse(zip.exists() || old.exists());
        String[] trees = new File(data, "data-sdk-popup").list();
        assertEquals(1, trees.length);
        ViewGroup frame = (ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(320, frame.getLayoutParams().width);
        assertEquals(240, frame.getLayoutParams().height);
        WebView web = (WebView) frame.getChildAt(0);
        assertEquals("file://" + data + "/data-sdk-popup/" + trees[0] + "/index.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // An https link is handed to an ACTION_VIEW activity, and the WebView does not load it
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://goji.example/news"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // From here startActivity throws when nothing resolves; the market link must still be
        // reported as handled.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.dralato.mygoji")); // no app opens it
        Object bridge = shadowOf(web).getJavascriptInterface("BG");
        Method reply = bridge.getClass().getMethod("dispatchFunctionResult", String.class);
        reply.setAccessible(true);
        // the page's reply, already waiting when the call checks for it
        reply.invoke(bridge, "{\"function_call_serial\":0}");
        // A bg: URL carries a URL-encoded JSON command; the unknown webcmd comes back as a
        // webcmd-failed result, which is delivered to the page by loading a URL.
        client.shouldInterceptRequest(web, "bg:" + Uri.encode("{\"command_id\":7,\"webcmd\":\"sing\"}"));
        idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"code\":\"webcmd-failed\""));
        assertEquals(0, logged("BG", "Timed out"));
        // skip_result asks for no reply, and close-overlay dismisses the popup.
        client.shouldInterceptRequest(web, "bg:" + Uri.encode("{\"webcmd\":\"close-overlay\",\"skip_result\":true}"));
        idle();
        assertFalse(popup.isShowing());
    }

    /**
     * Writes a status file naming blob b1 and a zip of one-byte entries, so showOverlay attempts
     * the install. A failed install shows the same prompt as having no banner and leaves no zip,
     * b1.tmp or b1 behind.
     */
    void installFails(String... entries) throws Exception {
        Files.writeString(new File(data, "bg-download-status-sdk-popup.ctl").toPath(), "{\"blobId\":\"b1\"}");
        File zip = new File(data, "bg-data-sdk-popup.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
            }
        }
        BGSDK.init(app);
        BGSDK.showOverlay(activity);
        assertEquals("Please install the app to use Goji Play.", alert());
        assertFalse(zip.exists() || new File(data, "data-sdk-popup/b1.tmp").exists() || new File(data, "data-sdk-popup/b1").exists());
    }

    @Test
    public void zipEntryOutsideTargetIsRefused() throws Exception {
        // From data-sdk-popup/b1.tmp, the path ../../evil.html resolves to data/evil.html, which
        // must not be written.
        installFails("index.html", "../../evil.html");
        assertFalse(new File(data, "evil.html").exists());
    }

    @Test
    public void zipEntryThatCannotBeWrittenFailsTheInstall() throws Exception {
        installFails("a/b", "a"); // "a" is already a folder, so it cannot be written
    }

    @Test
    public void nativeSideToldOfUserChanges() {
        BGSDK.init(app);
        idle();
        // The same user set twice gives a single change, and null gives a second, hence init plus
        // two change calls.
        myGoji.setUserInfo(JS.obj("user_id", "u1"));
        idle();
        myGoji.setUserInfo(JS.obj("user_id", "u1"));
        idle();
        myGoji.setUserInfo(null);
        idle();
        assertEquals(Arrays.asList("Native.nativeInit()", "Native.nativeUserInfoChanged()", "Native.nativeUserInfoChanged()"), logs("native"));
        // The native side must be reachable for every call, so no "not available" message is
        // logged.
        assertEquals(0, logged("BG", "not available"));
    }

    @Test
    public void myGojiInstalledAndSystemSupported() {
        // The app counts as installed only once the overlay activity is registered.
        assertFalse(BGUnity.isMyGojiInstalled());
        installOverlay();
        assertTrue(BGUnity.isMyGojiInstalled());
        assertTrue(BGUnity.systemSupported());
        // This model is rejected even with the supported manufacturer; the next model passes on
        // its own, but the manufacturer change then fails the check.
        ShadowBuild.setModel("Kindle Fire");
        assertFalse(BGUnity.systemSupported());
        ShadowBuild.setModel("KFTT");
        ShadowBuild.setManufacturer("Google");
        assertFalse(BGUnity.systemSupported());
    }
}
