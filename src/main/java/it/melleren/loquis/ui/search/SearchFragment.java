/*
 * Runs a search screen: the user types a query, and submitting it starts a geocoder lookup and
 * three service queries for points, channels and playlists, whose replies fill four lists shown
 * together in one results list. The three service replies share searchCounter, and the combined
 * list is rebuilt only once all three have answered, while the geocoder reply rebuilds it on its
 * own. An empty query shows the saved search history instead, filtered by prefix as the user
 * types, and each submitted query is moved to the front of that history and saved through
 * LoquisSettings. Tapping a result stores the choice on the MellerenManager or PlaylistApi
 * singletons and navigates to the matching screen. The fragment also observes MellerenManager for
 * voice search text and for changes to the player's visibility.
 */
package it.melleren.loquis.ui.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import it.melleren.loquis.PreLoginActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.adapter.AddressListener;
import it.melleren.loquis.adapter.BaseTouchListener;
import it.melleren.loquis.adapter.ChannelListener;
import it.melleren.loquis.adapter.PlaylistListener;
import it.melleren.loquis.adapter.PoiListener;
import it.melleren.loquis.adapter.SearchListAdapter;
import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every kind of result row, because setAdapter passes this fragment
 * to the results adapter for points, channels, playlists and addresses.
 */
