package com.heyzap.android.util;

public class StringUtils {
    /**
     * Cuts s to at most maxLen characters, e.g. truncate("Angry Birds", 5) gives "Angry".
     */
    public static String truncate(String s, int maxLen) {
        return truncate(s, maxLen, "");
    }

    /**
     * The ellipsis counts toward maxLen, e.g. truncate("Angry Birds", 7, "..") gives "Angry..".
     */
    public static String truncate(String s, int maxLen, String ellipsis) {
        if (s.length() <= maxLen) {
            return s;
        }
        return s.substring(0, Math.max(0, maxLen - ellipsis.length())) + ellipsis;
    }
}
