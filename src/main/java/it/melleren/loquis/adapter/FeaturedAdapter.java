/*
 * Shows banner cards with a title, a description, a photo and a view button, and reports button
 * taps to a BannerListener. With a null or empty list the adapter still reports one item. That
 * item binds as a placeholder card with the back view hidden. A footer appears only on the last
 * card, and only when the showFooter field is set.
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
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.Banner;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.List;

public class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.MyViewHolder> {
    public class MyViewHolder extends RecyclerView.ViewHolder  {
        TextView textView1;
        TextView textView2;
        ImageView imageView;
        LinearLayout footer;
        LinearLayout backView;
        AppCompatButton buttonView;
        ImageView buttonLock;
        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.text_view1);
            textView2 = view.findViewById(R.id.text_view2);
            imageView = view.findViewById(R.id.image_view);
            footer = view.findViewById(R.id.footer);
            buttonView = view.findViewById(R.id.buttonView);
            buttonLock = view.findViewById(R.id.iconLock);
            backView = view.findViewById(R.id.back_view);
        }
    }

    /**
     * Turns on the footer, which is shown only on the last card; the local variable in
     * onBindViewHolder shadows this field.
     */
    public boolean showFooter = false;
    private final List<Banner> bannerList;
    public BannerListener bannerListener = null;
    Context context;


    public FeaturedAdapter(
            Context context,
            List<Banner> bannerList) {
        this.context    = context;
        this.bannerList   = bannerList;
    }


    @Override
    public FeaturedAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_featured, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // Reached with position 0, because getItemCount returns 1 for a null or empty list.
        if (bannerList == null || (bannerList.size() == 0) ) {
            holder.imageView.setBackgroundResource(R.drawable.placeholder_big);
            holder.backView.setVisibility(View.GONE);
            return;
        }
        Banner banner = bannerList.get(position);
        // True only for the last card; with 4 banners that is position 3.
        boolean showFooter = (position == (bannerList.size()-1) );

        holder.backView.setVisibility(View.VISIBLE);

        holder.textView1.setText(banner.title);
        holder.textView2.setText(banner.description);
        // The lock icon is hidden on every banner.
        holder.buttonLock.setVisibility(View.GONE);

        if (banner.objectType.equals("channel")) {
        }

        // The position is stored in the tag so the click handler resolves the banner currently
        // bound to this holder.
        holder.buttonView.setTag(position);
        holder.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                Banner banner = bannerList.get(position);
                if (bannerListener != null) {
                    bannerListener.onBannerClicked(banner);
                }
            }
        });

        // load banner image
        try {
            new DownloadImageTask(holder.imageView)
                    .execute(banner.photo);
        }
        catch (Exception ignored) {}

        // Reset first because holders are recycled. Without this, a footer shown on the last card
        // would remain when the holder is reused for another position.
        holder.footer.setVisibility(View.GONE);
        if (showFooter && this.showFooter) {
            holder.footer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (bannerList == null || (bannerList.size() == 0)) {
            // Returns 1 rather than 0 so the placeholder card is still drawn.
            return  1;
        }
        return   bannerList.size();
    }
}
