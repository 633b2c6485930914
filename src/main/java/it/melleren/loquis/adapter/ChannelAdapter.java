/*
 * Shows channels as cards with a name, author or description, counts, badges and a logo. It
 * reports taps on the card button to channelListener and can load more channels while scrolling.
 * The constructor only stores data. setRecyclerView attaches the adapter, creates the layout
 * manager and chooses the card layout, so it must run before views are created and before
 * enablePrefetch, which uses both the RecyclerView and the layout manager it sets. A null list
 * shows one placeholder row.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.MyViewHolder> {

    Context context;
    /**
     * Last page requested by the prefetch listener. Starting at 0 lets the first request through.
     */
    private int lastLoadedPage = 0;

    /**
     * View holder class
     * */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView1;
        TextView textView2;
        TextView textView3;
        ImageView imageView;
        LinearLayout footer;
        AppCompatButton buttonView;
        ImageView buttonLock;
        ImageView buttonPremium;
        ImageView buttonLongform;

        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.text_view1);
            textView2 = view.findViewById(R.id.text_view2);
            textView3 = view.findViewById(R.id.text_view3);
            imageView = view.findViewById(R.id.image_view);
            footer = view.findViewById(R.id.footer);
            buttonView = view.findViewById(R.id.buttonView);
            buttonLock = view.findViewById(R.id.image_lock);
            buttonPremium = view.findViewById(R.id.iconPremium);
            buttonLongform = view.findViewById(R.id.iconLongform);
        }
    }

    RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    public void setRecyclerView(RecyclerView recyclerView, int orientation){
        this.recyclerView = recyclerView;
        this.recyclerView.setHasFixedSize(true);
        // Stored so that binding shows the description instead of the author name in vertical
        // lists.
        this.orientation = orientation;
        // A vertical list selects the list-style card layout.
        if (orientation == RecyclerView.VERTICAL)
            layoutId = R.layout.card_channel_list;

        layoutManager = new LinearLayoutManager(this.context, orientation, false);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this);
        this.recyclerView.setItemViewCacheSize(40);
    }

    /**
     * When true, only the last row shows its footer.
     */
    public boolean showFooter = false;
    public ChannelListener channelListener = null;
    public List<Channel> channelList;
    public boolean enableFollow = true;
    /**
     * Chooses logo140() instead of logo720() as the download URL.
     */
    public boolean smallImage = false;
    /**
     * List name sent with click callbacks and to ListDataManager when prefetching.
     */
    public String identifier = "channel";
    /**
     * Default card layout. It is replaced only for vertical lists, so any other orientation keeps
     * it.
     */
    int layoutId = R.layout.card_channel;
    int orientation = RecyclerView.HORIZONTAL;

    public ChannelAdapter(Context context, List<Channel> channelList) {
        this.context = context;
        this.channelList = channelList;
    }

    public void setList(List<Channel> channelList) {
        this.channelList = channelList;
        this.notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // With a null list, getItemCount reports one item, so this placeholder is the single row
        // shown.
        if (channelList == null) {
            holder.imageView.setBackgroundResource(R.drawable.placeholder_big);
            return;
        }

        Channel channel = channelList.get(position);
        // Used below to decide whether this row shows the footer.
        boolean isLastItem = (position == channelList.size() - 1);

        holder.textView1.setText(channel.localized_name);
        holder.textView2.setText(channel.getAuthorName());
        if (orientation == RecyclerView.VERTICAL)
            holder.textView2.setText(channel.description);
        // Premium channels show only the loquis count. Others also show followers with the
        // localized word in lowercase, for example "12 loquis - 340 subscribers".
        boolean isPremium = channel.isPremium();
        String str3 = channel.poi_count + " loquis";
        if (!isPremium) {
            String sub = context.getString(R.string.Subscribers).toLowerCase();
            str3 = channel.poi_count + " loquis - " + channel.follower_count + " " + sub;
        }
        holder.textView3.setText(str3);

        // If a badge view is missing from the inflated layout, the resulting exception is ignored
        // and the rest of the bind continues.
        try {
            holder.buttonPremium.setVisibility(isPremium ? View.VISIBLE : View.GONE);
            holder.buttonLongform.setVisibility(channel.isLongform ? View.VISIBLE : View.GONE);
            holder.buttonLock.setVisibility(View.GONE);
        }
        catch (Exception ignored){
        }

        // The row position is stored on the button and read back on click to look up the channel.
        holder.buttonView.setTag(position);
        holder.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                Channel channel = channelList.get(pos);
                if ( channelListener != null )
                    channelListener.onChannelClicked(channel, identifier);
            }
        });

            try {
                final String url = smallImage ? channel.logo140() : channel.logo720();

                new DownloadImageTask(holder.imageView).execute(url);
            }
            catch (Exception ignored) {
            }

        // The footer is hidden first because holders are reused. Without this, a recycled former
        // last row would keep showing it in another position.
        try {
            holder.footer.setVisibility(View.GONE);
            if (isLastItem && showFooter)
                holder.footer.setVisibility(View.VISIBLE);
        }
        catch (Exception ignored){
        }

    }

    @Override
    public int getItemCount() {
        // One placeholder row while the list is null. An empty list gives zero rows.
        if (channelList == null) return 1; // placeholder
        return channelList.size();
    }

    /**
     * Requires setRecyclerView first. Otherwise recyclerView is null, the exception is only
     * logged, and no prefetch happens. Each call adds one more listener.
     */
    public void enablePrefetch(){

        try {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // load more data if needed
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisible = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
                    LLog.log("prefetch " + lastVisible + "/" + totalItemCount);
                    // Pages hold 20 items. With 20 items this fires when the last visible index is
                    // at least 16, and it requests page 2.
                    if (  lastVisible+4 >= totalItemCount && //
                            totalItemCount > 0 && //
                            totalItemCount%20 == 0) {

                        int nextPage = (totalItemCount / 20 ) + 1;
                        // Guards against repeat requests while scroll events keep firing near the
                        // end, until the item count grows past the current page.
                        if (lastLoadedPage != nextPage){
                            LLog.log("prefetch LOAD");
                            // Uses identifier as the list name, which is "channel" unless a caller
                            // changes it.
                            ListDataManager.getInstance().loadChannelsByListName(context, identifier, nextPage);
                            lastLoadedPage = nextPage;
                        }
                    }
                } // onscrolled
            });
        }
        catch (Exception e){
            LLog.log("prefetch " + e.getLocalizedMessage());
        }
    }
}
