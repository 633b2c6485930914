/*
 * Lists the languages held by ListDataManager and lets the user pick one. A tap stores the chosen
 * code in LoquisSettings at once, and the list rebinds so the checkmark and bold name move to that
 * row. The adapter keeps no selection of its own: at each bind it compares the row's code with
 * LoquisSettings.getLanguage(), so the stored setting alone decides which row is marked. The save
 * button only closes the screen, because the choice was already stored on tap.
 */
package it.melleren.loquis;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.adapter.BaseTouchListener;
import it.melleren.loquis.model.Language;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;

import java.util.List;

public class LanguageActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LanguageAdapter mAdapter;
    AppCompatButton buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        getSupportActionBar().setBackgroundDrawable(this.getDrawable(R.color.colorBackground));
        this.setTitle(R.string.LanguageSetting);

        recyclerView = this.findViewById(R.id.recycler_view);
        // Touches are not split across rows, so a multi-finger touch reaches one row only.
        recyclerView.setMotionEventSplittingEnabled(false);
        // The adapter holds the same list object as ListDataManager, and the click handler indexes
        // that list by position, so both must refer to the same contents in the same order.
        mAdapter = new LanguageActivity.LanguageAdapter(ListDataManager.getInstance().languageList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new BaseTouchListener.RecyclerTouchListener(getApplicationContext(), recyclerView, new BaseTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                final Language language = ListDataManager.getInstance().languageList.get(position);

                // Stores the code immediately. Setting the same adapter again makes the visible
                // rows rebind against the new setting.
                LoquisSettings.getInstance().setLanguage(language.code);
                recyclerView.setAdapter(mAdapter);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        buttonSave = this.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageActivity.this.finish();
            }
        });

    }

    /**
     * onBindViewHolder reads the selected language from settings each time, so the adapter needs
     * no notify call of its own when the choice changes.
     */
    public class LanguageAdapter extends RecyclerView.Adapter<LanguageActivity.LanguageAdapter.MyViewHolder> {

        private final List<Language> languageList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            ImageView check;

            public MyViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                check = view.findViewById(R.id.checkmark);
            }
        }

        public LanguageAdapter(List<Language> languageList) {
            this.languageList = languageList;
        }

        @Override
        public LanguageActivity.LanguageAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_row, parent, false);

            return new LanguageActivity.LanguageAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(LanguageActivity.LanguageAdapter.MyViewHolder holder, int position) {
            Language language = languageList.get(position);
            LoquisSettings settings = LoquisSettings.getInstance();

            holder.name.setText(language.name);

            String languageCode = settings.getLanguage();
            // A row whose code differs from the stored one gets a hidden checkmark and normal
            // weight, and the matching row gets a visible checkmark and bold. INVISIBLE keeps the
            // checkmark's space so names stay aligned. If getLanguage matches no code, no row is
            // marked.
            if(language.code.equals(languageCode)==false){
                holder.check.setVisibility(View.INVISIBLE);
                holder.name.setTypeface(Typeface.DEFAULT);
            } else {
                holder.check.setVisibility(View.VISIBLE);
                holder.name.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }

        @Override
        public int getItemCount() {
            return languageList.size();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
