// Stand-in for the central server's ProbeAuthenticationHandler: a region's probe auth key, the system property authKey.<regionId>.
package com.me.opmanager.extranet.remote.communication.fw.noc;

public class ProbeAuthenticationHandler {

    private static final ProbeAuthenticationHandler INSTANCE = new ProbeAuthenticationHandler();

    public static ProbeAuthenticationHandler getInstance() {
        return INSTANCE;
    }

    public String getAuthKeyForRegion(String regionId) {
        return System.getProperty("authKey." + regionId);
    }
}
