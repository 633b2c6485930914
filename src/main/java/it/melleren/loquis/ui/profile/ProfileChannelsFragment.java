/*
 * Shows the user's channels in four horizontal lists: own, followed, purchased and offline.
 * onCreateView binds the views, asks the shared ListDataManager singleton to load each list, and
 * registers this fragment as its observer. onStart then builds one ChannelAdapter per list from
 * the manager's list fields. Later load events reach update, which rebuilds or refills the
 * matching adapter, and onDestroyView removes the observer. A channel click stores that channel in
 * the shared MellerenManager.currentChannel before navigating, while the edit button clears that
 * field and then opens NewChannelActivity.
 */
package it.melleren.loquis.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.NewChannelActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.adapter.ChannelAdapter;
import it.melleren.loquis.adapter.ChannelListener;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;

import java.util.Observable;
import java.util.Observer;

public class ProfileChannelsFragment extends Fragment implements Observer, ChannelListener {

    private RecyclerView recyclerView;
    private RecyclerView recyclerViewFollowed;
    private RecyclerView recyclerViewPurchased;
    private RecyclerView recyclerViewOffline;

    private RelativeLayout layoutOffline;
    private RelativeLayout layoutPurchased;

    private  AppCompatButton buttonEdit;

    private MellerenManager geoManager;
    private LoquisSettings settings;
    static final int EDIT_CHANNEL=14;
    /**
     * NEW_CHANNEL is the request code that the edit button passes to startActivityForResult.
     */
    static final int NEW_CHANNEL=15;

    private final GPSManager gpsManager = GPSManager.getInstance();

    private ChannelAdapter myChannelsAdapter;
    private ChannelAdapter followedChannelsAdapter;
    private ChannelAdapter purchasedChannelsAdapter;
    private ChannelAdapter offlineChannelsAdapter;
    /**
     * Shared singleton that holds the four channel lists and notifies its observers with an
     * event-name String when a list is loaded.
     */
    ListDataManager listDataManager = ListDataManager.getInstance();

    public ProfileChannelsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_profile_channels, container, false);

        settings = LoquisSettings.getInstance();

        recyclerView = root.findViewById(R.id.recycle_view_mychannels);
        recyclerViewFollowed = root.findViewById(R.id.recycle_view_followedchannels);
        recyclerViewPurchased = root.findViewById(R.id.recycle_view_purchasedchannels);
        recyclerViewOffline = root.findViewById(R.id.recycle_view_offlinechannels);

        layoutOffline = root.findViewById(R.id.layout_offlinechannels);
        layoutPurchased = root.findViewById(R.id.layout_purchasedchannels);

        buttonEdit = root.findViewById(R.id.buttonEdit);

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The current channel is cleared so NewChannelActivity does not start from a
                // channel picked earlier. geoManager is assigned further down in onCreateView,
                // which returns before any click can run.
                geoManager.currentChannel = null;
                Intent intent = new Intent (getActivity(), NewChannelActivity.class);
                startActivityForResult(intent, NEW_CHANNEL);

            }
        });

        geoManager = MellerenManager.getInstance();

        // get data
        listDataManager.getMyChannels(getActivity());
        listDataManager.getFollowedChannels(getActivity(),1);
        listDataManager.getPurchasedChannels(getActivity(),1);
        listDataManager.getOfflineChannels(getActivity());
        // Registration comes after the load requests. Only events raised from here on reach
        // update, and onStart still builds the adapters from whatever the lists hold at that
        // moment.
        listDataManager.addObserver(this);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start rebuilds all four adapters from the current list contents, so a return to
        // this page shows the latest data even when no new event arrives.
        setAdapter();
        setFollowedAdapter();
        setPurchasedAdapter();
        setOfflineAdapter();
    }

    @Override
    public void onDestroyView() {
        // Removing the observer keeps the singleton from calling update on views that are being
        // destroyed. The next onCreateView registers it again.
        listDataManager.deleteObserver(this);
        super.onDestroyView();
    }

    public void setAdapter() {
        myChannelsAdapter = new ChannelAdapter(getActivity(), listDataManager.myChannels);
        // Follow is turned off for the user's own channels.
        myChannelsAdapter.enableFollow=false;
        // This list is wired to its RecyclerView by hand here, while the followed and purchased
        // lists use the adapter's setRecyclerView helper.
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(myChannelsAdapter);
        myChannelsAdapter.channelListener = this;
    }

    public void setFollowedAdapter() {
        followedChannelsAdapter = new ChannelAdapter(getActivity(), listDataManager.followedChannels);
        followedChannelsAdapter.identifier = "Followed";
        followedChannelsAdapter.setRecyclerView(recyclerViewFollowed, LinearLayoutManager.HORIZONTAL);
        followedChannelsAdapter.channelListener = this;
        followedChannelsAdapter.enablePrefetch();
    }

    public void setPurchasedAdapter() {
        // The section is hidden first and shown only when the list has at least one entry. For
        // example, an empty list leaves it GONE.
        layoutPurchased.setVisibility(View.GONE);
        if (listDataManager.purchasedChannels.size() > 0) {
            layoutPurchased.setVisibility(View.VISIBLE);
        }
        purchasedChannelsAdapter = new ChannelAdapter(getActivity(), listDataManager.purchasedChannels);
        purchasedChannelsAdapter.identifier = "Purchased";
        purchasedChannelsAdapter.setRecyclerView(recyclerViewPurchased, LinearLayoutManager.HORIZONTAL);
        purchasedChannelsAdapter.channelListener = this;
        purchasedChannelsAdapter.enablePrefetch();
    }

    public void setOfflineAdapter() {
        layoutOffline.setVisibility(View.GONE);
        if (listDataManager.offlineChannels.size() > 0) {
            layoutOffline.setVisibility(View.VISIBLE);
        }
        offlineChannelsAdapter = new ChannelAdapter(getActivity(), listDataManager.offlineChannels);
        // Offline channels also have follow turned off and are wired by hand, like the
        // own-channels list.
        offlineChannelsAdapter.enableFollow=false;
        recyclerViewOffline.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewOffline.setLayoutManager(layoutManager);
        recyclerViewOffline.setAdapter(offlineChannelsAdapter);
        offlineChannelsAdapter.channelListener = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * No arguments go with the navigation. The chosen channel reaches the destination only through
     * the shared MellerenManager.currentChannel.
     */
    @Override
    public void onChannelClicked(Channel channel, String myStation) {
        geoManager.currentChannel = channel;
        // The controller is looked up from the activity's nav_host_fragment and not from this
        // fragment's own view.
        final NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        navController.navigate(R.id.channel_navigation);
    }

    @Override
    public void onLoadLoquisRequired(Channel channel, String myStation, int position) {

    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other observable are ignored. data is cast to String, so the
        // manager must send each event as an event-name String, which is matched here without
        // regard to case.
        if (observable == listDataManager)
        {
            String event = (String) data;
            if (event.equalsIgnoreCase("onMyChannelsDataAvailable"))
                setAdapter();
            if (event.equalsIgnoreCase("onFollowedChannelsDataAvailable"))
                followedChannelsAdapter.setList(listDataManager.followedChannels);
            if (event.equalsIgnoreCase("onPurchasedChannelsDataAvailable")) {
                // The visibility rule from setPurchasedAdapter is applied again, because the
                // list's size may have changed.
                layoutPurchased.setVisibility(View.GONE);
                if (listDataManager.purchasedChannels.size() > 0) {
                    layoutPurchased.setVisibility(View.VISIBLE);
                }

                purchasedChannelsAdapter.setList(listDataManager.purchasedChannels);
            }
        }
    }
}
