/*
 * Shows one user's profile: the header details, the optional about, website, social and email
 * rows, and a list of channels that a two-tab TabLayout switches between followed channels (tab 0)
 * and the user's own channels. The user id comes from the public userId field, or else from
 * MellerenManager.currentUserId, read once in onCreateView. Every onStart sends independent
 * requests for the user JSON, the two channel lists and the followers. Each channel or user
 * callback rebuilds the adapter for the current tab, so whichever finishes last sets what the list
 * shows. The fragment also observes MellerenManager so its footer follows the audio player's
 * visibility, from onCreateView until onDestroyView.
 */
package it.melleren.loquis.ui.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.PreLoginActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.api.UserApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.User;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that update() receives the notifications that geoManager sends once it is
 * registered in onCreateView.
 */
public class ProfileUserFragment extends Fragment implements Observer {

    LinearLayout footer;
    TextView textUsername;
    TextView textDate;
    TextView textShortname;
    TextView textAbout;
    TextView textFollowedChannelsCount;
    AppCompatButton buttonFollowers;
    /**
     * Set in onStart from the follower request, by converting the returned JSON array with
     * UserManager.buildList.
     */
    private ArrayList<User> followerslList;
    TextView textEmail;
    TextView textWebsite;
    TextView buttonFacebook;
    TextView buttonTwitter;
    TextView buttonInstagram;
    ImageView imageAvatar;
    AppCompatButton buttonFollow;
    /**
     * Profile JSON of the displayed user; null until the first successful get in onStart. The
     * followers click handler checks for null, while updateUI runs only after it has been
     * assigned.
     */
    JSONObject user;

    /**
     * Can be set by whoever creates the fragment before its view is built; if still null,
     * onCreateView fills it from geoManager. It is sent to UserApi and as "followed_by"/"user_id"
     * in the channel queries.
     */
    public String userId;

    MellerenManager geoManager;
    private RecyclerView recyclerView;
    private SearchAdapter mAdapter;
    private RelativeLayout progress;

    /**
     * Created in onCreateView, then cleared and refilled by getUserChannels. The adapter holds
     * this same list object, not a copy.
     */
    private ArrayList<Channel> channelList;
    /**
     * Followed channels, refilled by getFollowedChannels; shown when tabPos is 0.
     */
    private ArrayList<Channel> followedChannelList;

    // Tab
    private TabLayout tabs;
    private final GPSManager gpsManager = GPSManager.getInstance();
    /**
     * Last selected tab position: 0 picks followedChannelList, any other value picks channelList.
     * Read by setAdapter so that data callbacks show the tab the user is on.
     */
    private int tabPos = 0;
    /**
     * Tab at index 1, which getUserChannels selects when the user owns at least one channel.
     */
    TabLayout.Tab userChannelsTabItem;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; any id
     * must therefore come from the field or the shared manager, not from constructor arguments.
     */
    public ProfileUserFragment() {
        // Required empty public constructor
        geoManager = MellerenManager.getInstance();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_user, container, false);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        channelList = new ArrayList<>();
        followedChannelList = new ArrayList<>();

        footer = view.findViewById(R.id.footer);
        // Copies the player's current visibility at creation; later changes arrive through
        // update() with "onPlayerShown".
        footer.setVisibility(AudioPlayerView.player.getVisibility());

        textUsername = view.findViewById(R.id.username);
        textDate = view.findViewById(R.id.date_added);
        buttonFollowers = view.findViewById(R.id.followers);
        buttonFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // optInt returns 0 when the field is missing, so a profile that has not loaded yet
                // and a user with no followers both make the tap do nothing.
                int followersCount = (user == null) ? 0 : user.optInt("followers_user");
                if (followersCount == 0)
                    return;

                // The parsed array is stored in geoManager.currentUserList first, and navigation
                // happens only after a successful parse; a parse failure is logged and the screen
                // stays put.
                UserApi.getInstance().getUsers(getActivity(), userId, false, new ServiceCompletionHandler()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        try
                        {
                            JSONArray userItems = new JSONArray(result);
                            geoManager.currentUserList = userItems;

                            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                            navController.navigate(R.id.userListFragment3);
                        }
                        catch (Exception e)
                        {
                            LLog.log(e.getLocalizedMessage());
                        }
                        return;
                    }

