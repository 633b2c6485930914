/*
 * Keeps HMS push topic subscriptions in step with a key held in settings under PLOT_PUBLIC_KEY,
 * and turns incoming push payloads into data updates. For a push_service intent, the map extra
 * "data" is parsed from its "plot_v2" entry. A non-empty result goes to the stored LocationEvent,
 * which must be set earlier through handleEvent and be a GeofenceMatchService. handleMessage
 * fetches a token and subscribes to the topic named from the key plus "_androidv2". When the given
 * key differs from the stored one, it first deletes the token and unsubscribes from the old topic.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;
import android.content.Intent;

import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.core.IntentHandler;
import com.calravik.retail.android.internal.contract.SettingsStore;
import com.calravik.retail.android.internal.geofencematch.GeofenceMatchService;
import com.calravik.retail.android.internal.location.LocationEvent;
import com.calravik.retail.android.internal.location.LocationEventHandler;
import com.calravik.retail.android.internal.services.PushMessageParser;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.common.SdkLog;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class HmsPushHandler implements LocationEventHandler, IntentHandler {
    public final Context context;
    public SettingsStore settings;

    /**
     * Set through handleEvent. A push_service intent with a parsable payload casts it to
     * GeofenceMatchService.
     */
    public LocationEvent locationEvent;

    public HmsPushHandler(Context context, SettingsStore settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("plot.internal.push_refresh", "plot.internal.push_service");
    }

    @Override
    public void handleIntent(Intent intent, IntentCallback callback) {
        // Both conditions are required. A push_service intent without a "data" extra falls through
        // to the refresh check and is ignored, because its action does not match there.
        if ("plot.internal.push_service".equals(intent.getAction()) && intent.hasExtra("data")) {
            Map<String, String> data = (Map<String, String>) intent.getSerializableExtra("data");
            String payload = data.get("plot_v2");
            Option<DataUpdateResponse> geohashResponse = PushMessageParser.parse(context, payload);

            // An empty parse result drops the message. The callback is passed on only when
            // onPushUpdate is called.
            if (!geohashResponse.isEmpty()) {
                SdkLog.log(context, None.getInstance(), "HmsQuickSync", "Received push message");
                ((GeofenceMatchService) locationEvent).onPushUpdate(geohashResponse.get(), callback);
            }
        } else if ("plot.internal.push_refresh".equals(intent.getAction())) {
            // A refresh passes null, so handleMessage resubscribes using the stored key.
            handleMessage(null);
        }
    }

    /**
     * A null argument means reuse the stored key, and nothing happens if none is stored. For
     * example, with stored "a" and argument "b", the token is deleted, "a_androidv2" is
     * unsubscribed, a token is fetched and "b_androidv2" is subscribed. This method does not write
     * the new key to settings.
     */
    @Override
    public void handleMessage(String message) {
        final Option<String> oldFcmKey = settings.getString("PLOT_PUBLIC_KEY");

        try {
            if (message == null) {
                if (oldFcmKey.isEmpty()) {
                    return;
                } else {
                    message = oldFcmKey.get();
                }
            }

            // The key changed: drop the old token and topic
            if (!oldFcmKey.isEmpty() && !oldFcmKey.get().equals(message)) {
                String appId = new AGConnectOptionsBuilder().build(context).getString("client/app_id");
                HmsInstanceId.getInstance(context).deleteToken(appId, "HCM");
                unsubscribe(oldFcmKey);
            }

            // Perform subscribe
            String appId = new AGConnectOptionsBuilder().build(context).getString("client/app_id");
            // The returned token is discarded. The call is made only before subscribing.
            HmsInstanceId.getInstance(context).getToken(appId, "HCM");
            subscribe(message);
        } catch (Exception e) {
            // An exception from the app id lookup or from either token call stops the rest of the
            // refresh and is only logged.
            SdkLog.log(context, "HmsQuickSync", "Failed to complete hms token refresh.", e);
        }
    }

    @Override
    public void handleEvent(LocationEvent event) {
        this.locationEvent = event;
    }

    /**
     * Turns on auto-init if it is off, then subscribes asynchronously. Success and failure are
     * only logged, both from the completion listener and from the catch block.
     */
    public final void subscribe(final String token) {
        try {
            final String topic = token + "_androidv2";
            HmsMessaging firebaseMessaging = HmsMessaging.getInstance(context);
            if (!firebaseMessaging.isAutoInitEnabled())
                firebaseMessaging.setAutoInitEnabled(true);
            Task<Void> subscribe = firebaseMessaging.subscribe(topic);

            subscribe.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        SdkLog.log(context, None.getInstance(), "HmsQuickSync", "Subscribed to HMS topic: %s", topic);
                    } else {
                        SdkLog.log(context, None.getInstance(), "HmsQuickSync", "Failed to subscribe from HMS topic: %s",
                                task.getException().getMessage());
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.log(context, None.getInstance(), "HmsQuickSync", "Failed to subscribe to HMS topic: %s", e.getMessage());
        }
    }

    /**
     * An empty key is a no-op. Otherwise the same suffix used by subscribe is added, so the topic
     * removed matches the one created earlier.
     */
    public final void unsubscribe(Option<String> oldFcmKey) {
        try {
            if (oldFcmKey.isEmpty()) {
                return;
            }

            final String topic = oldFcmKey.get();
            HmsMessaging.getInstance(context).unsubscribe(topic + "_androidv2").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        SdkLog.log(context, None.getInstance(), "HmsQuickSync", "Failed to unsubscribe from HMS topic: %s",
                                task.getException().getMessage());
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.log(context, None.getInstance(), "HmsQuickSync", "Failed to unsubscribe from HMS topic: %s", e.getMessage());
        }
    }
}
