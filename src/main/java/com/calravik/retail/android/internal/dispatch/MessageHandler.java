package com.calravik.retail.android.internal.dispatch;

import java.util.Collection;

/**
 * A component that the registry looks up by the intent actions it declares.
 */
public interface MessageHandler {
    Collection<String> getActions();
}
