package com.mivorio.dev245803.app709825;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date of a feed item: RFC 822 as in RSS ("Wed, 16 Dec 2026 19:00:00 +0000"), with or
 * without the day name, ISO 8601 ("2026-12-16T19:00:00Z", "2026-12-16") or a plain year.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    /** Returns null when the text is null or in none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(format, Locale.US).parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
