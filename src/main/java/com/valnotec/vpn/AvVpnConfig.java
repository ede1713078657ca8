/*
 * Supplies a fixed application package name through the AppPackageProvider interface.
 */
package com.valnotec.vpn;

import com.common.core.AppPackageProvider;

public class AvVpnConfig implements AppPackageProvider {

    @Override
    public String getAppPackage() {
        return "com.example.avvpn";
    }

}
