/*
 * Shows Poi items as rows of a vertical RecyclerView that the constructor attaches to itself.
 * Binding refreshes each Poi's distance from GPSManager and picks the third text line from the
 * expiry and publication dates. It also swaps the arrow for a trash icon in deleteMode, and loads
 * the image from a local channel file when one exists or downloads it otherwise. Card and play
 * taps go to a PoiListener with the whole list and the tapped position. enablePrefetch requests
 * the next page of 20, through channelListener when a channel is set and through ListDataManager
 * otherwise.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.FileDataManager;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;

public class PoiListAdapter extends RecyclerView.Adapter<PoiListAdapter.MyViewHolder> {

    /**
     * Must not be null, because getItemCount and onBindViewHolder call it with no check.
     */
    private List<Poi> poiList;

    public ChannelListener channelListener;
    public PoiListener poiListener;
    Context context;
    GPSManager gpsManager;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    private long lastClickTime = 0;
    private int lastLoadedPage = 0;
    public String identifier = null;
    /**
     * When both channel and channelListener are set, prefetch loads go to the channel callback
     * instead of ListDataManager.
     */
    public Channel channel;

    /**
     * Only changes the arrow image at bind time. Card and play taps behave the same in both modes.
     */
    public boolean deleteMode = false;

    public PoiListAdapter(Context context, List<Poi> list, PoiListener listener,
                          RecyclerView recyclerView){
        gpsManager = GPSManager.getInstance();
        this.context = context;
        this.poiListener = listener;
        this.poiList = list;

        this.recyclerView = recyclerView;
        this.recyclerView.setHasFixedSize(true);

        // Uses the default LinearLayoutManager constructor, so the list is vertical.
        this.layoutManager = new LinearLayoutManager(this.context);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this);

    }

    public void setList(List<Poi> list){
        this.poiList = list;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.poi_list_row, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final Poi poi = poiList.get(position);

        // Updated on every bind, so a row shows the current GPS fix each time it is rebound.
        poi.updateDistance(gpsManager.getLat(), gpsManager.getLng());

        holder.text1.setText(poi.localized_name);
        // A failure from getChannelName is logged with the item's name, and the second line keeps
        // its previous text.
        try {
            holder.text2.setText(poi.getChannelName());
        }catch (Exception e)
        {
            LLog.log("channel null "+poi.localized_name);
        }
        // This is the default third line. The date checks below can overwrite it, and the
        // to-be-published text wins because it is set last.
        holder.text3.setText(poi.subtitle(null));

        // substring(0, 10) keeps the first ten characters of date_end, so that string must be at
        // least ten characters long.
        if(poi.getDateEnd()!=null)
        {
            if(poi.isExpired()) {
                holder.text3.setText(
                        context.getString(R.string.ExpiredOn) + " " + poi.date_end.substring(0, 10));
            }

            if(!poi.isExpired()) {
                holder.text3.setText(
                        context.getString(R.string.ExpiresOn) + " " + poi.date_end.substring(0, 10));
            }
        }

        if(poi.isToBePublished())
        {
            holder.text3.setVisibility(View.VISIBLE);
            holder.text3.setText(context.getString(R.string.ToBePublished)+" "+poi.date_start.substring(0,10));
        }


        // The lock icon stays hidden in every case here. A purchase requirement is shown by the
        // lock image on buttonPlay instead.
        holder.iconLock.setVisibility(View.GONE);
        holder.arrow.setVisibility(View.VISIBLE);
        // Restores the arrow drawable saved in the holder and the default play image. This is
        // needed because deleteMode and needPurchase replace them, and holders are recycled.
        holder.arrow.setImageDrawable(holder.arrowImage);
        holder.buttonPlay.setImageResource(R.drawable.baseline_play_circle_outline_black_36);
        try {


            if (poi.needPurchase()) {
                holder.buttonPlay.setImageResource(R.drawable.baseline_lock_black_36);
            }
        } catch (Exception e) {
        }

        if(deleteMode)
        {
            holder.arrow.setImageResource(R.drawable.empty_trash);
            holder.iconLock.setVisibility(View.GONE);
        }

        String imageFile = null;
        // optString does not throw when picture_280 is absent. The value goes with the channel id
        // to FileDataManager to look for a local copy.
        imageFile = poi.data.optString("picture_280");
        Uri uri = FileDataManager.getInstance().getLocalUrl("channels",
                String.valueOf(poi.channelId), imageFile );

        // A local copy wins, and the remote photoSmall download starts only when getLocalUrl
        // returns null.
        if(uri!=null) {
            holder.imageView.setImageURI(uri);
        }
        else {

            String remoteUrl = poi.photoSmall;
            DownloadImageTask downloadImageTask = new DownloadImageTask(holder.imageView);
            downloadImageTask.execute(remoteUrl);
        }

        holder.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(poiListener !=null)
                    poiListener.onShowLoquisRequired(poi, (ArrayList<Poi>) poiList, holder.getAdapterPosition());
            }
        });

        holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(poiListener !=null) {

                    // The debounce runs only when a listener is set, and lastClickTime is shared
                    // by all rows. For example, a tap on any row 400 ms after an accepted one is
                    // skipped.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        LLog.log("AudioPlayer buttonPlay skip");
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    poiListener.onPlayLoquisRequired(poi, (ArrayList<Poi>) poiList, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        return poiList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text1;
        TextView text2;
        TextView text3;
        ImageView imageView;
        ImageButton arrow;
        Drawable arrowImage;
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
            // Keeps the layout's own arrow drawable so onBindViewHolder can put it back after
            // deleteMode has swapped it.
            arrowImage = arrow.getDrawable();
            iconLock = view.findViewById(R.id.iconLock);
            buttonPlay = view.findViewById(R.id.buttonPlay);
            panel = view.findViewById(R.id.panel);
        }

    }


    /**
     * Uses the same page rule as PoiAdapter. For example, 60 items with last visible position 57
     * gives 60 <= 61 and 60 % 20 == 0, so page 4 is requested.
     */
    public void enablePrefetch()
    {
        try {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int visibleItemCount = PoiListAdapter.this.layoutManager.getItemCount();
                    int lastPosition = ((LinearLayoutManager) PoiListAdapter.this.layoutManager).findLastVisibleItemPosition();
                    LLog.log("prefetch " + lastPosition + "/" + visibleItemCount);
                    if (visibleItemCount <= (lastPosition + 4) &&
                            visibleItemCount > 0 && (visibleItemCount % 20 == 0)) {

                        int nextPage = (visibleItemCount / 20) + 1;


                        if (lastLoadedPage != nextPage) {
                            //load
                            LLog.log("prefetch LOAD");
                            // The channel path needs both channel and channelListener. Otherwise
                            // the list-name load runs with the same identifier and page.
                            if(channel!=null && channelListener!=null)
                                channelListener.onLoadLoquisRequired(channel, identifier, nextPage);
                            else
                                ListDataManager.getInstance().loadLoquisByListName(context, identifier, nextPage);
                            lastLoadedPage = nextPage;
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            LLog.log("prefetch "+e.getLocalizedMessage());
        }
    }

}
