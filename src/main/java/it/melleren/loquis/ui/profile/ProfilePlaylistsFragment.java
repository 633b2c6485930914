/*
 * Shows the user's own playlists and their followed playlists in two horizontal lists and keeps
 * both lists current. When the view is built, both lists are requested from the shared list data
 * manager and the fragment registers as its observer. Each adapter then starts from the manager's
 * current list. When the manager sends a data-available event, the matching adapter receives the
 * refreshed list. The edit button clears the shared channel and playlist before opening the
 * playlist creation screen, and returning from that screen reloads the user's playlists.
 */
package it.melleren.loquis.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.NewPlaylistActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.adapter.PlaylistCardAdapter;
import it.melleren.loquis.adapter.PlaylistListener;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.Playlist;

import java.util.Observable;
import java.util.Observer;

public class ProfilePlaylistsFragment extends Fragment implements Observer, PlaylistListener {

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int NEW_PLAYLIST = 35;
	private final GPSManager gpsManager = GPSManager.getInstance();
	private MellerenManager geoManager;
	ListDataManager listDataManager = ListDataManager.getInstance();
	private LoquisSettings settings;
	private AppCompatButton buttonEdit;
	private PlaylistCardAdapter myPlaylistsAdapter;
	private PlaylistCardAdapter followedPlaylistsAdapter;
	private RecyclerView recyclerView;
	private RecyclerView recyclerViewFollowed;

	@Override
	public View onCreateView(
			LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(
				R.layout.fragment_profile_playlists,
				container,
				false);

		settings = LoquisSettings.getInstance();

		recyclerView = root.findViewById(R.id.recycle_view_myplaylists);
		recyclerViewFollowed = root.findViewById(R.id.recycle_view_followedplaylists);

		buttonEdit = root.findViewById(R.id.buttonEdit);

		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// geoManager is assigned further down in onCreateView, which returns before any
				// click can be delivered.
				geoManager.currentChannel = null;

				PlaylistApi.getInstance().playlist = null;

				Intent intent = new Intent(getActivity(),NewPlaylistActivity.class);

				startActivityForResult(intent, NEW_PLAYLIST);
			}
		});

		geoManager = MellerenManager.getInstance();

		listDataManager.getMyPlaylists(getActivity());

		listDataManager.getFollowedPlaylists(getActivity(),1);

		// Results of the two requests above are delivered to update as event strings.
		listDataManager.addObserver(this);

		// update dereferences both adapter fields, so both adapters are created here before
		// onCreateView returns.
		this.setAdapter();

		this.setFollowedAdapter();

		return root;
	}

	public void setAdapter() {

		// The adapter starts with whatever list the manager holds now. Later contents arrive
		// through update and setList. Following is disabled for the user's own playlists.
		myPlaylistsAdapter = new PlaylistCardAdapter(getActivity(),listDataManager.myPlaylists);
		myPlaylistsAdapter.enableFollow = false;
		myPlaylistsAdapter.playlistListener = this;
		myPlaylistsAdapter.setRecyclerView(recyclerView,RecyclerView.HORIZONTAL);

	}

	public void setFollowedAdapter() {

		followedPlaylistsAdapter = new PlaylistCardAdapter(getActivity(),listDataManager.followedPlaylists);
		followedPlaylistsAdapter.identifier = "Followed";
		followedPlaylistsAdapter.setRecyclerView(recyclerViewFollowed,RecyclerView.HORIZONTAL);
		followedPlaylistsAdapter.enablePrefetch();
		followedPlaylistsAdapter.playlistListener = this;

	}

	@Override
	public void onDestroyView() {
		// Unregistering stops update from touching adapters whose RecyclerViews belong to the
		// destroyed view.
		listDataManager.deleteObserver(this);
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// After the parent call, the support action bar's custom view and up arrow are turned off
		// for this screen.
		super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

	}

	@Override
	public void update(Observable o, Object arg) {

		if (o == listDataManager) {
			// arg is cast to String. Only the two event names below refresh an adapter, and any
			// other string is ignored.
			String _arg = (String) arg;

			if (_arg.equalsIgnoreCase("onMyPlaylistsDataAvailable")) {

				this.myPlaylistsAdapter.setList(listDataManager.myPlaylists);
			}

			if (_arg.equalsIgnoreCase("onFollowedPlaylistsDataAvailable")) {

				this.followedPlaylistsAdapter.setList(listDataManager.followedPlaylists);
			}
		}
	}

	@Override
	public void onPlaylistClicked(Playlist playlist) {
		// The clicked playlist is not passed along. Only the shared channel is cleared before
		// navigating to the playlist destination.
		geoManager.currentChannel = null;

		NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

		navController.navigate(R.id.playlist_navigation);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The user's playlists are reloaded whatever the resultCode is. Any exception from the
		// request is swallowed, and the new list reaches the adapter through update.
		if (requestCode == NEW_PLAYLIST) {
			try {
				listDataManager.getMyPlaylists(getActivity());
			} catch (Exception e) {
                //do nothing
			}
		}
	}
}
