/*
 * Listens for DownloadManager broadcasts and logs the intent's data string when a download
 * completes or its notification is clicked.
 */
package it.melleren.loquis.components;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.melleren.loquis.model.LLog;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Other actions are ignored, and any exception is logged.
            String path = intent.getDataString();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                LLog.log(path);
            }
            else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                LLog.log(path);
            }
        }
        catch (Exception e) {
            LLog.log(e.getLocalizedMessage());
        }
    }
};
