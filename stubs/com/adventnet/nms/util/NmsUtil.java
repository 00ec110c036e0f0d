// Stand-in for the server's edition flags: false until the server sets them at its start.
package com.adventnet.nms.util;

public class NmsUtil {

    public static boolean isCentral = false;
    public static boolean isOPMCentral = false;
    public static boolean isOPMPlusCentral = false;
    public static boolean isOPMCentral_OR_OPMPlusCentral = false;
    public static boolean isOPMProbe = false;
    public static boolean isOPMPlusProbe = false;
    public static boolean isOPMProbe_OR_OPMPlusProbe = false;
    public static boolean isMSPProbe = false;
    public static boolean isRMMProbe = false;
}
