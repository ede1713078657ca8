/*
 * Supplies a VpnManager as the session component and casts the base singleton and component back
 * to their concrete types for callers.
 */
package com.valnotec.vpn;

import com.engine.core.AccountSession;
import com.engine.core.BaseApplication;

public class AVVPNApplication extends BaseApplication {

    protected AccountSession createComponent() {
        return new VpnManager();
    }

    public static AVVPNApplication getApp() {
        return (AVVPNApplication) getInstance();
    }

    public VpnManager getVpnComponent() {
        return (VpnManager) this.getComponent();
    }

}
