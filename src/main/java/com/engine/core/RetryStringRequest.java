package com.engine.core;

import com.android.b.a.l;
import com.android.b.o;
import com.android.b.q;

public class RetryStringRequest extends l {

    /**
     * One shared NoRetryPolicy instance, handed to every request by the constructor.
     */
    private static q retryPolicy = new NoRetryPolicy();

    public RetryStringRequest(int method, String url, o.b<String> listener, o.a_2 errorListener) {
        super(method, url, listener, errorListener);
        this.a(retryPolicy);
    }
}
