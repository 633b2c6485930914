/*
 * Builds one shareable gzip file from the log files. export lists the files in directory whose
 * names end with extension and writes a text header about the app, device, location accuracy and
 * services version. It adds the settings' properties only for the detailed kind, then streams each
 * log file in name order into the same gzip stream. requestLog and exportDetailedLogToFile differ
 * only in the output name and the detailed flag. Both hand the outcome straight to the callback on
 * the calling thread. No log files, a folder that can't be made, or an I/O error all yield None
 * instead of a file.
 */
package com.calravik.retail.android.internal.logging;

import android.content.Context;
import android.os.Build;

import com.calravik.retail.android.internal.common.Callback;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.contract.LogExporterHolder;
import com.calravik.retail.android.internal.contract.PreferencesHolder;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.location.LocationAccuracyProvider;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Packs the SDK's log files, with a header describing the app and device, into one gzip file in
 * the log folder's "gzip" subfolder, which the log provider serves for sharing.
 */
public final class LogExporter implements LogExporterHolder {
    public final Clock clock;
    public final PreferencesHolder appInfo;
    public final LocationAccuracyProvider locationStatus;
    public final SettingsStore settings;
    public final Context context;
    public final String directory;
    public final String extension;
    public final Option<Integer> servicesVersion;

    public LogExporter(Clock clock, PreferencesHolder appInfo, LocationAccuracyProvider locationStatus, SettingsStore settings,
                       Context context, String directory, String extension, Option<Integer> servicesVersion) {
        this.clock = clock;
        this.appInfo = appInfo;
        this.locationStatus = locationStatus;
        this.settings = settings;
        this.context = context;
        this.directory = directory;
        this.extension = extension;
        this.servicesVersion = servicesVersion;
    }

    /** The debug log; the flag is accepted for callers that pass one, the file is always gzipped. */
    public void requestLog(Callback<Option<File>> callback, boolean compress) {
        // Passes false as detailed, so this file carries no property lines.
        callback.onResult(export("PlotPlugin-DebugLog.log.gz", false));
    }

    /** The debug log plus the app's segmentation properties. */
    public void exportDetailedLogToFile(Callback<Option<File>> callback) {
        callback.onResult(export("PlotPlugin-DetailedLog.log.gz", true));
    }

    private Option<File> export(String name, boolean detailed) {
        // listFiles returns null when the folder is missing or unreadable, and that case is
        // handled together with an empty folder.
        File[] logs = new File(directory).listFiles((dir, file) -> file.endsWith(extension));
        if (logs == null || logs.length == 0) {
            return None.getInstance();
        }
        // Sorts by path, and all files share one folder; with day-named files such as
        // 2024-05-01.log this puts the oldest day first, so the export reads in time order.
        Arrays.sort(logs);
        // The name is fixed per kind, and FileOutputStream truncates an existing file, so each
        // export replaces the previous one of the same kind.
        File out = new File(new File(directory, "gzip"), name);
        if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) {
            return None.getInstance();
        }
        try (OutputStream gzip = new GZIPOutputStream(new FileOutputStream(out))) {
            StringBuilder header = new StringBuilder();
            header.append("Exported: ").append(clock.utcCalendar().getTime()).append('\n')
                    .append("App: ").append(appInfo.getAppLabel()).append(' ').append(appInfo.getAppVersionName()).append('\n')
                    .append("Device: ").append(appInfo.getDeviceManufacturer()).append(' ').append(appInfo.getDeviceModel())
                    .append(", Android ").append(Build.VERSION.RELEASE).append('\n')
                    .append("Location accuracy: ").append(locationStatus.getAccuracy().description).append('\n')
                    .append("Play services: ").append(servicesVersion.isEmpty() ? "none" : servicesVersion.get()).append('\n');
            // Detailed exports add one line per property; for example, key tier with value gold
            // gives Property tier = gold.
            if (detailed) {
                for (Map.Entry<String, String> property : settings.getProperties().entrySet()) {
                    header.append("Property ").append(property.getKey()).append(" = ").append(property.getValue()).append('\n');
                }
            }
            // The extra newline leaves a blank line between the header and the first log line, and
            // the header is encoded as UTF-8.
            gzip.write(header.append('\n').toString().getBytes(StandardCharsets.UTF_8));
            // Copies in 8 KB chunks and writes only the bytes just read, so a short final chunk
            // adds no stale buffer data.
            byte[] buffer = new byte[8192];
            for (File log : logs) {
                // Each input is closed after copying, and a read failure on any file ends the
                // whole export through the catch below.
                try (InputStream in = new FileInputStream(log)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        gzip.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // try-with-resources has already closed the gzip stream before this runs, and the
            // caller then gets None.
            SdkLog.error(context, "LogExporter", "Failed to export the log", e);
            return None.getInstance();
        }
        // Reached only after the gzip stream was closed, which writes its trailer, so the file is
        // complete when the callback sees it.
        return new Some<>(out);
    }
}
