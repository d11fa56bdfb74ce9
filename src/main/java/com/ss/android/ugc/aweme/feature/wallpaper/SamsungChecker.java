/*
 * Returns true when Build.BRAND or Build.MANUFACTURER equals "samsung", ignoring case.
 */
package com.ss.android.ugc.aweme.feature.wallpaper;

public class SamsungChecker {

    /**
     * 是否三星系统
     */
    public static boolean isSamsung() {
        String brand = android.os.Build.BRAND;
        String manufacturer = android.os.Build.MANUFACTURER;
        return "samsung".equalsIgnoreCase(brand) || "samsung".equalsIgnoreCase(manufacturer);
    }
}
