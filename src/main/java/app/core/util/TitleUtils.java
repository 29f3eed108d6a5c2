/*
 * Turns stored titles with markup into display text: "&amp; News " gives "& News", and null gives
 * an empty string.
 */
package app.core.util;

import android.text.Html;

import com.appyet.context.ApplicationContext;

public class TitleUtils {
    /** A stored name or title as it is shown: markup and entities resolved, whitespace trimmed. */
    public static String format(ApplicationContext context, String title) {
        if (title == null)
            return "";
        return Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
