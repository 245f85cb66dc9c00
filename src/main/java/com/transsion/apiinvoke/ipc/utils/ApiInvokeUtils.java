/*
 * Holds a helper that orders dotted version strings numerically.
 */
package com.transsion.apiinvoke.ipc.utils;

public class ApiInvokeUtils {
    /**
     * Compares dotted versions ("1.5.141") part by part as numbers: negative, 0 or positive.
     */
    public static int compareVersion(String v1, String v2) {
        // A null version splits to no parts, so it compares equal to "0" or "0.0".
        String[] a = v1 == null ? new String[0] : v1.split("\\.");
        String[] b = v2 == null ? new String[0] : v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing parts count as zero: "1.5" equals "1.5.0", and "1.5" is below "1.5.1"
            // because 0 is less than 1 at the third part.
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
