package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' call status.
 */
public class Status {
}
