package com.bytedance.common.utility;

/**
 * Stand-in for the network utility library's string helpers.
 */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
