/*
 * Exposes a reassignable static package name and static getters that return fixed string values.
 */
package com.dalmeria.apkinfo;

public class ApkInfo {
    public static String APK_PACKAGE_NAME = "";

    public static final String getIApkSize()
    {
        // The size comes back as a string of digits, not as a number.
        return "5155951";
    }

    public static final String getITotalSize()
    {
        return "5424527";
    }

    public static final String getHanHuaInfo()
    {
        return "";
    }
}
