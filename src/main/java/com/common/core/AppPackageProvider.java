/*
 * Declares the one call that supplies the app package name for VPN sessions.
 */
package com.common.core;

/**
 * Gives the package name that the VPN session reports for this app.
 */
public interface AppPackageProvider {
    String getAppPackage();
}
