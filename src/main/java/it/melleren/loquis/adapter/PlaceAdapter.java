/*
 * Lists places parsed from a JSON array. Each row shows the place name, its coordinates to six
 * decimals and an arrow button that passes the place to a PlaceListener. Parsing happens once, in
 * the constructor, into a final list. Entries that fail to parse or lack an id are dropped, so a
 * row position need not match the array index.
 */
package it.melleren.loquis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.LoquisPlace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.MyViewHolder> {
    public class MyViewHolder extends RecyclerView.ViewHolder  {
        TextView textView1;
        TextView textView2;
        AppCompatImageButton button;
        public MyViewHolder(View view) {
            super(view);
            textView1 = view.findViewById(R.id.text_view1);
            textView2 = view.findViewById(R.id.text_view2);
            button = view.findViewById(R.id.buttonArrow);
        }
    }
    Context context;
    public final List<LoquisPlace> list;
    public PlaceListener listener = null;

    /**
     * Each element is parsed on its own and failures are ignored. Example: with 5 elements where
     * index 2 has no id, the list holds 4 places and index 3 shows at row 2.
     */
    public PlaceAdapter(Context context, JSONArray geoJsonArray) {
        this.context    = context;
        list = new ArrayList<>();
        // store places, keeping only the ones with an id
        for(int i=0; i < geoJsonArray.length(); i++) {
            try {
                JSONObject jobj = geoJsonArray.getJSONObject(i);
                LoquisPlace place = new LoquisPlace(jobj);
                if (place.id != null) {
                    list.add(place);
                }
            }
            catch (Exception ignored) {}
        }
    }

    @Override
    public PlaceAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.place_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        if (list == null || (list.size() == 0) ) {
            return;
        }
        if (position >= list.size()) {
            return;
        }

        LoquisPlace place = list.get(position);

        holder.textView1.setText(place.name);
        // String.format uses the default locale, so some locales print a comma as the decimal
        // separator, as in "lat:45,123456".
        String coords = String.format("lat:%.6f lon:%.6f", place.lat, place.lon);
        holder.textView1.setText(place.name);
        holder.textView2.setText(coords);

        // The position is kept in the tag so the click handler picks the place this recycled
        // holder is bound to now.
        holder.button.setTag(position);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                LoquisPlace place = list.get(position);
                if (listener != null) {
                    listener.onClickPlace(place);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is built in the constructor and never reassigned, so it is never null here.
        return list.size();
    }
}
