/*
 * Volley string request that installs one shared NoRetryPolicy at construction, so a failure or
 * timeout reaches the error listener after a single attempt.
 */
package com.engine.core;

import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class RetryStringRequest extends StringRequest {

    private static RetryPolicy retryPolicy = new NoRetryPolicy();

    public RetryStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.setRetryPolicy(retryPolicy);
    }
}
