/*
 * Volley retry policy giving each request one attempt with a 30-second timeout and a retry count
 * of zero.
 */
package com.engine.core;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Rethrows every error passed to retry unchanged.
 */
class NoRetryPolicy implements RetryPolicy {

    @Override
    public void retry(VolleyError error) throws VolleyError {
        throw error;
    }

    @Override
    public int getCurrentTimeout() {
        return 30000;
    }

    @Override
    public int getCurrentRetryCount() {
        return 0;
    }

}
