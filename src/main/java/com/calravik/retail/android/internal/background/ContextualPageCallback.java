/*
 * Completion hook that ContextualPageService passes to the geofence match run when no fresh page
 * is cached. When the run finishes, it reads whatever contextual page the database now holds. It
 * passes that page to sendContextualPage with the original request id and trigger context, and
 * sendContextualPage broadcasts the reply and releases the context.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.geofencematch.CompletionCallback;
import com.calravik.retail.android.internal.core.IntentCallback;
import com.calravik.retail.android.internal.model.CachedPage;
import com.calravik.retail.android.internal.model.Trigger;
import com.calravik.retail.android.internal.storage.PageDatabase;
import com.calravik.retail.android.internal.util.Option;

/**
 * Sends the cached contextual page once the geofence match run has completed
 */
public class ContextualPageCallback implements CompletionCallback {
    public final ContextualPageService service;
    public final String requestId;
    public final Option<Trigger> responseOption;

    public ContextualPageCallback(final ContextualPageService service, final String requestId, final Option<Trigger> responseOption) {
        this.service = service;
        this.requestId = requestId;
        this.responseOption = responseOption;
    }

    @Override
    public void onComplete(final IntentCallback callback) {
        // Unlike the cache check in handleIntent, no age check is made here. An absent page is
        // sent as an empty response.
        final Option<CachedPage> contextualPage = ((PageDatabase) service.database).getContextualPage();
        service.sendContextualPage(contextualPage, requestId, responseOption);
    }
}
