/*
 * Turns a broadcast carrying a "notification" parcelable into a launch of MainActivity, copying
 * all of the broadcast's extras onto the new intent. Nothing starts when the notification's data
 * is null, and any exception, including a missing extra, is only logged.
 */
package it.melleren.loquis.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.FilterableNotification;

import it.melleren.loquis.MainActivity;
import it.melleren.loquis.model.LLog;

public class PlotLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            FilterableNotification notification = (FilterableNotification) intent.getParcelableExtra("notification");
            String user_data = notification.getData();
            if (user_data == null)
                return;
            LLog.log("Plot " + user_data);
            Intent i = new Intent(context, MainActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            final Bundle extras = intent.getExtras();
            i.putExtras(extras);
            // NEW_TASK is needed because a receiver's context is not an activity; REORDER_TO_FRONT
            // brings an existing MainActivity forward instead of stacking another.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
        } catch (Exception e) {
            LLog.log(e.getLocalizedMessage());
        }
    }

}
