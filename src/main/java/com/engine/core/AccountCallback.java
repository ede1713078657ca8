/*
 * Declares the callback AccountSession fires on this session's first login.
 */
package com.engine.core;

/**
 * Told by AccountSession when this session first logs in.
 */
public interface AccountCallback {
    void onLoggedIn();
}
