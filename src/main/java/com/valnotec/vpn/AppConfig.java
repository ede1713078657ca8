package com.valnotec.vpn;

import java.util.HashMap;
import java.util.Map;

public class AppConfig implements com.common.core.AppPackageProvider {
    private Map params = new HashMap() {
    };

    /**
     * Fixed identifier reported as the app package. It equals this app's package name.
     */
    @Override
    public String getAppPackage() {
        return "com.valnotec.vpn";
    }
}
