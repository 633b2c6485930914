/*
 * A broadcast receiver whose onReceive does nothing with any intent it receives.
 */
package it.melleren.loquis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SocialShareReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
