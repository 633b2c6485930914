/*
 * Shows one poi in detail and lets the user act on it. onCreateView resolves which poi to show;
 * onViewCreated then binds views, wires click handlers, loads the static map, fills the fields
 * through updateUI and starts two async loads, comments through CommentApi and nearby items
 * through ListDataManager. Other screens read state that this fragment writes into
 * MellerenManager, such as currentPoi, currentPoiList, currentUserId and currentChannel, before it
 * navigates or starts the editor. Most actions first check the network and the login, and comment
 * actions also require a premium channel to be purchased.
 */
package it.melleren.loquis.ui.poi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.UiSettings;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.melleren.loquis.PoiReportActivity;
import it.melleren.loquis.PreLoginActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.SocialShareReceiver;
import it.melleren.loquis.adapter.CommentAdapter;
import it.melleren.loquis.adapter.CommentListener;
import it.melleren.loquis.adapter.LoginListener;
import it.melleren.loquis.adapter.PlaylistListener;
import it.melleren.loquis.adapter.PoiAdapter;
import it.melleren.loquis.adapter.PoiListener;
import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.api.CommentApi;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.login.LoginFacebookManager;
import it.melleren.loquis.login.LoginGoogleManager;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.Comment;
import it.melleren.loquis.model.FileDataManager;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.ui.addloquis.NewLoquisActivity;
import it.melleren.loquis.ui.playlist.PopupPlaylistFragment;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for a single poi, covering media, author, channel, likes, links, sharing, nearby
 * items and comments. Most state is shared through the MellerenManager and GPSManager singletons.
 */
public class PoiFragment extends Fragment implements PlaylistListener, LoginListener, ActionBottomSheetDialog.ItemClickListener, PoiListener, CommentListener {

    Poi poi;
    String origin;
    String destination;
    /**
     * Request code passed to startActivityForResult when the editor opens; onActivityResult
     * matches on it to reload the edited poi.
     */
    private static final int EDITPOI = 41;

