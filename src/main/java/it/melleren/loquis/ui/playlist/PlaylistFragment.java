/*
 * Renders the playlist held by PlaylistApi: header details, a follow toggle, sharing, an external
 * link, followers and a searchable, sortable list of loquis. onViewCreated takes a shallow copy of
 * the playlist's poiList as the working list, binds every control, then asks ListDataManager for
 * the loquis and picks the result up from the playlist object in onPlaylistLoquisAvailable.
 * Playback, map, profile, followers and detail screens are reached by writing the chosen poi, list
 * or user into MellerenManager fields before navigating. Observers are registered on
 * MellerenManager and the playlist at view creation and removed in onDestroyView.
 */
package it.melleren.loquis.ui.playlist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import it.melleren.loquis.NewPlaylistActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.adapter.PoiListAdapter;
import it.melleren.loquis.adapter.PoiListener;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows whatever playlist PlaylistApi currently holds. It observes MellerenManager and that
 * playlist, and gets row actions through PoiListener.
 */
public class PlaylistFragment extends Fragment implements Observer, PoiListener {

	Playlist playlist;
	CollapsingToolbarLayout collapsingToolbarLayout;

	// UI
	private RecyclerView recyclerView;
	private PoiListAdapter mAdapter;

	private ImageView imageViewLogo;
	private TextView textViewName;
	

	private AppCompatButton buttonFollow;
	private AppCompatButton buttonMap;
	private AppCompatButton buttonShare;
	private ImageButton buttonSort;
	/**
	 * Working list behind the adapter, usually a shallow copy of playlist.poiList, so filtering
	 * and sorting it leave the playlist's own list in its order.
	 */
	private ArrayList<Poi> poiList;
	private ImageView imageAuthor;
	private ImageButton imagePlay;
	private TextView buttonAuthor;
	private TextView buttonStatus;
	private TextView buttonFollowers;
	private TextView buttonLoquis;
	private TextView buttonReadMore;
	private TextView textViewLink;
	private TextView textViewDescription;
	private SearchView searchView;

	private final MellerenManager geoManager = MellerenManager.getInstance();
	boolean sortedByDistance = true;
	private final GPSManager gpsManager = GPSManager.getInstance();
	/**
	 * Local follower count; the follow button changes it before the server answers and the error
	 * handler undoes the change, so the label does not wait for the network.
	 */
	private int follower_count;

	private RelativeLayout progress;

