/*
 * Runs on an AsyncTask background thread, posting the request JSON as a UTF-8 body to the given
 * URL. It fills a LowLevelResult with the response text and status code. Failures to open the
 * connection and I/O failures are stored in resultException instead of being thrown. A malformed
 * URL throws RuntimeException.
 */
package com.dralato.sdk.internal;

import android.os.AsyncTask;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/* Posts a json body at a specified url and returns the body and response
    code (or the exception if there was an error). */
class RequestTask extends AsyncTask<RequestTaskData, Integer,
    LowLevelResult> {

    @Override
    protected LowLevelResult doInBackground(RequestTaskData... requestStrings) {
        // Only the first argument is used, and any others are ignored.
        RequestTaskData request = requestStrings[0];
        JSONObject requestJSON = request.requestJSON;
        URL url;
        try {
            url = new URL(request.url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        LowLevelResult result = new LowLevelResult();

        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        }
        catch (IOException e) {
            result.resultException = e;
            return result;
        }
        try {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept-Charset",
                    "UTF-8");
            urlConnection.setRequestProperty("Content-Type",
                    "application/json");

            OutputStream out = urlConnection.getOutputStream();
            out.write(requestJSON.toString().getBytes("UTF-8"));
            out.close();

            // For an error status HttpURLConnection throws here, so the result carries the
            // IOException and resultResponseCode stays 0.
            InputStream in = urlConnection.getInputStream();
            result.resultString = BGHelpers.readUTF8FromStream(in);
            in.close();

            result.resultResponseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            result.resultException = e;
            return result;
        }
        finally {
            // Runs on success and on failure, including after the early return in the catch, so
            // the connection is released either way.
            urlConnection.disconnect();
        }
        return result;
    }
}
