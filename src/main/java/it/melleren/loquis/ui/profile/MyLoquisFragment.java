/*
 * Lists the user's own points of interest and the ones they liked, in two tabs, with data taken
 * from the ListDataManager singleton. onStart asks that manager to load the data. Because user is
 * only compared and never assigned here, this happens at every start. From onViewCreated to
 * onDestroyView the fragment observes ListDataManager and MellerenManager. When the
 * "onMyLoquisDataAvailable" notice arrives, it takes myLoquis or yourLikesList according to the
 * selected tab and rebuilds the adapter. Tapping a row stores the chosen Poi and its list in
 * MellerenManager, then navigates to the POI screen.
 */
package it.melleren.loquis.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.R;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class MyLoquisFragment extends Fragment implements Observer {

    private RecyclerView recyclerView;
    private SearchAdapter mAdapter;
    /**
     * The adapter's bind and tap code read this field, not the adapter's own list. The two agree
     * only because each adapter is built from poiList right after poiList is assigned.
     */
    private ArrayList<Poi> poiList;
    private RelativeLayout progress;
    private TabLayout tabs;

    MellerenManager geoManager = MellerenManager.getInstance();

    JSONObject user;
    public String userId;

    /**
     * Tab 0 shows myLoquis; any other position shows yourLikesList. Both the tab listener and
     * update() read this to pick the list.
     */
    private int tabPos = 0;

    /**
     * Compared in onActivityResult. Only a result with this code and RESULT_OK reloads the lists.
     */
    private static final int NEWLOQUIS_ACTIVITY = 11;

    public MyLoquisFragment() {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_myloquis, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        poiList = new ArrayList<Poi>();

        setHasOptionsMenu(true);

        // Stored as the string form of whatever UserManager returns.
        userId = String.valueOf(UserManager.getInstance().userId());

        progress = view.findViewById(R.id.layoutProgress);
        progress.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Stops one multi-finger touch from reaching two rows, so two openPoi calls can't both
        // fire from it.
        recyclerView.setMotionEventSplittingEnabled(false);
        tabs = view.findViewById(R.id.tabs);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                int pos = tab.getPosition();
                tabPos = pos;

                // Switching tabs reads the manager's current list and rebuilds the adapter and
                // layout manager, the same steps as updateUI.
                poiList = tabPos == 0 ? ListDataManager.getInstance().myLoquis : ListDataManager.getInstance().yourLikesList;
                mAdapter = new SearchAdapter(poiList, tabPos);
                recyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setAdapter(mAdapter);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The observers are added here and removed in onDestroyView. This pairs them with the
        // view, so update() can't reach a RecyclerView that is gone.
        geoManager.addObserver(this);

        recyclerView.setHasFixedSize(true);

        ListDataManager.getInstance().addObserver(this);



    }

    @Override
    public void onStart() {

        super.onStart();

        // user is never assigned in this class, so this test always passes and every onStart
        // starts a new load.
        if (user == null)
            getUserData();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        geoManager.deleteObserver(this);
        ListDataManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    void getUserData() {

        // Loading is asynchronous. The result comes back through update() as the
        // "onMyLoquisDataAvailable" notice, not as a return value.
        ListDataManager.getInstance().getMyLoquis(getActivity(), null);


    }

    @Override
    public void update(Observable o, Object arg) {

        // Only this manager's notices are handled. Notices from MellerenManager are received and
        // ignored.
        if (o == ListDataManager.getInstance()) {

            if (arg.equals("onMyLoquisDataAvailable")) {

                poiList = tabPos == 0 ? ListDataManager.getInstance().myLoquis : ListDataManager.getInstance().yourLikesList;
                updateUI();


            }

        }

    }

    void updateUI() {

        // A new adapter and layout manager are created on each refresh instead of notifying the
        // existing adapter, so the list is redrawn from the top.
        mAdapter = new SearchAdapter(poiList, tabPos);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == NEWLOQUIS_ACTIVITY) {

            if (resultCode == Activity.RESULT_OK) {
                getUserData();
            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every item, including any added by the host, so this fragment shows an empty
        // options menu.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.add) {

            // Clears the selected POI, the POI being edited and the list context, so later screens
            // start without one. Returning true consumes the event.
            geoManager.currentPoi = null;
            geoManager.editPoi = null;
            geoManager.currentPoiList = null;

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds Poi rows for one tab. The count comes from its own list, but the rows are read from
     * the outer poiList.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {

        int tabPos;
        private final List<? extends Object> list;

        public SearchAdapter(List<? extends Object> list, int tabPos) {
            this.list = list;
            this.tabPos = tabPos;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            // Each clickable view carries its row position, so openPoi can recover the row from
            // whichever view was tapped.
            holder.arrow.setTag(position);
            holder.text1.setTag(position);
            holder.text2.setTag(position);
            holder.text3.setTag(position);

            holder.itemView.setTag(position);
            Poi poi = poiList.get(position);
            GPSManager gman = GPSManager.getInstance();
            // The distance is recomputed at every bind from GPSManager's current position, so
            // scrolling refreshes it.
            poi.updateDistance(gman.getLat(), gman.getLng());

            holder.text1.setText(poi.localized_name);
            holder.text2.setText(poi.subtitle(MyLoquisFragment.this.getResources().getString(R.string.plays)));
            // Holders are recycled, so text3 and the colour view are reset first. Otherwise a row
            // with no dates would keep the previous row's label.
            holder.text3.setText("");
            holder.viewColor.setVisibility(View.GONE);

            // text3 is set by later rules over earlier ones: the end-date label first, then the
            // publish-date label, then "draft", which wins over both. Each date shows only its
            // first ten characters.
            if (poi.getDateEnd() != null) {

                if (poi.isExpired()) {

                    String expired = MyLoquisFragment.this.getString(R.string.ExpiredOn) + " " + poi.date_end.substring(0,10);
                    holder.text3.setText(expired);

                }

                // This check is the exact opposite of the one above, so exactly one of the two
                // end-date labels is set.
                if (!poi.isExpired()) {

                    String expires = MyLoquisFragment.this.getString(R.string.ExpiresOn) + " " + poi.date_end.substring(0,10);
                    holder.text3.setText(expires);

                }

            }

            if (poi.isToBePublished()) {

                holder.text3.setVisibility(View.VISIBLE);
                String text = MyLoquisFragment.this.getString(R.string.ToBePublished) + " " + poi.date_start.substring(0, 10);
                holder.text3.setText(text);


            }

            if (poi.status.equals("draft")) {

                holder.text3.setVisibility(View.VISIBLE);
                holder.text3.setText("draft");

            }

            // A new download task is started at every bind and fills this holder's image when it
            // finishes.
            new DownloadImageTask(holder.imageView).execute(poi.photoUrl());

            // The arrow, the three texts and the whole row all call openPoi, so a tap anywhere on
            // the row opens the same POI.
            holder.arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openPoi(v);

                }
            });

            holder.text1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openPoi(v);

                }
            });

            holder.text2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openPoi(v);

                }
            });

            holder.text3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openPoi(v);

                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openPoi(v);

                }
            });

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        void openPoi(View v) {

            // Reads back the position stored as the tag in onBindViewHolder.
            int position = (int) v.getTag();

            Poi poi = poiList.get(position);

            geoManager.currentPoi = poi;
            // The whole list shown in this tab is shared as the current list, so the POI screen
            // can see the item's neighbours.
            geoManager.currentPoiList = (ArrayList)list;
            // Marks that this POI was opened by a tap on a list row.
            geoManager.currentPoi.origin = "tap";

            Navigation.findNavController(MyLoquisFragment.this.getActivity(), R.id.nav_host_fragment).navigate(R.id.poi_navigation);

        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageButton arrow;
            TextView text1;
            TextView text2;
            TextView text3;
            ImageView imageView;
            ImageView viewColor;


            public MyViewHolder(View view) {

                super(view);

                text1 = view.findViewById(R.id.text_view1);
                text2 = view.findViewById(R.id.text_view2);
                text3 = view.findViewById(R.id.text_view3);
                imageView = view.findViewById(R.id.image_view);
                arrow = view.findViewById(R.id.buttonArrow);
                viewColor = view.findViewById(R.id.viewColor);
                // Made visible here, but onBindViewHolder hides it again at every bind, so bound
                // rows never show it.
                viewColor.setVisibility(View.VISIBLE);
            }
        }
    }

}
