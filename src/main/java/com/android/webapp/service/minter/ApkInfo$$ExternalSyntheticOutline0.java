/*
 * Copies five strings in order into a new StringBuilder and returns the builder, so callers can
 * append more before calling toString.
 */
package com.android.webapp.service.minter;

public abstract class ApkInfo$$ExternalSyntheticOutline0 {
    public static StringBuilder m(String str, String str2, String str3, String str4, String str5) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        sb.append(str3);
        sb.append(str4);
        sb.append(str5);
        return sb;
    }
}
