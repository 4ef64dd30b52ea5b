package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes (the screens also call this class FormatUtils).
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A time in ms as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Puts the two byte counts, as file sizes, into a format with two places ("x of y").
     */
    public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in KiB, so that a ProgressBar's int holds it.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
