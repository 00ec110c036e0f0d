// Stand-in for the server's logger: DISTOUT logs to standard output, DISTERR to standard error.
package com.adventnet.me.opmanager.utils;

public class OpManagerLogger {

    public static final OpManagerLogger DISTOUT = new OpManagerLogger();
    public static final OpManagerLogger DISTERR = new OpManagerLogger();

    public void log(String message, int level) {
        System.out.println(message);
    }

    public void fail(String message, Throwable cause) {
        System.err.println(message);
        cause.printStackTrace();
    }
}