                    // Errors are ignored, so a failed request leaves the tap with no visible
                    // effect.
                    @Override
                    public void onError(int status, String error)
                    {

                    }
                });
            }
        });

        imageAvatar= view.findViewById(R.id.avatar);
        textShortname = view.findViewById(R.id.shortname);
        textFollowedChannelsCount = view.findViewById(R.id.followedchannels);

        textAbout = view.findViewById(R.id.about);
        textEmail = view.findViewById(R.id.email);
        textWebsite = view.findViewById(R.id.website);

        buttonFacebook = view.findViewById(R.id.buttonFacebook);
        buttonTwitter = view.findViewById(R.id.buttonTwitter);
        buttonInstagram = view.findViewById(R.id.buttonInstagram);

        textFollowedChannelsCount.setEnabled(false);
        textFollowedChannelsCount.setVisibility(View.GONE);

        textAbout.setVisibility(View.GONE);
        textWebsite.setVisibility(View.GONE);
        textEmail.setVisibility(View.GONE);
        buttonFacebook.setVisibility(View.GONE);
        buttonInstagram.setVisibility(View.GONE);
        buttonTwitter.setVisibility(View.GONE);

        // Takes the id from the shared manager and resets it to 0 there, so each id set there is
        // read once. For example, currentUserId 42 becomes userId "42" and the manager goes back
        // to 0.
        if (userId == null) {
            userId = String.valueOf(geoManager.currentUserId);
            geoManager.currentUserId = 0;
        }

        progress = view.findViewById(R.id.layoutProgress);
        recyclerView = view.findViewById(R.id.recycler_view);

        // Keeps multi-touch from being split across rows, so two channel rows can't take taps at
        // the same time.
        recyclerView.setMotionEventSplittingEnabled(false);

        tabs = view.findViewById(R.id.tabs);
        userChannelsTabItem = tabs.getTabAt(1);

        // Tab
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Repeats the steps of setAdapter: a new adapter over the list that matches the new
            // tab, plus a new layout manager.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                UserManager um = UserManager.getInstance();
                int position = tab.getPosition();
                tabPos = position;

                // Tab 0 lists followed channels, the other tab the user's own channels
                ArrayList<?> list = (tabPos == 0) ? followedChannelList : channelList;
                mAdapter = new SearchAdapter(list, tabPos);
                recyclerView.setHasFixedSize(true);

                Context context = getActivity().getApplicationContext();
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setAdapter(mAdapter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        buttonFollow = view.findViewById(R.id.button_star);
        buttonFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Offline, the user only sees an alert and no request is sent.
                boolean networkAvailable = geoManager.isNetworkAvailable();
                if (!networkAvailable) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                }
                else {
                    // If not logged in show login window
                    UserManager um = UserManager.getInstance();
                    // A follow needs a logged-in user, so anonymous users are sent to the login
                    // screen and the tap ends there.
                    if (!um.logged()) {
                        doLogin();
                        return;
                    }

                    final JSONObject requestData = new JSONObject();
                    // Selected means currently followed (updateUI sets it from "is_followed"), so
                    // the request asks for the opposite state.
                    boolean follow = !buttonFollow.isSelected();

                    try {
                        requestData.put("follow", follow);

                        UserApi.getInstance().follow(getActivity(), userId, requestData, new ServiceCompletionHandler()
                        {
                            // On success only the signed-in user's own profile is reloaded, with
                            // no handler; the displayed user JSON and its follower count stay as
                            // they are until the next onStart.
                            @Override
                            public void onSuccess(String result)
                            {
                                // Reload user
                                ProfileApi.getInstance().me(getActivity(), null);
                            }
                            @Override
                            public void onError(int status, String error) {
                                // Puts back the state from before the tap, undoing the early flip
                                // below.
                                buttonFollow.setSelected(!follow);
                                updateButtonFollow();
                            }
                        });

                        // The button flips as soon as the request is issued, before the server
                        // answers. onError puts it back.
                        buttonFollow.setSelected(follow);
                        updateButtonFollow();

                    }
                    catch (Exception e) {

                    }
                }

            }
        });

        // Paired with deleteObserver in onDestroyView, so that update() only runs while the footer
        // view exists.
        geoManager.addObserver(this);
        recyclerView.setHasFixedSize(true);

        return view;
    }

    /**
     * Opens PreLoginActivity with the extra "presented" set to true.
     */
    void doLogin() {
        Intent intent = new Intent(getActivity(), PreLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("presented", true);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    public void onCreateOptionsMenu(@NonNull Menu menu,  @NonNull MenuInflater inflater)
    {
        // Clears items that the activity or other fragments added, so this screen shows no options
        // items of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The edit item is consumed here without any action.
        if (item.getItemId() == R.id.edit) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the fragment becomes visible again, so coming back from a channel or the user
     * list fetches everything anew. The requests are not chained and may finish in any order.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read current user
        UserApi.getInstance().get(getActivity(), userId, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {

                // The callback may arrive after the fragment has been detached; in that case
                // nothing is touched.
                if (getActivity() == null)
                    return;

                try {
                    LLog.log(result);
                    // The progress overlay is hidden only after parsing and updateUI have both
                    // succeeded.
                    user = new JSONObject(result);
                    updateUI();
                    progress.setVisibility(View.GONE);
                }
                catch (JSONException e) {
                }

            }

            @Override
            public void onError(int status, String error) {

                LLog.log(error);
                progress.setVisibility(View.GONE);
            }

        });

        // These run alongside the user request; each calls setAdapter when its data arrives.
        getFollowedChannels(this.getActivity());
        getUserChannels(this.getActivity());

        // Fetches followers with the flag set to true (the click handler passes false) and keeps
        // the result as User objects.
        UserApi.getInstance().getUsers(getActivity(), userId, true, new ServiceCompletionHandler()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    JSONArray userItems = new JSONArray(result);
                    UserManager um = UserManager.getInstance();
                    followerslList= um.buildList(userItems);
                    return;
                }
                catch (Exception e) {

                    LLog.log(e.getLocalizedMessage());
                }

            }

            @Override
            public void onError(int status, String error)
            {

            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes away, so a later player notification can't reach a
        // footer that no longer exists.
        geoManager.deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Queries channels followed by userId. The coordinates are added when GPSManager supplies
     * them; the inner catch lets the query go out without them if reading them throws.
     */
    public void getFollowedChannels(Context context) {
        // Get followed channels
        JSONObject requestData = new JSONObject();
        try
        {
            requestData.put("followed_by", userId);

            try {
                requestData.put("lat", gpsManager.getLat());
                requestData.put("lon", gpsManager.getLng());
            }
            catch (Exception e) {
            }

            ChannelApi.getInstance().query(context, requestData, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String result) {

                    try {
                        // Clearing before refilling keeps a repeated onStart from adding each
                        // channel twice.
                        followedChannelList.clear();

                        // The rows are read from the shared ChannelApi.channelList field rather
                        // than from the result string.
                        JSONArray array = ChannelApi.getInstance().channelList;

                        for (int i=0; i<array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Channel c = new Channel(object);
                            followedChannelList.add(c);
                        }

                        // Rebuilds the list for whichever tab is current, so followed channels
                        // appear only while tab 0 is selected.
                        setAdapter();
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public void onError(int status, String error) {
                }

            });
        }
        catch (Exception e) {
        }
    }

    /**
     * Same flow as getFollowedChannels, but it filters by owner through "user_id" and fills
     * channelList.
     */
    public void getUserChannels(Context context) {
        // Get user channels
        JSONObject requestData = new JSONObject();
        try
        {
            requestData.put("user_id", userId);

            try {
                requestData.put("lat", gpsManager.getLat());
                requestData.put("lon", gpsManager.getLng());
            }
            catch (Exception e) {
            }

            ChannelApi.getInstance().query(context, requestData, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String result) {

                    try {
                        channelList.clear();

                        JSONArray array = ChannelApi.getInstance().channelList;

                        for (int i=0; i<array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Channel c = new Channel(object);
                            channelList.add(c);
                        }

                        // A user who owns channels gets the second tab selected. If that tab was
                        // not already selected, this fires onTabSelected, which rebuilds the
                        // adapter over channelList before the setAdapter call below.
                        if (channelList.size() > 0) {
                            userChannelsTabItem.select();
                        }

                        setAdapter();
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public void onError(int status, String error) {
                }

            });
        }
        catch (Exception e) {
        }
    }

    /**
     * Reacts only to geoManager and only to the "onPlayerShown" argument; other observables or
     * arguments are ignored.
     */
    public void update(Observable obs, Object arg) {

        if (obs == geoManager) {
            if (arg.equals("onPlayerShown")) {
                footer.setVisibility(AudioPlayerView.player.getVisibility());
            }
        }
    }

    /**
     * Shows a filled star when the button is selected (followed) and an outlined star otherwise;
     * any failure to load a drawable is swallowed and the icon is left unchanged.
     */
    void updateButtonFollow() {

        try {
            Drawable drawable;
            if (buttonFollow.isSelected())
                drawable = getResources().getDrawable(R.drawable.baseline_star_black_24);
            else
                drawable = getResources().getDrawable(R.drawable.baseline_star_border_black_24);

            buttonFollow.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        catch (Exception e) {
        }
    }

    /**
     * Fills the views from user, which must be non-null; it is called from the onStart success
     * path after parsing. Optional rows are only ever switched to visible here, starting from the
     * GONE state set in onCreateView.
     */
    void updateUI() {

        textUsername.setText(user.optString("username"));
        buttonFollow.setSelected(user.optBoolean("is_followed", false));
        updateButtonFollow();

        // Converts "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy" and drops the time. A missing field gives
        // "", which fails to parse, so textDate keeps its layout text.
        SimpleDateFormat tformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date date = tformatter.parse(user.optString("date_created"));
            String sinceText = getString(R.string.since) + ' ' + formatter.format(date);
            textDate.setText(sinceText);
        }
        catch (ParseException ignored) {
        }

        try {
            // Followers
            String s = String.valueOf(user.optInt("followers_user")) + " " + getString(R.string.Followers);
            buttonFollowers.setText(s);
        }
        catch (Exception ignored) {
        }

        String about = user.optString("about");

        // Both the literal text "null" and an empty string count as no about text, and in that
        // case the row stays hidden.
        if (!about.equals("null") && about.length()>0) {
            textAbout.setText(about);
            textAbout.setVisibility(View.VISIBLE);
        }

        try {
            // getString throws when the key is missing, which skips the rest of this block and
            // leaves the website row hidden.
            String website = user.getString("website");
            textWebsite.setText(website);
            textWebsite.setVisibility(View.VISIBLE);
            textWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url = website;
                        if (url.startsWith("www"))
                            url = "https://" + url;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }catch (Exception e){
                    }
                }
            });

        }
        catch (JSONException ignored) {
        }

        try {
            // When picture_hd exists the avatar is loaded asynchronously. Otherwise getString
            // throws and the fallback shows the first letter of the username in upper case, and an
            // empty username makes substring throw, which is ignored.
            String path = user.getString("picture_hd");
            new DownloadImageTask(imageAvatar).execute(path);
        }
        catch (Exception e) {
            textShortname.setVisibility(View.VISIBLE);
            try {
                String shortN = user.optString("username").substring(0, 1).toUpperCase();
                textShortname.setText(shortN);
            }catch (Exception ignored) {
            }
        }

        // Facebook
        try {
            String name = user.getString("facebook_username");
            if (!name.equals("null")) {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.facebook_logo);
                buttonFacebook.setVisibility(View.VISIBLE);
                buttonFacebook.setText(name);
                buttonFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = name;
                        int pos = url.indexOf("facebook.com");
                        if (pos == -1)
                            url = "https://facebook.com/" + name;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
            }

        }
        catch (Exception ignored) {
        }

        // Twitter
        try {
            String name = user.getString("twitter_username");
            if (!name.equals("null")) {
                buttonTwitter.setText(name);
                buttonTwitter.setVisibility(View.VISIBLE);
                buttonTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = name;
                        int pos = url.indexOf("twitter.com");
                        if (pos == -1)
                            url = "https://twitter.com/" + name;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
            }
        }
        catch (Exception ignored) {
        }

        // Instagram
        try {
            String name = user.getString("instagram_username");
            if (!name.equals("null")) {
                buttonInstagram.setText(name);
                buttonInstagram.setVisibility(View.VISIBLE);
                buttonInstagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = name;
                        int pos = url.indexOf("instagram.com");
                        if (pos == -1)
                            url = "https://instagram.com/" + name;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
            }
        }
        catch (Exception ignored) {
        }

        // The email row appears only when allow_email is 1 and an email field exists; optString
        // with a null default returns null when the key is missing.
        boolean isAllowedEmailAddress = (user.optInt("allow_email") == 1);
        boolean stampaListItem = (user != null && isAllowedEmailAddress);

        if (user != null && stampaListItem) {

            // Email must be visible
            final String email = user.optString("email", null);

            if (email != null) {
                textEmail.setText(email);
                textEmail.setVisibility(View.VISIBLE);
                textEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens an email chooser addressed to the user, with a fixed subject and
                        // the site URL from MellerenManager as the body.
                        ShareCompat.IntentBuilder.from(getActivity())
                                .setType("message/rfc822")
                                .addEmailTo(email)
                                .setSubject("LOQUIS")
                                .setText(MellerenManager.mellerenWWWUrl)
                                .setChooserTitle(getString(R.string.SendEmail))
                                .startChooser();
                    }
                });
            }
        }


        // Rebuilds the channel list so that it shows the current tab after the profile arrives.
        setAdapter();
    }

    /**
     * Creates a new adapter and layout manager each time, over the list that tabPos picks. It
     * calls getActivity(), so it relies on the fragment being attached.
     */
    void setAdapter() {
        ArrayList<?> list = (tabPos == 0) ? followedChannelList : channelList;
        mAdapter = new SearchAdapter(list, tabPos);
        recyclerView.setHasFixedSize(true);

        Context context = getActivity().getApplicationContext();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Inner, non-static adapter, so rows can reach getActivity() and geoManager. Every item is
     * cast to Channel, so the list must hold only Channel objects.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {

        private final List<? extends Object> list;
        int tabPos;

        public SearchAdapter(List<? extends Object> list, int tabPos) {
            this.list = list;
            this.tabPos = tabPos;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView text1, text2, text3;
            ImageButton arrow;
            ImageView icon, viewColor;

            public MyViewHolder(View view) {
                super(view);
                text1 = view.findViewById(R.id.text_view1);
                text2 = view.findViewById(R.id.text_view2);
                text3 = view.findViewById(R.id.text_view3);

                icon = view.findViewById(R.id.image_view);
                arrow = view.findViewById(R.id.buttonArrow);

                viewColor = view.findViewById(R.id.viewColor);
                // The colour strip is always made visible for these rows.
                viewColor.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // inflating recycler item view
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SearchAdapter.MyViewHolder holder, final int position) {

            // The position is stored as a tag on each tappable view so that openChannel can map
            // the tapped view back to its channel.
            holder.arrow.setTag(position);

            holder.text1.setTag(position);
            holder.text2.setTag(position);
            holder.text3.setTag(position);

            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openChannel(v);
                }
            });

            Channel c = ((Channel)list.get(position));

            holder.text1.setText(c.localized_name);

            holder.text2.setText(c.poi_count + " loquis");

            String m = getActivity().getString(R.string.Subscribers).toLowerCase();
            holder.text3.setText(c.follower_count + " "+ m);

            // The stored colour gets an opaque alpha prefix; for example, "3366CC" becomes
            // "#FF3366CC". A value that does not form a valid colour string makes parseColor
            // throw.
            int color = Color.parseColor("#FF" + c.color);
            holder.viewColor.setBackgroundColor(color);

            // Icon
            String path = c.logo();
            // Loads the channel logo asynchronously into the row's icon.
            new DownloadImageTask(holder.icon).execute(path);

            holder.arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openChannel(v);
                }
            });

            holder.text1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openChannel(v);
                }
            });

            holder.text2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openChannel(v);
                }
            });

            holder.text3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openChannel(v);
                }
            });

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Finds the channel through the view's position tag, stores it in
         * geoManager.currentChannel and then navigates to the channel screen. A missing tag or a
         * stale position is swallowed and nothing happens.
         */
        void openChannel(View v) {

            try {
            int position = ((Integer) v.getTag()).intValue();
            Channel c = ((Channel)list.get(position));

            // Open the selected channel
            geoManager.currentChannel = c;

            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            navController.navigate(R.id.channel_navigation);
            }
            catch (Exception ignored) {
            }
        }

    }

}
