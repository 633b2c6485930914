/*
 * Lists suggested playlists in a search screen and swaps in remote query results. The playlists
 * field starts as a reference to ListDataManager's suggestedPlaylist. Submitting a non-empty query
 * asks the manager to fetch matches, and when "onQueryPlaylistsDataAvailable" arrives the field is
 * pointed at queryPlaylist and updateUI rebuilds the list. Clearing the search text points the
 * field back at the suggestions. A click stores the playlist's item in PlaylistApi and navigates
 * to the playlist destination. The footer copies the visibility of the shared
 * AudioPlayerView.player, and it is refreshed on MellerenManager's "onPlayerShown" event. Both
 * observers are registered in onViewCreated and removed in onDestroyView.
 */
package it.melleren.loquis.ui.playlists;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.adapter.PlaylistListener;
import it.melleren.loquis.adapter.PlaylistSimpleAdapter;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Playlist;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class PlaylistsFragment extends Fragment  implements  Observer, PlaylistListener{

    public String userId;
    private PlaylistSimpleAdapter mAdapter;
    private RecyclerView recyclerView;
    private SearchView searchView;
    /**
     * Holds a reference to one of ListDataManager's lists, not a copy. updateUI shows whichever
     * list it currently points at.
     */
    ArrayList<Playlist> playlists = new ArrayList<Playlist>();
    LinearLayout footer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_playlists, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        footer =  view.findViewById(R.id.footer);
        // Matches the footer to the player's current visibility, so the layout is right even if
        // the player was shown before this view existed.
        footer.setVisibility(AudioPlayerView.player.getVisibility());

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setHasFixedSize(true);

        MellerenManager.getInstance().addObserver(this);
        ListDataManager.getInstance().addObserver(this);
        playlists = ListDataManager.getInstance().suggestedPlaylist;

        searchView = view.findViewById(R.id.search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submission is ignored, and the list stays as it is.
                if (query.length()>0) {
                    ListDataManager.getInstance().getQueryPlaylists(getActivity(), query,1);
                }
                // Returning false leaves the SearchView to perform its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only a fully cleared box restores suggestions. Partial edits do not filter
                // locally, and new results need an explicit submit.
                if (newText.length()==0){
                    playlists = ListDataManager.getInstance().suggestedPlaylist;
                    updateUI();
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilding on every start shows whichever list the field points at, either suggestions
        // or the last query results.
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        MellerenManager.getInstance().deleteObserver(this);
        ListDataManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Creates a new adapter and layout manager on each call rather than notifying an existing
     * adapter. The layout manager uses the application context.
     */
    void updateUI(){
        mAdapter = new PlaylistSimpleAdapter(getActivity(), this.playlists);
        mAdapter.setListener(this);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPlaylistClicked(Playlist poi){

        // The playlist screen reached by navigation is expected to read the current playlist from
        // PlaylistApi, so it is set before navigating.
        PlaylistApi.getInstance().setCurrentPlaylist(poi.item);
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.playlist_navigation);

    }

    @Override
    public void update(Observable observable, Object o) {

        // The two observable checks are independent, so each notification is matched against its
        // own source.
        if (observable==MellerenManager.getInstance()){
            if(o.equals("onPlayerShown")) {
                footer.setVisibility(AudioPlayerView.player.getVisibility());
            }
        }
        if (observable==ListDataManager.getInstance()){
            if(o.equals("onQueryPlaylistsDataAvailable")) {
                playlists = ListDataManager.getInstance().queryPlaylist;
                updateUI();
            }
        }
    }
}