	/**
	 * Request code for the edit screen; onActivityResult matches on it to refresh or leave after
	 * the playlist is edited or deleted.
	 */
	static final int EDIT_PLAYLIST = 14;
	static final int POI_ACTIVITY_REQUESTCODE = 13;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_playlist, container, false);

		return root;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);

		try {
			// If PlaylistApi has no playlist or list yet, this throws and the fragment pops itself
			// off the back stack before binding any view; playlist then stays null, which
			// onDestroyView checks.
			this.poiList =  (ArrayList<Poi>) PlaylistApi.getInstance().playlist.poiList.clone();
		}
		catch (Exception ex) {
			NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
			navController.popBackStack();
			return;
		}

		progress = view.findViewById(R.id.layoutProgress);

		imageViewLogo = view.findViewById(R.id.photo);
		textViewName = view.findViewById(R.id.name);
		
		
		buttonAuthor = view.findViewById(R.id.buttonAuthor);
		imageAuthor = view.findViewById(R.id.imageAuthor);

		imagePlay = view.findViewById(R.id.buttonPlay);
		imagePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// An empty list makes get(0) throw, and the empty catch leaves the player and
					// MellerenManager unchanged.
					final Poi currentPoi = poiList.get(0);
					geoManager.currentPoi = currentPoi;
					geoManager.currentPoiList = poiList;
					AudioPlayerView.player.setModel(currentPoi);
				}
				catch (Exception ex) {

				}
			}
		});

		buttonStatus = view.findViewById(R.id.buttonStatus);
		buttonLoquis = view.findViewById(R.id.buttonLoquis);
		buttonFollowers = view.findViewById(R.id.buttonFollowers);
		textViewDescription = view.findViewById(R.id.description);
		buttonReadMore = view.findViewById(R.id.buttonReadMore);
		textViewLink = view.findViewById(R.id.link);
		textViewLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open url
				String url = PlaylistApi.getInstance().playlist.link;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});

		playlist = PlaylistApi.getInstance().playlist;

		follower_count = playlist.follower_count;


		textViewDescription.setText(this.playlist.description);

		// A null or empty description hides both the text and the read-more toggle.
		if (this.playlist.description == null || this.playlist.description.length() == 0) {
			textViewDescription.setVisibility(View.GONE);
			buttonReadMore.setVisibility(View.GONE);
		}
		else {
			textViewDescription.setVisibility(View.VISIBLE);

		}

		// Posted so it runs after layout, when getLineCount reflects the wrapped text; with 1 or 2
		// lines the toggle is hidden, with 3 or more the text is collapsed to 2 lines.
		textViewDescription.post(new Runnable() {
			@Override
			public void run() {
				if (textViewDescription.getLineCount() < 3){
					buttonReadMore.setVisibility(View.GONE);
				}
				else {
					textViewDescription.setMaxLines(2);
				} 
			}
		});

		buttonReadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textViewDescription.post(new Runnable() {
					@Override
					public void run() {
						// The toggle state is the line limit itself: 2 means collapsed, so it
						// expands to Integer.MAX_VALUE and the label flips to read less; any other
						// value collapses back to 2.
						if (textViewDescription.getMaxLines() == 2 ) {
							textViewDescription.setMaxLines(Integer.MAX_VALUE);
							buttonReadMore.setText(R.string.read_less);
						}
						else {
							textViewDescription.setMaxLines(2);
							buttonReadMore.setText(R.string.read_more);
						}
					}
				});

			}
		});


		buttonFollowers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Followers already loaded open at once; otherwise they are fetched first with the
				// progress overlay shown, and a failed fetch only hides the overlay.
				if (playlist.followers.length() > 0) {
					openFollowers();
				}
				else {
					setProgressEnabled(true);
					ListDataManager.getInstance().getFollowersByPlaylist(getActivity(), playlist, new ServiceCompletionHandler() {
						@Override
						public void onSuccess(String responseBody) {
							setProgressEnabled(false);
							openFollowers();
						}

						@Override
						public void onError(int errorCode, String errorMessage) {
							setProgressEnabled(false);
						}
					});
				}
			}
		});

		buttonMap = view.findViewById(R.id.buttonMap);
		buttonMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LLog.log(playlist.poiList);
				// Channel and address are cleared before navigating, and the bundle passes mode
				// "playlist" to the map destination.
				geoManager.currentChannel = null;
				geoManager.currentAddress = null;
				NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
				Bundle b = new Bundle();
				b.putString("mode","playlist");
				navController.navigate(R.id.map_navigation, b);
			}
		});


		buttonFollow = view.findViewById(R.id.button_star);
		buttonFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Users who are not logged in get an alert and no state changes.
				if (!UserManager.getInstance().logged()) {
					Alert.show(getActivity(), getString(R.string.PreLogin));
					return;
				}

				// Optimistic toggle: with 10 followers and not followed, follow becomes true and
				// the label shows 11 before the request is sent.
				boolean isFollowed = PlaylistApi.getInstance().playlist.follow;
				isFollowed = !isFollowed;
				final boolean requested = isFollowed;

				// refresh UI instantly
				PlaylistApi.getInstance().playlist.follow = isFollowed;
				follower_count += isFollowed ? 1 : -1;
				buttonFollowers.setText("" + follower_count);

				Integer channel_id = PlaylistApi.getInstance().playlist.playlistId;
				JSONObject params = new JSONObject();
				try {
					params.put("follow", isFollowed);
					PlaylistApi.getInstance().follow(getActivity(), String.valueOf(channel_id), params, new ServiceCompletionHandler() {
						@Override
						public void onSuccess(String responseBody) {
							// The button icon and label are redrawn only on success, then
							// suggested playlists are requested again.
							updateButtonFollow();
							ListDataManager.getInstance().getSuggestedPlaylists(getActivity(), 1);
						}

						@Override
						public void onError(int errorCode, String errorMessage) {
							// Rolls back with the captured requested value: a failed follow sets
							// follow to false and turns 11 back into 10, a failed unfollow does
							// the reverse.
							PlaylistApi.getInstance().playlist.follow = !requested;
							follower_count += requested ? -1 : 1;
							buttonFollowers.setText("" + follower_count);
							Alert.show(getActivity(), getString(R.string.somethingWrong));
						}
					});
				}
				catch (Exception e) {

				}
			}
		});

		buttonSort = view.findViewById(R.id.buttonSort);
		buttonSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				PopupMenu popup = new PopupMenu(getActivity(), v);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {

						// The current search text travels with every sort request, so re-sorting
						// keeps the query.
						String query = searchView.getQuery().toString();

						switch (item.getItemId()) {

							// Each menu item maps to an order string for getLoquis; the default
							// item sends an empty order, the same as the initial load.
							case R.id.sortDefault:
								getLoquis(query, "");
								break;

							case R.id.sortRecent_first:
								getLoquis(query, "recent_first");
								break;

							case R.id.sortRecent_last:
								getLoquis(query, "recent_last");
								break;

							case R.id.sortNearest:

								// Nearest order needs location permission; without it an alert
								// shows and no request is made.
								if (!MellerenManager.getInstance().checkPermissionLocation(getActivity())) {
									Alert.alertNoLocation(getActivity());
									return false;
								}

								getLoquis(query, "distance_asc");
								break;

							default:
								break;
						}
						return false;
					}
				});
				MenuInflater menuInflater = popup.getMenuInflater();
				menuInflater.inflate(R.menu.menu_sort, popup.getMenu());
				popup.show();
			}
		});


		buttonShare = view.findViewById(R.id.buttonShare);
		buttonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only public playlists are shared, as plain text with the title as subject and
				// the permalink as body; private ones show an alert instead.
				if (PlaylistApi.getInstance().playlist.isPublic) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, PlaylistApi.getInstance().playlist.title);
					sendIntent.putExtra(Intent.EXTRA_TEXT, PlaylistApi.getInstance().playlist.permalink());
					startActivity(Intent.createChooser(sendIntent, "Share Loquis"));
				}
				else {
					alertPrivatePlaylist();
				}
			}
		});

		searchView = view.findViewById(R.id.search);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				// Clearing the box restores the full list at once; any other edit waits for
				// submit.
				if (newText.equals("")) {
					poiList = (ArrayList<Poi>) PlaylistApi.getInstance().playlist.poiList.clone();
					// update list
					mAdapter = new PoiListAdapter(getActivity(), poiList, PlaylistFragment.this, recyclerView);
					mAdapter.notifyDataSetChanged();
					recyclerView.setAdapter(mAdapter);
				}
				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				MellerenManager.getInstance();
				if (query.equals("")) {
					poiList = (ArrayList<Poi>) PlaylistApi.getInstance().playlist.poiList.clone();
				}
				else {
					// Case-insensitive substring match on localized name or description; for the
					// query "Bridge" a poi named "Old bridge" is kept.
					poiList = new ArrayList<Poi>();
					for (Poi p : PlaylistApi.getInstance().playlist.poiList) {
						boolean nameOk = p.localized_name.toLowerCase().contains(query.toLowerCase());
						boolean descriptionOk = p.description.toLowerCase().contains(query.toLowerCase());

						if (nameOk || descriptionOk) {
							poiList.add(p);
						}
					}
				}
				mAdapter = new PoiListAdapter(getActivity(), poiList, PlaylistFragment.this, recyclerView);
				mAdapter.notifyDataSetChanged();
				recyclerView.setAdapter(mAdapter);

				return false;
			}
		});


		String playlist_author = PlaylistApi.getInstance().playlist.getAuthorName();
		buttonAuthor.setText(playlist_author);

		new DownloadImageTask(imageAuthor).execute(PlaylistApi.getInstance().playlist.userPicture140);
		buttonAuthor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The author profile opens only for a userId above 1, and any exception while
					// navigating is swallowed.
					if (PlaylistApi.getInstance().playlist.userId > 1) {
						geoManager.currentUserId = PlaylistApi.getInstance().playlist.userId;
						NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
						navController.navigate(R.id.profile_user_navigation);
					}
				}
				catch (Exception e) {

				}

			}
		});

		int playlist_user_id = PlaylistApi.getInstance().playlist.userId;

		updateButtonFollow();

		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setMotionEventSplittingEnabled(false);

		buttonShare.setVisibility(View.VISIBLE);

		// Removed again in onDestroyView; update only acts on notifications whose source is
		// geoManager.
		geoManager.addObserver(this);
		PlaylistApi.getInstance().playlist.addObserver(this);

		updateUI();
		// Initial load with empty query and empty order; the progress overlay is hidden once it
		// succeeds or fails.
		getLoquis("", "");
		collapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar);
	}

	/**
	 * Builds the request body from the playlist id, query, current GPS position and order, and
	 * asks ListDataManager to load the playlist's loquis; success goes to
	 * onPlaylistLoquisAvailable, failure only hides the progress overlay.
	 */
	void getLoquis(String query, String order) {

		JSONObject params = new JSONObject();
		try {
			params.put("playlist_id", playlist.playlistId);
			params.put("query", query);
			params.put("lat",  gpsManager.getLat());
			params.put("lon",  gpsManager.getLng());
			params.put("order",  order);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListDataManager.getInstance().getLoquisByPlaylist(getActivity(), playlist, params, new ServiceCompletionHandler() {
			@Override
			public void onSuccess(String responseBody) {

				onPlaylistLoquisAvailable();
			}
			@Override
			public void onError(int errorCode, String errorMessage) {

				setProgressEnabled(false);
			}
		});
	}


	/**
	 * Refreshes the working copy and the loquis count from the playlist after a load and hides the
	 * overlay with GONE, where setProgressEnabled uses INVISIBLE.
	 */
	void onPlaylistLoquisAvailable() {
		poiList = (ArrayList<Poi>) playlist.poiList.clone();
		buttonLoquis.setText(playlist.poi_count + " loquis");
		mAdapter = new PoiListAdapter(getActivity(), poiList, this, recyclerView);
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Cleared first so items added by others don't stay; the edit item appears only when
		// playlist.isMine() is true.
		menu.clear();
		if (playlist.isMine()) {
			inflater.inflate(R.menu.menu_edit, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case R.id.edit:
				// The result returns in onActivityResult under EDIT_PLAYLIST.
				startActivityForResult(new Intent(getActivity(), NewPlaylistActivity.class), EDIT_PLAYLIST);
				return true;
			default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reloads the loquis through PlaylistApi, recomputes poi_count from the reloaded list size,
	 * sorts it nearest first and redraws the header; errors are ignored.
	 */
	public void loadItems()
	{
		Playlist user_playlist = PlaylistApi.getInstance().playlist;
		String playlist_id_str = String.valueOf(user_playlist.playlistId);
		PlaylistApi.getInstance().listLoquis(getActivity(), playlist_id_str, new ServiceCompletionHandler() {
			@Override
			public void onSuccess(String responseBody) {

				poiList = (ArrayList<Poi>) PlaylistApi.getInstance().playlist.poiList.clone();
				PlaylistApi.getInstance().playlist.poi_count = poiList.size();
				sortByDistance();
				mAdapter = new PoiListAdapter(getActivity(), poiList, PlaylistFragment.this, recyclerView);
				updateUI();

			}
			@Override
			public void onError(int errorCode, String errorMessage) {

			}
		});
	}

	void alertPrivatePlaylist() {
		Alert.show(getActivity(), getString(R.string.PrivatePlaylist));
	}


	/**
	 * Icon and label follow the follow flag of the playlist held by PlaylistApi, not the local
	 * count.
	 */
	void updateButtonFollow() {
		if (PlaylistApi.getInstance().playlist.follow) {
			Drawable img = getResources().getDrawable( R.drawable.iscritto_24 );
			buttonFollow.setCompoundDrawablesWithIntrinsicBounds( null, img, null, null );
			buttonFollow.setText(R.string.Subscriber);
		}
		else {
			Drawable img = getResources().getDrawable( R.drawable.iscriviti_24 );
			buttonFollow.setCompoundDrawablesWithIntrinsicBounds( null, img, null, null );
			buttonFollow.setText(R.string.Subscribe);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Distances are recomputed from the current GPS fix before sorting ascending; for distances 5,
	 * 2 and 8 the order becomes 2, 5, 8, and equal distances keep their order because
	 * Collections.sort is stable.
	 */
	public void sortByDistance() {
		for (Poi el : poiList) {
			el.updateDistance(gpsManager.getLat(), gpsManager.getLng());
		}

		Collections.sort(poiList, new Comparator<Poi>()
		{
			@Override
			public int compare(Poi a, Poi b)
			{
				return a.distance < b.distance ? -1 : a.distance > b.distance ? 1 : 0;
			}
		});
		sortedByDistance = true;
	}

	@Override
	public void onDestroyView() {
		geoManager.deleteObserver(this);
		// playlist is null when onViewCreated returned early, so then only geoManager is
		// unregistered.
		if (playlist != null) {
			playlist.deleteObserver(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onStart() {
		super.onStart();
	}


	//observes
	public void update(Observable obj, Object arg) {
		if (obj == geoManager) {
			// Notifications are string keys: a reload puts the playlist's list itself in a new
			// adapter, while the start and available keys show and hide the progress overlay.
			if(arg.equals("playlistReloadDataRequired")) {
				poiList = playlist.poiList;
				mAdapter = new PoiListAdapter(getActivity(), poiList, PlaylistFragment.this, recyclerView);
				mAdapter.notifyDataSetChanged();
				recyclerView.setAdapter(mAdapter);
			}
			if(arg.equals("onDataAvailable")) {
				setProgressEnabled(false);
			}
			if(arg.equals("onDataStartRequest")) {
				setProgressEnabled(true);
			}
		}
	}

	public void setProgressEnabled(boolean value) {
		LLog.log("channel setProgressEnabled  " + value);
		// INVISIBLE keeps the overlay's layout space while it is hidden.
		int progressState = value ? View.VISIBLE : View.INVISIBLE;
		progress.setVisibility(progressState);
	}

	void openFollowers() {
		// The follower list is handed over through MellerenManager's currentUserList before
		// navigating.
		geoManager.currentUserList = playlist.followers;
		NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
		navController.navigate(R.id.fragmentUsers);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case EDIT_PLAYLIST:
				try {
					// A missing result intent or action throws into the catch, which still
					// refreshes; only the "playlistDeleted" action leaves the screen.
					Bundle res = data.getExtras();
					if(res.getString("action").equals("playlistDeleted")) {
						NavController navController = Navigation.findNavController(this.getActivity(), R.id.nav_host_fragment);
						navController.popBackStack();
					}
					else {
						updateUI();
						loadItems();
					}
				}
				catch (Exception ex)
				{
					try {
						updateUI();
						loadItems();
					}
					catch (Exception ex1) {

					}
				}

				break;

			default:
				break;
		}
	}


	void updateUI()
	{
		// Without a logo URL the bundled placeholder is shown instead of starting a download.
		if (playlist.logo() != null) {
			new DownloadImageTask(imageViewLogo).execute(playlist.logo());
		} else {
			imageViewLogo.setImageResource(R.drawable.placeholder_big);
		}

		textViewName.setText(playlist.title);
		buttonStatus.setText(playlist.isPublic ? R.string.Public : R.string.Private);

		// The link row appears only when the link is non-null and URLUtil accepts it as a URL; its
		// click handler opens it with ACTION_VIEW.
		if (playlist.link == null) {
			textViewLink.setVisibility(View.GONE);
		}
		else {
			if (!URLUtil.isValidUrl(playlist.link)){
				textViewLink.setVisibility(View.GONE);
			}
			else {
				textViewLink.setText(playlist.link);
				textViewLink.setVisibility(View.VISIBLE);
			}
		}

		buttonLoquis.setText(playlist.poi_count + " loquis");
		buttonFollowers.setText(""+follower_count);
		updateButtonFollow();
	}

	/**
	 * Plays the tapped poi, storing it and the adapter's list in MellerenManager and marking its
	 * origin as "tap".
	 */
	public void onPlayLoquisRequired(Poi poi, ArrayList<Poi> list, int index)
	{
		geoManager.currentPoi = poi;
		geoManager.currentPoiList = list;
		geoManager.currentPoi.origin = "tap";
		AudioPlayerView.player.setModel(poi);
	}

	/**
	 * Stores the fragment's own working list, not the list argument, before opening the poi
	 * screen.
	 */
	public void onShowLoquisRequired(Poi poi, ArrayList<Poi> list, int index) {
		geoManager.currentPoi = poi;
		geoManager.currentPoiList = poiList;
		geoManager.currentPoi.origin = "tap";
		NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
		navController.navigate(R.id.poi_navigation);
	}

	/**
	 * Delete requests from rows are accepted and ignored here.
	 */
	public void  onDeleteLoquisRequired(Poi poi) {
	}
}
