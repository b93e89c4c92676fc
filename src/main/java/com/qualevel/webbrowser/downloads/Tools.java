package com.qualevel.webbrowser.downloads;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {

    /** filename="a b.pdf" or filename=a.pdf; filename*= is a parameter of its own. */
    private static final Pattern FILENAME = Pattern.compile(
            "(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))", Pattern.CASE_INSENSITIVE);

    /** The value of the header's filename parameter, or null where it has none. */
    public static String getFileNameFromHeader(String contentDisposition) {
        Matcher matcher = FILENAME.matcher(contentDisposition);
        if (!matcher.find()) return null;
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2).trim();
    }
}
