/*
 * Shows points of interest taken from MellerenManager's searchList, filters them by name locally,
 * sorts them, and plays, opens or edits the chosen item. On the first view creation, the fragment
 * snapshots the manager's list twice: defaultList is the unfiltered source, and searchList is what
 * is displayed. It also consumes the manager's editMode flag. Search and tab changes refill
 * searchList from defaultList, and every setAdapter call constructs a PoiListAdapter that is
 * handed the RecyclerView and hides the progress overlay. The manager's "search" notification
 * replaces searchList with a fresh copy of its list, and "onPlayerShown" syncs the footer with
 * AudioPlayerView.player.
 */
package it.melleren.loquis.ui.poilist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.R;
import it.melleren.loquis.adapter.PoiListAdapter;
import it.melleren.loquis.adapter.PoiListener;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.ui.addloquis.NewLoquisActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class PoiListFragment extends Fragment  implements  Observer, PoiListener  {

    MellerenManager geoManager = MellerenManager.getInstance();
    private PoiListAdapter mAdapter;
    private RecyclerView recyclerView;
    private TabLayout tabs;
    private SearchView searchView;
    private int tabPos = 0;
    /**
     * defaultList is the unfiltered snapshot, and searchList is the filtered and sorted list being
     * shown. They must be separate objects, because startSearch clears searchList while iterating
     * defaultList.
     */
    private ArrayList<Poi> defaultList;
    private ArrayList<Poi> searchList;
    private final GPSManager gpsManager = GPSManager.getInstance();
    private boolean editMode = false;
    private RelativeLayout progress;

    /**
     * Index into searchList, kept within 0 to size-1 by moveNext and movePrev, and reset to 0
     * whenever setDefaultList runs.
     */
    private int playlistCursor = 0;

    /**
     * Records the last sort applied. It becomes true after sortByDistance and false after
     * sortByDate or sortByPosition.
     */
    boolean sortedByDistance = true;
    private ImageButton buttonSort;
    String sortMode = "default";
    boolean hasParentChannel = false;

    LinearLayout footer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_poilist, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progress = view.findViewById(R.id.layoutProgress);

        // The fields survive when the view is recreated for the same fragment instance, so a
        // returning user keeps the earlier lists instead of receiving a new snapshot.
        if (defaultList==null){
            // ArrayList.clone is shallow. Sorting or filtering these lists leaves the manager's
            // list order untouched, but the Poi objects are shared, so distances written by
            // updateDistance are visible everywhere.
            defaultList = (ArrayList<Poi>) geoManager.searchList.clone();
            searchList = (ArrayList<Poi>) geoManager.searchList.clone();
        }
        // The flag is read and then cleared, so only this one opening of the list acts in edit
        // mode unless the manager sets it again.
        editMode = geoManager.editMode;
        geoManager.editMode = false;

        footer =  view.findViewById(R.id.footer);
        footer.setVisibility(AudioPlayerView.player.getVisibility());

        searchView = view.findViewById(R.id.search);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                progress.setVisibility(View.VISIBLE);
                int pos = tabs.getSelectedTabPosition();
                startSearch(query);
                setAdapter();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the box restores the full unfiltered list, resets the cursor and drops
                // keyboard focus.
                if (newText.equals("")){
                    setDefaultList();
                    searchView.clearFocus();
                }
                return false;
            }
        });

        buttonSort = view.findViewById(R.id.buttonSort);
        buttonSort.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String query = searchView.getQuery().toString();
                        switch (item.getItemId()) {
                            case R.id.sortNearest:
                                // Distance sorting needs location permission. Without it an alert
                                // is shown and the handler returns before any adapter is rebuilt.
                                if (geoManager.checkPermissionLocation(getActivity())) {
                                    sortByDistance();
                                } else {
                                    Alert.alertNoLocation(getActivity());
                                    return false;
                                }
                                break;

                            case R.id.sortRecent_first:
                                sortByDate();
                                break;
                        }

                        // Both sorts reorder searchList in place, so a new adapter over the same
                        // list displays the new order.
                        mAdapter = new PoiListAdapter(getActivity(), searchList, PoiListFragment.this, recyclerView);
                        progress.setVisibility(View.GONE);
                        return false;
                    }
                });
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_sort2, popup.getMenu());
                popup.show();
            }
        });

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setMotionEventSplittingEnabled(false);
        tabs = view.findViewById(R.id.tabs);
        tabs.setVisibility(View.GONE);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

            public void onTabSelected(TabLayout.Tab tab) {
                UserManager.getInstance();
                int pos = tab.getPosition();
                tabPos = pos;
                boolean isEmptySearch = searchView.getQuery().length() == 0;
                boolean isLocalTab = tabPos == 1;

                // An empty query on tab 1 shows searchList as it is. An empty query on tab 0
                // restores the defaults. Any non-empty query, for example "arc" on either tab,
                // refilters from defaultList.
                if (isEmptySearch && isLocalTab && searchList!=null ) {
                    setAdapter();
                }
                else {
                    String query = searchView.getQuery().toString();

                    if (pos == 0 && query.equals("")){
                        setDefaultList();
                    }
                    else {
                        progress.setVisibility(View.VISIBLE);
                        startSearch(query);
                        setAdapter();
                    }
                }
            }

            public void onTabUnselected(TabLayout.Tab tab) {

            }

            public void onTabReselected(TabLayout.Tab tab) {

            }

        });
        // Registered only after the footer and progress views are found, because update touches
        // both. onDestroyView removes the registration.
        geoManager.addObserver(this);
        recyclerView.setHasFixedSize(true);
        searchView.clearFocus();
        // The initial display is a fresh copy of defaultList with the cursor at 0.
        setDefaultList();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        geoManager.deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * OK dismisses the dialog and finishes the passed activity. Later only dismisses it, so the
     * activity stays open.
     */
    public static void alertPurchase(final Activity ctx){
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(ctx.getString(R.string.purchaseChannel));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ctx.finish();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.Later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Orders newest first, using dateStart when present and dateCreated otherwise. An item with a
     * later effective date comes before one with an earlier date. A comparison that throws counts
     * as equal, and any exception from the sort itself is swallowed.
     */
    void sortByDate(){
        try {
            Collections.sort(searchList, new Comparator<Poi>() {
                @Override
                public int compare(Poi poi2, Poi poi3) {
                    try {
                        Date date_2 = poi2.getDateStart()!=null?poi2.getDateStart():poi2.getDateCreated();
                        Date date_3 = poi3.getDateStart()!=null?poi3.getDateStart():poi3.getDateCreated();
                        return date_3.compareTo(date_2);
                    }
                    catch (Exception ex){
                        return 0;
                    }
                }
            });
        }
        catch (Exception ex){}
        sortedByDistance = false;
    }

    /**
     * Recomputes every item's distance from GPSManager's current latitude and longitude before
     * sorting in ascending order, so the order reflects the latest position.
     */
    public void sortByDistance(){
        for (Poi p : searchList){
            p.updateDistance(gpsManager.getLat(), gpsManager.getLng());
        }
        Collections.sort(searchList, new Comparator<Poi>() {
            @Override
            public int compare(Poi m1, Poi m2) {
                return m1.distance < m2.distance ? -1 : m1.distance > m2.distance ? 1 : 0 ;
            }
        });
        sortedByDistance = true;
    }

    /**
     * Sorts ascending by indexposition. Equal values compare as 0, and Collections.sort keeps
     * their existing relative order.
     */
    public void sortByPosition(){
        Collections.sort(searchList, new Comparator<Poi>() {
            @Override
            public int compare(Poi m1, Poi m2) {
                return m1.indexposition < m2.indexposition ? -1 : m1.indexposition > m2.indexposition ? 1 : 0 ;
            }
        });
        sortedByDistance = false;
    }

    void moveNext(){
        // With 3 items the cursor stops at 2, so repeated calls past the end leave it unchanged.
        if (playlistCursor<searchList.size() - 1){
            playlistCursor++;
        }
    }

    void movePrev(){
        if (playlistCursor>0){
            playlistCursor--;
        }
    }

    void moveFirst(){
        playlistCursor = 0;
    }

    boolean isLast(){
        // An empty list counts as being at the last item.
        if(searchList.size()==0) return true;
        return playlistCursor==searchList.size() - 1;
    }


    /**
     * Refills searchList in place with the items of defaultList whose localized_name contains the
     * query, ignoring case. For example, "duo" matches "Duomo". An empty query keeps every item.
     * The result follows defaultList order, and neither a sort nor a cursor reset is applied.
     */
    void startSearch(String query) {
        searchList.clear();
        for (Poi poi : defaultList) {
            if (poi.localized_name.toLowerCase().contains(query.toLowerCase())) {
                searchList.add(poi);
            }
        }

    }


    void setDefaultList() {
        // A fresh copy is needed so that later clearing or sorting of searchList never alters
        // defaultList.
        this.searchList = (ArrayList<Poi>) defaultList.clone();
        moveFirst();
        setAdapter();
    }

    void setAdapter() {
        // Called after filtering or resetting, so it also hides the progress overlay shown by the
        // search and tab handlers.
        mAdapter = new PoiListAdapter(getActivity(), searchList, this, recyclerView);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void update(Observable observable, Object o) {

        if (observable==geoManager){
            if(o.equals("search")) {
                // Only searchList is replaced, and defaultList keeps the first snapshot, so
                // clearing the search box later returns to the original list.
                searchList = (ArrayList<Poi>) geoManager.searchList.clone();
                mAdapter = new PoiListAdapter(getActivity(), searchList, this, recyclerView);
                progress.setVisibility(View.GONE);
            }
            if(o.equals("onPlayerShown")) {
                footer.setVisibility(AudioPlayerView.player.getVisibility());
            }
        }
    }

    /**
     * The list handed to the manager is this fragment's searchList field, not the searchList
     * parameter.
     */
    @Override
    public void onPlayLoquisRequired(Poi item, ArrayList<Poi> searchList, int pos){
        this.geoManager.currentPoi = item;
        this.geoManager.currentPoiList = this.searchList;
        AudioPlayerView.player.setModel(item);
    }

    @Override
    public void onShowLoquisRequired(Poi item, ArrayList<Poi> searchList, int pos){
        // In normal mode the item opens in the detail destination. In edit mode the manager's
        // editPoi is set, SocialPoi.instance and currentPoiList are cleared, and NewLoquisActivity
        // is started instead.
        if (!editMode) {
            this.geoManager.currentPoi = item;
            this.geoManager.currentPoiList = this.searchList;
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.poi_navigation);
        }
        else{
            SocialPoi.instance = null;
            this.geoManager.currentPoi = item;
            this.geoManager.editPoi = item;
            this.geoManager.currentPoiList = null;
            startActivity(new Intent(getActivity(), NewLoquisActivity.class));
        }
    }
    @Override
    public void onDeleteLoquisRequired(Poi poi){
   }
}
