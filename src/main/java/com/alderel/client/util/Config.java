/*
 * Holds fixed configuration as string values in a static map filled once at class load, and parses
 * them on demand. Each getter returns a neutral default (null, 0, false or 0.0) for an unknown
 * key, while getSize, getInt and getRate throw NumberFormatException for text they cannot parse.
 * Log reads the level and tag from here on every call.
 */
package com.alderel.client.util;

import java.util.HashMap;
import java.util.Map;

public class Config {

    private static Map<String, Object> param;

    static {
        param = new HashMap<String, Object>();

        // 线程池参数
        param.put("threadpool.corePoolSize", "3");
        param.put("threadpool.maxPoolSize", "10");
        param.put("threadpool.keepAliveTime", "10000");
        param.put("threadpool.deque.size", "3");

        // 请求超时参数
        param.put("request.timeout", "10000");
        param.put("request.compact", "true");

        // cache参数
        param.put("cache.dir", "/sdcard/Kindroid/Security/cache");// 默认存放路径
        param.put("cache.size", "30M");// 默认30M空间
        param.put("cache.buffer.size", "1M");// 写缓存
        param.put("cache.maxAllowPacket", "1M");// 最大单个缓存文件
        param.put("cache.compact.start", "0.6");// 数据占用空间比 代表开始压缩
        param.put("cache.clean.start", "0.8");// 数据占用空间比 代表开始清理
        param.put("cache.clean.stop", "0.4");// 数据占用空间比 清理下来的数据空间限制
        param.put("cache.expired", "300000");  //缓存过期时间

        // log参数
        param.put("log.level", "verbose");
        param.put("log.tag", "cache");

        // database file
        param.put("database.file", "/sdcard/Kindroid/Security/cacheIndex.sqlite");// 存放sqlite
    }

    public static String getItem(String name) {
        Object value = param.get(name);
        if (null == value) {
            return null;
        }
        // Returns the stored text unchanged, for example "cache" for log.tag.
        return (String) value;
    }

    public static int getSize(String name) {

        int size = 0;
        Object value = param.get(name);
        if (null == value) {
            return 0;
        }

        // Case is folded first, so "30m" and "30M" both match; "30M" gives 30 * 1024 * 1024 =
        // 31457280 bytes, "1M" gives 1048576, and a bare "512" stays 512.
        String val = ((String) value).toUpperCase();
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
        Object value = param.get(name);
        if (null == value) {
            return false;
        }

        String val = ((String) value).toUpperCase();
        // Because of the upper-casing, "True" and "true" also count; "yes" or "on" gives false.
        if ("TRUE".equals(val) || "1".equals(val)) {
            bool = true;// TRUE或1为true，其余为false
        } else {
            bool = false;
        }
        return bool;
    }

    public static int getInt(String name) {

        Object value = param.get(name);
        if (null == value) {
            return 0;
        }

        // Parsed in base 10, so "10000" for request.timeout gives 10000; a suffixed value such as
        // cache.size would throw here.
        return Integer.parseInt((String) value);
    }

    public static float getRate(String name) {

        Object value = param.get(name);
        if (null == value) {
            return 0.0f;
        }

        return Float.parseFloat((String) value);
    }

    /**
     * 4 for ERROR, 3 for WARN, 2 for INFO, 1 for DEBUG (or 4, 3, 2, 1), otherwise 0, which
     * includes the configured "verbose".
     */
    public static int getLogLevel() {
        int level = 0;

        Object value = param.get("log.level");
        if (null == value) {
            return 0;
        }

        // The configured "verbose" matches no branch and lands in level 0, which lets every Log
        // method print.
        String val = ((String) value).toUpperCase();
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
