/*
 * Shows playlists as cards, each with a title, owner name, counts line and two images, taken from
 * a List of Playlist objects. setRecyclerView attaches it with a linear layout, and setList
 * replaces the list and redraws everything. A null list shows a single placeholder card. The
 * card's button stores its playlist in PlaylistApi and passes it to playlistListener.
 * enablePrefetch asks ListDataManager for later pages as the user scrolls near the end.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.List;

public class PlaylistCardAdapter extends RecyclerView.Adapter<PlaylistCardAdapter.MyViewHolder> {

    /**
     * When true, the footer appears on the last card only.
     */
    public boolean showFooter = false;
    /**
     * Set directly by callers; while it is null, button taps do nothing, and PlaylistApi is not
     * updated either.
     */
    public PlaylistListener playlistListener = null;
    public boolean enableFollow = true;
    public String identifier = "playlist";
    /**
     * Last page requested by prefetch, 0 before any request.
     */
    private int lastLoadedPage = 0;

    public PlaylistCardAdapter(Context context, List<Playlist> list) {
        this.context = context;
        this.playlistList = list;
    }

    private RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Must run before enablePrefetch, which needs recyclerView and a LinearLayoutManager in
     * layoutManager.
     */
    public void setRecyclerView(RecyclerView rv, int orient) {
        this.recyclerView = rv;
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context,orient,false);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this);
    }

    private List<Playlist> playlistList;
    /**
     * May be null; getItemCount and onBindViewHolder then fall back to one placeholder card.
     */
    public void setList(List<Playlist> playlists) {
        this.playlistList = playlists;
        notifyDataSetChanged();
    }

    Context context;

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_playlist, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // With a null list, the one placeholder row gets placeholder backgrounds and no text or
        // click handler.
        if(playlistList==null) {
            holder.imageView.setBackgroundResource(R.drawable.placeholder_big);
            holder.imageView2.setBackgroundResource(R.drawable.placeholder_big);
            return;
        }

        Playlist playlist = playlistList.get(position);
        // True only for the final index, e.g. position 9 in a list of 10.
        boolean lastItem = (position == playlistList.size()-1);
        holder.textView1.setText(playlist.title);
        holder.textView2.setText(playlist.username);
        // e.g. poi_count 5 and follower_count 12 give "5 loquis - 12 " followed by the lowercased
        // Subscribers string.
        String sub = context.getString(R.string.Subscribers).toLowerCase();
        String desc = playlist.poi_count + " loquis" + " - " + playlist.follower_count + " " + sub;
        holder.textView3.setText(desc);

        // The position is kept in the tag, so the handler reads the list at click time.
        holder.buttonView.setTag(position);
        holder.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppCompatButton button = (AppCompatButton) view;
                int pos = (int) view.getTag();
                Playlist playlist = playlistList.get(pos);
                if (playlistListener != null) {
                    // The playlist is already in PlaylistApi by the time the callback runs.
                    PlaylistApi.getInstance().playlist = playlist;
                    playlistListener.onPlaylistClicked(playlist);
                }
            }
        });

        // Both downloads start on each bind; an exception stops any download not yet started and
        // is ignored, leaving what the view showed before.
        try {
            DownloadImageTask imageTask;
            imageTask = new DownloadImageTask(holder.imageView);
            imageTask.execute(playlist.picture_280_1);
            imageTask = new DownloadImageTask(holder.imageView2);
            imageTask.execute(playlist.picture_280_2);
        }
        catch (Exception e) {
        }

        // Reset first because holders are recycled; without it, a footer shown on the last card
        // could stay visible on a reused holder.
        holder.footer.setVisibility(View.GONE);
        if(lastItem && showFooter) holder.footer.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // One row for a null list, so the placeholder card is drawn.
        if(playlistList==null) return 1;
        return playlistList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView textView1;
        TextView textView2;
        TextView textView3;
        ImageView imageView;
        ImageView imageView2;
        LinearLayout footer;

        AppCompatButton buttonView;

        public MyViewHolder(View itemView) {
            super(itemView);
            textView1 = itemView.findViewById(R.id.text_view1);
            textView2 = itemView.findViewById(R.id.text_view2);
            textView3 = itemView.findViewById(R.id.text_view3);
            imageView = itemView.findViewById(R.id.image_view);
            imageView2 = itemView.findViewById(R.id.image_view2);
            footer = itemView.findViewById(R.id.footer);
            buttonView = itemView.findViewById(R.id.buttonView);
        }

    }

    /**
     * Each call adds another scroll listener; if setRecyclerView has not run, the exception is
     * caught and only logged.
     */
    public void enablePrefetch() {
        try {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
                    LLog.log("prefetch "+lastVisibleItem+"/"+totalItemCount);
                    // With 20 rows and row 16 last visible, 20 <= 20 holds. page is then 20/20+1 =
                    // 2, requested once and remembered in lastLoadedPage.
                    if (totalItemCount <= (lastVisibleItem + 4)) {
                        if (totalItemCount > 0) {
                            if (totalItemCount % 20 == 0) {
                                int page = (totalItemCount / 20) + 1;
                                if (lastLoadedPage != page) {
                                    LLog.log("prefetch LOAD");
                                    ListDataManager.getInstance().loadPlaylistsByListName(context, identifier, page);
                                    lastLoadedPage = page;
                                }
                            }
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            LLog.log("prefetch "+e.getLocalizedMessage());
        }
    }
}
