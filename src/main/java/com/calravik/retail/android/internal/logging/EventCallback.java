package com.calravik.retail.android.internal.logging;

import android.content.Context;

import com.calravik.retail.android.internal.platform.Clock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Appends debug log lines to one file per day in the SDK's log folder, e.g.
 * files/plot/2024-05-01.log, which the log export shares.
 */
public final class EventCallback {
    public final Clock clock;
    public final Context context;
    public final String directory;
    public final String extension;

    public EventCallback(Clock clock, Context context, String directory, String extension) {
        this.clock = clock;
        this.context = context;
        this.directory = directory;
        this.extension = extension;
    }

    public synchronized void write(String level, String tag, String message) {
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(clock.utcCalendar().getTime());
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(clock.utcCalendar().getTime());
        try (Writer writer = new FileWriter(new File(dir, day + extension), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException ignored) {
            // Logging must never break the SDK; a line that can't be written is dropped.
        }
    }
}
