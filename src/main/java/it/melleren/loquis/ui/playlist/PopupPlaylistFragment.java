/*
 * Shows the user's own playlists in a popup list, passes row clicks on to an outside listener and
 * opens the playlist-creation screen. When the view is created, the fragment registers as an
 * observer of ListDataManager and then calls updateUI. If the cached myPlaylists list is empty,
 * updateUI asks the manager to load it, and the adapter is built later, when the
 * "onMyPlaylistsDataAvailable" notification reaches update. Otherwise the adapter is built at
 * once. A RESULT_OK from the creation screen reruns updateUI, and onDestroyView unregisters the
 * observer so notifications stop once the views are gone.
 */
package it.melleren.loquis.ui.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.NewPlaylistActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.adapter.PlaylistListener;
import it.melleren.loquis.adapter.PlaylistSimpleAdapter;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.Playlist;

import java.util.Observable;
import java.util.Observer;

public class PopupPlaylistFragment extends Fragment implements PlaylistListener, Observer {
    /**
     * Request code that onActivityResult checks to recognise a result from the new-playlist
     * screen.
     */
    private static final int NEWPLAYLIST_ACTIVITY = 11;

    private PlaylistSimpleAdapter mAdapter;
    private RecyclerView recyclerView;
    private LoquisSettings settings;
    /**
     * Must be assigned by whoever shows this popup before any row is clicked, because
     * onPlaylistClicked forwards to it directly.
     */
    public PlaylistListener playlistListener;

    AppCompatButton buttonNew;
    ImageView buttonClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_popup_playlists, container, false);
        settings = LoquisSettings.getInstance();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setMotionEventSplittingEnabled(false);
        buttonClose = view.findViewById(R.id.closeButton);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing itself through the fragment manager closes the popup, and onDestroyView
                // then detaches the observer.
                getFragmentManager().beginTransaction().remove(PopupPlaylistFragment.this).commit();;
            }
        });

        buttonNew = view.findViewById(R.id.newPlaylistButton);
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistApi.getInstance().resetPlaylist();
                Intent intent = new Intent( getActivity(), NewPlaylistActivity.class);
                // Started for a result so that a successful creation can refresh the list in
                // onActivityResult.
                startActivityForResult(intent, NEWPLAYLIST_ACTIVITY);
            }
        });

        // Registered before updateUI so that the completion notification from a load triggered
        // there is not missed.
        ListDataManager.getInstance().addObserver(this);

        updateUI();
    }

    @Override
    public void onDestroyView(){
        ListDataManager.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void onAttach(Context context){
        super.onAttach(context);

    }

    /**
     * Zero cached playlists only triggers a load, and the list appears when update receives the
     * data event. Three cached playlists are shown immediately without reloading.
     */
    void updateUI(){
        if (ListDataManager.getInstance().myPlaylists.size()==0){
            ListDataManager.getInstance().getMyPlaylists(getActivity());
        } else {
            setAdapter();
        }
    }

    /**
     * Builds a fresh adapter over ListDataManager's shared myPlaylists list on every call, with
     * showArrow turned off, and attaches it with a vertical LinearLayoutManager.
     */
    void setAdapter(){
        mAdapter = new PlaylistSimpleAdapter(getActivity(), ListDataManager.getInstance().myPlaylists);
        mAdapter.setListener(this);
        mAdapter.showArrow = false;
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onPlaylistClicked(Playlist poi){
        playlistListener.onPlaylistClicked(poi);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEWPLAYLIST_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // With a non-empty cache this rebuilds the adapter from the cached list rather
                // than fetching again.
                updateUI();
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // The cast assumes ListDataManager always notifies with a String argument. Any other event
        // name is ignored.
        if (observable==ListDataManager.getInstance())
            if (((String)o).equals("onMyPlaylistsDataAvailable")){
                setAdapter();
            }
    }
}
