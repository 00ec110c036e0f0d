// Stand-in for the probe's registration with the central server: the system properties probeId and regionId.
package com.me.opmanager.extranet.remote.communication.fw.probe;

public class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public long getProbeID() {
        return Long.parseLong(System.getProperty("probeId"));
    }

    public String getRegionID() {
        return System.getProperty("regionId");
    }
}
