package com.valnotec.vpn;

public class AppConfig implements com.common.core.AppPackageProvider {
    /**
     * Fixed identifier reported as the app package. It equals this app's package name.
     */
    @Override
    public String getAppPackage() {
        return "com.valnotec.vpn";
    }
}
