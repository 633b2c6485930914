/*
 * Lists the channels held in ListDataManager.offlineChannels, showing for each its name, poi
 * count, follower count, colour and logo. On a tap it opens the channel screen. The adapter binds
 * straight to that shared list and reads the logo from a local file when FileDataManager returns a
 * Uri for it, otherwise it downloads it. The fragment observes MellerenManager between
 * onViewCreated and onDestroyView. Its options menu is cleared so no toolbar items show.
 */
package it.melleren.loquis.ui.offline;

import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.FileDataManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class OfflineChannelsFragment extends Fragment implements Observer {

    private SearchAdapter mAdapter;
    private ArrayList<Channel> channelList;
    private RecyclerView recyclerView;
    private RelativeLayout progress;
    /**
     * Shared MellerenManager, used both as the observed subject and to hand the chosen channel to
     * the channel screen.
     */
    MellerenManager geoManager = MellerenManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_offlinechannels, container, false);

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // This empty list is replaced a few lines below by ListDataManager's offlineChannels. The
        // adapter therefore shows that shared list and not a copy.
        channelList = new ArrayList<>();

        progress = view.findViewById(R.id.layoutProgress);


        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setMotionEventSplittingEnabled(false);

        channelList = ListDataManager.getInstance().offlineChannels;

        mAdapter = new SearchAdapter(channelList);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(mAdapter);

        // update() only calls ListDataManager.getInstance(), so a MellerenManager event does not
        // redraw this list.
        geoManager.addObserver(this);

    }

    @Override
    public void update(Observable o, Object arg) {
        ListDataManager.getInstance();

    }

    @Override
    public void onDestroyView() {
        geoManager.deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Rebuilds the adapter over channelList, re-sets the layout manager and hides the progress
     * overlay. It needs the view to be created, because it uses recyclerView, progress and
     * getActivity().
     */
    void updateUI() {
        mAdapter = new SearchAdapter(channelList);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(mAdapter);

        progress.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing the menu removes every item added by the activity or other fragments while this
        // screen is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }



    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {

        private final List<? extends Object> list;
        int tabPos = 0;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView text1, text2, text3;
            ImageView viewColor, imageView;
            ImageButton arrow;

            public MyViewHolder(View view) {
                super(view);
                text1 = view.findViewById(R.id.text_view1);
                text2 = view.findViewById(R.id.text_view2);
                text3 = view.findViewById(R.id.text_view3);
                imageView = view.findViewById(R.id.image_view);
                arrow = view.findViewById(R.id.buttonArrow);

                viewColor = view.findViewById(R.id.viewColor);
                viewColor.setVisibility(View.VISIBLE);
            }
        }

        public SearchAdapter(List<? extends Object> list) {
            this.list = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            // The bind-time position is stored as the tag on each clickable view, so openChannel
            // can find the channel from whichever view was tapped.
            holder.arrow.setTag(position);
            holder.text1.setTag(position);
            holder.text2.setTag(position);
            holder.text3.setTag(position);
            holder.itemView.setTag(position);

                // Each element is cast to Channel, so the list passed in must hold only Channel
                // objects.
                Channel channel = (Channel) list.get(position);
                holder.text1.setText(channel.localized_name);
                holder.text2.setText(channel.poi_count + " " + "loquis");
                String label = getActivity().getString(R.string.Subscribers).toLowerCase();
                holder.text3.setText(channel.follower_count + " " + label);

                // channel.color is expected to be hex digits with no leading #. For example
                // "3366CC" becomes "#FF3366CC", a fully opaque colour. Color.parseColor throws
                // IllegalArgumentException for a value it cannot parse.
                int color = Color.parseColor("#FF" + channel.color);
                holder.viewColor.setBackgroundColor(color);


                String url = channel.logo();
                // A non-null Uri from FileDataManager for this channel's logo is loaded directly.
                // Otherwise DownloadImageTask fetches the logo URL into the image view.
                Uri imageUri = FileDataManager.getInstance().getLocalUrl("channels", String.valueOf(channel.channelId), url);
                if (imageUri != null) {
                    holder.imageView.setImageURI(imageUri);
                }
                else {
                    DownloadImageTask ditask = new DownloadImageTask(holder.imageView);
                    ditask.execute(url);
                }

            // The arrow, the three text views and the row itself all open the same channel. The
            // listeners are set again on every bind, replacing those from the previous item.
            holder.arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChannel(view);
                }});

            holder.text1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChannel(view);
                }});

            holder.text2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChannel(view);
                }});

            holder.text3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChannel(view);
                }});

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChannel(view);
                }});
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        void openChannel(View view) {
            // The tag holds the position stored at bind time, which selects the channel from the
            // adapter's list.
            int position = (int)view.getTag();

            Channel channel = (Channel) list.get(position);
            // The chosen channel is passed on through the shared MellerenManager, not through
            // navigation arguments.
            geoManager.currentChannel = channel;
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            navController.navigate(R.id.channel_navigation);
        }
    }

}
