/*
 * Wraps android.util.Log, tagging each message with Config's "log.tag" value and dropping it when
 * Config.getLogLevel is above the method's own level. Level and tag are looked up on every call;
 * with the configured "verbose" setting, level 0, all five methods print.
 */
package com.alderel.client.util;

public class Log {

    public static void v(String info) {

        // v, d, i, w and e log at levels up to 0, 1, 2, 3 and 4, so ERROR (4) keeps only e.
        if (0 >= Config.getLogLevel()) {
            android.util.Log.v(Config.getItem("log.tag"), info);
        }
    }

    public static void d(String info) {

        if (1 >= Config.getLogLevel()) {
            android.util.Log.d(Config.getItem("log.tag"), info);
        }
    }

    public static void i(String info) {

        if (2 >= Config.getLogLevel()) {
            android.util.Log.i(Config.getItem("log.tag"), info);
        }
    }

    public static void w(String info) {

        if (3 >= Config.getLogLevel()) {
            android.util.Log.w(Config.getItem("log.tag"), info);
        }
    }

    public static void e(String info) {

        if (4 >= Config.getLogLevel()) {
            android.util.Log.e(Config.getItem("log.tag"), info);
        }
    }

}
