/*
 * Tracks requests sent to the service until their results arrive. Each new request takes the next
 * id, starting at 1, is stored in a static map, gets the id written into its message and is sent
 * through GojiClient, so GojiClient.init must run first. Results arrive through the static
 * Finished, which unregisters the request and calls onComplete for subclasses to override. Losing
 * the connection finishes every open request with an error.
 */
package com.dralato.sdk.internal;

import android.util.Log;

import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.util.HashMap;

public class GojiClientRequest {
	
	private static long nextRequestId = 1;
	private static HashMap<Long, GojiClientRequest> activeRequests = new HashMap<>();
	private final long requestId;

	public void onComplete(JSONObject result) {}
	
	public GojiClientRequest(final JSONObject msg) {
		requestId = nextRequestId ++;
		
		activeRequests.put(requestId, this);
		msg.put("requestId", requestId);
		
		GojiClient.get().sendMessageToService(msg);
	}

	public static void Finished(long requestId, final JSONObject result) {
		GojiClientRequest client = activeRequests.get(requestId);
		if (client == null)
			Log.e("BG", "Received CLIENT_REQUEST_FINISHED for a request ID that doesn't exist");
		else
			client.Finished(result);
	}
	
	public static void serviceConnectionLost()
	{
		// Copied because each Finished removes its entry from activeRequests while the loop runs.
		HashMap<Long, GojiClientRequest> clients = new HashMap<>(activeRequests);
		final JSONObject errorResult = JS.apiError("service-disconnected", "A system error occurred.");
		for (GojiClientRequest client : clients.values())
			client.Finished(errorResult);
	}

	public void Finished(final JSONObject result) {
		Unregister();
		if (result != null)
			onComplete(result);
	}
	private void Unregister() {
		activeRequests.remove(requestId);
	}

	public long getRequestId() {
		return requestId;
	}
	
	private void cancelWithResponse(JSONObject result) {
		new GojiClientRequest(JS.obj("cmd", "service/cancel-request", "requestIdToCancel", requestId));
		Finished(result);
	}

	public void Cancel() {
		// A null result unregisters the request without calling onComplete.
		cancelWithResponse(null);
	}

	public void CancelWithCompletion() {
		final JSONObject result = JS.apiError("aborted", "The request was aborted.");
		result.put("aborted", true);
		cancelWithResponse(result);
	}

}
