/*
 * Keeps the device subscribed to a Firebase Cloud Messaging topic built from a token, and forwards
 * incoming push payloads to the geofence matching service. A refresh intent, or a direct call with
 * a new token, runs handleMessage. It picks the token, checks that a sender id resource exists,
 * and moves the topic subscription from the old token to the new one. A push_service intent is
 * parsed and handed to the listener stored by handleEvent, so handleEvent must run before such
 * intents arrive.
 */
package com.calravik.retail.android.internal.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.location.LocationEvent;
import com.calravik.retail.android.internal.location.LocationEventHandler;
import com.calravik.retail.android.internal.storage.PreferenceStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class GcmPushHandler implements LocationEventHandler, IntentHandler {
    public final Context context;
    public LocationEvent listener;
    public SettingsStore config;

    public GcmPushHandler(Context context, SettingsStore config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public void handleMessage(String newToken) {
        // The current token is read from the "PLOT_PUBLIC_KEY" preference. It is both the fallback
        // token and the topic to leave.
        Option<String> existingToken = ((PreferenceStore) config).getString("PLOT_PUBLIC_KEY");

        try {
            String freshToken;
            // A non-null argument wins over the stored value. With neither, there is nothing to
            // subscribe to and the method returns quietly. The refresh intent passes null, so a
            // refresh resubscribes with the stored token.
            if (newToken != null) {
                freshToken = newToken;
            } else if (!existingToken.isEmpty()) {
                freshToken = existingToken.get();
            } else {
                return;
            }

            final Option<String> senderId = getSenderId();
            String senderIdOrDefault = senderId.getOrElse("not available");
            // Without a sender id resource, no subscribe or unsubscribe call is made.
            if (!senderId.isEmpty()) {

                // If we currently subscribed to a different application id, unsubscribe
                if (!existingToken.isEmpty() && !existingToken.get().equals(freshToken)) {
                    unsubscribeTopic(existingToken);
                }

                // This also runs when the token is unchanged, so a refresh subscribes again to the
                // same topic.
                subscribeTopic(freshToken);
            }
        } catch (Exception ex) {
            SdkLog.logError(context, "Gcm", "Failed to complete gcm token refresh.", ex);
        }
    }

    public final Option<String> getSenderId() {
        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when no such string resource exists. getString(0) then
            // throws NotFoundException, which the first catch turns into None.
            String sender = resources.getString(resources.getIdentifier("gcm_defaultSenderId", "string", context.getPackageName()));
            return new Some<>(sender);
        } catch (Resources.NotFoundException e) {
            SdkLog.log(context, None.getInstance(), "Gcm", "No config file found for GCM. QuickSync disabled.");
            return None.getInstance();
        } catch (Exception e) {
            SdkLog.logError(context, "Gcm", "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.", e);
            return None.getInstance();
        }
    }

    public final void subscribeTopic(String freshToken) {
        try {
            // Topic names are the token plus "_androidv2", so token "abc" gives "abc_androidv2".
            // unsubscribeTopic builds the same form, so the two calls pair up.
            String topic = freshToken + "_androidv2";
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } catch (Exception e) {
            SdkLog.log(context, None.getInstance(), "Gcm", "Failed to subscribe to topic: %s", e.getMessage());
        }
    }

    @Override
    public void handleEvent(LocationEvent listener) {
        // Must be called before a push_service intent arrives, where listener is cast to
        // GeofenceMatchService.
        this.listener = listener;
    }

    public final void unsubscribeTopic(Option<String> token) {
        try {
            if(token.isEmpty()) {
                return;
            }

            String topic = token.get() + "_androidv2";
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        } catch (Exception e) {
            SdkLog.log(context, None.getInstance(), "Gcm", "Failed to unsubscribe from topic: %s", e.getMessage());
        }
    }

    @Override
    public Collection<String> getActions() {
        // These two action strings must match the branches in handleIntent; any other action falls
        // through both branches and does nothing.
        return Arrays.asList("plot.internal.push_refresh", "plot.internal.push_service");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleIntent(Intent intent, IntentCallback callback) {
        final String action = intent.getAction();

        if ("plot.internal.push_service".equals(action)) {
            // The "data" extra is cast to a String-to-String map, and its "plot_v2" entry is the
            // text handed to the parser.
            Map<String, String> message = (Map<String, String>) intent.getSerializableExtra("data");
            String msg = message.get("plot_v2");

            // parse the message
            Option<DataUpdateResponse> response = PushMessageParser.parse(context, msg);

            // A message the parser cannot read yields None and is dropped without calling the
            // listener.
            if(!response.isEmpty()) {
                ((GeofenceMatchService) listener).onPushUpdate(response.get(), callback);
            }
        } else if ("plot.internal.push_refresh".equals(action)) {
            handleMessage(null);
        }

    }

}
