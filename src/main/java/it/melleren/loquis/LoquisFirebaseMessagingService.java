/*
 * Receives push messages and token refreshes. A message whose data has a plot_v2 key is forwarded
 * as a broadcast to the location SDK's receiver and goes no further. Any other message is
 * flattened into a string map and passed to UserManager.addNewNotification. On a new token it
 * tells the SDK to refresh, then asks FirebaseMessaging for the current token and stores it in
 * UserManager.firToken.
 */
package it.melleren.loquis;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.UserManager;

import java.util.HashMap;
import java.util.Map;

public class LoquisFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingService";
    /** The location SDK's receiver of its internal intents. */
    private static final String SDK_RECEIVER = "com.calravik.retail.android.PlotBroadcastHandler";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        LLog.log("From: " + remoteMessage.getFrom());

        // The location SDK's quick-sync pushes are its own: they go to its receiver, not to the app's list.
        if (remoteMessage.getData().containsKey("plot_v2")) {
            // The data is copied into a HashMap because the extra must be Serializable.
            // setClassName makes the broadcast explicit, so only the named receiver in this
            // package gets it.
            sendBroadcast(new Intent("plot.internal.push_service").setClassName(this, SDK_RECEIVER)
                    .putExtra("data", new HashMap<>(remoteMessage.getData())));
            return;
        }

        UserManager userManager = UserManager.getInstance();

        // Filled below with the message id, object_type/object_id and title/body from the data,
        // then with title/body from a notification payload. A message with neither payload still
        // passes an empty map on.
        HashMap<String, String> notification = new HashMap<String, String>();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            notification.put("google.message_id", remoteMessage.getMessageId());

            Map<String,String> data = remoteMessage.getData();

            // object_id is copied only when object_type is present, and it is null if data lacks
            // it; body is handled the same way under title.
            if(data.containsKey("object_type"))
            {
                notification.put("object_type", data.get("object_type"));
                notification.put("object_id", data.get("object_id"));
            }
            if(data.containsKey("title"))
            {
                notification.put("title", data.get("title"));
                notification.put("body", data.get("body"));
            }

            LLog.log("Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Written after the data fields, so a notification payload's title and body replace
            // any taken from the data.
            String body = remoteMessage.getNotification().getBody();
            notification.put("title", remoteMessage.getNotification().getTitle());
            notification.put("body", body);
        }

        if(userManager!=null)
            userManager.addNewNotification(notification);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The SDK renews its own topic subscription.
        sendBroadcast(new Intent("plot.internal.push_refresh").setClassName(this, SDK_RECEIVER));

        // Stores the token returned by getToken, not the token parameter, and logs both. A failed
        // task leaves firToken unchanged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String result = task.getResult();

                        LLog.log("Refreshed token: " + token);
                        LLog.log("Refreshed token: " + result);

                        UserManager.getInstance().firToken = result;
                    }
                });
    }
}
