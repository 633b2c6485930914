/*
 * Shows mixed search results in one RecyclerView as four consecutive sections: addresses, Pois,
 * channels, then playlists. onBindViewHolder maps a flat position onto a section using the current
 * list sizes. It hands the local index to the matching configure method, which fills the shared
 * row layout and sets a click handler for that section's listener. The four lists are public and
 * start empty. Callers fill or replace them and must notify the adapter themselves, since nothing
 * here does.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.MyViewHolder> {

    public PoiListener poiListener;
    public ChannelListener channelListener;
    public PlaylistListener playlistListener;
    public AddressListener addressListener;
    Context context;
    GPSManager gpsManager;
    public List<Poi> poiList;
    public List<Channel> channelList;
    public List<Playlist> playlistList;
    public List<Address> addressList;

    /**
     * Unlike the other adapters, this one does not attach itself to a RecyclerView, and its
     * listeners start unset for callers to assign.
     */
    public SearchListAdapter(Context context){
        gpsManager = GPSManager.getInstance();
        this.context = context;

        poiList = new ArrayList<>();
        channelList = new ArrayList<>();
        playlistList = new ArrayList<>();
        addressList = new ArrayList<>();

    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_list_row, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        int addressCount = addressList.size();
        int poiCount = poiList.size();
        int channelCount = channelList.size();
        int playlistCount = playlistList.size();


        // Shared defaults are reset before the section's configure method runs, because one holder
        // can show an address, a Poi, a channel or a playlist in turn. clearColorFilter undoes the
        // accent tint that configureAddress puts on the image.
        holder.iconLock.setVisibility(View.GONE);
        holder.buttonPlay.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.VISIBLE);
        holder.imageView.clearColorFilter();


        // Example with 2 addresses, 3 Pois, 1 channel and 2 playlists: position 1 is address 1,
        // position 4 is Poi 2 (4-2), position 5 is channel 0, and position 7 is playlist 1
        // (7-2-3-1).
        if(position<addressCount)
        {
            configureAddress(holder, position);
        }
        else if(position>=addressCount && position < (addressCount+poiCount)) {
            configureLoquis(holder, position-addressCount);
        }
        else if(position>=(addressCount+poiCount) && position< addressCount+poiCount+channelCount) {
            configureChannel(holder, position-addressCount-poiCount);
        }
        else if(position>=(addressCount+poiCount+channelCount) && position< addressCount+poiCount+channelCount+playlistCount) {
            configurePlaylist(holder, position-addressCount-poiCount-channelCount);
        }


    }

    @Override
    public int getItemCount() {
        // Sums the sections in a different order from the display, but the total is the same. A
        // null list adds nothing.
        int n =0;

        if(poiList!=null)
            n+=poiList.size();

        if(channelList!=null)
            n+=channelList.size();

        if(playlistList!=null)
            n+=playlistList.size();

        if(addressList!=null)
            n+=addressList.size();

        return n;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text1;
        TextView text2;
        TextView text3;
        ImageView imageView;
        ImageButton arrow;
        ImageView iconLock;

        ImageButton buttonPlay;

        RelativeLayout panel;

        public MyViewHolder(View view) {
            super(view);
            text1 = view.findViewById(R.id.text_view1);
            text2 = view.findViewById(R.id.text_view2);
            text3 = view.findViewById(R.id.text_view3);
            imageView = view.findViewById(R.id.image_view);
            arrow = view.findViewById(R.id.buttonArrow);
            iconLock = view.findViewById(R.id.iconLock);
            buttonPlay = view.findViewById(R.id.buttonPlay);
            panel = view.findViewById(R.id.panel);
        }

    }

    void configureAddress(final MyViewHolder holder, int position){

        final Address address = addressList.get(position);

        holder.text1.setText(address.getAddressLine(0));
        holder.text2.setText(address.getCountryName());
        // Cleared so a recycled row does not keep a Poi's subtitle.
        holder.text3.setText("");

        holder.imageView.setImageResource(R.drawable.baseline_place_black_36);
        // Tints the place icon with the accent color, and onBindViewHolder clears the tint before
        // any other section binds.
        holder.imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));

        holder.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(address!=null){
                    addressListener.onAddressClicked(address);
                }
            }
        });
    }

    void configureLoquis(final MyViewHolder holder, int position){
        final Poi poi = poiList.get(position);

        // Distance is refreshed from the current GPS fix on each bind.
        poi.updateDistance(gpsManager.getLat(), gpsManager.getLng());

        holder.text1.setText(poi.localized_name);
        holder.text2.setText(poi.getChannelName());
        holder.text3.setText(poi.subtitle(null));

        holder.panel.setBackgroundColor(context.getResources().getColor(R.color.colorBackground));

        holder.buttonPlay.setVisibility(View.VISIBLE);
        holder.iconLock.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.VISIBLE);

        try {
            // A Poi that needs purchase shows the lock icon in place of the arrow. A failure
            // inside needPurchase leaves the arrow shown.
            if (poi.needPurchase()) {
                holder.iconLock.setVisibility(View.VISIBLE);
                holder.arrow.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        String remoteUrl = poi.photoSmall;
        DownloadImageTask downloadImageTask = new DownloadImageTask(holder.imageView);
        downloadImageTask.execute(remoteUrl);

        holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed is the flat adapter position, which counts the address rows
                // above it, not the index in poiList.
                if(poiListener !=null)
                    poiListener.onPlayLoquisRequired(poi, (ArrayList<Poi>) poiList, holder.getAdapterPosition());
            }
        });
        holder.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(poiListener !=null)
                    poiListener.onShowLoquisRequired(poi, (ArrayList<Poi>) poiList, holder.getAdapterPosition());
            }
        });
    }

    void configureChannel(final MyViewHolder holder, int position){

        final Channel channel = channelList.get(position);

        holder.text1.setText(channel.localized_name);
        holder.text2.setText(context.getString(R.string.Channel));
        holder.text3.setText("");

        String remoteUrl = channel.logo140();
        DownloadImageTask downloadImageTask = new DownloadImageTask(holder.imageView);
        downloadImageTask.execute(remoteUrl);

        holder.panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Search results always pass null as the second argument.
                    if(channelListener !=null)
                        channelListener.onChannelClicked(channel, null);
                }
            });
    }


    void configurePlaylist(final MyViewHolder holder, int position){

        final Playlist playlist = playlistList.get(position);

        holder.text1.setText(playlist.title);
        // The second line is a fixed label for the result kind, not data from the playlist.
        holder.text2.setText(context.getString(R.string.Playlist));
        holder.text3.setText("");

        String remoteUrl = playlist.logo();
        DownloadImageTask downloadImageTask = new DownloadImageTask(holder.imageView);
        downloadImageTask.execute(remoteUrl);

        holder.panel.setBackgroundColor(context.getResources().getColor(R.color.colorBackground));

        holder.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playlistListener !=null)
                    playlistListener.onPlaylistClicked(playlist);
            }
        });
    }

}
