/*
 * Binds a list of Poi items to card views in a RecyclerView, and the constructor sets that
 * RecyclerView up with a linear layout manager in the given orientation. Each bind fills a
 * recycled MyViewHolder, resets every visibility flag, starts an image download and attaches click
 * handlers. Those handlers pass the Poi, the whole list and the current adapter position to a
 * PoiListener. editMode is read at bind time and on card taps, and identifier is read when taps or
 * prefetch happen. enablePrefetch adds a scroll listener that asks ListDataManager for the next
 * page of 20 when the user nears the end.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.MyViewHolder> {

    public PoiListener poiListener;
    Context context;
    /**
     * Can be null or shorter than the positions asked for, and both getItemCount and
     * onBindViewHolder guard for that. The click handlers cast it to ArrayList, so it must be one
     * whenever a listener is set.
     */
    public List<Poi> poiList;

    private AnimationDrawable anim;

    /**
     * When true, rows show edit and delete buttons instead of the channel name and distance, and
     * taps on the card panel are ignored. Rows only change once they are bound again.
     */
    public boolean editMode;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Elapsed-realtime of the last accepted play tap. It is shared by every row, so the 1000 ms
     * debounce in buttonPlay's handler spans the whole list.
     */
    private long lastClickTime = 0;
    /**
     * Page most recently requested by the prefetch listener. It keeps the same page from being
     * requested again on every scroll event.
     */
    private int lastLoadedPage = 0;
    /**
     * List name passed to ListDataManager when prefetching. It is also copied into Poi.source
     * before the panel and play callbacks.
     */
    public String identifier = null;

    public PoiAdapter(Context context, List<Poi> poiList, PoiListener poiListener,
                      RecyclerView recyclerView, int orientation){
        this.context = context;
        this.poiListener = poiListener;
        this.poiList = poiList;

        this.recyclerView = recyclerView;
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // relayout on updates.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this.context, orientation, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The adapter attaches itself here, so the caller only has to construct it.
        this.recyclerView.setAdapter(this);
        // Keeps up to 40 off-screen item views bound, so scrolling back over them does not rebind
        // them and restart their image downloads.
        this.recyclerView.setItemViewCacheSize(40);

    }

    /**
     * Swaps the backing list by reference and redraws every row without diffing. A null list shows
     * as empty because getItemCount returns zero.
     */
    public void setList(List<Poi> list){
        this.poiList = list;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_poi, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Covers a position past the list. The holder keeps its old texts and image, and only the
        // progress bar and play button are hidden.
        if(poiList==null || position >=poiList.size())
        {
            holder.progressBar.setVisibility(View.GONE);
            holder.buttonPlay.setVisibility(View.GONE);
            return;
        }
        try {
            final Poi poi = poiList.get(position);
            holder.progressBar.setVisibility(View.GONE);

            holder.textView1.setText(poi.localized_name);
            holder.textView2.setText(poi.getChannelName());
            holder.textView3.setText(poi.formattedDistance());
            // Each visibility is set explicitly because holders are recycled. Without these resets
            // a row could keep the edit, delete or premium state of the item it showed before.
            holder.textView2.setVisibility(View.VISIBLE);
            holder.textView3.setVisibility(View.VISIBLE);
            holder.buttonEdit.setVisibility(View.GONE);
            holder.buttonDelete.setVisibility(View.GONE);
            holder.buttonPlay.setVisibility(View.VISIBLE);
            holder.buttonPremium.setVisibility(View.GONE);
            holder.buttonLongform.setVisibility(View.GONE);

            if(poi.channel_premium) {
                holder.buttonPremium.setVisibility(View.VISIBLE);
            }

            // Edit mode overrides the defaults set just above, so this block has to stay after
            // them.
            if(editMode) {
                holder.textView2.setVisibility(View.GONE);
                holder.textView3.setVisibility(View.GONE);
                holder.buttonEdit.setVisibility(View.VISIBLE);
                holder.buttonDelete.setVisibility(View.VISIBLE);
            }

            holder.iconView.setVisibility(View.GONE);
            // A failure inside needPurchase is ignored, and the play button keeps whatever image
            // it already had.
            try {
                if (poi.needPurchase())
                    holder.buttonPlay.setImageResource(R.drawable.baseline_lock_black_48);
            } catch (Exception e) {
            }

            // A new download task starts on every bind, including rebinds of the same row.
            DownloadImageTask downloadImageTask = new DownloadImageTask(holder.imageView);
            downloadImageTask.execute(poi.photoSmall);

            holder.panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode the card itself does nothing, and editing goes through
                    // buttonEdit instead.
                    if(!PoiAdapter.this.editMode && poiListener !=null) {
                        poi.source = PoiAdapter.this.identifier;
                        // getAdapterPosition is read at tap time rather than the bound position,
                        // so the index follows later inserts or moves. RecyclerView returns
                        // NO_POSITION (-1) while a layout is pending.
                        poiListener.onShowLoquisRequired(poi, (ArrayList<Poi>)poiList, holder.getAdapterPosition());
                    }
                }
            });

            holder.buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the card tap, this opens the item without setting Poi.source and
                    // works only while edit mode has made the button visible.
                    if( poiListener !=null)
                        poiListener.onShowLoquisRequired(poi, (ArrayList<Poi>)poiList, holder.getAdapterPosition());
                }
            });

            holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( poiListener !=null)
                        poiListener.onDeleteLoquisRequired(poi);
                }
            });

            holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Example: after a tap is accepted at 5000 ms, a tap at 5600 ms returns here
                    // (600 < 1000), while one at 6100 ms is accepted.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        LLog.log("AudioPlayer buttonPlay skip");
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    if (poiListener != null) {
                        poi.source = PoiAdapter.this.identifier;
                        poiListener.onPlayLoquisRequired(poi, (ArrayList<Poi>) poiList, holder.getAdapterPosition());
                    }
                }
            });

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the photo also plays the item, but it skips the debounce and does
                    // not set Poi.source.
                    if (poiListener != null)
                        poiListener.onPlayLoquisRequired(poi, (ArrayList<Poi>) poiList, holder.getAdapterPosition());
                }
            });

        }
        catch (Exception e)
        {
            // Any exception while binding is logged, and the row is left as far as binding got.
            LLog.log("poi adapter " +e.getLocalizedMessage());
        }

    }


    @Override
    public int getItemCount() {
        // Returns zero for a null list, so RecyclerView asks for no rows.
        if (poiList==null || poiList.size() == 0)
            return 0;
        return poiList.size();
    }

    /**
     * Looks up the card's child views once per holder, so binding does no view searches.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView1;
        TextView textView2;
        TextView textView3;
        ImageView imageView;
        ImageView iconView;
        ImageView buttonPlay;
        ProgressBar progressBar;
        RelativeLayout panel;
        AppCompatButton buttonEdit;
        AppCompatButton buttonDelete;
        ImageView buttonPremium;
        ImageView buttonLongform;

        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.text_view1);
            textView2 = view.findViewById(R.id.text_view2);
            textView3 = view.findViewById(R.id.text_view3);
            imageView = view.findViewById(R.id.image_view);
            iconView = view.findViewById(R.id.iconLock);
            buttonPlay = view.findViewById(R.id.buttonPlay);
            progressBar = view.findViewById(R.id.progress_bar);
            panel = view.findViewById(R.id.card_poi);
            buttonEdit = view.findViewById(R.id.buttonEdit);
            buttonDelete = view.findViewById(R.id.buttonDelete);
            buttonPremium = view.findViewById(R.id.iconPremium);
            buttonLongform = view.findViewById(R.id.iconLongform);
        }

    }

    /**
     * Adds a new scroll listener on every call. All listeners share lastLoadedPage, so a page
     * passes the check only once.
     */
    public void enablePrefetch()
    {
        try {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int visibleItemCount = PoiAdapter.this.layoutManager.getItemCount();
                    int lastPosition = ((LinearLayoutManager)PoiAdapter.this.layoutManager).findLastVisibleItemPosition();
                    LLog.log("prefetch "+lastPosition+"/"+visibleItemCount);
                    // Pages hold 20 items. A request fires once the last visible position is
                    // within 4 of the end and the total is a full multiple of 20. For
                    // example, with 40 items and last visible 36, page 3 is requested. A short
                    // final page stops further prefetch.
                    if(visibleItemCount<=(lastPosition+4) &&
                            visibleItemCount>0 && (visibleItemCount % 20 ==0)){

                        int nextPage = (visibleItemCount/20)+1;

                        // Scroll events arrive many times per gesture, and this comparison lets
                        // only the first one past the threshold request the page.
                        if(lastLoadedPage!=nextPage) {
                            //load
                            LLog.log("prefetch LOAD");
                            ListDataManager.getInstance()
                                    .loadLoquisByListName(PoiAdapter.this.context, PoiAdapter.this.identifier, nextPage);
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
