/*
 * Shows categories from a JSON array as cards with a name, a downloaded picture and a like button,
 * and reports taps to a CategoriesListener. The constructor parses the array once into Category
 * objects and drops entries that fail to parse or have no id. setUserInterest then marks the
 * categories the user already likes. It only changes flags, so the list must be rebound afterwards
 * for the like buttons to redraw.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.Category;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.MyViewHolder> {
    /**
     * Set before binding. Binding only ever hides the button and never shows it again.
     */
    public boolean isLikeHidden = false;
    public CategoriesListener listener = null;
    Context context;
    private final List<Category> list;

    /**
     * View holder class
     * */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        AppCompatImageButton button;

        public MyViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text_view);
            imageView = view.findViewById(R.id.image_view);
            button = view.findViewById(R.id.buttonLike);
        }
    }

    public CategoriesAdapter(Context context, JSONArray array) {
        this.context = context;
        list = new ArrayList<>();
        // An element that throws while parsing is skipped on its own, so one bad element does not
        // lose the rest.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                Category c = new Category(obj);
                // setUserInterest calls equals on each id, so only categories with a non-null id
                // are kept.
                if (c.id != null)
                    list.add(c);

            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * For each category, scans the array for an element with a matching "id" string and stops at
     * the first hit. For example, categories a, b, c with interests [{id: c}] mark only c. Any
     * exception, such as an element without "id", ends the whole pass and leaves later categories
     * unmarked. Flags are only set, never cleared, so repeated calls accumulate.
     */
    public void setUserInterest(JSONArray array){
        // mark the categories whose id appears in the user's interests
        try {
            for (Category c : list) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String id = obj.getString("id");
                    if (c.id.equals(id)) {
                        c.selected = true;
                        break;
                    }
                }
            }
        }
        catch (Exception ignored){
        }
    }

    @Override
    public CategoriesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_category, parent, false);

        return new CategoriesAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        if (list == null || list.size() == 0) {
            holder.imageView.setBackgroundResource(R.drawable.placeholder_small);
            return;
        }

        if (position >= list.size()){
            holder.imageView.setBackgroundResource(R.drawable.placeholder_small);
            holder.imageView.setVisibility(View.GONE);
            return;
        }

        Category category = list.get(position);
        holder.textView.setText(category.name);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.button.setSelected(category.selected);
        // The selected flag drives both the button's selected state and the choice between the
        // filled and the outline heart icon.
        holder.button.setImageResource(category.selected ? R.drawable.baseline_favorite_black_24 : R.drawable.baseline_favorite_border_black_24);
        if (isLikeHidden)
            holder.button.setVisibility(View.GONE);

        // Both views carry the row position, which the click handlers use to look the category up
        // in the list.
        holder.button.setTag(position);
        holder.imageView.setTag(position);

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int)view.getTag();
                Category category = list.get(pos);
                if ( listener != null )
                    listener.onClick(category, holder.button);
            }
        });

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int)view.getTag();
                Category category = list.get(pos);
                if ( listener != null )
                    listener.onImageClick(category);
            }
        });

        try {
            new DownloadImageTask(holder.imageView).execute(category.picture);
        }
        catch (Exception ignored){
        }
    }

    @Override
    public int getItemCount() {
        // Counts only the categories kept by the constructor.
        return list.size();
    }
}
