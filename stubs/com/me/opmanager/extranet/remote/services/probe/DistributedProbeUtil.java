// Stand-in for the probe's DistributedProbeUtil: this probe's auth key, the system property authKey.
package com.me.opmanager.extranet.remote.services.probe;

public class DistributedProbeUtil {

    public static String getAuthKey() {
        return System.getProperty("authKey");
    }
}
