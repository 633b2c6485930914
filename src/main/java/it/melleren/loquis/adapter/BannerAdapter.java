/*
 * Shows banners as cards in a RecyclerView, each with a title, a downloaded photo and a button
 * that hands the banner to bannerListener. The item count is fixed at six, so binding must cope
 * with positions the list does not cover. A null or empty list shows the placeholder image, and
 * positions past the end hide the image. The list reference is final and is set only in the
 * constructor.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.Banner;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.List;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.MyViewHolder> {
    /**
     * Read at click time. While it is null, taps do nothing.
     */
    public BannerListener bannerListener = null;
    Context context;
    private final List<Banner> bannerList;

    /**
     * View holder class
     * */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView1;
        ImageView imageView;
        AppCompatButton buttonView;
        ImageView buttonLock;

        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.text_view1);
            imageView = view.findViewById(R.id.image_view);
            buttonView = view.findViewById(R.id.buttonView);
            buttonLock = view.findViewById(R.id.iconLock);
            // Hidden until a bind with a real banner makes it visible again.
            imageView.setVisibility(View.GONE);
        }
    }

    public BannerAdapter(Context context, List<Banner> channelList) {
        this.context = context;
        this.bannerList = channelList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_banner, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // With no data, each of the six slots shows the placeholder image.
        if (bannerList == null || bannerList.size() == 0) {
            holder.imageView.setBackgroundResource(R.drawable.placeholder_small);
            holder.imageView.setVisibility(View.VISIBLE);
            return;
        }

        // For example, with 4 banners, positions 4 and 5 hide their image.
        if (position >= bannerList.size()){
            holder.imageView.setBackgroundResource(R.drawable.placeholder_small);
            holder.imageView.setVisibility(View.GONE);
            return;
        }

        final Banner banner = bannerList.get(position);
        final int sz = bannerList.size();
        holder.textView1.setText(banner.title);

        holder.imageView.setVisibility(View.VISIBLE);
        holder.buttonLock.setVisibility(View.GONE);

        if (banner.objectType.equals("channel")){
            try {
                boolean isPremium = banner.channel.getBoolean("premium");
            }
            catch (Exception ignored){
            }
        }

        if (banner.objectType.equals("playlist")){
        }

        // The position is stored on the button and read back in the click handler, which then
        // looks the banner up in the list.
        holder.buttonView.setTag(position);
        holder.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int) view.getTag();
                Banner banner = bannerList.get(pos);
                if ( bannerListener != null )
                    bannerListener.onBannerClicked(banner);
            }
        });

        try {
            // Exceptions thrown while starting the download are ignored, so the bind still
            // completes.
            new DownloadImageTask(holder.imageView).execute(banner.photo);
        }
        catch (Exception ignored){
        }
    }

    @Override
    public int getItemCount() {
        // Six slots regardless of list length. The guards in onBindViewHolder handle the missing
        // entries.
        return 6; //fixed to 6
    }
}
