/*
 * Reads the same kind of settings from a properties file on the device, loaded once when the class
 * initializes, and parses them with the same rules as Config: sizes with an M or K suffix,
 * booleans from TRUE or 1, and log levels by name or digit. If the file cannot be read, the error
 * is logged and props stays empty, so every getter returns its default.
 */
package com.alderel.client.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Config_bak {

    private static String PFILE = "/data/ehoo/cache.properties";

    private static Properties props = new Properties();

    static {
        // try-with-resources closes the stream whether or not load succeeds.
        try (FileInputStream in = new FileInputStream(PFILE)) {
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            // Uses the platform logger directly, under the tag "cache".
            android.util.Log.e("cache", e.getMessage());
        }
    }

    public static String getItem(String name) {

        String value = props.getProperty(name);
        if (null == value) {
            return null;
        }

        return value;
    }

    public static int getSize(String name) {

        int size = 0;
        String val = props.getProperty(name);
        if (null == val) {
            return 0;
        }

        // Upper-casing lets "512k" parse as 512 * 1024 = 524288 bytes.
        val = val.toUpperCase();

        if (-1 != val.indexOf("M")) {
            size = Integer.parseInt(val.replace("M", "")) * 1024 * 1024;
        } else if (-1 != val.indexOf("K")) {
            size = Integer.parseInt(val.replace("K", "")) * 1024;
        } else {
            size = Integer.parseInt(val);
        }

        return size;
    }

    public static boolean getBool(String name) {

        boolean bool = false;
        String val = props.getProperty(name);
        if (null == val) {
            return false;
        }

        val = val.toUpperCase();
        if ("TRUE".equals(val) || "1".equals(val)) {
            bool = true;// TRUE或1为true，其余为false
        } else {
            bool = false;
        }
        return bool;
    }

    public static int getInt(String name) {

        String value = props.getProperty(name);
        if (null == value) {
            return 0;
        }

        // Only the null case is guarded, so a value such as "10s" throws NumberFormatException.
        return Integer.parseInt(value);
    }

    public static float getRate(String name) {

        String value = props.getProperty(name);
        if (null == value) {
            return 0.0f;
        }

        return Float.parseFloat(value);
    }

    /**
     * Same mapping as Config: 4 for ERROR, 3 for WARN, 2 for INFO, 1 for DEBUG, otherwise 0.
     */
    public static int getLogLevel() {
        int level = 0;

        String val = props.getProperty("log.level");
        if (null == val) {
            return 0;
        }

        val = val.toUpperCase();
        if ("ERROR".equals(val) || "4".equals(val)) {
            level = 4;
        } else if ("WARN".equals(val) || "3".equals(val)) {
            level = 3;
        } else if ("INFO".equals(val) || "2".equals(val)) {
            level = 2;
        } else if ("DEBUG".equals(val) || "1".equals(val)) {
            level = 1;
        } else {
            level = 0;
        }

        return level;
    }
}
