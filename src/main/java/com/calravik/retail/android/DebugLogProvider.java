package com.calravik.retail.android;

import androidx.core.content.FileProvider;

/**
 * Shares the SDK's exported debug logs (content://&lt;package&gt;.plot.debuglogprovider/gzip/&lt;file&gt;)
 * with the app the user picks to send them. Its own class so that the app's FileProvider can sit
 * beside it in the manifest; the paths are in res/xml/plot_debuglog_paths.xml.
 */
public class DebugLogProvider extends FileProvider {
}
