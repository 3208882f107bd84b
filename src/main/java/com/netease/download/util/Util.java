package com.netease.download.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Turns a key of the DNS, speed and removed-IP maps into report keys. A key is a download host,
 * such as "gph2.example.com", or a URL whose host is taken.
 */
public class Util {

    /**
     * The host's first label: "gph2" for "http://gph2.example.com/a.zip"; "" when the key has no
     * host.
     */
    public static String getDomainFirstPart(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        String host = key.contains("://") ? Uri.parse(key).getHost() : key.split("[/:]")[0];
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        int dot = host.indexOf('.');
        return dot < 0 ? host : host.substring(0, dot);
    }

    /**
     * The first label without its trailing digits: "gph" for "gph2.example.com".
     */
    public static String parseChannel(String key) {
        String part = getDomainFirstPart(key);
        return part.substring(0, part.length() - getTrailingDigits(part).length());
    }

    /**
     * The first label's trailing digits: "2" for "gph2.example.com", "-1" when there are none.
     */
    public static String getCdnIndex(String key) {
        String digits = getTrailingDigits(getDomainFirstPart(key));
        return digits.isEmpty() ? "-1" : digits;
    }

    private static String getTrailingDigits(String part) {
        int start = part.length();
        while (start > 0 && Character.isDigit(part.charAt(start - 1))) {
            start--;
        }
        return part.substring(start);
    }
}
