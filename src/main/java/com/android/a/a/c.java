/*
 * Two-method callback contract: a call with no arguments and a call that carries an integer error
 * code.
 */
package com.android.a.a;

public interface c {
    public void b();

    public void a(int errorCode);
}
