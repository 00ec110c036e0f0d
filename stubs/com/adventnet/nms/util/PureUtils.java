// Stand-in for the server's PureUtils: its install folder (no trailing separator), set by the server at its start.
package com.adventnet.nms.util;

public class PureUtils {

    public static String rootDir;
}
