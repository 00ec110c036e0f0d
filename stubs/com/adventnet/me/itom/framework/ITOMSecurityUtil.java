// Stand-in for the security framework's key store: a key is the system property <product>.<keyName>.
package com.adventnet.me.itom.framework;

public class ITOMSecurityUtil {

    private static final ITOMSecurityUtil INSTANCE = new ITOMSecurityUtil();

    public static ITOMSecurityUtil getInstance() {
        return INSTANCE;
    }

    public String getExternalAuthKey(String product, String keyName) {
        return System.getProperty(product + "." + keyName);
    }
}
