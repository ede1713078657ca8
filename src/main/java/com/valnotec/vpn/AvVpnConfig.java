package com.valnotec.vpn;

import com.common.core.AppPackageProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Package provider that VpnManager picks when isInitialized() is true.
 */
public class AvVpnConfig implements AppPackageProvider {

    private Map extras = new HashMap() { };

    @Override
    public String getAppPackage() {
        return "com.example.avvpn";
    }

}
