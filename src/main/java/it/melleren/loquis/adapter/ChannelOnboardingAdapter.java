/*
 * Shows channels as cards with a localized name, a description, a logo and a star button that
 * toggles following the channel. setRecyclerView attaches the adapter to a list with a linear
 * layout manager. It must run before enablePrefetch, because the prefetch listener reads both
 * recyclerView and layoutManager. setList replaces the backing list and redraws every row. The
 * prefetch scroll listener asks ListDataManager for the next page of channels, under the list name
 * held in identifier, once the user nears the end of a list whose size is a multiple of 20.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelOnboardingAdapter extends RecyclerView.Adapter<ChannelOnboardingAdapter.MyViewHolder> {

    public class MyViewHolder extends RecyclerView.ViewHolder  {
        TextView textView1;
        TextView textView2;
        ImageView imageView;
        ImageButton buttonStar;
        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.text_view1);
            textView2 = view.findViewById(R.id.text_view2);
            imageView = view.findViewById(R.id.image_view);
            buttonStar = view.findViewById(R.id.button_star);
        }
    }
    private RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    public ChannelListener channelListener = null;
    private List<Channel> channelList;
    Context context;
    /**
     * Passed as the list name to loadChannelsByListName when prefetching a further page.
     */
    public String identifier = "channel";
    /**
     * Last page number requested by prefetch. Scroll events keep firing near the end, and this
     * stops the same page from being requested again on each one.
     */
    private int lastLoadedPage = 0;

    public ChannelOnboardingAdapter(
            Context context,
            List<Channel> channelList) {
        this.context    = context;
        this.channelList   = channelList;
    }

    /**
     * Must be called before enablePrefetch. Until then recyclerView is null, and registering the
     * scroll listener throws; the exception is caught and only logged.
     */
    public void setRecyclerView(RecyclerView recyclerView, int orientation) {
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context, orientation,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this);
        recyclerView.setItemViewCacheSize(40);
    }

    public void setList(List<Channel> channelList)   {
        this.channelList = channelList;
        notifyDataSetChanged();
    }

    @Override
    public ChannelOnboardingAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_channel_onboarding, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        if (channelList == null) {
            holder.imageView.setBackgroundResource(R.drawable.placeholder_big);
            return;
        }

        Channel channel = channelList.get(position);

        holder.textView1.setText(channel.localized_name);
        holder.textView2.setText(channel.description);

        // The position is kept in the tag so the click handler looks up the item this holder is
        // bound to now. Each rebind of a recycled holder overwrites the tag.
        holder.buttonStar.setTag(position);
        if (channel.favorite) {
            holder.buttonStar.setImageResource(R.drawable.iscritto_24);
        }
        else {
            holder.buttonStar.setImageResource(R.drawable.iscriviti_24);
        }

        holder.buttonStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) holder.buttonStar.getTag();
                Channel channel = channelList.get(position);
                // The flag and the icon flip at once, without waiting for the follow request. The
                // request body is {"follow": true} or {"follow": false}, matching the new state.
                channel.favorite = !channel.favorite;
                if (channel.favorite) {
                    holder.buttonStar.setImageResource(R.drawable.iscritto_24);
                }
                else {
                    holder.buttonStar.setImageResource(R.drawable.iscriviti_24);
                }

                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("follow", channel.favorite);
                    ChannelApi.getInstance().follow(context, String.valueOf(channel.channelId), jObj,null);
                }
                catch (JSONException ignored) {}
            }
        });

        // load image
        try {
            // A failing image download is swallowed, so the logo view keeps whatever it showed
            // before.
            new DownloadImageTask(holder.imageView)
                    .execute(channel.logo());
        }
        catch (Exception ignored) {}
    }

    @Override
    public int getItemCount() {
        if (channelList == null) {
            return 0;
        }
        return   channelList.size();
    }

    public void enablePrefetch() {
        try {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int total = layoutManager.getItemCount();
                    int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    LLog.log("prefetch " + last + "/" + total);
                    // Example: with 40 items and the last visible at 36, 40 <= 40 holds and page
                    // 40/20+1 = 3 is requested once. With 45 items the modulo test fails, so no
                    // load happens.
                    if (total <= last + 4 && total > 0 && total % 20 == 0) {
                        int newPage = (total / 20) + 1;
                        if (lastLoadedPage != newPage) {
                            LLog.log("prefetch LOAD");
                            ListDataManager.getInstance().loadChannelsByListName(context, identifier, newPage);
                            lastLoadedPage = newPage;
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            // Only errors raised while registering the listener reach here, not errors inside
            // later scroll callbacks.
            LLog.log("prefetch " + e.getLocalizedMessage());
        }
    }
}