public class SearchFragment extends Fragment implements Observer,
        PoiListener,
        ChannelListener,
        PlaylistListener,
        AddressListener {
    /**
     * Shared singleton that this fragment observes from onCreate until onDestroy; it also carries
     * the chosen channel, poi or address over to the next screen.
     */
    MellerenManager geoManager = MellerenManager.getInstance();
    private RelativeLayout progress;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewHistory;
    private TextView textVerified;
    private TextView textRecentSearch;
    private TextView textDeleteAll;
    private RelativeLayout switchView;
    /**
     * Geocoder matches for the last query; replaced as a whole by each geocoder reply rather than
     * cleared.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    /**
     * Each result list is cleared and refilled in place by its reply handler, and setAdapter hands
     * the same list objects to the adapter, so a later reply changes what the current adapter
     * holds.
     */
    private ArrayList<Poi> poiList = new ArrayList<>();
    private ArrayList<Channel> channelList = new ArrayList<>();
    private ArrayList<Playlist> playlistList = new ArrayList<>();
    /**
     * May be null when GPSManager was not initialized; loadData initializes it on demand before
     * reading coordinates.
     */
    private GPSManager gpsManager = GPSManager.getInstance();
    private SwitchMaterial switchVerified;
    LinearLayout footer;
    private SearchListAdapter mAdapter;
    private SearchAdapter mAdapterHistory;
    /**
     * Last submitted query, set on submit and cleared when the box is emptied; if the view is
     * rebuilt while it is set, onViewCreated runs the search again.
     */
    private String query;
    private boolean firstRun = true;
    /**
     * Counts service replies to the current search, successes and errors alike; loadData resets it
     * to 0 and the list is built when it reaches 3.
     */
    private int searchCounter = 0;
    private LoquisSettings settings;
    /**
     * Full saved history, newest first; filled from settings in onCreate and, after loadData,
     * without duplicates.
     */
    private final ArrayList<String> searchHistoryList = new ArrayList<>();
    /**
     * Filtered copy of the history that the history list shows; clicks on history rows index into
     * this list, so it must match the adapter's contents.
     */
    private ArrayList<String> searchHistoryTemp = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        poiList = new ArrayList<>();
        channelList = new ArrayList<>();
        playlistList = new ArrayList<>();
        // Starts the shared playlist result array empty, so searchPlaylist never reads results
        // left from an earlier screen.
        PlaylistApi.getInstance().queryList = new JSONArray();
        settings = LoquisSettings.getInstance();
        // Restores the saved history into the existing list, which is final and is filled in
        // place.
        settings.restoreSearchlist(searchHistoryList);
        // Registers for update() calls; paired with deleteObserver in onDestroy.
        geoManager.addObserver(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progress = view.findViewById(R.id.layoutProgress);
        // Works on a copy so filtering never changes the saved history; the strings themselves are
        // shared, which is harmless as they are immutable.
        searchHistoryTemp = (ArrayList<String>) searchHistoryList.clone();
        searchView = view.findViewById(R.id.search);
        searchView.setIconified(false);
        footer = view.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);
        // The footer follows the player's visibility, and stays hidden when no player exists.
        if (AudioPlayerView.player != null) {
            footer.setVisibility(AudioPlayerView.player.getVisibility());
        }
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // An empty submit is ignored, so nothing is sent and no empty entry enters the
                // history.
                if (s.length() > 0) {
                    query = s;
                    loadData();
                }
                // Returning false leaves SearchView to do its default handling of the submit.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Emptying the box restores the full history and swaps the results list for the
                // history list and its labels.
                if (s.equals("")) {
                    query = null;
                    searchHistoryTemp = (ArrayList<String>) searchHistoryList.clone();
                    searchView.clearFocus();
                    setAdapterHistory();
                    recyclerView.setVisibility(View.GONE);
                    recyclerViewHistory.setVisibility(View.VISIBLE);
                    textDeleteAll.setVisibility(View.VISIBLE);
                    textRecentSearch.setVisibility(View.VISIBLE);
                } else {
                    // Prefix match, case-sensitive. The LinkedHashSet pass drops duplicate entries and
                    // keeps the order.
                    searchHistoryTemp.clear();
                    // For example, with history ["Roma", "rome", "Milano"], typing "ro" keeps only
                    // "rome", since "Roma" does not start with the lowercase text.
                    for (String searchCriteria : searchHistoryList) {
                        if (searchCriteria.startsWith(s)) {
                            searchHistoryTemp.add(searchCriteria);
                            LinkedHashSet<String> uniqueValues = new LinkedHashSet<String>(searchHistoryTemp);
                            searchHistoryTemp.clear();
                            searchHistoryTemp.addAll(uniqueValues);
                        }
                    }
                    setAdapterHistory();
                }
                return false;
            }
        });

        switchView = view.findViewById(R.id.switch_view);
        switchVerified = view.findViewById(R.id.switch_verified);
        switchVerified.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                // The label follows the switch: checked shows Verified, unchecked shows All.
                if (status) {
                    SearchFragment.this.textVerified.setText(R.string.Verified);
                } else {
                    SearchFragment.this.textVerified.setText(R.string.All);
                }
                try {
                    // Only reruns the search when the box holds text, so flipping the switch on an
                    // empty box changes just the label.
                    if (searchView.getQuery().toString().length() > 0) {
                        loadData();
                    }
                } catch (Exception e) {
                }
            }
        });
        textDeleteAll = view.findViewById(R.id.text_deleteAll);
        // The delete-all link is shown only when there is history to delete.
        textDeleteAll.setVisibility(searchHistoryTemp.size() > 0 ? View.VISIBLE : View.GONE);
        textDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.LOQUIS));
                builder.setMessage(getString(R.string.WarningCannotUndo));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            // Confirming clears the saved history and both in-memory lists, then
                            // rebuilds the now empty history list and hides the link.
                            LoquisSettings settings = LoquisSettings.getInstance();
                            settings.resetSearchlist();
                            searchHistoryList.clear();
                            searchHistoryTemp.clear();
                            searchView.clearFocus();
                            setAdapterHistory();
                            textDeleteAll.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ;
                    }
                });
                final Dialog dialog = builder.create();
                // Touches outside the dialog do not close it, so the user must pick OK or Cancel.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
        textVerified = view.findViewById(R.id.text_verified);
        textRecentSearch = view.findViewById(R.id.text_recent_search);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Disables split touches so only one row receives a gesture at a time.
        recyclerView.setMotionEventSplittingEnabled(false);
        // Tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerViewHistory = view.findViewById(R.id.recycler_view_history);
        recyclerViewHistory.setNestedScrollingEnabled(false);
        recyclerViewHistory.setMotionEventSplittingEnabled(false);
        recyclerViewHistory.addOnItemTouchListener(new BaseTouchListener.RecyclerTouchListener(
                getActivity().getApplicationContext(),
                recyclerView, new BaseTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                try {
                    // The position indexes searchHistoryTemp, the same list the current history
                    // adapter shows.
                    String query = searchHistoryTemp.get(position);
                    // search() submits the text, which goes through onQueryTextSubmit and so
                    // through loadData and the history update.
                    search(query);
                } catch (Exception e) {
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                ;
            }
        }));
        setAdapterHistory();
        // A query kept on the fragment instance survives a rebuilt view, so returning to this
        // screen shows the same results again.
        if (query != null) {
            search(query);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            // Hides the activity's search and notification menu items while this screen is shown;
            // a missing item only skips the rest of the try block.
            menu.findItem(R.id.search).setVisible(false);
            menu.findItem(R.id.notifications).setVisible(false);
        } catch (Exception e) {
        }
        super.onPrepareOptionsMenu(menu);
    }

    //------------------------------------------------------------
    //--                  internal methods
    //------------------------------------------------------------
    void search(String q) {
        // Setting the text fires onQueryTextChange, and the submit flag then fires
        // onQueryTextSubmit when q is not empty, which starts loadData.
        searchView.setQuery(q, true);
    }

    /**
     * Builds a fresh adapter over whatever list searchHistoryTemp refers to now, because
     * SearchAdapter keeps the list reference it was given and would not see a replaced list.
     */
    void setAdapterHistory() {
        try {
            mAdapterHistory = new SearchAdapter(searchHistoryTemp);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerViewHistory.setLayoutManager(mLayoutManager);
            recyclerViewHistory.setAdapter(mAdapterHistory);
            progress.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    //------------------------------------------------------------
    //--                  life-cycle methods
    //------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        if (firstRun) {
            firstRun = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters before destruction so the singleton stops calling update() on this fragment.
        geoManager.deleteObserver(this);
        super.onDestroy();
    }

    //------------------------------------------------------------
    //--                  Load data
    //------------------------------------------------------------
    public void getLocationFromAddress(final String err) {
        // The activity is captured here, on the calling thread, and used later from the worker
        // thread to post the result back.
        final Activity activity = getActivity();
        final Geocoder coder = new Geocoder(activity);
        // The geocoder may ask the network, so it runs off the main thread; the addresses are
        // shown back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for at most 10 matches; a failure, such as no network, ends in the
                    // empty catch and leaves addressList unchanged.
                    final List<Address> address = coder.getFromLocationName(err, 10);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Replaces addressList and rebuilds the results list at once,
                                // alongside the other three lists in whatever state their replies
                                // have left them.
                                addressList = new ArrayList<>(address);
                                setAdapter();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }

    void loadData() {
        // Starts a new count of replies for this search.
        searchCounter = 0;
        JSONObject req = new JSONObject();
        // Reads the text from the view, not the query field, so the switch listener can rerun a
        // search with whatever the box holds.
        String _query = searchView.getQuery().toString();
        // The two negations cancel out: switch checked gives verified false and sends filter
        // "verified"; switch unchecked gives verified true and sends filter "all".
        boolean verified = !switchVerified.isChecked();

        // --- gps params ---
        if (gpsManager == null) {
            GPSManager.initialize(getActivity());
            gpsManager = GPSManager.getInstance();
        }
        // The geocoder lookup starts first and runs in parallel with the service calls; its result
        // does not count toward searchCounter.
        getLocationFromAddress(_query);

        try {
            req.put("query", _query);
            // Asks for 10 results per service, the same number as the geocoder limit, with the
            // nearest first.
            req.put("page_size", 10);
            req.put("filter", (verified) ? "all" : "verified");
            req.put("order", "distance_asc");

            // Coordinates are sent only when a GPS manager exists; otherwise the request goes out
            // without lat and lon.
            if (gpsManager != null) {
                req.put("lat", gpsManager.getLat());
                req.put("lon", gpsManager.getLng());
            }
        } catch (JSONException e) {
        }

        // --- search ---
        try {
            // The three requests are started one after another without waiting; their replies
            // arrive later through the handlers below.
            searchLoquis(req);
            searchChannels(req);
            searchPlaylist(req);
        } catch (Exception ex) {
        }
        // Switches to the results list at once; it fills when the replies arrive.
        recyclerView.setVisibility(View.VISIBLE);
        recyclerViewHistory.setVisibility(View.GONE);
        textDeleteAll.setVisibility(View.GONE);
        textRecentSearch.setVisibility(View.GONE);

        // Removing first keeps a single copy of the query before it is re-added. The LinkedHashSet
        // pass then drops any other duplicates, newest first.
        searchHistoryList.remove(_query);
        // For example, history ["milan", "rome"] and query "rome" becomes ["milan"] after the
        // remove, then ["rome", "milan"].
        searchHistoryList.add(0, _query);
        LinkedHashSet<String> uniqueValues = new LinkedHashSet<String>(searchHistoryList);
        searchHistoryList.clear();
        searchHistoryList.addAll(uniqueValues);
        // Saves the reordered history so it is restored by the next onCreate.
        settings.saveSearchlist(searchHistoryList);
    }

    void searchLoquis(JSONObject req) {
        // The number 10 is passed to the service as well as the page_size in the request.
        LoquisApi.getInstance().query(getActivity(), req, 10, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Counts this reply toward the three needed before the list is rebuilt. An
                    // onError counts too.
                    searchCounter++;
                    poiList.clear();
                    // The parsed reply is read from the LoquisApi singleton's loquisList field
                    // rather than from the response string.
                    JSONArray arr = LoquisApi.getInstance().loquisList;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        // Each JSON item becomes a Poi; a malformed item throws, skips the rest of
                        // the loop and only hides the progress view.
                        Poi loquis = new Poi(item);
                        poiList.add(loquis);
                    }
                    String msg = poiList.size() + " " + getString(R.string.Loquis);

                    // the adapter is built once all three searches have answered
                    if (searchCounter == 3) {
                        progress.setVisibility(View.GONE);
                        setAdapter();
                    }
                } catch (Exception e) {
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int statue, String error) {
                progress.setVisibility(View.GONE);
                // A failed service counts as an empty answer, so the others still show.
                try {
                    searchCounter++;
                    poiList.clear();
                    if (searchCounter == 3) {
                        setAdapter();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    void searchChannels(JSONObject r) {
        ChannelApi.getInstance().query(getActivity(), r, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    searchCounter++;
                    channelList.clear();
                    // As with points, the channels come from the ChannelApi singleton's
                    // channelList field rather than the response string.
                    JSONArray arr = ChannelApi.getInstance().channelList;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        Channel obj = new Channel(item);
                        channelList.add(obj);
                    }
                    String msg = channelList.size() + " " + getString(R.string.Channels);

                    // Whichever of the three replies arrives last builds the list, so the order of
                    // the replies does not matter.
                    if (searchCounter == 3) {
                        progress.setVisibility(View.GONE);
                        setAdapter();
                    }
                } catch (Exception e) {
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int statue, String error) {
                progress.setVisibility(View.GONE);
                // A failed service counts as an empty answer, so the others still show.
                try {
                    searchCounter++;
                    channelList.clear();
                    if (searchCounter == 3) {
                        setAdapter();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    void searchPlaylist(JSONObject r) {
        PlaylistApi.getInstance().query(getActivity(), r, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    searchCounter++;
                    playlistList.clear();
                    // Reads the PlaylistApi singleton's queryList, which onCreate reset to an
                    // empty array.
                    JSONArray arr = PlaylistApi.getInstance().queryList;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        Playlist obj = new Playlist(item);
                        playlistList.add(obj);
                    }
                    String msg = playlistList.size() + " " + getString(R.string.Playlist);

                    // Same rule as the other handlers: the third reply of this search builds the
                    // combined list.
                    if (searchCounter == 3) {
                        progress.setVisibility(View.GONE);
                        setAdapter();
                    }
                } catch (Exception e) {
                    progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, String message) {
                progress.setVisibility(View.GONE);
                // A failed service counts as an empty answer, so the others still show.
                try {
                    searchCounter++;
                    playlistList.clear();
                    if (searchCounter == 3) {
                        setAdapter();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds a new adapter on each call over the four shared lists, with this fragment as listener
     * for each kind of row.
     */
    void setAdapter() {
        mAdapter = new SearchListAdapter(getActivity());
        mAdapter.poiList = poiList;
        mAdapter.channelList = channelList;
        mAdapter.playlistList = playlistList;
        mAdapter.addressList = addressList;
        mAdapter.poiListener = this;
        mAdapter.channelListener = this;
        mAdapter.playlistListener = this;
        mAdapter.addressListener = this;
        // Uses the application context for the layout manager rather than the activity.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Shows the history strings as rows of the where_row layout; only the name text is set here.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {
        private final List<String> searchList;

        public SearchAdapter(List<String> searches) {
            // Keeps the caller's list itself, so later changes to that same list show here, while
            // a reassigned list needs a new adapter.
            this.searchList = searches;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            ImageView icon;
            ImageButton arrow;

            public MyViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                icon = view.findViewById(R.id.image_view);
                arrow = view.findViewById(R.id.buttonArrow);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.where_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            String texts = searchList.get(position);
            try {
                holder.name.setText(texts);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return searchList.size();
        }
    }

    //------------------------------------------------------------
    //--                  observer methods
    //------------------------------------------------------------
    @Override
    public void update(Observable observable, Object data) {
        // Any exception, such as a null data argument or a call before the view exists, is
        // swallowed.
        try {
            if (observable == this.geoManager) {
                // A voice result is placed in the box without submitting it, after hiding the
                // keyboard, so onQueryTextChange filters the history and the user can still submit
                // it.
                if (data.equals("voiceSearch")) {
                    searchView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    searchView.setQuery(geoManager.currentVoiceSearch, false);
                }
                // When the player is shown, the footer again mirrors the player's visibility.
                if (data.equals("onPlayerShown")) {
                    footer.setVisibility(View.GONE);
                    if (AudioPlayerView.player != null) {
                        footer.setVisibility(AudioPlayerView.player.getVisibility());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    //------------------------------------------------------------
    //--                  alerts
    //------------------------------------------------------------
    void doLogin() {
        Intent mIntent = new Intent(getActivity(), PreLoginActivity.class);
        Bundle mBundle = new Bundle();
        // Starts the login screen with the "presented" flag set to true in its extras.
        mBundle.putBoolean("presented", true);
        mIntent.putExtras(mBundle);
        startActivity(mIntent);
    }

    void alertBuy(Poi loquis) {
        // Users who are not logged in go to login first; logged-in users get a dialog offering to
        // open the channel the poi belongs to.
        if (!(UserManager.getInstance().logged())) {
            doLogin();
        } else {
            Context context = getActivity();
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(context.getString(R.string.purchaseChannel));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The poi's channelId is turned into a string because openChannel
                            // takes a string identifier.
                            String chId = String.valueOf(loquis.channelId);
                            openChannel(chId);
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.Later),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    void openChannel(String identifier) {
        // Without a network only an alert is shown and no request is made.
        if (!geoManager.isNetworkAvailable()) {
            Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
            return;
        }
        ChannelApi.getInstance().get(getActivity(), identifier, false, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject ret = new JSONObject(response);
                    String status = ret.optString("status");
                    // Navigation happens only for status "ok"; any other status is silently
                    // ignored.
                    if (status.equals("ok")) {
                        JSONObject data = ret.optJSONObject("result");
                        Channel channel = new Channel(data);
                        // The channel reaches the channel screen through the MellerenManager
                        // singleton rather than navigation arguments.
                        MellerenManager.getInstance().currentChannel = channel;
                        if (MellerenManager.getInstance().currentChannel != null) {
                            Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                                    .navigate(R.id.channel_navigation);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int statue, String error) {
                ;
            }
        });
    }

    //------------------------------------------------------------
    //--                  loading indicator
    //------------------------------------------------------------
    public void setProgressEnabled(boolean value) {
        LLog.log("channel setProgressEnabled  " + value);
        // Uses INVISIBLE, which keeps the layout space, while the reply handlers hide the view
        // with GONE.
        int visibility = (value) ? View.VISIBLE : View.INVISIBLE;
        progress.setVisibility(visibility);
    }


    //------------------------------------------------------------
    //--                  PoiListener
    //------------------------------------------------------------
    @Override
    public void onPlayLoquisRequired(Poi _poi, ArrayList<Poi> _poiList, int _pos) {
        // A free poi is sent straight to the shared player; one that needs purchase goes through
        // alertBuy.
        if (!_poi.needPurchase()) {
            AudioPlayerView.player.setModel(_poi);
        } else {
            alertBuy(_poi);
        }
    }

    @Override
    public void onLoadLoquisRequired(Channel _channel, String _playlistId, int _pos) {

    }

    @Override
    public void onShowLoquisRequired(Poi _poi, ArrayList<Poi> _poiList, int _pos) {
        // Passes the poi and its list to the poi screen through MellerenManager instead of
        // navigation arguments.
        if (!_poi.needPurchase()) {
            geoManager.currentPoi = _poi;
            geoManager.currentPoiList = _poiList;
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                    .navigate(R.id.poi_navigation);
        } else {
            alertBuy(_poi);
        }
    }

    @Override
    public void onDeleteLoquisRequired(Poi _poi) {

    }

    //------------------------------------------------------------
    //--                  ChannelListener
    //------------------------------------------------------------
    @Override
    public void onChannelClicked(Channel _channel, String _index) {
        // Sets the chosen channel and clears the shared playlist before navigating, so only the
        // channel is set for the next screen.
        geoManager.currentChannel = _channel;
        PlaylistApi.getInstance().playlist = null;
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                .navigate(R.id.channel_navigation);
    }

    //------------------------------------------------------------
    //--                  PlaylistListener
    //------------------------------------------------------------
    @Override
    public void onPlaylistClicked(Playlist _playlist) {
        // The reverse of onChannelClicked: clears the channel and sets the playlist before going
        // to the playlist screen.
        geoManager.currentChannel = null;
        PlaylistApi.getInstance().playlist = _playlist;
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                .navigate(R.id.playlist_navigation);
    }

    //------------------------------------------------------------
    //--                  AddressListener
    //------------------------------------------------------------
    @Override
    public void onAddressClicked(Address address) {
        // Clears both channel and playlist, stores the address on MellerenManager and opens the
        // map with mode "address" as an argument.
        geoManager.currentChannel = null;
        PlaylistApi.getInstance().playlist = null;
        geoManager.currentAddress = address;
        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        Bundle args = new Bundle();
        args.putString("mode", "address");
        navController.navigate(R.id.map_navigation, args);
    }
}
