/*
 * Shows one list of channels chosen by the "identifier" argument, loading it through the shared
 * ListDataManager and drawing it with a ChannelAdapter. onCreateView registers as an observer of
 * that manager, requests the first page of the category, search or named list, and builds the
 * adapter over an empty list. When the manager later notifies with a message string, update copies
 * the matching list and passes it to the adapter. The registration is removed in onDestroyView. A
 * second path, queryChannels and searchChannels, requests channels from ChannelApi directly and
 * rebuilds the adapter from its channelList.
 */
package it.melleren.loquis.ui.channels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.adapter.ChannelAdapter;
import it.melleren.loquis.adapter.ChannelListener;
import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsFragment extends Fragment  implements ChannelListener, Observer {

    private static final int VIEWCHANNEL = 76;
    private final GPSManager gpsManager = GPSManager.getInstance();
    private LoquisSettings settings;
    private MellerenManager geoManager;
    private String identifier;
    /**
     * Replaced by a clone on each update. ArrayList.clone is shallow, so the list is separate from
     * the manager's but the Channel objects are shared.
     */
    private ArrayList<Channel> channels;
    private ChannelAdapter channelAdapter;
    private RecyclerView recyclerViewChannel;
    private String categoryId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channels, container, false);

        settings = LoquisSettings.getInstance();
        geoManager = MellerenManager.getInstance();
        channels = new ArrayList<Channel>();
        // Registered before any load is requested, and must be matched by deleteObserver in
        // onDestroyView.
        ListDataManager.getInstance().addObserver(this);

        recyclerViewChannel = v.findViewById(R.id.recycler_view);
        recyclerViewChannel.setMotionEventSplittingEnabled(false);

        Bundle args = getArguments();
        // Arguments must be present and contain "identifier"; otherwise this line or the equals
        // call below throws NullPointerException.
        identifier = args.getString("identifier");
        if (identifier.equals("category")) {
            categoryId = args.getString("category_id");
            ListDataManager.getInstance().loadChannelsByCategory(getActivity(), categoryId, 1);
        } else if (identifier.equals("search")) {
            String query = args.getString("query");
            // For a search the identifier passed is the literal "search", and 1 is the first page.
            ListDataManager.getInstance().loadChannelsByQuery(getActivity(), identifier, query, 1);
        } else {
            ListDataManager.getInstance().loadChannelsByListName(getActivity(), identifier, 1);
        }

        // The adapter starts with the empty list; the loaded data arrives later through update.
        setChannelAdapter();

        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops the singleton from calling update after this view is gone, and
        // releases its reference to this fragment.
        ListDataManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onChannelClicked(Channel currentChannel, String currentTrack) {
        // The selected channel is stored on the shared MellerenManager singleton, and the
        // navigation carries no arguments; currentTrack is not used.
        this.geoManager.currentChannel = currentChannel;

        NavController n = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        n.navigate(R.id.channel_navigation);
    }

    @Override
    public void onLoadLoquisRequired(Channel channel, String viewLoq, int mode) {

    }

    /**
     * Builds a new adapter on every call over the current channels list and binds it through
     * setRecyclerView, so recyclerViewChannel must already be found.
     */
    public void setChannelAdapter() {
        channelAdapter = new ChannelAdapter(getActivity(), channels);
        channelAdapter.channelListener = this;
        channelAdapter.identifier = identifier;
        channelAdapter.setRecyclerView(recyclerViewChannel, RecyclerView.VERTICAL);
        channelAdapter.enablePrefetch();
        channelAdapter.showFooter = true;
    }


    /**
     * Sends an empty query with the current GPS latitude and longitude, and uses the list
     * identifier as the filter; a JSONException while building the object is swallowed and nothing
     * is sent.
     */
    void queryChannels() {

        JSONObject j = new JSONObject();
        try {
            String query = "";
            j.put("query", query);
            j.put("lat", gpsManager.getLat());
            j.put("lon", gpsManager.getLng());
            j.put("filter", identifier);
            searchChannels(j);
        } catch (JSONException ignored) {}
    }

    void searchChannels(JSONObject params) {
        ChannelApi.getInstance().query(getActivity(), params, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The list is cleared first, so it holds only the latest results.
                    channels.clear();
                    // Results are read from ChannelApi's channelList field rather than from the
                    // response string.
                    JSONArray c = ChannelApi.getInstance().channelList;
                    for (int i = 0;i<c.length();i++) {

                        JSONObject j = c.getJSONObject(i);
                        Channel channel = new Channel(j);
                        channels.add(channel);
                    }

                    // The adapter is rebuilt, not updated, so it holds the refilled list.
                    setChannelAdapter();
                } catch (Exception ignored) {}
            }

            @Override
            public void onError(int errorcode, String errorMessage) {

            }
        });

    }

    /**
     * The category and search messages are checked first because both also contain
     * "DataAvailable". Any other message containing that text is resolved by identifier. For
     * example, with identifier "nearby", which matches tagList[3], channels becomes a copy of
     * nearChannels. If no tag matches, channels is left as it was and passed to the adapter again.
     */
    @Override
    public void update(Observable observable, Object args) {
        if (observable == ListDataManager.getInstance())
        {
            String msg = (String)args;
            // Must stay in step with the tags in ChannelCategoriesFragment.onButton.
            String[] tagList = new String[]{"suggested_interests_places","tabbed_list_followed","topic:longform","nearby","tabbed_list_premium","tabbed_list_other" };

            if (msg.equals("onCategoryChannelsDataAvailable")) {
                channels = (ArrayList<Channel>) ListDataManager.getInstance().categoryChannels.clone();
                channelAdapter.setList(channels);
            }else if (msg.equals("onSearchChannelsDataAvailable")) {
                channels = (ArrayList<Channel>) ListDataManager.getInstance().searchChannels.clone();
                channelAdapter.setList(channels);
            }else if (msg.contains("DataAvailable")) {
                // The comparisons ignore case, and at most one of them can match because the six
                // tags differ.
                if (identifier.equalsIgnoreCase(tagList[0])){
                    channels = (ArrayList<Channel>) ListDataManager.getInstance().suggestedV2Channels.clone();
                }

                if (identifier.equalsIgnoreCase(tagList[1])){
                    channels = (ArrayList<Channel>) ListDataManager.getInstance().followedChannels.clone();
                }

                if (identifier.equalsIgnoreCase(tagList[2])){
                    channels = (ArrayList<Channel>) ListDataManager.getInstance().longformChannels.clone();
                }

                if (identifier.equalsIgnoreCase(tagList[3])){
                    channels = (ArrayList<Channel>) ListDataManager.getInstance().nearChannels.clone();
                }

                if (identifier.equalsIgnoreCase(tagList[4])){
                    channels = (ArrayList<Channel>) ListDataManager.getInstance().premiumChannels.clone();
                }
                if (identifier.equalsIgnoreCase(tagList[5])){
                    channels = (ArrayList<Channel>) ListDataManager.getInstance().notFollowedChannels.clone();
                }
                channelAdapter.setList(channels);
            }
        }
    }
}
