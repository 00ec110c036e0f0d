// Stand-in for the security framework's hostname verifier: accepts the hosts set in the system properties <service>.<hostKey>.
package com.adventnet.me.itom.framework.hnv;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class ITOMHNVerifier implements HostnameVerifier {

    private final String service;
    private final String[] hostKeys;

    public ITOMHNVerifier(String service, String[] hostKeys) {
        this.service = service;
        this.hostKeys = hostKeys;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        for (String hostKey : hostKeys) {
            if (hostname.equalsIgnoreCase(System.getProperty(service + "." + hostKey))) {
                return true;
            }
        }
        return false;
    }
}
