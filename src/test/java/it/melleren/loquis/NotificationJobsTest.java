/*
 * Exercises the notifications inbox, the handling of incoming push messages and the tap on an SDK
 * notification, against AppRun's server. setUp has an author publish one POI, keeps the id of that
 * POI's first locale as the object that notifications point at, and creates the user who logs in.
 * The inbox checks open the notifications screen from the menu, touch rows with synthesized motion
 * events and answer the AlertDialog shown, checking both the list and the server's archive. The
 * push check feeds message intents to the messaging service while the app is in front and then as
 * a cached process, and follows the tray notification's tap into a new MainActivity.
 */
package it.melleren.loquis;

import static it.melleren.loquis.ProfileJobsTest.destination;
import static it.melleren.loquis.ProfileJobsTest.texts;
import static it.melleren.loquis.ProfileJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calravik.retail.android.FilterableNotification;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 44-46: the notifications inbox, a push arriving and opening a screen, notification settings. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    AppRun run;
    String me;
    /**
     * The logged-in user's id, which server notifications are addressed to.
     */
    int meId;
    /**
     * Id of the POI's first locale, used as the object id of notifications that should open the
     * POI.
     */
    String locale;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        String author = run.newUser("author@example.com", "secret2");
        JSONObject channel = ProfileJobsTest.channel(run, author, "Old town");
        JSONObject tower = (JSONObject) run.call("POST", "/studio/v1/loquis", author, new JSONObject()
            .put("channel_id", channel.getInt("id")).put("latitude", 45.07).put("longitude", 7.68)
            .put("locales", new JSONArray().put(new JSONObject().put("name", "The clock tower")
                .put("description", "Its bells").put("language", "en_US"))));
        run.call("PUT", "/studio/v1/loquis/" + tower.getInt("id") + "/publish", author, new JSONObject());
        // The object id that notifications carry here is this locale id, not the POI id.
        locale = tower.getJSONArray("locales").getJSONObject(0).getString("id");
        me = run.newUser("marta@example.com", "secret1");
        // me is the user's token; the /v1/me reply gives the numeric id that addNotification
        // needs.
        meId = ((JSONObject) run.call("GET", "/v1/me", me, null)).getInt("id");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** A finger on a row of a list: a tap, or a press held for a second. */
    static void touch(RecyclerView list, int row, boolean hold) {
        View v = list.getChildAt(row);
        // The centre of the row; getX and getY are relative to the list, which is where the events
        // are dispatched.
        float x = v.getX() + v.getWidth() / 2f, y = v.getY() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up keeps the down's downTime, so both events form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click or long-click work that the gesture posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null once the latest dialog is dismissed, so a closed dialog is never answered
        // again; the cast expects an AppCompat dialog.
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    JSONArray inbox() {
        try {
            // Checked exceptions are wrapped so this can be called inside the lambdas given to
            // until.
            return (JSONArray) run.call("GET", "/v1/push/archive", me, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void inboxListsOpensAndDeletes() throws Exception {
        // The first notification points at the POI locale; the second has no object type or id.
        run.server.addNotification(meId, "News", "Listen to the tower", "poi", locale);
        run.server.addNotification(meId, "Also", "A second one", null, null);
        MainActivity main = run.login("marta@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.notifications);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        until("the inbox", () -> texts(list).contains("News") && texts(list).contains("Also"));
        // Row 1 holds the first notification added, so the later one is on top; its title is bold
        // before it is opened.
        TextView title = list.getChildAt(1).findViewById(R.id.title);
        assertEquals("News", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // With notifications present, the Delete all menu item is visible.
        assertTrue(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.DeleteAll).isVisible());

        // Tapping News opens the POI screen; the server archive, which also has News at index 1,
        // then marks it read.
        touch(list, 1, false);
        until("the tower", () -> destination(main) == R.id.poi_navigation
            && texts(main.findViewById(R.id.nav_host_fragment)).contains("The clock tower"));
        assertTrue(inbox().getJSONObject(1).getBoolean("read"));

        main.onBackPressed();
        until("the inbox again", () -> texts(main.findViewById(R.id.recycler_view)).contains("Also"));
        // A long press on row 0, which is "Also", asks to delete it, and the positive button
        // confirms.
        touch(main.findViewById(R.id.recycler_view), 0, true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row must leave both the server archive and the shown list.
        until("one deleted", () -> inbox().length() == 1 && !texts(main.findViewById(R.id.recycler_view)).contains("Also"));

        // Delete all also asks first; afterwards the archive is empty and the empty-list message
        // is visible.
        shadowOf(main).clickMenuItem(R.id.DeleteAll);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("all deleted", () -> inbox().length() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textMessage).getVisibility());
    }

    /** Deleting the last notification brings back the "no notifications" text. */
    @Test
    public void deletingTheLastShowsTheEmptyMessage() throws Exception {
        run.server.addNotification(meId, "News", "Listen to the tower", null, null);
        MainActivity main = run.login("marta@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.notifications);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        until("the inbox", () -> texts(list).contains("News"));
        // A long press and a confirmation remove the only row.
        touch(list, 0, true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the UI work that the deletion posted before the message is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textMessage).getVisibility());
    }

    @Test
    public void missingPoiAlertsAndDeleteAllOnEmptyDoesNothing() throws Exception {
        // The object id names no POI, so a tap must bring up the not-found alert.
        run.server.addNotification(meId, "Gone", "It was removed", "poi", "999999");
        MainActivity main = run.login("marta@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.notifications);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        until("the inbox", () -> texts(list).contains("Gone"));
        touch(list, 0, false);
        until("the alert", () -> dialog() != null);
        assertEquals(main.getString(R.string.LoquisNotFound), message(dialog()));
        dialog().dismiss();

        // With the cached list emptied, Delete all has nothing to remove and shows no dialog.
        it.melleren.loquis.model.UserManager.getInstance().notifications.clear();
        shadowOf(main).clickMenuItem(R.id.DeleteAll);
        assertNull(dialog());
    }

    /** A message as Google Play services hands it to the app: the data keys, and the tray's keys if given. */
    static Intent push(String id, String objectId, String title, boolean tray) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", id)
            .putExtra("from", "1234").putExtra("object_type", "poi").putExtra("object_id", objectId);
        // A tray message carries its title and body under the notification keys plus the gcm.n.e
        // flag; a data message carries them under plain title and body.
        if (tray)
            return i.putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", "Near you");
        return i.putExtra("title", title).putExtra("body", "Near you");
    }

    @Test
    public void pushArrivesInTheInboxAndItsTapOpensThePoi() throws Exception {
        MainActivity main = run.login("marta@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.notifications);
        shadowOf(Looper.getMainLooper()).idle();
        // setupService creates the service, and each message intent is handed straight to
        // handleIntent.
        LoquisFirebaseMessagingService service = Robolectric.setupService(LoquisFirebaseMessagingService.class);
        // m1 is a data message sent while the inbox is open, so it must show up in the list.
        service.handleIntent(push("m1", locale, "Tower nearby", false));
        until("the push in the inbox", () -> texts(main.findViewById(R.id.recycler_view)).contains("Tower nearby"));

        // In the background the library puts a tray message in the tray; a tap starts the launcher with its data.
        ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo(main.getPackageName(),
            android.os.Process.myPid(), null);
        // Marking the app's only process as cached makes the app count as in the background, so
        // the tray message m2 is posted as a system notification.
        away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(main.getSystemService(ActivityManager.class)).setProcesses(java.util.List.of(away));
        service.handleIntent(push("m2", locale, "Tower nearby", true));
        // The first posted notification; sending its content intent starts an activity, which the
        // shadow records.
        Notification shown = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        shown.contentIntent.send();
        Intent tap = shadowOf((Application) main.getApplicationContext()).getNextStartedActivity();
        // A new MainActivity built from that intent must open the POI.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        until("the tower", () -> destination(opened) == R.id.poi_navigation
            && texts(opened.findViewById(R.id.nav_host_fragment)).contains("The clock tower"));
    }

    @Test
    public void sdkNotificationTapOpensMainActivityWithItsExtras() {
        // The SDK's notification as its parcel carries it: trigger fields, then the message's.
        Parcel p = Parcel.obtain();
        p.writeString("n1");
        p.writeInt(1);
        p.writeString("m1");
        p.writeInt(0);
        p.writeString("campaign data");
        for (String s : new String[] {"c1", "r1", "geofence", "enter"})
            p.writeString(s);
        p.writeDouble(45.07);
        p.writeDouble(7.68);
        p.writeInt(100);
        p.writeInt(0);
        p.writeInt(0);
        p.writeInt(0);
        p.writeString("The tower is near");
        p.writeString("landing");
        p.writeInt(0);
        p.writeInt(0);
        p.writeParcelable(null, 0);
        // Rewinds to the start so that createFromParcel reads the fields in the order written;
        // "campaign data" is the message data checked at the end.
        p.setDataPosition(0);
        FilterableNotification notification = FilterableNotification.CREATOR.createFromParcel(p);

        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package; the check expects its receiver to
        // start MainActivity carrying the notification as the "notification" extra.
        app.sendBroadcast(new Intent(app.getPackageName() + ".plot.OpenNotification").setPackage(app.getPackageName())
            .putExtra("notification", notification));
        // Delivers the broadcast and runs the receiver before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("campaign data", ((FilterableNotification) opened.getParcelableExtra("notification")).getData());
    }
}
