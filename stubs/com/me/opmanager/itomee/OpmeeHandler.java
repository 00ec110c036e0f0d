// Stand-in for the server's OpmeeHandler: a region's probe display name, the system property displayName.<regionId>.
package com.me.opmanager.itomee;

public class OpmeeHandler {

    private static final OpmeeHandler INSTANCE = new OpmeeHandler();

    public static OpmeeHandler getInstance() {
        return INSTANCE;
    }

    public String getProbeDisplayName(String regionId) {
        return System.getProperty("displayName." + regionId);
    }
}
