package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.UUID;

/**
 * One live piece of SDK work (a context): it is passed along with the intents it causes under its
 * id, and collects the debug log lines written for it until it is removed.
 */
public final class Trigger {
    public final UUID id = UUID.randomUUID();
    public final TriggerSource type;
    public final String serviceName;
    public final Class<?> serviceClass;
    public final Date created;
    public final ContextData contextData = new ContextData();
    public int usageCount;

    public Trigger(TriggerSource type, String serviceName, Class<?> serviceClass, Date created) {
        this.type = type;
        this.serviceName = serviceName;
        this.serviceClass = serviceClass;
        this.created = created;
    }

    @Override
    public String toString() {
        return "Trigger{" + id + ", " + type.name + ", " + serviceClass.getSimpleName() + ", usage " + usageCount + '}';
    }

    /**
     * The debug log lines collected for a context, one per line.
     */
    public static final class ContextData {
        private final StringBuilder lines = new StringBuilder();

        public synchronized void append(String line) {
            lines.append(line).append('\n');
        }

        public synchronized boolean hasContents() {
            return lines.length() > 0;
        }

        @Override
        public synchronized String toString() {
            return lines.toString();
        }
    }
}
