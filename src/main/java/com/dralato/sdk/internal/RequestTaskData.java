/*
 * Input to RequestTask: the JSON to post and the target URL.
 */
package com.dralato.sdk.internal;

import com.dralato.sdk.json.JSONObject;

class RequestTaskData {
    JSONObject requestJSON;
    String url;
}
