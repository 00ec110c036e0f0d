// Stand-in for the server's FileConstants: the install folder's bin folder (trailing separator), set by the server at its start.
package com.adventnet.nms.util;

public class FileConstants {

    public static String BIN_DIR;
}
