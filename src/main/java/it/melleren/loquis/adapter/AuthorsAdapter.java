/*
 * Shows a list of User objects as cards in a RecyclerView, each with a name and a picture, and
 * passes a card tap to a UserListener. The constructor attaches the adapter to the given
 * RecyclerView with a linear layout manager, so creating it is enough to display the list. setList
 * later swaps the data and redraws every row. enablePrefetch adds a scroll listener that asks
 * ListDataManager for the next 20-item page of the list named by identifier, so identifier must be
 * set before scrolling can trigger a load.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.User;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.List;

public class AuthorsAdapter extends RecyclerView.Adapter<AuthorsAdapter.MyViewHolder> {

    Context context;
    public UserListener listener;
    public List<User> userList;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;

    private long lastClickTime = 0;
    /**
     * Last page number requested by the prefetch listener. Starting at 0 lets the first request
     * through, and a repeat of the same page number is skipped.
     */
    private int lastLoadedPage = 0;
    /**
     * List name passed to ListDataManager when prefetching. It stays null until a caller assigns
     * it.
     */
    public String identifier = null;
    private AnimationDrawable anim;

    /**
     * View holder class
     * */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView1;
        ImageView imageView;
        RelativeLayout panel;

        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.text_view1);
            imageView = view.findViewById(R.id.image_view);
            panel = view.findViewById(R.id.card_user);
        }
    }

    public AuthorsAdapter(Context context, List<User> userList, UserListener listener, final RecyclerView recyclerView, int orientation) {
        this.context = context;
        this.listener = listener;
        this.userList = userList;
        this.recyclerView = recyclerView;
        // Declares that item changes never resize the RecyclerView itself, so it can skip
        // re-measuring on updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(context, orientation, false);
        this.recyclerView.setLayoutManager(layoutManager);
        // Attaching here means construction alone makes the list visible.
        this.recyclerView.setAdapter(this);
        // Keeps up to 40 off-screen item views bound, so scrolling back within that range reuses
        // them without rebinding and restarting image downloads.
        this.recyclerView.setItemViewCacheSize(40);
    }

    public void setList(List<User> userList) {
        this.userList = userList;
        this.notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_user, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        try {
            final User user = userList.get(position);
            holder.textView1.setText(user.name);
            // An empty picture string shows the bundled placeholder instead of starting a
            // download.
            if (user.picture.length() > 0)
                new DownloadImageTask(holder.imageView).execute(user.picture);
            else
                holder.imageView.setImageResource(R.drawable.placeholder_small);

            // The listener field is read at click time, so a listener assigned after binding still
            // gets the tap. The user passed is the one bound to this row.
            holder.panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onShowUserRequired(user);
                }
            });

        }
        catch (Exception e){
            // Any failure while binding is only logged, so that row keeps whatever it showed
            // before.
            LLog.log("poi adapter " + e.getLocalizedMessage());
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        if (userList == null || userList.size() == 0) return 0;
        return userList.size();
    }

    /**
     * Call after construction. Each call adds one more scroll listener. The cast below holds
     * because the constructor always creates a LinearLayoutManager.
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
                        // Pages hold 20 items. With 40 items this fires once the last visible
                        // index reaches 36, and it requests page 3.
                        if (  lastVisible+4 >= totalItemCount && //
                                totalItemCount > 0 && //
                                totalItemCount%20 == 0) {

                            // Because of the modulo check above, a short final page (for example
                            // 45 items) stops any further loads.
                            int nextPage = (totalItemCount / 20 ) + 1;
                            // Scroll events fire many times near the end of the list. This guard
                            // sends one request per page until the item count grows.
                            if (lastLoadedPage != nextPage){
                                LLog.log("prefetch LOAD");
                                ListDataManager.getInstance().loadLoquisByListName(context, identifier, nextPage);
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
