/*
 * Shows playlists as rows in a RecyclerView, binding each row from a JSON object held in a
 * JSONArray. Callers create it with the array, then call setRecyclerView to attach it with a
 * linear layout, and may call setListener and enablePrefetch. A tap on a row looks up that row's
 * JSON by the position stored in the view tag and makes it the current playlist in PlaylistApi. It
 * then hands PlaylistApi's playlist field to the listener. Scrolling near the end can ask
 * ListDataManager for the next page of the list named by identifier.
 */
package it.melleren.loquis.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds rows from the JSONArray given at construction or by setList; each bind builds a Playlist
 * from the JSON object at that position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.MyViewHolder> {

    /**
     * Read on every bind, so a change shows only on rows bound afterwards or after a notify.
     */
    public boolean showArrow = true;
    /**
     * List name sent to ListDataManager with each page request made by the prefetch listener.
     */
    public String identifier = "playlist";
    /**
     * Last page number requested by prefetch, 0 before any request; it stops the same page being
     * asked for twice while the row count stays put.
     */
    private int lastLoadedPage = 0;

    /**
     * Keeps the array as given; playlistList stays null until setList is called.
     */
    public PlaylistAdapter(Context context, JSONArray array) {
        this.context = context;
        this.list = array;
    }

    private RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Must run before enablePrefetch, which reads recyclerView and casts layoutManager to
     * LinearLayoutManager. orient becomes the layout orientation with reverse layout off, and the
     * adapter is attached last.
     */
    public void setRecyclerView(RecyclerView rv, int orient) {
        this.recyclerView = rv;
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context,orient,false);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this);
    }

    private List<Playlist> playlistList;
    private JSONArray list;
    public void setList(List<Playlist> playlists) {
        this.playlistList = playlists;
        // Rows are bound from JSON, so the list is rebuilt from each playlist's own object.
        list = new JSONArray();
        for (Playlist playlist : playlists) {
            list.put(playlist.item);
        }
        // Whole-set refresh because the entire array was replaced.
        notifyDataSetChanged();
    }

    private final Context context;

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false);
        return new MyViewHolder(view);
    }

    private PlaylistListener playlistListener;
    public void setListener(PlaylistListener l) {
        this.playlistListener = l;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Each tagged child gets the current position, so the shared click handlers can find the
        // row; rebinding a recycled holder overwrites the old position.
        holder.arrow.setTag(position);
        holder.text1.setTag(position);
        holder.text2.setTag(position);
        holder.textPublic.setTag(position);
        holder.textLoquis.setTag(position);
        holder.imageView.setTag(position);
        holder.container.setTag(position);
        // optJSONObject gives null for an index holding no JSON object, and that null goes
        // straight into the Playlist constructor.
        JSONObject obj = list.optJSONObject(position);
        Playlist playlist = new Playlist(obj);
        holder.text1.setText(playlist.title);
        holder.text2.setText(playlist.description);
        // The count is concatenated as is, e.g. 12 gives "12 Loquis".
        holder.textLoquis.setText(playlist.poi_count+" Loquis");
        holder.textPublic.setText(playlist.isPublic ?
                context.getString(R.string.Public) : context.getString(R.string.Private));

        holder.arrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        // The icon follows the same isPublic flag as the label: baseline_visibility for public,
        // baseline_visibility_off for private.
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable d = ResourcesCompat.getDrawable(context.getResources(),
                playlist.isPublic ?
                        R.drawable.baseline_visibility_black_18 :
                        R.drawable.baseline_visibility_off_black_18, null);
        holder.textPublic.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        // A null picture_720, or any exception while starting the download, puts the small
        // placeholder in the image view instead.
        try {
            String imageURL = playlist.picture_720;
            if(imageURL!=null) {
                DownloadImageTask imageTask = new DownloadImageTask(holder.imageView);
                imageTask.execute(imageURL);
            }
            else {
                holder.imageView.setImageResource(R.drawable.placeholder_small);
            }
        }
        catch (Exception e) {
            holder.imageView.setImageResource(R.drawable.placeholder_small);
        }


        // The arrow and the whole row both open the playlist; new listeners are set on each bind.
        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlaylist(view);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlaylist(view);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the JSON array, not playlistList.
        return list.length();
    }

    void openPlaylist(View view) {
        // Reads the position set in onBindViewHolder, so the click always maps to the row the
        // holder shows now.
        int pos = (int)view.getTag();
        JSONObject obj = list.optJSONObject(pos);
        // The current playlist in PlaylistApi is set even when no listener is registered.
        PlaylistApi.getInstance().setCurrentPlaylist(obj);
        if(playlistListener!=null) {
            playlistListener.onPlaylistClicked(PlaylistApi.getInstance().playlist);
        }
    }

    /**
     * Holds a row's child views, looked up once per inflated row so binding does no searches.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView text1;
        TextView text2;
        TextView textLoquis;
        TextView textPublic;
        ImageView imageView;
        ImageButton arrow;
        RelativeLayout container;

        public MyViewHolder(View itemView) {
            super(itemView);
            text1 = itemView.findViewById(R.id.text_view1);
            text2 = itemView.findViewById(R.id.text_view2);
            textLoquis = itemView.findViewById(R.id.textLoquis);
            textPublic = itemView.findViewById(R.id.textPublic);
            imageView = itemView.findViewById(R.id.image_view);
            arrow = itemView.findViewById(R.id.buttonArrow);
            container = itemView.findViewById(R.id.container);
        }

    }

    /**
     * Each call adds another scroll listener. If setRecyclerView has not run, the exception is
     * caught and logged and nothing is added.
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
                    // Fires once the last visible index reaches total minus 4, e.g. 40 rows with
                    // row 36 last visible.
                    if (totalItemCount <= (lastVisibleItem + 4)) {
                        // Loads only when the count is a whole number of 20-row pages: 40 rows ask
                        // for page 3, while 45 rows ask for nothing, so a short page ends the
                        // paging.
                        if (totalItemCount > 0) {
                            if (totalItemCount % 20 == 0) {
                                int page = (totalItemCount / 20) + 1;
                                // Blocks repeat requests while the count stays at 40 over further
                                // scroll events; once it grows to 60, page 4 differs and is
                                // requested.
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
