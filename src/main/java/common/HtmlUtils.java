package common;

import java.util.regex.Pattern;

public class HtmlUtils {
    private static final Pattern TAG = Pattern.compile("<(/?[a-zA-Z][a-zA-Z0-9]*)[^>]*>");

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Whether the text holds an HTML tag, such as "<b>" or "<br/>". */
    public static boolean isHtml(String s) {
        return s != null && TAG.matcher(s).find();
    }
}
