/*
 * Shows the user's notifications in a RecyclerView backed by the same list object that UserManager
 * holds as notifications, so the adapter, the delete actions and UserManager all read and change
 * one shared list. A tap marks the item read and, if it carries an object_type, fetches and opens
 * the linked poi or channel, or opens a link through an ACTION_VIEW intent. A long tap or the
 * DeleteAll menu item asks for confirmation before removing items. The fragment registers as an
 * observer of UserManager and MellerenManager in onViewCreated and unregisters in onDestroyView.
 * update() uses their events to mirror the audio player's visibility on the footer and to redraw
 * when a notification arrives.
 */
package it.melleren.loquis.ui.notifications;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.adapter.BaseTouchListener;
import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.api.UserApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Lists the user's notifications and observes UserManager and MellerenManager for player
 * visibility and new notification events, handled in update().
 */
public class NotificationsFragment extends Fragment implements Observer {

    private NotificationAdapter mAdapter;
    /**
     * Shared MellerenManager singleton, used to hand the selected poi to the poi screen.
     */
    private final MellerenManager geoManager = MellerenManager.getInstance();
    /**
     * The same list as UserManager.notifications, not a copy. Each entry maps keys such as title,
     * body, toberead, object_type, object_id and date_added to string values.
     */
    private ArrayList<HashMap<String, String>> notificationList;
    private RecyclerView recyclerView;
    private TextView textMessage;
    /**
     * Footer view whose visibility always copies AudioPlayerView.player, both at creation and on
     * each onPlayerShown event.
     */
    LinearLayout footer;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);


        // Because this is a shared reference, a removal or clear done here is also seen through
        // UserManager.getInstance().notifications.
        notificationList = UserManager.getInstance().notifications;
        footer = view.findViewById(R.id.footer);
        int visibility = AudioPlayerView.player.getVisibility();
        footer.setVisibility(visibility);


        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setMotionEventSplittingEnabled(false);
        UserManager.getInstance().addObserver(this);
        MellerenManager.getInstance().addObserver(this);

        textMessage = view.findViewById(R.id.textMessage);
        // The empty-state message is shown only while the list has no entries, and each later
        // change to the list recomputes it.
        boolean empty = notificationList.size() == 0;
        textMessage.setVisibility(empty?View.VISIBLE:View.GONE);


        recyclerView.setHasFixedSize(true);
        mAdapter = new NotificationAdapter(notificationList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new BaseTouchListener.RecyclerTouchListener(getActivity(), recyclerView, new BaseTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The position comes from the touch listener at tap time and indexes straight into
                // the shared list.
                HashMap<String, String> notification = notificationList.get(position);
                // The item is marked read locally before UserManager is told, so the next bind
                // draws it in the normal typeface.
                notification.put("toberead", "false");
                UserManager.getInstance().readNotification(notification);

                if (notification.containsKey("object_type")) {
                    try {
                        String objectType = notification.get("object_type");
                        String objectId = notification.get("object_id");
                        // For a loquis-comment, object_id holds a query string and only the value
                        // of its second parameter is kept. For example "a=1&b=2" splits on & to
                        // "b=2" and then on = to "2". A string with fewer parts throws, the empty
                        // catch swallows it, and the full object_id is used as is.
                        if (objectType.equals("loquis-comment")) {
                            try {
                                // keep the value of the second query parameter
                                objectId = objectId.split("&")[1].split("=")[1];
                            }
                            catch (Exception e) {
                            }
                        }
                        // A poi or a comment both open a poi screen, and only when the id is not
                        // empty. A missing object_id throws here, and the outer catch ends the
                        // click with no feedback.
                        if ((objectType.equals("poi") || objectType.equals("loquis-comment")) && objectId.length() > 0) {
                            // The current poi is cleared before the request, so if the request
                            // fails no earlier poi is left in place.
                            geoManager.currentPoi = null;
                            LoquisApi.getInstance().get(getActivity(), objectId, true, new ServiceCompletionHandler() {
                                @Override
                                public void onSuccess(String stringResponse) {
                                    try {
                                        JSONObject jo = new JSONObject(stringResponse);
                                        String status = jo.optString("status");
                                        if (status.equals("ok")) {
                                            JSONObject res = jo.optJSONObject("result");
                                            Poi item = new Poi(res);
                                            geoManager.currentPoi = item;
                                            // The origin marks the poi as opened from a
                                            // notification, and currentPoiList is cleared so the
                                            // poi screen has no list to page through.
                                            geoManager.currentPoi.origin = "notification";
                                            geoManager.currentPoiList = null;

                                            // Navigation happens only when the response status is
                                            // "ok". Any parse error is printed and nothing is
                                            // shown.
                                            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                                            navController.navigate(R.id.poi_navigation);

                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onError(int error, String errorDescription) {
                                    try {
                                        // getString and getActivity can fail once the fragment is
                                        // detached, which is why the alert is wrapped in a try.
                                        Alert.alert(getActivity(), getString(R.string.LoquisNotFound));
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }

                        // A channel is stored as MellerenManager.currentChannel before navigating,
                        // since the channel screen reads it from there and not from arguments. A
                        // failed request does nothing.
                        if (objectType.equals("channel")) {
                            try {

                                ChannelApi.getInstance().get(getActivity(), objectId, true, new ServiceCompletionHandler() {
                                    @Override
                                    public void onSuccess(String stringResponse) {
                                        try {
                                            JSONObject jo = new JSONObject(stringResponse);
                                            String status = jo.optString("status");
                                            if (status.equals("ok")) {
                                                JSONObject res = jo.optJSONObject("result");

                                                Channel channel = new Channel(res);
                                                MellerenManager.getInstance().currentChannel = channel;

                                                if (MellerenManager.getInstance().currentChannel != null) {
                                                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                                                    navController.navigate(R.id.channel_navigation);
                                                }
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onError(int error, String errorDescription) {
                                    }
                                });
                            }
                            catch (Exception ex) {
                            }
                        }
                        // For a link, object_id is parsed as the URI to open. If no activity can
                        // handle it, the exception is swallowed by the outer catch.
                        if (objectType.equals("link")) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(objectId));
                            startActivity(i);
                        }

                    } catch (Exception e) {
                    }


                    // A notification with an object_type never expands; only plain notifications
                    // reach the expand step below.
                    return;
                }

                // The view holder can be null if the row is off screen. A plain notification
                // expands its body from the 4 lines set in onBindViewHolder to its full line
                // count. The next bind resets it to 4.
                NotificationAdapter.MyViewHolder vh = (NotificationAdapter.MyViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                if (vh != null && vh.body != null) {
                    vh.body.setMaxLines(vh.body.getLineCount());
                }

            }

            @Override
            public void onLongClick(View view, final int position) {

                // The listener runs only when the user confirms. BUTTON_POSITIVE deletes, and
                // BUTTON_NEGATIVE leaves the list unchanged.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    UserManager user = UserManager.getInstance();
                                    // The item is read through UserManager's list, which is the
                                    // same object as notificationList, so both calls refer to the
                                    // same entry.
                                    HashMap<String, String> notification = user.notifications.get(position);
                                    user.deleteNotification(notification);

                                    // The item is removed by position, then the empty message is
                                    // recomputed. Setting a new layout manager and the same
                                    // adapter again makes the RecyclerView rebuild every row.
                                    notificationList.remove(position);
                                    textMessage.setVisibility(notificationList.size() == 0 ? View.VISIBLE : View.GONE);
                                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                                    recyclerView.setLayoutManager(mLayoutManager);
                                    recyclerView.setAdapter(mAdapter);
                                }
                                catch (Exception ex) {}
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.WarningCannotUndo).setPositiveButton(R.string.Delete, dialogListener)
                            .setNegativeButton(R.string.Cancel, dialogListener).show();
                }
                catch (Exception ex) {
                }

            }
        }));

    }

    @Override
    public void onDestroyView() {
        UserManager.getInstance().deleteObserver(this);
        MellerenManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            menu.findItem(R.id.search).setVisible(false);
            menu.findItem(R.id.notifications).setVisible(false);
        }
        catch (Exception ex) {
        }
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.DeleteAll) {

            // With nothing to delete, the item is reported as not handled and no dialog is shown.
            if (notificationList.size() == 0) return false;

            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                // An empty id and a null handler are passed, so the result of the
                                // server call is ignored. The local list is cleared right away.
                                UserApi.getInstance().pushDelete(getActivity(), "", null);

                                // Clearing the shared list empties UserManager's notifications
                                // too. Re-setting the layout manager and adapter then redraws the
                                // now empty list.
                                notificationList.clear();
                                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setAdapter(mAdapter);
                                textMessage.setVisibility(View.VISIBLE);
                            }
                            catch (Exception ex) {}
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.WarningCannotUndo).setPositiveButton(R.string.Ok, dialogListener)
                    .setNegativeButton(R.string.Cancel, dialogListener).show();
        }

        // The dialog is asynchronous, so this return runs before the user answers. The deletion
        // happens later in the listener.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Adapter over the shared notification list. It keeps no state of its own beyond the list
     * reference.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

        private final List<HashMap<String, String>> notificationList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView title, body;
            ImageButton arrow;

            public MyViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.title);
                body = view.findViewById(R.id.body);
                arrow = view.findViewById(R.id.buttonArrow);
            }
        }


        public NotificationAdapter(List<HashMap<String, String>> notificationList) {
            this.notificationList = notificationList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The displayed body is prefixed with date_added when that key exists. For example a
            // date d and body b give "d b", and without the key the body is shown alone.
            HashMap<String, String> notification = notificationList.get(position);
            holder.title.setText(notification.get("title"));

            String body = notification.get("body");

            String datetimeAdded = "";
            if (notification.containsKey("date_added")) {
                try {
                    datetimeAdded = notification.get("date_added");
                    body = datetimeAdded + " " + notification.get("body");
                }
                catch (Exception ex) {
                }
            }
            holder.body.setText(body);
            // Each bind collapses the body to 4 lines, undoing any expansion made by a tap on a
            // recycled row.
            holder.body.setMaxLines(4);


            // Boolean.valueOf is true only for "true", ignoring case. A missing key gives null and
            // therefore false, so the item is drawn as read.
            boolean toberead = Boolean.valueOf(notification.get("toberead"));
            if (toberead) {
                holder.title.setTypeface(null, Typeface.BOLD);
                holder.body.setTypeface(null, Typeface.BOLD);
            } else {
                holder.title.setTypeface(null, Typeface.NORMAL);
                holder.body.setTypeface(null, Typeface.NORMAL);
            }

            // The arrow appears only when object_id is a non-empty string, even for types this
            // fragment does not open.
            String objectId = notification.get("object_id");
            if (objectId != null && objectId.length() > 0) {
                holder.arrow.setVisibility(View.VISIBLE);
            }
            else {
                holder.arrow.setVisibility(View.GONE);
            }
        }



        @Override
        public int getItemCount() {
            return notificationList.size();
        }
    }


    //Reacts to player visibility changes and new notifications
    @Override
    public void update(Observable o, Object arg) {
        // Both observed managers are expected to pass a String event name. A null or non-String
        // argument throws, and the outer catch ignores it.
        String event = (String) arg;

        try {
            if (event.equals("onPlayerShown")) {
                int visibility = AudioPlayerView.player.getVisibility();
                footer.setVisibility(visibility);
            }

            if (event.equals("onNewNotification")) {
                // java.util.Observable calls update on the notifying thread, so the adapter
                // refresh is posted to the UI thread. If the fragment is detached, getActivity()
                // is null and the exception is swallowed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mAdapter.notifyDataSetChanged();
                            textMessage.setVisibility(notificationList.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                        catch (Exception ex) {}
                    }
                });
            }
        }
        catch (Exception ex) {}
    }
}
