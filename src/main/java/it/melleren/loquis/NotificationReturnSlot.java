/*
 * Reads the required "DO" extra and finishes right away. Neither "volume" nor "stopNotification"
 * runs any work.
 */
package it.melleren.loquis;

import android.app.Activity;
import android.os.Bundle;

public class NotificationReturnSlot extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = (String)getIntent().getExtras().get("DO");
        if (action.equals("volume")) {
        }
        else if (action.equals("stopNotification")) {
        }

        finish();
    }


}