    private final MellerenManager geoManager = MellerenManager.getInstance();
    private final GPSManager gpsManager = GPSManager.getInstance();
    private PopupPlaylistFragment popupPlaylistFragment;
    private RelativeLayout progress;
    private UiSettings uiSettings;
    private TextView buttonAuthor;
    private ImageView imageAuthor;
    private TextView buttonChannel;
    private ImageView imageViewLoquis;
    private ImageButton buttonPlay;
    private ImageButton buttonNavigation;
    private TextView buttonKm;
    private TextView buttonLikes;
    private AppCompatButton buttonLike;
    private TextView textViewStatus;
    private TextView textViewDisclaimer;
    private TextView textViewName;
    private TextView textDescription;
    private TextView textViewLink;
    private ImageView imageViewLogo;
    private AppCompatButton buttonAdd;
    private TextView buttonReadMore;
    private AppCompatButton buttonReport;
    private AppCompatButton buttonShare;
    /**
     * Like count shown on screen. It is read from the poi's "likes" field once, then changed
     * locally by doLike before the server answers, so it can differ from the server value until
     * the next load.
     */
    private int likes;
    private RecyclerView recyclerViewNearLoquis;
    private RecyclerView recyclerViewComments;
    private PoiAdapter loquisNearAdapter;
    private CommentAdapter commentsAdapter;
    /**
     * After the area request succeeds, this holds the same list object as
     * ListDataManager.similaritiesList, not a copy.
     */
    private ArrayList<Poi> loquisList = new ArrayList<>();
    /**
     * Flattened comment list: each top-level comment is followed directly by its replies, in the
     * order loadComments reads them. The adapter and resizeCommentList both count rows from this
     * list.
     */
    private ArrayList<Comment> commentList = new ArrayList<>();
    private ImageButton buttonMore;
    TextView seeallNearLoquis;
    TextView seeallComments;
    AppCompatButton buttonWrite;
    RelativeLayout layoutNearLoquis;
    RelativeLayout layoutComments;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {


        View root = inflater.inflate(R.layout.fragment_poi, container, false);

        // A poi passed in directly takes precedence. Otherwise the one stored in MellerenManager
        // is used, and with neither the screen pops itself off the back stack.
        if (poi == null) {
            // geoManager.currentPoi is set by whichever screen navigated here, for example
            // onShowLoquisRequired in this same class.
            poi = geoManager.currentPoi;
            if (poi == null) {
                try {
                    // Popping can throw if the activity has no navigation host; the exception is
                    // ignored. onViewCreated still runs, so the later setup must cope with a null
                    // poi.
                    Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
                } catch (Exception e) {}
            }
        }

        return root;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
        // The order of steps matters: setupView must find the views before setupListeners attaches
        // handlers to them, and likes must be read before updateUI, because updateUI calls setLike
        // to show that number. If poi is null, setupMapView throws, and the catch at the end
        // silently skips all later setup.
        setHasOptionsMenu(true);

        setupView(view);
        setupListeners();
        setupMapView();

        likes = poi.data.optInt("likes");

        updateUI();

        loadComments();

        // Loads items around this poi. The handler runs later, so it uses the fragment fields and
        // the ListDataManager singleton rather than values captured at this point.
        ListDataManager.getInstance().getLoquisArea(getActivity(), poi, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
                loquisList = ListDataManager.getInstance().similaritiesList;
                // A play queue that is already set is kept. The nearby list only becomes the queue
                // when no other screen has set one.
                if (geoManager.currentPoiList == null) geoManager.currentPoiList = loquisList;
                setNearLoquisAdapter();
            }

            @Override
            public void onError(int code, String description) {
            }
        });
        } catch (Exception e) {}
    }

    /**
     * Sets the comment container to a fixed height in dp, because the list sits inside the layout
     * at a fixed size. It runs on the UI thread because it can be called from a network callback.
     * Any failure, for example a null adapter, is logged and the height is left as it was.
     */
    void resizeCommentList() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layoutComments.getLayoutParams();
                    // Takes the smaller of the adapter's collapsed row limit and the real comment
                    // count, so collapsed mode never reserves rows that do not exist.
                    int count = commentsAdapter.collapsedModeItemCount < commentList.size() ? commentsAdapter.collapsedModeItemCount : commentList.size();
                    int itemCount = commentsAdapter.collapsedMode ? count : commentList.size();
                    // Each row is counted as 112 dp, with 130 dp added for the header and button.
                    // For example, with a collapsed limit of 3 and 5 comments, collapsed mode
                    // gives 3*112+130 = 466 dp and expanded mode gives 5*112+130 = 690 dp; the
                    // next line converts that value to pixels.
                    int height = (itemCount * 112) + 130;
                    height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
                    layoutParams.height = height;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutComments.setLayoutParams(layoutParams);
                    layoutComments.requestLayout();
                } catch (Exception e) {
                    LLog.log(e.getLocalizedMessage());
                }
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items added by the activity or earlier fragments, so this screen shows only
        // the edit item, and only when the poi belongs to the user. If poi is null the exception
        // is swallowed and the menu stays empty.
        menu.clear();
        try {
            if (poi.isMine()) inflater.inflate(R.menu.menu_edit, menu);
        } catch (Exception e) {}
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        // Before the editor opens, its shared inputs are prepared: the social draft is cleared,
        // the poi is set as both current and edited, and the current list is cleared. The editor
        // returns through onActivityResult with EDITPOI.
        if (itemId == R.id.edit) {
            SocialPoi.instance = null;
            geoManager.currentPoi = poi;
            geoManager.editPoi = poi;
            geoManager.currentPoiList = null;
            Intent intent = new Intent(getActivity(), NewLoquisActivity.class);
            startActivityForResult(intent, EDITPOI);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void setupView(View v) {

        progress = v.findViewById(R.id.layoutProgress);
        imageViewLogo = v.findViewById(R.id.photo);
        imageViewLoquis = v.findViewById(R.id.imageLoquis);
        textViewName = v.findViewById(R.id.name);
        textViewStatus = v.findViewById(R.id.status);
        buttonReadMore = v.findViewById(R.id.buttonReadMore);
        buttonLike = v.findViewById(R.id.buttonLike);
        buttonAuthor = v.findViewById(R.id.buttonAuthor);
        imageAuthor = v.findViewById(R.id.imageAuthor);
        buttonKm = v.findViewById(R.id.buttonKm);
        buttonNavigation = v.findViewById(R.id.buttonDirection);
        buttonChannel = v.findViewById(R.id.buttonChannel);
        buttonLikes = v.findViewById(R.id.buttonLikes);
        buttonPlay = v.findViewById(R.id.buttonPlay);
        textViewLink = v.findViewById(R.id.link);
        buttonAdd = v.findViewById(R.id.buttonAdd);

        textDescription = v.findViewById(R.id.description);
        buttonReport = v.findViewById(R.id.buttonReport);
        buttonShare = v.findViewById(R.id.buttonShare);
        textViewDisclaimer = v.findViewById(R.id.disclaimerView);

        // trend loquis
        recyclerViewNearLoquis = v.findViewById(R.id.recycle_view_trend);
        layoutNearLoquis = v.findViewById(R.id.layout_trend);
        seeallNearLoquis = v.findViewById(R.id.seeallTrend);
        seeallNearLoquis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        buttonMore = v.findViewById(R.id.buttonMore);

        // The line count is only known after the text has been laid out, so the check is posted to
        // run after layout. Text with three lines or fewer hides the Read more button; longer text
        // is clamped to three lines.
        textDescription.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = textDescription.getLineCount();
                if (lineCount < 4) {
                    buttonReadMore.setVisibility(View.GONE);
                } else {
                    textDescription.setMaxLines(3);
                }
            }
        });

        buttonReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                textDescription.post(new Runnable() {
                    @Override
                    public void run() {
                        // The current max-lines value is used as the collapse state: 3 means
                        // collapsed, so the click expands to Integer.MAX_VALUE and switches the
                        // label to read less. Any other value collapses back to 3.
                        int lineCount = textDescription.getMaxLines();
                        // 3 max lines means the description is collapsed
                        if (lineCount == 3) {
                            buttonReadMore.setText(R.string.read_less);
                            textDescription.setMaxLines(Integer.MAX_VALUE);
                        } else {
                            buttonReadMore.setText(R.string.read_more);
                            textDescription.setMaxLines(3);
                        }
                    }
                });
            }
        });

        // COMMENTS

        buttonWrite = v.findViewById(R.id.buttonWrite);
        // A null host comment makes the new comment top-level rather than a reply.
        buttonWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeComment(null);
            }
        });

        recyclerViewComments = v.findViewById(R.id.recycle_view_comments);
        layoutComments = v.findViewById(R.id.layout_comments);
        seeallComments = v.findViewById(R.id.seeallComments);

        seeallComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The adapter exists only after the first successful comment load, so taps before
                // that do nothing.
                if (commentsAdapter == null) return;

                commentsAdapter.toggleCollapseMode();
                // After the toggle, a collapsed list offers "read more" and an expanded one offers
                // "read less". The container is then resized to match the new number of rows.
                final int messageID = commentsAdapter.collapsedMode ? R.string.read_more : R.string.read_less;
                seeallComments.setText(messageID);

                resizeCommentList();
            }
        });
    }


    /**
     * Fills every field from the poi. A single try covers the whole body, so the first exception,
     * for example from a null poi, a date shorter than ten characters or a null description,
     * leaves the remaining fields unset without any message.
     */
    void updateUI() {

        try {

            textViewName.setText(poi.localized_name);

        buttonChannel.setText(poi.getChannelName());

        showPhoto();

        // The distance is recomputed from the current GPS position each time the UI refreshes,
        // rather than taken from a stored value.
        poi.updateDistance(gpsManager.getLat(), gpsManager.getLng());
        String distance = poi.formattedDistance();

        buttonKm.setText(distance);

        buttonAuthor.setText(poi.author);
        new DownloadImageTask(imageAuthor).execute(poi.photoAuthor);

            // The status line starts hidden. An end date shows either an expired or an expires
            // label, and a pending publication then overwrites that text, so the publish notice
            // wins when both apply. substring(0, 10) keeps the first ten characters of the date
            // string.
            textViewStatus.setVisibility(View.GONE);

            if (poi.getDateEnd() != null) {
                if (poi.isExpired()) {
                    String status = getActivity().getString(R.string.ExpiredOn) + " " + poi.date_end.substring(0, 10);
                    textViewStatus.setText(status);
                }
                if (!poi.isExpired()) {
                    String status = getActivity().getString(R.string.ExpiresOn) + " " + poi.date_end.substring(0, 10);
                    textViewStatus.setText(status);
                }
                textViewStatus.setVisibility(View.VISIBLE);
            }

            if (poi.isToBePublished()) {
                textViewStatus.setVisibility(View.VISIBLE);
                String status = getActivity().getString(R.string.ToBePublished) + " " + poi.date_start.substring(0, 10);
                textViewStatus.setText(status);
            }

            textDescription.setText(Html.fromHtml(poi.description, Html.FROM_HTML_MODE_LEGACY));

        // A link that is missing or not a valid URL hides the row entirely with GONE, so it takes
        // no space.
        if (poi.link != null && URLUtil.isValidUrl(poi.link)) {
            textViewLink.setVisibility(View.VISIBLE);
            textViewLink.setText(poi.link);
        } else {
            textViewLink.setVisibility(View.GONE);
        }

        // Authors with a userId above 1 get the label color. openProfile uses the same threshold,
        // so only these authors lead to a profile.
        if (poi.userId > 1) {
            buttonAuthor.setTextColor(getResources().getColor(R.color.colorLabel));
        }

        setLike();

            String disclaimer = poi.getChannelDisclaimer();
            if (disclaimer != null && disclaimer.length() > 0) {
                textViewDisclaimer.setVisibility(View.VISIBLE);
                textViewDisclaimer.setText(disclaimer);
            } else {
                // INVISIBLE keeps the disclaimer's space in the layout, unlike the link row, which
                // uses GONE.
                textViewDisclaimer.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {}
    }

    void openLikers() {
        try {
            // The user-list screen reads its users from currentUserList, so that field must be set
            // before navigating.
            geoManager.currentUserList = poi.likers;
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.userListFragment);
        } catch (Exception e) {
            LLog.log("like " + e.getMessage());
        }
    }

    void openNavigator() {
        try {

            // If no user location is known, getLatitude throws on null, the catch swallows it and
            // nothing opens.
            Location locUser = gpsManager.lastUserLocation;

            // Locale.ROOT keeps a dot as the decimal separator, whatever the device locale, so the
            // coordinates stay valid inside the URL. Seven decimals are kept.
            String latUser = String.format(Locale.ROOT,"%.7f", locUser.getLatitude());
            String lngUser = String.format(Locale.ROOT,"%.7f", locUser.getLongitude());

            float poiLat = poi.lat;
            float poiLng = poi.lng;

            String latPoi = String.format(Locale.ROOT,"%.7f", poiLat);
            String lngPoi = String.format(Locale.ROOT,"%.7f", poiLng);

            origin = String.format("%s,%s", latUser, lngUser);
            destination = String.format("%s,%s", latPoi, lngPoi);

            // The last known speed picks the travel mode: 10 km/h or less gives walking, anything
            // above gives driving.
            String travelMode = gpsManager.kmh <= 10 ? "walking" : "driving";

            String uri = "https://www.google.com/maps/dir/?api=1&origin=" + origin + "&destination=" + destination + "&travelmode=" + travelMode;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);

        } catch (Exception e) {}
    }

    void setLike() {

        // When the poi is liked but the stored count is 0, at least 1 is shown so the count
        // matches the filled heart.
        if (likes == 0 && poi.liked()) likes = 1;

        buttonLikes.setText(likes +"");

        final boolean liked = poi.liked();

        // The filled or outlined heart follows poi.liked(), which doLike updates only after the
        // server confirms.
        Drawable drawable = getResources().getDrawable(liked ? R.drawable.baseline_favorite_black_24 : R.drawable.baseline_favorite_border_black_24);

        buttonLike.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

    }

    private boolean checkPermission(){
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == (PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Flips the like state. The count changes at once, before the request finishes, but the heart
     * only changes after success, when the new state is written into poi.data. For example, 4
     * likes on an unliked poi shows 5 right away, and an error brings the counter back to 4.
     */
    void doLike() {
        String poiId = poi.poiId;
        final boolean liked = !poi.liked(); // toggle liked

        likes += liked ? 1 : -1;

        final JSONObject body = new JSONObject();
        try {
            body.put("like", liked);
        } catch (JSONException e) {}

        LoquisApi.getInstance().like(getActivity(), poiId, body, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {

                try {

                poi.data.put("like", liked);
                setLike();

                // After a successful like, page 1 of the user's liked items is reloaded with no
                // callback, so other screens see the change.
                ListDataManager.getInstance().getYourLikesItems(getActivity(), 1, null);

                } catch (JSONException e) {}
            }

            @Override
            public void onError(int code, String description) {
                // Reverses the earlier change by subtracting the same amount that was added.
                likes -= liked ? 1 : -1;
            }
        });
    }

    /**
     * Logs an analytics prompt event with the device id, the user id when logged in, and the poi
     * id, then shows a like dialog. Confirming runs doLike and logs a second event with the same
     * parameters.
     */
    void alertLike() {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        UserManager userManager = UserManager.getInstance();
        params.putString("device_id", userManager.vendorId());
        if (userManager.logged()) params.putString("user_id", String.valueOf(userManager.userId()));
        params.putString("poi_id", poi.poiId);
        mFirebaseAnalytics.logEvent("likePrompt", params);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(getString(R.string.like_dialog_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.like_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doLike();
                                mFirebaseAnalytics.logEvent("likeFromPrompt", params);
                            }
                        });
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.like_dialog_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
        alertDialog.show();

        // The dialog closes itself after 10000 ms if the user has not answered. The dismiss
        // listener removes the pending close, so a dialog the user already dismissed is not
        // touched again.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                } catch (final Exception e) {}
            }
        };

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });

        handler.postDelayed(runnable, 10000);
    }

    void showPhoto() {
        // A locally stored copy under the channel's folder, named by the poi's "picture_hd" field,
        // is used when one exists; otherwise the image is downloaded from poi.photoUrl().
        String filename = poi.data.optString("picture_hd");
        Uri uri = FileDataManager.getInstance().getLocalUrl("channels", String.valueOf(poi.channelId), filename);

        if (uri != null) {
            imageViewLoquis.setImageURI(uri);
        } else {
            new DownloadImageTask(imageViewLoquis).execute(poi.photoUrl());
        }
    }

    /**
     * Adds the playlist picker as a child fragment in fragment_container_view, with this fragment
     * as its listener. onPlaylistClicked removes it again.
     */
    void showPlaylists() {
        FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        popupPlaylistFragment = new PopupPlaylistFragment();
        popupPlaylistFragment.playlistListener = this;
        mFragmentTransaction.add(R.id.fragment_container_view, popupPlaylistFragment);
        mFragmentTransaction.commit();
    }

    @Override
    public void onPlaylistClicked(Playlist playlist) {

        // The picker is removed first. A failed removal is only logged, and the add request is
        // still sent.
        try {
        FragmentManager mFragmentManager = getChildFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.remove(popupPlaylistFragment).commit();
        } catch (Exception e) {LLog.log(e.getLocalizedMessage());}

        String playlistId = String.valueOf(playlist.playlistId);

        JSONObject jsonBody = new JSONObject();
        try {

            progress.setVisibility(View.VISIBLE);

            // The server expects loquis_id as a number, so the poi id string is parsed as an
            // integer. A successful add reloads page 1 of the user's own playlists with no
            // callback.
            jsonBody.put("loquis_id", Integer.valueOf(poi.poiId));
            PlaylistApi.getInstance().add(getActivity(), playlistId, jsonBody, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String result) {
                    progress.setVisibility(View.GONE);
                    Alert.show(getActivity(), getString(R.string.Success));
                    PlaylistApi.getInstance().list(getActivity(), "mine", 1, null);
                }

                @Override
                public void onError(int result, String description) {
                    progress.setVisibility(View.GONE);
                    Alert.show(getActivity(), getString(R.string.somethingWrong) + "\n(" + description + ")");
                }
            });
        } catch (Exception e) {}

    }

    public void setProgressEnabled(final boolean enabled) {

        LLog.log("channel setProgressEnabled  " + enabled);

        // Hides the progress layer with INVISIBLE, unlike the playlist and loadPoi paths, which
        // use GONE.
        int enabledInt = enabled ? View.VISIBLE : View.INVISIBLE;
        progress.setVisibility(enabledInt);
    }

    void setupMapView() {
        // The setting loquis.staticmap.url points the map image at a stand-in for runs and tests.
        String url = System.getProperty("loquis.staticmap.url", "https://maps.staticmaps.example") + "/static?loquis_id=" + poi.poiId + "&zoom=11&lat=" + poi.lat + "&lon=" + poi.lng + "&w=300&h=300";
        new DownloadImageTask(imageViewLogo).execute(url);
    }

    void showLoginUI() {
        Intent i = new Intent(getActivity(), PreLoginActivity.class);
        Bundle bundle = new Bundle();
        // The "presented" extra is set to true for the pre-login screen.
        bundle.putBoolean("presented", true);
        i.putExtras(bundle);
        startActivity(i);
    }

    void setupListeners() {

        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The like button checks the network before the login; the add-to-playlist button
                // checks them in the opposite order.
                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                    return;
                }
                if (!UserManager.getInstance().logged()) {
                    showLoginUI();
                    return;
                } else doLike();
            }
        });

        buttonAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile();
            }
        });

        imageAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile();
            }
        });

        buttonKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNavigator();
            }
        });

        imageViewLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNavigator();
            }
        });

        buttonChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannel();
            }
        });

        buttonLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                // Likers already held on the poi are shown at once. Otherwise they are fetched
                // first, with the progress layer shown until the request finishes, and the list
                // opens only on success.
                if (poi.likers.length() > 0) openLikers();
                else {
                    setProgressEnabled(true);
                    ListDataManager.getInstance().getLikersByLoquis(getActivity(), poi, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String result) {
                            setProgressEnabled(false);
                            openLikers();
                        }

                        @Override
                        public void onError(int code, String description) {
                            setProgressEnabled(false);
                        }
                    });
                }
            }
        });

        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioPlayerView.player.setModel(poi);
            }
        });

        textViewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                try {
                    String url = poi.link;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {}
            }
        });

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!UserManager.getInstance().logged()) {
                    showLoginUI();
                    return;
                }

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                showPlaylists();
            }
        });

        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                if (!UserManager.getInstance().logged()) {
                    showLoginUI();
                    return;
                }
                Intent intent = new Intent(getActivity(), PoiReportActivity.class);
                startActivity(intent);
            }
        });

        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, poi.localized_name);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, poi.permalink());
                    startActivity(Intent.createChooser(sendIntent, "Share Loquis"));
                } catch (Exception e) {}

            }
        });

        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ActionBottomSheetDialog actionBottomSheetDialog = ActionBottomSheetDialog.newInstance();
                actionBottomSheetDialog.mListener = PoiFragment.this;
                actionBottomSheetDialog.show(PoiFragment.this.getChildFragmentManager(), "ActionBottomDialog");

            }
        });

        // The poi is only loaded into the shared player when the player is hidden, so opening this
        // screen does not replace audio that is already showing.
        if (!AudioPlayerView.player.isVisible()) {
            AudioPlayerView.player.setModel(poi);
        }
    }

    void openProfile() {
        if (!geoManager.isNetworkAvailable()) {
            Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
            return;
        }

        // Only authors with a userId above 1 lead to a profile. The profile screen reads its user
        // from currentUserId, so that field is set before navigating.
        if (poi.userId > 1) {
            geoManager.currentUserId = poi.userId;
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.profile_user_navigation);
        }
    }

    @Override
    public void onLoggedIn() {
        final String title = getString(R.string.LoginOk);
        Alert.show(getActivity(), title);
    }

    @Override
    public void onGoogleLoginRequired() {

        LoginGoogleManager.initialize(getActivity());
        LoginGoogleManager.getInstance().login(getActivity());
    }

    @Override
    public void onGoogleLoginSuccess() {
        setProgressEnabled(false);
        MellerenManager.getInstance().onLoggedIn();
        onLoggedIn();


        // Logs a "newLogin" analytics event with provider google, the device id, and the user id
        // when login succeeded.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        UserManager userManager = UserManager.getInstance();
        params.putString("device_id", userManager.vendorId());
        if (userManager.logged()) params.putString("user_id", String.valueOf(userManager.userId()));
        params.putString("provider", "google");
        mFirebaseAnalytics.logEvent("newLogin", params);
    }

    @Override
    public void onGoogleLoginCancel() {
        setProgressEnabled(false);
    }

    @Override
    public void onGoogleLoginError(@NonNull ApiException e) {
        setProgressEnabled(false);
        final String message = "Google Login error:" + e.getLocalizedMessage();
        Alert.show(getActivity(), message);
    }

    @Override
    public void onFacebookLoginRequired() {

        LoginFacebookManager.initialize(getActivity());
        // The Facebook manager calls back through this fragment's login callbacks; the progress
        // layer stays on until success, cancel or error turns it off.
        LoginFacebookManager.getInstance().loginListener = this;
        LoginFacebookManager.getInstance().login(getActivity());
        setProgressEnabled(true);
    }

    @Override
    public void onFacebookLoginSuccess() {
        setProgressEnabled(false);
        MellerenManager.getInstance().onLoggedIn();
        onLoggedIn();
    }

    @Override
    public void onFacebookLoginCancel() {
        setProgressEnabled(false);
    }

    @Override
    public void onFacebookLoginError(FacebookException e) {
        setProgressEnabled(false);
        final String message = "Facebook Login error:" + e.getLocalizedMessage();
        Alert.show(getActivity(), message);
    }

    /**
     * Fetches a poi by id. currentPoi is cleared first, so other screens never see the old poi
     * while the request is running. A successful "ok" response stores the new poi with its origin
     * and refreshes the UI. A response whose status is not "ok" only hides the progress layer, and
     * a parse failure or request error shows the not-found alert.
     */
    void loadPoi(String poiId, final String origin) {

        geoManager.currentPoi = null;

        LoquisApi.getInstance().get(getActivity(), poiId, true, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {

                progress.setVisibility(View.GONE);

                JSONObject root;
                try {
                    root = new JSONObject(result);
                    if (root.optString("status").equals("ok")) {

                        JSONObject obj = root.optJSONObject("result");

                        Poi p = new Poi(obj);

                        geoManager.currentPoi = p;
                        geoManager.currentPoi.origin = origin;

                        updateUI();
                    }
                } catch (JSONException e) {
                    Alert.alert(getActivity(), getString(R.string.LoquisNotFound));
                }
            }

            @Override
            public void onError(int code, String description) {
                progress.setVisibility(View.GONE);
                Alert.alert(getActivity(), getString(R.string.LoquisNotFound));
            }
        });

    }

    @Override
    public void onItemClick(int itemId) {
        switch (itemId) {
            case R.id.itemReport:

                // Unlike buttonReport, this menu path checks only the network, not the login,
                // before opening the report screen.
                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                    return;
                }
                Intent i = new Intent(getActivity(), PoiReportActivity.class);
                startActivity(i);
                break;
            case R.id.itemShare:

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                try {
                    Intent receiver = new Intent(getActivity(), SocialShareReceiver.class);
                    // The broadcast PendingIntent lets the chooser tell SocialShareReceiver which
                    // target was picked. That three-argument chooser needs API 22 (LOLLIPOP_MR1),
                    // so older systems get a titled chooser without the callback.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, poi.localized_name);

                    // Without a permalink nothing is shared and no chooser opens.
                    if (poi.permalink() != null) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, poi.permalink());

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            startActivity(Intent.createChooser(sendIntent, null, pendingIntent.getIntentSender()));
                        } else {
                            startActivity(Intent.createChooser(sendIntent, "Share Loquis"));
                        }
                    }
                } catch (Exception e) {
                }
                break;
        }
    }


    // LOQUIS NEAR

    public void setCommentsAdapter() {

        // A new adapter is built on each comment load and is given the recycler view and vertical
        // orientation. The poi is set on it so it can read poi details.
        commentsAdapter = new CommentAdapter(getActivity(), commentList,this, recyclerViewComments,RecyclerView.VERTICAL);
        commentsAdapter.loquis = poi;
    }

    public void setNearLoquisAdapter() {

        loquisNearAdapter = new PoiAdapter(getActivity(), loquisList,this, recyclerViewNearLoquis, RecyclerView.HORIZONTAL);

        // Nearby items scroll horizontally in a linear layout. A new adapter replaces the old one
        // each time the area request succeeds.
        recyclerViewNearLoquis.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerViewNearLoquis.setLayoutManager(layoutManager);

        recyclerViewNearLoquis.setAdapter(loquisNearAdapter);
    }

    @Override
    public void onPlayLoquisRequired(Poi poi, ArrayList<Poi> loquisList, int ix) {

        // The tapped poi and its list become the shared current item and queue before the player
        // switches to it.
        geoManager.currentPoi = poi;
        geoManager.currentPoiList = loquisList;

        AudioPlayerView.player.setModel(poi);
    }

    @Override
    public void onShowLoquisRequired(Poi poi, ArrayList<Poi> loquisList, int ix) {

        geoManager.currentPoi = poi;
        geoManager.currentPoiList = loquisList;

        // The new detail screen has no poi passed in, so its onCreateView picks up the currentPoi
        // set just above.
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.poi_navigation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case EDITPOI: // post or edit completed
                try {
                    // The poi is taken from MellerenManager whatever the resultCode. Nothing is
                    // refreshed only when the editor left currentPoi null.
                    if (geoManager.currentPoi != null) {
                        poi = geoManager.currentPoi;
                        updateUI();
                    }
                } catch (Exception e) {}
                break;
        }
    }

    // COMMENTS


    void insertComment(Comment hostComment, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("message", message);
            // in_reply_of is added only for replies, carrying the host comment's id; top-level
            // comments send only the message.
            if (hostComment != null) body.put("in_reply_of", hostComment.commentId);
        } catch (Exception e) {}

        CommentApi.getInstance().write(getActivity(), poi.poiId, body, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
                // A successful post reloads the whole comment list rather than inserting the one
                // new comment locally.
                loadComments();
            }

            @Override
            public void onError(int code, String description) {
                Alert.show(getActivity(), getString(R.string.somethingWrong) + "\n(" + description + ")");
            }
        });
    }

    /**
     * Opens a dialog for a new comment or a reply. A user who is not logged in is sent to the
     * login screen, and a premium channel that has not been bought shows the purchase prompt
     * instead.
     */
    void writeComment(Comment hostComment) {

        if (!UserManager.getInstance().logged()) {

            showLoginUI();
            return;
        }

        if (poi.channel_premium && !poi.channel_purchased) {
            alertBuy();
            return;
        }

        final AlertDialog dialogBuilder = new AlertDialog.Builder(getActivity()).create();

        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_comment, null);

        final EditText editText = dialogView.findViewById(R.id.editText);
        final AppCompatButton buttonSubmit = dialogView.findViewById(R.id.buttonSubmit);
        final AppCompatButton buttonCancel = dialogView.findViewById(R.id.buttonCancel);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Focus on the text field forces the soft keyboard to show for the dialog
                    // window.
                    dialogBuilder.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialogBuilder.dismiss();
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog closes right after the request is sent, without waiting for the
                // response. The list refresh or error alert comes later from insertComment.
                final String message = editText.getText().toString();
                insertComment(hostComment, message);

                dialogBuilder.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);
        dialogBuilder.show();

        // Focus is requested after show, so the focus listener above opens the keyboard together
        // with the dialog.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

    }

    @Override
    public void onCommentReplyRequired(Comment comment) {
        writeComment(comment);
    }

    @Override
    public boolean onCommentLikeRequired(Comment comment) {
        boolean liked = likeComment(comment);
        return liked;
    }

    @Override
    public void onCommentReportRequired(Comment comment) {
        reportComment(comment);
    }

    @Override
    public void onCommentDeleteRequired(Comment comment) {
        deleteComment(comment);
    }

    void loadComments() {

        // Only page 1 of the comments is fetched. The list is cleared before parsing, so if the
        // response has no "comments" array, the exception is swallowed and the old rows are gone
        // while the old adapter stays.
        CommentApi.getInstance().list(getActivity(), poi.poiId, 1, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {

                try {

                    commentList.clear();

                    JSONObject obj = new JSONObject(result);
                    JSONArray comments = obj.getJSONArray("comments");
                    for (int i=0; i<comments.length(); i++) {
                        JSONObject commentObj = comments.getJSONObject(i);
                        Comment comment = new Comment(commentObj);
                        commentList.add(comment);
                        // Replies are added right after their parent, which gives the flattened
                        // parent-then-replies order that the adapter and the height calculation
                        // count.
                        commentList.addAll(comment.replyList);
                    }

                    setCommentsAdapter();

                    resizeCommentList();

                } catch (Exception e) {}
            }

            @Override
            public void onError(int code, String description) {

            }
        });
    }

    /**
     * Sends the opposite of the comment's current liked flag. It returns false only when the login
     * or purchase gate stops it, and true as soon as the request is sent. The response is ignored,
     * so the boolean tells the adapter that a request was made, not that it succeeded.
     */
    boolean likeComment(Comment comment) {

        if (!UserManager.getInstance().logged()) {

            showLoginUI();
            return false;
        }

        if (poi.channel_premium && !poi.channel_purchased) {
            alertBuy();
            return false;
        }

        JSONObject body = new JSONObject();

        try {
            body.put("like", !comment.liked);
        } catch (Exception e) {}

        CommentApi.getInstance().like(getActivity(), poi.poiId, comment.commentId, body, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(int code, String description) {
            }
        });

        return true;
    }

    /**
     * Asks for confirmation, then reports the comment with a null body and reloads the list when
     * the report succeeds. Touches outside the dialog do not close it, so the user must choose OK
     * or Cancel.
     */
    void reportComment(Comment comment) {

        if (!UserManager.getInstance().logged()) {

            showLoginUI();
            return;
        }

        if (poi.channel_premium && !poi.channel_purchased) {
            alertBuy();
            return;
        }

        final Context c = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(c.getString(R.string.LOQUIS));
        builder.setMessage(c.getString(R.string.ConfirmCommentReporting));
        builder.setPositiveButton(
                R.string.Ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        JSONObject body = new JSONObject();

                        CommentApi.getInstance().report(getActivity(), poi.poiId, comment.commentId, null, new ServiceCompletionHandler() {
                            @Override
                            public void onSuccess(String result) {

                                loadComments();
                            }

                            @Override
                            public void onError(int code, String description) {
                            }
                        });
                    }
                });

        builder.setNegativeButton(
                R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing
                    }
                });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same gates and dialog flow as reportComment, but with the cannot-undo warning. A confirmed
     * delete reloads the comment list on success, and failures are ignored.
     */
    void deleteComment(Comment comment) {

        if (!UserManager.getInstance().logged()) {

            showLoginUI();
            return;
        }

        if (poi.channel_premium && !poi.channel_purchased) {
            alertBuy();
            return;
        }

        final Context c = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(c.getString(R.string.LOQUIS));
        builder.setMessage(c.getString(R.string.WarningCannotUndo));
        builder.setPositiveButton(
                R.string.Ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        JSONObject body = new JSONObject();

                        CommentApi.getInstance().delete(getActivity(), poi.poiId, comment.commentId, null, new ServiceCompletionHandler() {
                            @Override
                            public void onSuccess(String result) {

                                loadComments();
                            }

                            @Override
                            public void onError(int code, String description) {
                            }
                        });
                    }
                });

        builder.setNegativeButton(
                R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing
                    }
                });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shown when a premium channel has not been bought. OK opens the channel screen through
     * openChannel; Later only closes the dialog.
     */
    void alertBuy() {

        final Context c = getActivity();
        final AlertDialog alertDialog = new AlertDialog.Builder(c).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(c.getString(R.string.purchaseChannel));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, c.getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openChannel();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, c.getString(R.string.Later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    void openChannel() {

        if (!geoManager.isNetworkAvailable()) {
            Alert.alert(getActivity(), getString(R.string.FeatureNotAvailableOffline));
            return;
        }

        // Loads the channel, stores it in currentChannel and then navigates, because the channel
        // screen reads that field. A status other than "ok" or a request error leaves the user on
        // this screen.
        ChannelApi.getInstance().get(getActivity(), String.valueOf(poi.channelId), false, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {

                JSONObject root;
                try {
                    root = new JSONObject(result);
                    if (root.optString("status").equals("ok")) {

                        JSONObject obj = root.optJSONObject("result");

                        Channel channel = new Channel(obj);

                        MellerenManager.getInstance().currentChannel = channel;

                        if (MellerenManager.getInstance().currentChannel != null) {

                            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.channel_navigation);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String description) {
            }
        });
    }

    void setMarker() {
    }


    @Override
    public void onDeleteLoquisRequired(Poi poi) {

    }

    @Override
    public void onLoggedOut() {

    }

    @Override
    public void onSkipLogin() {

    }

}
