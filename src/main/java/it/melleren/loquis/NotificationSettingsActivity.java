/*
 * Shows the user's push-notification choices and sends them to the server. The shared
 * notifications map is filled from LoquisSettings, or with defaults, and is then copied onto five
 * on/off switches and three digest switches that act as a single choice. Each switch listener
 * writes its value back into the map as it changes. The save button sends the five on/off flags to
 * UserApi as booleans. Only after the server accepts them is the whole map stored locally, and the
 * success dialog's OK closes the screen.
 */
package it.melleren.loquis;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import it.melleren.loquis.api.UserApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class NotificationSettingsActivity extends AppCompatActivity {

    Switch          swFollower;
    Switch          swLike;
    Switch          swLoquis;
    Switch          swChannel;
    Switch          swNews;
    Switch          swDigest0;
    Switch          swDigest1;
    Switch          swDigest7;

    AppCompatButton buttonSave;

    /**
     * The array index ties each switch to its key: index 0 goes with swFollower, through index 4
     * with swNews. The same keys are used in the map and in the JSON request, so reordering this
     * array changes which switch drives which server flag.
     */
    String[]                keys = { "new_follower", "new_like", "new_loquis", "new_channel", "important_news" };

    /**
     * Holds 1 or 0 for each of the five keys, plus an optional "digest" entry of 0, 1 or 7. It is
     * read and written by the restore step, every switch listener and the save step.
     */
    HashMap<String,Integer> notifications = new HashMap<>();

    /**
     * Assigned at the end of onCreate, after the save listener is set. The save callback reads the
     * field only when the server answers, so by then it holds the listener that finishes the
     * screen.
     */
    DialogInterface.OnClickListener dialogClickListener;

    private final LoquisSettings settings = LoquisSettings.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationsettings);

        setTitle(R.string.NotificationSetting);

        getSupportActionBar().setBackgroundDrawable( this.getDrawable(R.color.colorBackground) );


        // ================================================================================
        // UI Control
        // ================================================================================

        swFollower     = findViewById(R.id.swFollower);
        swLike         = findViewById(R.id.swLike);
        swLoquis       = findViewById(R.id.swLoquis);
        swChannel      = findViewById(R.id.swChannel);
        swNews         = findViewById(R.id.swNews);

        swDigest0      = findViewById(R.id.sw0);
        swDigest1      = findViewById(R.id.sw1);
        swDigest7      = findViewById(R.id.sw7);

        buttonSave     = findViewById(R.id.next);


        // ================================================================================
        // Notifications
        // ================================================================================

        settings.restoreNotifications(notifications);

        // An empty restore means nothing was stored yet, so every on/off notification defaults to
        // enabled. "digest" gets no default and is handled by the catch below. The lines after
        // this unbox each of the five values, so a non-empty restored map must hold all five keys.
        if (notifications.keySet().size() == 0) {
            notifications.put(keys[0], 1);
            notifications.put(keys[1], 1);
            notifications.put(keys[2], 1);
            notifications.put(keys[3], 1);
            notifications.put(keys[4], 1);
        }

        // The switches are set before any listener is attached, so loading the saved state does
        // not write back into the map.
        swFollower.setChecked(   notifications.get( keys[0] ) == 1 );
        swLike.setChecked(       notifications.get( keys[1] ) == 1 );
        swLoquis.setChecked(     notifications.get( keys[2] ) == 1 );
        swChannel.setChecked(    notifications.get( keys[3] ) == 1 );
        swNews.setChecked(       notifications.get( keys[4] ) == 1 );

        // A missing digest value falls back to 0
        try {
            // A missing "digest" makes get return null, and comparing that null Integer to 0
            // unboxes it and throws, which lands in the catch. A stored value other than 0, 1 or 7
            // leaves all three digest switches off. The fallback in the catch checks swDigest0 but
            // puts nothing into the map.
            Integer digest = notifications.get( "digest" );
            if (digest == 0)
                swDigest0.setChecked(true);
            if (digest == 1)
                swDigest1.setChecked(true);
            if (digest == 7)
                swDigest7.setChecked(true);
        } catch (Exception e) {
            swDigest0.setChecked(true);
        }

        // Follower Change
        // Key   new_follower
        // Valore 1 o 0 sempre numerico 1 = true, 0=false
        swFollower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The map stores the switch state as 1 or 0. It becomes a boolean only when the
                // save request is built.
                notifications.put( keys[0], isChecked ? 1 :0 );
            }
        });

        // Like Change
        // Key   new_like
        // Valore 1 o 0 sempre numerico 1 = true, 0=false
        swLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifications.put( keys[1], isChecked ? 1 :0 );
            }
        });

        // Loquis Change
        // Key   new_loquis
        // Valore 1 o 0 sempre numerico 1 = true, 0=false
        swLoquis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifications.put(keys[2], isChecked ? 1 : 0);
            }
        });

        // Channel Change
        // Key   new_channel
        // Valore 1 o 0 sempre numerico 1 = true, 0=false
        swChannel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifications.put(keys[3], isChecked ? 1 : 0);
            }
        });

        // Curiosity
        // Key   important_news
        // Valore 1 o 0 sempre numerico 1 = true, 0=false
        swNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifications.put(keys[4], isChecked ? 1 : 0);
            }
        });


        // Digest 0
        // digest
        // Valore 0 o 1, o 7 sempre numerico
        swDigest0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Together the three digest listeners act like a radio group. For example, with
                // digest1 on, checking digest0 calls swDigest1.setChecked(false), which fires
                // digest1's listener with false. Because digest0 is already checked at that point,
                // digest1 is not turned back on, and the map ends with "digest" set to 0.
                if (isChecked) {
                    swDigest1.setChecked(false);
                    swDigest7.setChecked(false);
                    notifications.put("digest", 0);
                } else {
                   // Unchecking the only active digest switch turns it back on, which fires this
                   // listener again with true and re-puts 0. This way one digest option always
                   // stays selected.
                   if (!swDigest1.isChecked() && !swDigest7.isChecked() )
                       swDigest0.setChecked(true);
               }
            }
        });

        // Digest 1
        // digest
        // Valore 0 o 1, o 7 sempre numerico
        swDigest1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    swDigest0.setChecked(false);
                    swDigest7.setChecked(false);
                    notifications.put("digest", 1);
                } else {
                    if (!swDigest0.isChecked() && !swDigest7.isChecked())
                        swDigest1.setChecked(true);
                }
            }
        });


        // Digest 7
        // digest
        // Valore 0 o 1, o 7 sempre numerico
        swDigest7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    swDigest1.setChecked(false);
                    swDigest0.setChecked(false);
                    notifications.put("digest", 7);
                } else {
                    if (!swDigest0.isChecked() && !swDigest1.isChecked())
                        swDigest7.setChecked(true);
                }
            }
        });


        // ================================================================================
        // Confirm setting
        // ================================================================================

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Call settings in Bulk
                try {
                    // "digest" is not part of this request; it reaches only the local store,
                    // through saveNotifications.
                    JSONObject jBulk = new JSONObject();
                    jBulk.put(keys[0], notifications.get(keys[0]) == 1);  // new_follower
                    jBulk.put(keys[1], notifications.get(keys[1]) == 1);  // new_like
                    jBulk.put(keys[2], notifications.get(keys[2]) == 1);  // new loquis
                    jBulk.put(keys[3], notifications.get(keys[3]) == 1);  // new channel
                    jBulk.put(keys[4], notifications.get(keys[4]) == 1);  // important news


                    UserApi.getInstance().putPushSettings( NotificationSettingsActivity.this, jBulk, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String response) {
                            // Local storage is updated only after the server accepts the settings.
                            // After a failure, the stored preferences keep their old values even
                            // though the in-memory map already holds the edits.
                            settings.saveNotifications(notifications);

                            AlertDialog.Builder builder = new AlertDialog.Builder( NotificationSettingsActivity.this );

                            builder.setMessage( R.string.Success ).setPositiveButton( R.string.Ok, dialogClickListener).show();
                        }

                        @Override
                        public void onError(int code, String message) {
                            Alert.show( NotificationSettingsActivity.this, getString(R.string.somethingWrong));
                        }
                    });





                } catch (Exception e) {
                    // A JSON error, a missing key that fails to unbox, or a failure while starting
                    // the request all end in the same generic alert. The screen stays open.
                    Alert.show( NotificationSettingsActivity.this, getString(R.string.somethingWrong));
                }






            }
        });


        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button closes the screen.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                }
            }
        };

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Opens the system notification settings page for this app. The package is passed both in the
     * older app_package/app_uid extras and in the provider package extra, which serve different
     * Android releases.
     */
    void disableAll() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        startActivity(intent);
    }


}
