/*
 * Extends the shared trigger data with what a shown notification needs: its message, handler type,
 * icon, accent color and an optional Notification the app built. Both constructors are
 * package-private, so instances come from the factory or from a Parcel. The parcel form is the
 * base fields followed by this class's own. The factory's copy runs an instance through that form
 * to get a separate object.
 */
package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.common.NotificationFactory;
import com.calravik.retail.android.internal.model.GeofenceEvent;

/**
 * A notification the SDK is about to show. The app's plot.FilterNotifications receiver may drop
 * it, change it or give its own Notification; the app's plot.OpenNotification receiver gets it
 * (extra "notification") when it is tapped.
 */
public final class FilterableNotification extends BaseTrigger {
    public static final FilterableNotificationFactory FACTORY = new FilterableNotificationFactory();

    public final String message;
    public final String handlerType;
    public final int notificationSmallIcon;
    public final int notificationAccentColor;
    /** A notification the app built itself, shown instead of the SDK's own. */
    public Notification notification;

    FilterableNotification(GeofenceEvent event, String matchId, int smallIcon, int accentColor) {
        super(event, matchId);
        message = event.message;
        handlerType = event.handlerType;
        notificationSmallIcon = smallIcon;
        notificationAccentColor = accentColor;
    }

    /**
     * The base constructor reads the base fields first, which matches writeToParcel writing them
     * before this class's fields.
     */
    FilterableNotification(Parcel in) {
        super(in);
        message = in.readString();
        handlerType = in.readString();
        notificationSmallIcon = in.readInt();
        notificationAccentColor = in.readInt();
        // Notification's own class loader is passed so that the platform class can be found. A
        // null notification written by writeParcelable reads back as null.
        notification = in.readParcelable(Notification.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(message);
        out.writeString(handlerType);
        out.writeInt(notificationSmallIcon);
        out.writeInt(notificationAccentColor);
        out.writeParcelable(notification, flags);
    }

    public static final Parcelable.Creator<FilterableNotification> CREATOR = new Parcelable.Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };

    public String getMessage() {
        return message;
    }

    public String getHandlerType() {
        return handlerType;
    }

    public Notification getNotification() {
        return notification;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public int getNotificationAccentColor() {
        return notificationAccentColor;
    }

    /**
     * Makes notifications from matched regions, and copies them (through a parcel) before they
     * are put into a PendingIntent.
     */
    public static final class FilterableNotificationFactory implements NotificationFactory {
        public FilterableNotification create(GeofenceEvent event, String matchId, int smallIcon, int accentColor) {
            return new FilterableNotification(event, matchId, smallIcon, accentColor);
        }

        /**
         * Returns the same object as create, typed as Parcelable.
         */
        public Parcelable convert(GeofenceEvent event, String matchId, int smallIcon, int accentColor) {
            return create(event, matchId, smallIcon, accentColor);
        }

        @Override
        public FilterableNotification copy(FilterableNotification notification) {
            Parcel parcel = Parcel.obtain();
            try {
                notification.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                return new FilterableNotification(parcel);
            } finally {
                parcel.recycle();
            }
        }
    }
}
