package com.engine.core;

import com.android.b.q;
import com.android.b.t;

/**
 * Rethrows every error passed to a(t) unchanged.
 */
class NoRetryPolicy implements q {

    @Override
    public void a(t error) throws t {
        throw error;
    }

    @Override
    public int a() {
        return 30000;
    }

    @Override
    public int b() {
        return 0;
    }

}
