package com.valnotec.vpn;

import java.util.HashMap;
import java.util.Map;

public class AppConfig implements com.appbase.core.ClientConfig {
    private Map params = new HashMap() {
    };

    /**
     * Fixed identifier reported to the core client config. It equals this app's package name.
     */
    @Override
    public String getAppId() {
        return "com.valnotec.vpn";
    }
}
