/*
 * Small string, number and event helpers shared by the core and the GUI.
 */
package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.ITextAndPicturesContentBlock;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {

    private Utilities() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** appends key=value, after an '&' unless the buffer is empty or ends with '?' or '&'; null is "" */
    public static void appendParameter(StringBuffer buf, String key, String value) {
        int l = buf.length();
        if (l > 0 && buf.charAt(l - 1) != '?' && buf.charAt(l - 1) != '&') buf.append('&');
        buf.append(key).append('=').append(value == null ? "" : value);
    }

    /** the number with a dot as decimal separator and no exponent, whatever the locale */
    public static String getDelocalizedNumberString(double d) {
        return BigDecimal.valueOf(d).toPlainString();
    }

    /** replaces every occurrence of find (taken literally) */
    public static String replaceAll(String src, String find, String replacement) {
        return src == null ? null : src.replace(find, replacement);
    }

    /** "HH:mm" in the device's time zone */
    public static String dateToTime(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    /** the first thumbnail of the event's content, or null */
    public static String getEventPicUrl(IPushEvent event) {
        IContentBlock[] blocks = event.getContent();
        for (int i = 0; blocks != null && i < blocks.length; i++) {
            if (blocks[i] instanceof ITextAndPicturesContentBlock) {
                String[] urls = ((ITextAndPicturesContentBlock) blocks[i]).getThumbnailUrls();
                if (urls != null && urls.length > 0) return urls[0];
            }
        }
        return null;
    }
}
