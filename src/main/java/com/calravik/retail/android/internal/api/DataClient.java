package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.schema.DataUpdateResponse;
import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

/**
 * The client of the SDK's server as the data updater holds it, and the callbacks it reports to.
 */
public interface DataClient {
    /** The outcome of sending events. */
    interface ErrorListener {
        void onSuccess(Set<Event> events, Option<Trigger> trigger);

        void onFailure(Set<Event> events, Exception exception, Option<Trigger> trigger);
    }

    /** The outcome of sending events and loading the campaigns and geofences near a location. */
    interface LoadCallback {
        void onData(Set<Event> events, LocationUpdate location, Option<DataUpdateResponse> data, Option<String> publicKey,
                    Option<Trigger> trigger);

        void onSendFailed(Set<Event> events, Exception exception, Option<Trigger> trigger);
    }
}
