/*
 * Sends a JSON API command as soon as an instance is built, and reports the parsed reply or a
 * built error object to the subclass's onComplete. The constructor adds the app ID, SDK version
 * and user token to the request, registers the instance in allRequests and in an observer on the
 * request URL, then calls send, which runs a RequestTask on a four-thread pool. Communication
 * failures go to queueRetry, whose timer calls send again after growing delays; with no network
 * the request instead waits until the static connectivity receiver runs onConnected. Every path
 * that ends a request goes through completeRequest, which unregisters the request and checks for a
 * changed user or an invalid token before calling onComplete.
 */
package com.dralato.sdk.internal;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONArray;
import com.dralato.sdk.json.JSONException;
import com.dralato.sdk.json.JSONObject;

import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BGDirectRequest
{
    // When true, this class may be used directly even without the allow_direct_request flag.
    static boolean useAllowed = false;

    /**
     * Ends the request with no callback: completeRequest receives null, so it unregisters the
     * request but skips onComplete.
     */
    public void Cancel()
    {
        CancelWithResponse(null);
    }

    /**
     * Ends the request and still calls onComplete, with an aborted error that carries aborted=true
     * to set it apart from other failures.
     */
    public void CancelWithCompletion()
    {
        JSONObject response = JS.apiError("aborted", "The request was aborted by the user.");
        response.put("aborted", true);
        CancelWithResponse(response);
    }

    public abstract void onComplete(JSONObject response);

    /**
     * After this, HandleError completes with communication-error on the first failure instead of
     * queueing a retry; a retry timer that is already set still resends when it fires.
     */
    public void disableAutomaticRetries()
    {
        retry = false;
    }

    /**
     * Pending retries are dropped first so no timer resends after completion; the running task is
     * cancelled with cancel(false), and completeRequest then calls onComplete only for a non-null
     * response.
     */
    private void CancelWithResponse(JSONObject response)
    {
        unqueueRetries();

        if (requestTask != null)
            requestTask.cancel(false);

        completeRequest(response);
    }

    /**
     * Restarts the request from scratch: any earlier task and retry timer are dropped, so each
     * request has at most one live attempt. The caller label only appears in the log.
     */
    private void send(String caller)
    {
        if (requestTask != null)
            requestTask.cancel(false);

        unqueueRetries();

        // With no network the request parks with waitingForConnection set; the static onConnected
        // runnable resends it when a connectivity broadcast arrives.
        if (!connectionAvailable()) {
            Log.v("BG", String.format("Delaying %s %s command: no network connection is available", caller, originalCommand));
            waitingForConnection = true;
            return;
        }

        // Full request bodies, which include the user token, are logged only in dev mode.
        if (GojiState.getDevMode())
            Log.v("BG", String.format("-> API #%d %s:\n%s", requestNumber, originalCommand, requestData));
        else
            Log.v("BG", String.format("-> API #%d %s", requestNumber, originalCommand));

        // A missing INTERNET permission completes the request at once.
        if (GojiState.getContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        {
            completeRequest(JS.apiError("missing-permissions",
                    "The running application does not have the android.permission.INTERNET permission."));
        }
        else
        {
            requestTask = new RequestTask()
            {
                // Sorts the outcome: a thrown exception, a non-200 status or an unparsable body
                // goes to HandleError (retry or failure), and only a parsed JSON body reaches
                // completeRequest.
                protected void onPostExecute(LowLevelResult result)
                {
                    if (result.resultException != null)
                        HandleError(result.resultException);
                    else if (result.resultResponseCode != 200)
                        HandleError(new Exception("HTTP response " + result.resultResponseCode));
                    else
                    {
                        JSONObject resultData;
                        try {
                            resultData = new JSONObject(result.resultString);
                        }
                        catch (JSONException e)
                        {
                            if (GojiState.getDevMode())
                            {
                                Log.e("BG", String.format("The request that caused the invalid response follows:\n------\n%s\n-----", requestData));
                            }
                            else
                            {
                                Log.e("BG", String.format("The request that caused the invalid response was: %s", originalCommand));
                            }

                            Log.e("BG", String.format("The invalid response follows:\n------\n%s\n------", result.resultString));
                            HandleError(new Exception("Invalid server response"));
                            return;
                        }

                        if (GojiState.getDevMode())
                        {
                            Log.v("BG", String.format("<- API response #%d for %s:\n%s", requestNumber, originalCommand, result.resultString));
                        }
                        else
                        {
                            // Outside dev mode only "success" or the error code and reason are
                            // logged, not the body.
                            String scrubbedResponse;
                            if (resultData.getBoolean("success"))
                                scrubbedResponse = "success";
                            else
                                scrubbedResponse = String.format("error %s (%s)", resultData.getString("code"), resultData.getString("reason"));

                            Log.v("BG", String.format("<- API response #%d for %s: %s", requestNumber, originalCommand, scrubbedResponse));
                        }

                        completeRequest(resultData);
                    }
                }
            };
            // The task gets the URL captured at construction, not the current one; checkRequestURL
            // cancels the request when the two differ.
            RequestTaskData data = new RequestTaskData();
            data.requestJSON = requestData;
            data.url = actualRequestURL;
            //noinspection unchecked
            requestTask.executeOnExecutor(executor, data);
        }
    }

    /**
     * Single exit point for a request. Observers and retries are removed first so that neither a
     * URL change nor a timer can re-enter the request after it finishes.
     */
    void completeRequest(JSONObject result)
    {
        Observers.RemoveAllObservers(this);
        unqueueRetries();

        // If the user has changed (or logged out) while the request was in flight,
        // simulate a login-changed error.  (No message is logged for user/logout,
        // because logging out removes the user ID.)
        String currentUserId = GojiState.userInfoOrBlank().getString("user_id");
        // This applies only to requests sent with a user token, because userIdAtStartOfRequest is
        // null otherwise, and not to a cancel without a response. The original response is kept
        // under original_response.
        if (result != null && userIdAtStartOfRequest != null && !userIdAtStartOfRequest.equals(currentUserId))
        {
            if (!originalCommand.equals("user/logout"))
                Log.v("BG", String.format("The user has changed since this %s command began.  The current user ID is \"%s\" and the original user ID was \"%s\".",
                originalCommand, currentUserId, userIdAtStartOfRequest));

            // Example: a request sent as user A that finishes after user B logged in returns
            // {code: login-changed, original_response: <server reply>}. After a logout the current
            // ID is null, which equals no start ID, so that case is wrapped too.
            JSONObject newResponse = JS.apiError("login-changed", "A different user has logged in.");
            newResponse.put("original_response", result);
            result = newResponse;
        }

        // If the user token has become invalid, mark the user as logged out.
        if (userTokenAtStartOfRequest != null && result != null && result.getString("code", "").equals("invalid-user-token"))
        {
            // This reads the possibly rewrapped result, so a login-changed wrapper keeps an
            // invalid-user-token code inside original_response; requests sent without a token
            // never clear user info here.
            Log.v("BG", "Clearing user info due to an expired token.");
            GojiState.setUserInfo(null);
        }

        // Removal from allRequests means onConnected will no longer resend this request, and the
        // static set stops holding it.
        allRequests.remove(this);

        if (result != null)
            onComplete(result);
    }

    /**
     * Without ACCESS_NETWORK_STATE the network cannot be queried, so the request is treated as
     * online; the static flag limits the warning to once per process.
     */
    boolean connectionAvailable()
    {
        boolean connected;
        if (GojiState.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            if (!loggedMissingAccessNetworkState)
                Log.w("BG", "The running app does not have the android.permission.ACCESS_NETWORK_STATE permission.  Assuming we always have network access.");

            connected = true;
            loggedMissingAccessNetworkState = true;
        }
        else
        {
            ConnectivityManager cm = (ConnectivityManager)GojiState.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network (null info) counts as offline.
            connected = (info == null) ? false : info.isConnected();
        }

        return connected;
    }

    /**
     * Resets the backoff so retries after a reconnect start again from the shortest interval.
     */
    void connectionBecameAvailable()
    {
        retryNumber = 0;
        send("connection change");
    }

    void retryConnection()
    {
        send("periodic retry");
    }

    /**
     * The retry flag chooses between backoff and immediate failure; the exception text only
     * reaches the log.
     */
    private void HandleError(Exception e)
    {
        Log.e("BG", String.format("An API request %s failed due to a communications error (%s), %s retry",
                originalCommand, e.getMessage(), (retry ? "will" : "will not")));
        if (retry)
            queueRetry();
        else
            completeRequest(JS.apiError("communication-error", "A problem was encountered communicating with the server."));
    }

    /**
     * Example: with retryNumber 2 the table gives 1 s, jitter adds a value in [0,1) such as 0.4,
     * the timer is set for 1400 ms and retryNumber becomes 3. The table has nine entries; past
     * them the fallback argument 15 is used, giving 15 to 16 s.
     */
    void queueRetry()
    {
        unqueueRetries();

        JSONArray retryIntervals = JSONArray.create(0, .5, 1, 1, 1, 3, 6, 10, 15);
        double retryInterval = retryIntervals.getDouble(retryNumber, 15);
        retryInterval += Math.random(); // add some random jitter
        ++retryNumber;

        Log.v("BG", String.format("Queueing retry #%d in %.1f seconds: %s", retryNumber, retryInterval, originalCommand));

        // When the timer fires, send runs, and send clears this timer again through
        // unqueueRetries.
        retryTimer = CurrentThreadTimer.postDelayed((int)(retryInterval*1000), new Runnable()
        {
            public void run()
            {
                retryConnection();
            }
        });
    }

    /**
     * Clearing waitingForConnection here also stops onConnected from resending a request that was
     * cancelled, completed or already resent.
     */
    void unqueueRetries()
    {
        waitingForConnection = false;
        if (retryTimer != null)
        {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    /**
     * Runs through the requestURL observer registered in the constructor; a request made to the
     * old server completes with server-changed instead of being resent.
     */
    void checkRequestURL()
    {
        if (!actualRequestURL.equals(GojiState.getRequestURL()))
        {
            Log.v("BG", String.format("The API server has changed; cancelling in-flight request to %s: %s", actualRequestURL, originalCommand));
            CancelWithResponse(JS.apiError("server-changed", "The backend server was changed."));
        }
    }

    /**
     * Registers a single process-wide receiver on first construction; the static flag stops later
     * requests from registering duplicates.
     */
    static void initBroadcastListener()
    {
        if (!broadcastListenerInitialized)
        {
            broadcastListenerInitialized = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            GojiState.getContext().registerReceiver(new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    // noConnectivity will be true if there is no connection at all,
                    // but it will not be present if there is some connectivity.
                    Bundle extras = intent.getExtras();
                    // Missing extras count as connected. The runnable is posted to
                    // broadcastListenerHandler instead of running inside the receiver, so
                    // onConnected runs on that handler's looper.
                    boolean hasConnectivity = (extras == null) || (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == false);
                    if (hasConnectivity)
                        broadcastListenerHandler.post(onConnected);
                }
            }, filter);
        }
    }

    /**
     * Example: {cmd: "misc/run-multiple-commands", commands: [{cmd: "a/b"}, 5]} gives
     * "misc/run-multiple-commands (a/b, (invalid))"; nested batches recurse, and a missing cmd
     * gives "(error)".
     */
    static String getCommandNameForRequest(JSONObject request)
    {
        String command = request.getString("cmd", "(error)");
        if (command.equals("misc/run-multiple-commands"))
        {
            JSONArray subCommands = request.getJSONArrayOrEmpty("commands");
            Vector<String> subCommandList = new Vector<String>();
            for (Object subCommand : subCommands.values)
            {
                if (!(subCommand instanceof JSONObject))
                    subCommandList.add("(invalid)");
                else
                {
                    JSONObject subCommandDict = (JSONObject)subCommand;
                    subCommandList.add(getCommandNameForRequest(subCommandDict));
                }
            }

            command = String.format("%s (%s)", command, BGHelpers.joinStrings(subCommandList, ", "));
        }

        return command;
    }

    /**
     * Shared counter whose values are used only to tag log lines for a request and its response.
     */
    static int nextRequestNumber = 0;
    final JSONObject requestData;
    /**
     * Captured once so that completeRequest compares against the identity the request was sent
     * with; userIdAtStartOfRequest stays null for requests without a token, which turns the
     * login-changed check off.
     */
    String userTokenAtStartOfRequest;
    String userIdAtStartOfRequest;
    String actualRequestURL;
    boolean retry = true;
    RequestTask requestTask;
    String originalCommand;
    /**
     * Index into the retry interval table; reset only when a connectivity broadcast resends the
     * request.
     */
    int retryNumber;
    CurrentThreadTimer retryTimer;
    /**
     * True only while send has parked the request for lack of a connection.
     */
    boolean waitingForConnection;
    int requestNumber;

    /**
     * Changes the caller's JSONObject in place and sends it before returning, so onComplete can
     * run during construction (for example when INTERNET is not granted), before a subclass's own
     * field initializers have run.
     */
    public BGDirectRequest(JSONObject data)
    {
        if (GojiState.getContext() == null)
            throw new IllegalStateException("BGRequestService.setContext must be called before instantiating BGRequestService");

        // This class may only be used directly when the request carries the allow_direct_request
        // flag (which is removed here) or when direct use has been allowed.
        if (data.remove("allow_direct_request") == null && !useAllowed)
            throw new RuntimeException("Assertion failure: this class should not be used directly in this context.");

        initBroadcastListener();

        requestNumber = nextRequestNumber++;

        String appId = GojiState.getAppId();
        // An app ID already present in the request is kept; sdk_version is always overwritten.
        if (appId != null && data.get("bg_app_id") == null)
        {
            data.put("bg_app_id", appId);
        }
        data.put("sdk_version", Version.VERSION);

        // omit_user_token only needs to be present; it is removed before sending, and otherwise
        // user_token is filled in from the current user info.
        if (data.get("omit_user_token") != null)
        {
            data.remove("omit_user_token");
        }
        else
        {
            String userToken = GojiState.userInfoOrBlank().getString("user_token");
            data.put("user_token", userToken);
        }

        requestData = data;
        originalCommand = getCommandNameForRequest(requestData);
        userTokenAtStartOfRequest = requestData.getString("user_token");
        actualRequestURL = GojiState.getRequestURL();
        if (requestData.getString("user_token") != null)
            userIdAtStartOfRequest = GojiState.userInfoOrBlank().getString("user_id");

        // Keyed by this instance so that completeRequest can remove it with RemoveAllObservers.
        Observers.Observe(GojiState.class, this, "requestURL", new Runnable() { public void run() { checkRequestURL(); } });

        // Added before send so that onConnected can find a request that send parks for lack of a
        // connection.
        allRequests.add(this);

        send("send");
    }

    /**
     * Holds every unfinished request and keeps a strong reference to it until completeRequest
     * removes it.
     */
    static final HashSet<BGDirectRequest> allRequests = new HashSet<BGDirectRequest>();
    /**
     * Four fixed threads and an unbounded queue: at most four HTTP calls run at once and the rest
     * wait in order.
     */
    private final static ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    static
    {
        // We create our own thread factory to create custom-named threads.
        final ThreadGroup group = Thread.currentThread().getThreadGroup();
        final AtomicInteger threadNumber = new AtomicInteger(1);
        executor.setThreadFactory(new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                // A stack size of 0 lets the VM choose its default.
                return new Thread(group, r, "api-request-thread-" + threadNumber.getAndIncrement(), 0);
            }
        });
    }

    static boolean loggedMissingAccessNetworkState = false;
    static boolean broadcastListenerInitialized = false;
    /**
     * Created during class initialization, so it binds to the looper of whichever thread first
     * loads this class.
     */
    static Handler broadcastListenerHandler = new Handler();
    static Runnable onConnected = new Runnable() {
        public void run() {
            Log.v("BG", "A network connection is available; resuming all requests.");
            // Iterates over a copy because a resent request can complete at once (for example on a
            // missing INTERNET permission) and remove itself from allRequests during the loop.
            HashSet<BGDirectRequest> requestsCopy = new HashSet<BGDirectRequest>(allRequests);
            for (BGDirectRequest request : requestsCopy)
                if (request.waitingForConnection)
                    request.connectionBecameAvailable();
        }
    };
}
