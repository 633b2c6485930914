/*
 * Drives the channel detail screen: it takes the channel from the shared MellerenManager, copies
 * its loquis into a PoiListAdapter, and wires header buttons to follow, share, map, search, sort
 * and offline download actions. Loquis pages are requested through ListDataManager.
 * onChannelLoquisAvailable then re-clones channel.poiList into the fragment's own poiList, and
 * both the normal and the offline-download load paths end there. Paid channels go through
 * initPurchase, which loads the server product and asks Play Billing for its price. The purchase
 * token is then claimed with the server once IapManager reports success. Other screens receive
 * their data through MellerenManager fields (currentPoi, currentPoiList, currentUserId,
 * currentUserList), which are written before each NavController call. The MellerenManager and
 * channel observers added in onViewCreated are removed in onDestroyView.
 */
package it.melleren.loquis.ui.channel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.FacebookException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.melleren.loquis.NewChannelActivity;
import it.melleren.loquis.PreLoginActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.adapter.ChannelListener;
import it.melleren.loquis.adapter.IapListener;
import it.melleren.loquis.adapter.LoginListener;
import it.melleren.loquis.adapter.PoiListAdapter;
import it.melleren.loquis.adapter.PoiListener;
import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.api.ProductApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.login.LoginFacebookManager;
import it.melleren.loquis.login.LoginGoogleManager;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.FileDataManager;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.IapManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel detail screen. It shows the channel held in MellerenManager.currentChannel with its
 * loquis list, follow, share, map, offline download and in-app purchase controls. It observes
 * MellerenManager, the channel and, once a product is loaded, IapManager.
 */
public class ChannelFragment extends Fragment implements Observer, LoginListener, IapListener, PoiListener, ChannelListener {

    /**
     * Channel shown here. onViewCreated sets it from geoManager.currentChannel only when it is
     * still null, so a rebuilt view keeps it. onActivityResult replaces it after an edit.
     */
    Channel channel;
    /**
     * The fragment's own shallow copy of channel.poiList, which the adapter displays. It is
     * rebuilt by clone after every load, so the adapter never holds the channel's list object
     * itself.
     */
    ArrayList<Poi> poiList;
    CollapsingToolbarLayout collapsingToolbarLayout;
    boolean alternateSortMode=false;
    /**
     * Current search text; empty means no filter. getLoquis sends it as the query of every page
     * request, including the adapter's next-page loads.
     */
    String query="";
    /**
     * Shared singleton used as app-wide state. The current channel, poi, playlist and user fields
     * written here are handed to other screens before navigation.
     */
    private final MellerenManager geoManager=MellerenManager.getInstance();
    private final GPSManager gpsManager=GPSManager.getInstance();

    /**
     * Code typed in the coupon dialog. initPurchase resets it to null; it is then sent both to
     * updateProduct for a price lookup and to the claim in finalizePurchase.
     */
    String promo_code=null;

    /**
     * Request code for NewChannelActivity; onActivityResult reacts only to this value.
     */
    static final int EDIT_CHANNEL=14;
    private TextView buttonAuthor;
    private ImageView imageAuthor;
    private ImageButton imagePlay;

    private TextView buttonStatus;
    private TextView buttonLoquis;
    private TextView buttonFollowers;
    private TextView buttonReadMore;
    /**
     * Count shown on buttonFollowers. It is taken from the channel once, then changed by one on
     * each follow toggle without waiting for the server.
     */
    private int follower_count;
    /**
     * Order sent with searches and page loads. onViewCreated replaces it with
     * channel.defaultOrder, and the sort menu does not change it.
     */
    private String sortOrder="distance_asc";
    /**
     * Set only in initPurchase, after the needPurchase check, so it stays null for channels that
     * need no purchase.
     */
    IapManager iap;
    /**
     * Pages finished in the running offline download; compared with the page count to know when
     * every request has answered.
     */
    int downloadCount=0;


    /**
     * Opens a channel with the locale flag set to true; see openChannel.
     */
    public static void openChannelByLocale(Context context,String channel_id) {
        openChannel(context, channel_id, true);
    }

    /**
     * As openChannelByLocale, with the channel's own id when locale is false.
     */
    public static void openChannel(Context context, String channel_id, boolean locale) {
        // The whole request is wrapped, so an exception while sending it is dropped and no
        // navigation happens.
        try {
            ChannelApi.getInstance().get(context, channel_id, locale,new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jj=new JSONObject(response);
                        String status=jj.optString("status");
                        // Only a response whose status is "ok" navigates. Any other status, a JSON
                        // parse error or onError leaves the current screen as it is.
                        if (status.equals("ok")) {
                            JSONObject res=jj.optJSONObject("result");
                            Channel channel=new Channel(res);
                            // The channel screen reads its channel from this shared field in
                            // onViewCreated, so it must be set before navigate is called.
                            MellerenManager.getInstance().currentChannel=channel;
                            if (MellerenManager.getInstance().currentChannel != null) {
                                // The context is cast to Activity and must host nav_host_fragment;
                                // otherwise the cast or the lookup throws, and the outer catch
                                // swallows it.
                                NavController navController = Navigation.findNavController((Activity) context,R.id.nav_host_fragment);
                                navController.navigate(R.id.channel_navigation);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                }
            });
        } catch (Exception e){
            //
        }

    }


    private PoiListAdapter mAdapter;
    private RecyclerView recyclerView;

    private TextView textViewName;
    private TextView textViewDescription;
    private TextView textViewLink;

    private ImageView imageViewLogo;
    private ImageButton buttonSort;
    private SearchView searchView;
    private AppCompatButton buttonStar;
    private AppCompatButton buttonMap;
    private AppCompatButton buttonShare;
    private AppCompatButton buttonDownload;
    private AppCompatButton buyButton;
    private AppCompatButton promoButton;
    /**
     * True once gift_info has answered successfully for this channel; askCoupon uses it to decide
     * between a gift claim and a price lookup.
     */
    private boolean giftEnabled=false;


    /**
     * Progress overlay. setProgressEnabled switches it between VISIBLE and INVISIBLE, while
     * onChannelLoquisAvailable hides it with GONE.
     */
    private RelativeLayout progress;
    LinearLayout footer;



    /**
     * Only inflates the layout; all wiring happens in onViewCreated, once the view exists.
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_channel, container, false);

        return root;
    }

    /**
     * Builds the whole screen. It picks the channel, finds the views and attaches every listener.
     * It then starts purchase loading and the first page load, and finally fills the header.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no current channel there is nothing to show, so the screen is popped instead of
        // built. channel stays null, which is why onDestroyView checks it.
        if (geoManager.currentChannel==null) {
            try {
                NavController navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
                navController.popBackStack();
            } catch (Exception e) {
                //
            }


            return;
        }


        // Only the first view creation takes the channel and its follower count. After the view is
        // rebuilt, the locally adjusted count is kept.
        if (channel==null) {
            channel = geoManager.currentChannel;
            follower_count=channel.follower_count;
        }


        setHasOptionsMenu(true);
        // ArrayList.clone is shallow: the list is separate from channel.poiList, but the Poi
        // objects are shared.
        poiList= (ArrayList<Poi>) channel.poiList.clone();
        sortOrder= channel.defaultOrder;

        footer = view.findViewById(R.id.footer);

        // The footer copies the global player's visibility. update keeps it in step whenever
        // geoManager sends onPlayerShown.
        footer.setVisibility(AudioPlayerView.player.getVisibility());

        progress = view.findViewById(R.id.layoutProgress);

        imageViewLogo=view.findViewById(R.id.photo);

        textViewName=view.findViewById(R.id.name);
        buttonAuthor=view.findViewById(R.id.buttonAuthor);

        imageAuthor=view.findViewById(R.id.imageAuthor);


        imagePlay=view.findViewById(R.id.buttonPlay);

        imagePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Plays from the first loquis, with the whole displayed list as the playlist.
                    // On an empty list get(0) throws and the tap does nothing.
                    Poi poi=poiList.get(0);
                    geoManager.currentPoi =poi;
                    geoManager.currentPoiList =poiList;
                    AudioPlayerView.player.setModel(poi);
                } catch (Exception e) {
                    //
                }


            }
        });
        buttonStatus=view.findViewById(R.id.buttonStatus);

        buttonLoquis =view.findViewById(R.id.buttonLoquis);

        buttonFollowers =view.findViewById(R.id.buttonFollowers);

        // Concatenating with an empty string turns the int into text; TextView.setText with a bare
        // int would treat it as a string resource id.
        buttonFollowers.setText("" + follower_count);

        buttonFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Followers cannot be fetched offline, so the tap only shows an alert.
                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(),getString(R.string.FeatureNotAvailableOffline));
                    return;
                }
                // Followers already held by the channel open at once. Otherwise they are fetched
                // with the progress overlay shown, and the list opens only if the fetch succeeds.
                if (channel.followers.length()>0) {
                    openFollowers();
                } else {
                    setProgressEnabled(true);
                    ListDataManager.getInstance().getFollowersByChannel(getActivity(), channel, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String response) {
                            setProgressEnabled(false);
                            openFollowers();
                            return;
                        }
                        @Override
                        public void onError(int errorCode, String error) {
                            setProgressEnabled(false);
                            return;
                        }

                    });
                }
            }
        });


        textViewDescription=view.findViewById(R.id.description);

        textViewLink=view.findViewById(R.id.link);

        textViewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(),getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                // updateUI hides this view unless channel.link is a valid URL, so taps only arrive
                // when a valid link is shown.
                String link = channel.link;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                startActivity(i);
            }
        });

        buttonMap=view.findViewById(R.id.buttonMap);

        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A channel that still needs buying shows the buy prompt only once its product has
                // loaded. Without a product, the map opens anyway.
                if (channel.needPurchase()) {
                    if (channel.product!=null) {
                        alertBuy();
                        return;
                    }
                }


                // The shared playlist and address are cleared before navigating, so the map screen
                // finds neither left over from an earlier screen.
                PlaylistApi.getInstance().resetPlaylist();
                geoManager.currentAddress=null;
                NavController navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
                Bundle bundle=new Bundle();
                bundle.putString("mode","channel");
                navController.navigate(R.id.map_navigation,bundle);


            }
        });

        buttonStar=view.findViewById(R.id.button_star);
        buttonStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // Checks run in order: network, then login, then purchase. Each failing check ends
                // the tap before the follow state is touched.
                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(),getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                if (!UserManager.getInstance().logged()) {
                    doLogin();
                    return;
                }

                if (channel.needPurchase()) {
                    if (channel.product!=null) {
                        alertBuy();
                        return;
                    }
                }



                // The toggle and the follower count change before the request is sent. Success
                // refreshes the cached channel lists; an error puts them back.
                channel.favorite=!channel.favorite;
                // Example: 10 followers and not following. A tap sets favorite to true and shows
                // 11; an error reply flips favorite back to false and shows 10 again.
                follower_count+=channel.favorite ? 1 : -1;
                buttonFollowers.setText("" + follower_count);

                JSONObject params=new JSONObject();
                try {
                    params.put("follow",channel.favorite);
                    // The channel id is passed as a string; the JSON body carries only the new
                    // follow flag.
                    ChannelApi.getInstance().follow(getActivity(),String.valueOf(channel.channelId),params, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String response) {
                            // After a confirmed change, the followed, not followed and premium
                            // channel lists are each reloaded from page 1.
                            ListDataManager.getInstance().getFollowedChannels(getActivity(),1);
                            ListDataManager.getInstance().getNotFollowedChannels(getActivity(),1);
                            ListDataManager.getInstance().getPremiumChannels(getActivity(),1);
                        }
                        @Override
                        public void onError(int errorCode, String error) {
                            channel.favorite=!channel.favorite;
                            follower_count+=channel.favorite ? 1 : -1;
                            buttonFollowers.setText("" + follower_count);
                            updateButtonFollow();
                            ListDataManager.getInstance().setChannelFavorite(channel.channelId, channel.favorite);
                        }
                    });

                    // These run right after the request is sent, before any answer, so the button
                    // and the cached favorite flag match the optimistic toggle.
                    updateButtonFollow();
                    ListDataManager.getInstance().setChannelFavorite(channel.channelId, channel.favorite);



                } catch (JSONException e) {
                    //
                }
            }
        });




        buttonSort=view.findViewById(R.id.buttonSort);
        buttonSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The popup is built from menu_sort on each tap and anchored to the sort button.
                PopupMenu popupMenu = new PopupMenu(getActivity(),view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        switch (menuItem.getItemId()) {
                            // Each choice reloads page 1 with the current query, and Default sends
                            // an empty order string. The chosen order goes only into that request;
                            // sortOrder is unchanged, so later page loads and searches use it
                            // again.
                            case R.id.sortDefault:
                                getLoquis(query, "", 1);
                                break;
                            case R.id.sortNearest:
                                // Sorting by distance needs the location permission, because lat
                                // and lon come from GPSManager. Without it an alert is shown and
                                // nothing reloads.
                                if (!geoManager.checkPermissionLocation(getActivity())) {
                                    Alert.alertNoLocation(getActivity());
                                    return false;
                                }
                                getLoquis(query, "distance_asc", 1);
                                break;
                            case R.id.sortRecent_first:
                                getLoquis(query, "recent_first", 1);
                                break;
                            case R.id.sortRecent_last:
                                getLoquis(query, "recent_last", 1);
                                break;
                            default:
                                break;

                        }
                        return false;
                    }
                });
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_sort,popupMenu.getMenu());
                popupMenu.show();

            }
        });


        buttonShare=view.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(),getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                // Without a share URL the tap is ignored. Otherwise the URL goes in EXTRA_TEXT and
                // the localized name in EXTRA_SUBJECT of a plain-text send chooser.
                if (channel.shareUrl()==null)
                    return;
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, channel.localized_name);
                shareIntent.putExtra(Intent.EXTRA_TEXT, channel.shareUrl());
                startActivity(Intent.createChooser(shareIntent, "Share"));

            }
        });

        buttonDownload=view.findViewById(R.id.buttonDownload);
        // Channels that cannot be downloaded lose the button entirely.
        if (!channel.canDownload())
            buttonDownload.setVisibility(View.GONE);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!geoManager.isNetworkAvailable()) {
                    Alert.alert(getActivity(),getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                // A channel already loaded from local storage is refused with the same offline
                // message.
                if (channel.isOffline){
                    Alert.alert(getActivity(),getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                if (!geoManager.checkPermissionStorage(getActivity())) {
                    alertNoStorage();
                    return;
                }

                // Unlike map and follow, this gate does not wait for the product: any channel that
                // still needs purchase gets the buy prompt.
                if (channel.needPurchase()) {
                    alertBuy();
                    return;
                }

                if (geoManager.isNetworkAvailable())
                    alertSaveOffline();

            }
        });



        searchView=view.findViewById(R.id.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {


                // Submitting stores the text, so the adapter's later page loads keep the filter,
                // and then reloads from page 1.
                ChannelFragment.this.query=query;
                getLoquis(query, sortOrder, 1);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box drops the filter and reloads; other edits wait for submit. Here
                // query is the field that was just set to empty.
                if (newText.equals("")) {
                    ChannelFragment.this.query="";
                    getLoquis(query, sortOrder, 1);
                }
                return false;
            }
        });


        buttonAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a userId above 1 opens a profile; lower ids leave the author tap with no
                // effect. The id is handed over through geoManager.currentUserId.
                if (channel.userId > 1) {

                    if (!geoManager.isNetworkAvailable()) {
                        Alert.alert(getActivity(),getString(R.string.FeatureNotAvailableOffline));
                        return;
                    }

                    geoManager.currentUserId=channel.userId;
                    NavController navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
                    navController.navigate(R.id.profile_user_navigation);
                }
            }
        });

        channel.userId.intValue();

        // The status label is hidden by default and shown, with the verified text, only for
        // verified channels.
        buttonStatus.setText("");
        buttonStatus.setVisibility(View.GONE);
        updateButtonFollow();
        if (channel.isVerified()){
            String verified=getResources().getString(R.string.VerifiedByLoquis);
            buttonStatus.setText(verified);
            buttonStatus.setVisibility(View.VISIBLE);
        }

        buttonReadMore = view.findViewById(R.id.buttonReadMore);


        buttonReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The toggle runs in a posted Runnable, after any pending layout. The collapsed
                // two-line state is the one updateUI sets for long descriptions.
                textViewDescription.post(new Runnable() {
                    @Override
                    public void run() {

                        // A limit of exactly 2 means collapsed. Any other value counts as expanded
                        // and collapses back to 2.
                        if (textViewDescription.getMaxLines()==2) {
                            textViewDescription.setMaxLines(Integer.MAX_VALUE);
                            buttonReadMore.setText(R.string.read_less);
                        } else {
                            textViewDescription.setMaxLines(2);
                            buttonReadMore.setText(R.string.read_more);
                        }
                    }
                });

            }
        });


        recyclerView = view.findViewById(R.id.recycler_view);
        // With splitting disabled, a touch stream is delivered to one row only, so two rows cannot
        // be pressed at once.
        recyclerView.setMotionEventSplittingEnabled(false);


        // The adapter gets the fragment as both its poi listener and its channel listener. Play,
        // show, load-more and channel taps therefore come back to the listener methods at the end
        // of this class.
        mAdapter = new PoiListAdapter(getActivity(),poiList,this, recyclerView);
        mAdapter.channelListener=this;
        mAdapter.channel=channel;
        mAdapter.enablePrefetch();

        this.buyButton=view.findViewById(R.id.buyButton);
        // The buy and promo buttons start hidden; initPurchase shows them only after the billing
        // price is known.
        buyButton.setVisibility(View.GONE);

        this.promoButton=view.findViewById(R.id.promoButton);

        promoButton.setVisibility(View.GONE);

        buttonShare.setVisibility(View.VISIBLE);
        initPurchase();



        if (channel.isPremium()) {

        }
        // Both observers are removed in onDestroyView.
        geoManager.addObserver(this);
        channel.addObserver(this);
        // Loads page 1 with an empty query and the channel's default order. When offline with a
        // cached list, it just shows that list.
        getLoquis(query, sortOrder, 1);

        collapsingToolbarLayout= view.findViewById(R.id.collapsing_toolbar);


        // Runs after channel is set and every view is found; onActivityResult calls it again after
        // an edit.
        updateUI();



    }

    /**
     * Loads what is needed to sell the channel: gift support, the server product and its store
     * price. Runs on each view creation.
     */
    void initPurchase(){

        // Gift support stays off until gift_info answers. Any success turns it on, whatever the
        // response body says.
        giftEnabled=false;

        // Channels that need no purchase skip all of this, so iap stays null and the buy and promo
        // buttons stay hidden.
        if (!channel.needPurchase())
            return;

        ProductApi.getInstance().gift_info(getActivity(),channel.channelId, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    giftEnabled=true;

                    return;
                } catch (Exception e) {
                    //
                }
            }
            @Override
            public void onError(int errorCode, String error) {
                return;
            }

        });

        // initialize must come before getInstance. The listener makes IapManager call onPurchaseOk
        // and the other IapListener methods here.
        IapManager.initialize(getActivity());
        this.iap =IapManager.getInstance();
        iap.listener =this;

        try {
            // A fresh product load starts without a coupon, so the first product fetched uses no
            // code.
            promo_code=null;
            ProductApi.getInstance().get(getActivity(), channel.channelId, null, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jj=new JSONObject(response);
                        channel.product=jj;
                        // getString throws on a missing processor_id. The catch below logs it, and
                        // the buttons stay hidden.
                        String productId= channel.product.getString("processor_id");

                        iap.start(productId, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                // Prices are shown only for an OK result that has a list; that
                                // list is stored on iap.
                                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (skuDetailsList!=null)){
                                    iap.skuDetailsList=skuDetailsList;
                                    // Exactly one SKU is expected for the requested product id;
                                    // zero or several SKUs leave the buttons hidden.
                                    if (skuDetailsList.size()==1) {
                                        String price=skuDetailsList.get(0).getPrice();
                                        // The button changes are posted to the UI thread through
                                        // the activity.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Example: for a store price "2.99 EUR", the label
                                                    // is the Buy string, a space, then "2.99 EUR".
                                                    String label = getString(R.string.Buy) + " " + price;
                                                    buyButton.setText(label);
                                                } catch (Exception e) {
                                                    //
                                                }
                                                buyButton.setVisibility(View.VISIBLE);
                                                promoButton.setVisibility(View.VISIBLE);

                                                buyButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        preparePurchase();
                                                    }
                                                });
                                                promoButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        askCoupon();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }

                            }
                        });
                        // Observing iap lets update react to its string notices, such as
                        // onItemAlreadyOwned and onPurchaseOk, alongside the listener callbacks.
                        iap.addObserver(ChannelFragment.this);
                    } catch (Exception e) {
                        LLog.log(e.getLocalizedMessage());
                    }
                }
                @Override
                public void onError(int errorCode, String error) {
                    LLog.log(error);
                }

            });
        } catch (Exception e) {
            LLog.log(e.getLocalizedMessage());
            //
        }


    }

    /**
     * Requests one page of the channel's loquis with the given filter, order and page number. The
     * result is read back from channel.poiList by onChannelLoquisAvailable, not from the response.
     */
    void getLoquis(String query,String sortOrder,int page) {

        // Offline, a non-empty cached list is shown instead of a request; an empty list still goes
        // to the network call.
        if ((!geoManager.isNetworkAvailable())&&(channel.poiList.size()>0)) {

            onChannelLoquisAvailable();
            setProgressEnabled(false);
            return;
        }


        JSONObject params=new JSONObject();
        try {
            params.put("channel_id",channel.channelId);
            params.put("query",query);
            // The position is sent with every request, whatever the order.
            params.put("lat",gpsManager.getLat());
            params.put("lon",gpsManager.getLng());
            params.put("order",sortOrder);
            params.put("page",page);

            // The studio flag is added only for the user's own channels.
            if (channel.isMine())
                params.put("__studioapi","true");


            try {
                // Example: a language of "it_IT" gives "it". A missing language gives an empty
                // string, so substring throws and the header is left out.
                String currentLocale=channel.data.optString("language").substring(0,2);
                params.put("Accept-Language",currentLocale);
            } catch (Exception e) {
                //
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
        // The response body is not read here; onChannelLoquisAvailable re-clones channel.poiList.
        ListDataManager.getInstance().getLoquisByChannel(getActivity(),channel,params, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {


                onChannelLoquisAvailable();
            }

            @Override
            public void onError(int errorCode, String error) {
                // An error only hides the progress; the list already shown stays.
                setProgressEnabled(false);
            }
        });
    }


    /**
     * Fills the header views from channel. It also runs after an edit to show the updated values.
     */
    void updateUI() {
        buttonAuthor.setText(channel.getAuthorName());
        new DownloadImageTask(imageAuthor)
                .execute(channel.userPicture140);
        textViewName.setText(channel.localized_name);
        textViewDescription.setText(channel.description);

        // A null or empty description hides both the text and the read-more button.
        if ((channel.description==null)||(channel.description.length()==0)) {
            textViewDescription.setVisibility(View.GONE);
            buttonReadMore.setVisibility(View.GONE);
        }


        // The line count is only known after layout, so it is read in a posted Runnable. Example:
        // 5 lines clamps to 2 and keeps read-more, while 2 lines hides read-more.
        textViewDescription.post(new Runnable() {
            @Override
            public void run() {

                int lineCount=textViewDescription.getLineCount();

                if (lineCount<3)
                    buttonReadMore.setVisibility(View.GONE);
                else
                    textViewDescription.setMaxLines(2);
            }
        });


        // A logo already stored locally for this channel is used from disk; without one, it is
        // fetched from the channel's logo URL.
        Uri uri=FileDataManager.getInstance().getLocalUrl("channels",String.valueOf(channel.channelId),channel.logo());
        if (uri!=null) {
            imageViewLogo.setImageURI(uri);
        } else {
            new DownloadImageTask(imageViewLogo)
                    .execute(channel.logo());
        }

        // The link row appears only for a non-null value that URLUtil accepts as a valid URL.
        if (channel.link!=null && URLUtil.isValidUrl(channel.link)) {
            textViewLink.setText(channel.link);
        } else
            textViewLink.setVisibility(View.GONE);
    }


    /**
     * Starts the store purchase for the loaded product, after making sure the user is logged in.
     */
    void preparePurchase(){

        if (!UserManager.getInstance().logged()) {
            doLogin();
            return;
        }

        try {
            // With no product loaded, channel.product is null; the exception is logged and billing
            // does not start.
            String productId=channel.product.optString("processor_id");
            LLog.log("IAP: preparePurchase " + productId);
            iap.prepare(getActivity(),productId);
        } catch (Exception e) {
            LLog.log("IAP:" + e.getLocalizedMessage());
            //
        }

    }

    /**
     * Opens the login screen with presented set to true.
     */
    void doLogin(){
        Intent intent = new Intent(getActivity(), PreLoginActivity.class);

        Bundle bundle=new Bundle();
        bundle.putBoolean("presented",true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Icon and label switch between the subscribed and subscribe variants according to
     * channel.favorite.
     */
    void updateButtonFollow(){
        if (channel.favorite) {
            Drawable unlockedImage = getResources().getDrawable(R.drawable.iscritto_24);
            buttonStar.setCompoundDrawablesWithIntrinsicBounds(null, unlockedImage , null, null);
            buttonStar.setText(R.string.Subscriber);
        } else {
            Drawable unlockedImage = getResources().getDrawable(R.drawable.iscriviti_24);
            buttonStar.setCompoundDrawablesWithIntrinsicBounds(null, unlockedImage , null, null);
            buttonStar.setText(R.string.Subscribe);
        }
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
    public void onStart() {
        super.onStart();
    }

    /**
     * Observers are dropped with the view. channel can be null here when onViewCreated returned
     * early.
     */
    @Override
    public void onDestroyView() {
        geoManager.deleteObserver(this);
        if (channel != null) {
            channel.deleteObserver(this);
        }
        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, Object o) {

        // Notices are told apart by their source and string value: geoManager reports player
        // visibility, and iap reports purchase outcomes.
        if (observable==geoManager) {
            if (o.equals("onPlayerShown")) {
                footer.setVisibility(AudioPlayerView.player.getVisibility());
            }
        }
        if (observable== iap) {

            // An item the store already owns is treated as bought: both buttons go away and
            // purchasedNow is set on the channel.
            if (o.equals("onItemAlreadyOwned")) {
                buyButton.setVisibility(View.GONE);
                promoButton.setVisibility(View.GONE);
                channel.purchasedNow=true;
                mAdapter.setList(poiList);
            }


            if (o.equals("onPurchaseOk")) {

                finalizePurchase();

            }
            if (o.equals("onPurchaseCanceled")) {
                LLog.log("" + o);
            }
            if (o.equals("onPurchaseError")) {
                LLog.log("" + o);
            }
            // Every iap notice, whatever its value, ends by passing poiList to the adapter again.
            mAdapter.setList(poiList);
        }
    }



    /**
     * Marks the purchase locally, then sends the store token and any coupon code to the server.
     */
    void finalizePurchase(){

        buyButton.setVisibility(View.GONE);
        promoButton.setVisibility(View.GONE);
        channel.purchasedNow=true;


        // iap.order holds the completed purchase. If it is null, getPurchaseToken throws and the
        // error alert is shown.
        Purchase purchase= iap.order;
        try {
            String purchaseToken=purchase.getPurchaseToken();
            ProductApi.getInstance().claim(getActivity(),channel.channelId, purchaseToken,promo_code, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String response) {
                    // Once the server accepts the claim, page 1 is reloaded with the current query
                    // and order.
                    getLoquis(query, sortOrder, 1);
                }

                @Override
                public void onError(int errorCode, String error) {
                    LLog.log(error);
                    alertErrorPurchase();
                }
            });

        } catch (Exception e) {
            LLog.log(e.getLocalizedMessage());
            alertErrorPurchase();
        }



    }




    /**
     * Runs after each successful load and rebuilds the displayed list from the channel.
     */
    void onChannelLoquisAvailable(){

        poiList= (ArrayList<Poi>) channel.poiList.clone();
        for (Poi p:poiList) {
            // Because the clone is shallow, this tag is written onto the Poi objects shared with
            // channel.poiList.
            p.source= channel.isLongform ? "longform" : "channel";
        }
        // The label uses the channel's total poi_count, not the number of rows loaded so far.
        buttonLoquis.setText(channel.poi_count + " loquis");
        mAdapter.setList(poiList);
        progress.setVisibility(View.GONE);
    }








    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The menu is rebuilt from empty, and only the owner gets the edit item.
        menu.clear();
        if (channel.isMine()) {
            inflater.inflate(R.menu.menu_edit, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.edit) {
            // The channel is put back into the shared field before the editor starts.
            geoManager.currentChannel=channel;
            Intent intent=new Intent(getActivity(), NewChannelActivity.class);
            startActivityForResult(intent, EDIT_CHANNEL);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches every page of the channel for offline use and saves once all pages have answered.
     */
    void downloadAllLoquis(){
        // the server returns loquis in pages of 20
        int pageCount=(channel.poi_count/20)+1;
        // Example: poi_count 45 gives 45/20 = 2, plus 1, so pages 1 to 3 are requested. The
        // counter is reset before any request goes out.
        downloadCount=0;
        // All page requests are issued in one loop, without waiting for earlier answers.
        for (int page=1;page<=pageCount;page++) {
            JSONObject params=new JSONObject();
            try {
                params.put("channel_id",channel.channelId);
                params.put("query","");
                params.put("lat",gpsManager.getLat());
                params.put("lon",gpsManager.getLng());
                // The query is blank and the order empty, so the current search filter does not
                // apply to the download.
                params.put("order","");
                params.put("page",page);
                if (channel.isMine())
                    params.put("__studioapi","true");
                try {
                    String currentLocale=channel.data.optString("language").substring(0,2);
                    params.put("Accept-Language",currentLocale);
                } catch (Exception e) {
                    //
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ListDataManager.getInstance().getLoquisByChannel(getActivity(),channel,params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String response) {
                    // Only successes are counted. If any page fails, the total is never reached
                    // and nothing is saved, though the progress is hidden.
                    downloadCount++;
                    if (downloadCount==pageCount) {
                        LLog.log("loquis download count " + downloadCount);
                        try {
                            // Saves, refreshes the offline channel list, then redraws from
                            // channel.poiList. An exception in any step silently skips the steps
                            // after it.
                            saveLocally();
                            ListDataManager.getInstance().getOfflineChannels(getActivity());
                            onChannelLoquisAvailable();
                        } catch (Exception e) {
                            //
                        }
                    }
                }
                @Override
                public void onError(int errorCode, String error) {
                    setProgressEnabled(false);
                }
            });
        }
    }

    /**
     * Writes the loquis in poiList into channel.data under "items", then stores the whole channel
     * JSON through FileDataManager.
     */
    void saveLocally(){
        try {

            JSONArray jsonArray=new JSONArray();
            for (Poi p: poiList) {
                // Each Poi contributes its raw data object.
                JSONObject obj=p.data;
                jsonArray.put(obj);
            }
            channel.data.put("items",jsonArray);
        } catch (Exception e){
            //
        }

        boolean result=FileDataManager.getInstance().saveChannel(getActivity(), channel.data);
        // A false result from saveChannel shows the generic error alert.
        if (!result) {
            Alert.alert(getActivity(),getString( R.string.somethingWrong));
        }
    }

    /**
     * INVISIBLE keeps the overlay's space in the layout while it is hidden.
     */
    public void setProgressEnabled(boolean enabled){
        LLog.log("channel setProgressEnabled  " + enabled);
        int visibility= enabled ? View.VISIBLE : View.INVISIBLE;
        progress.setVisibility(visibility);
    }

    /**
     * Hands the channel's followers to the users screen through geoManager.currentUserList.
     */
    void openFollowers(){
        geoManager.currentUserList=channel.followers;
        NavController navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
        navController.navigate(R.id.fragmentUsers);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only returns from the editor are handled here. If the shared channel is null on return,
        // this screen is closed. Otherwise the shared channel replaces the shown one and the
        // header is refreshed, without reloading the loquis list.
        if (requestCode==EDIT_CHANNEL) {
            try {
                if (geoManager.currentChannel==null) {
                    NavController navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
                    navController.popBackStack();
                    return;
                }


                channel=geoManager.currentChannel;
                updateUI();
            } catch (Exception e) {
                //
            }

        }
    }



    /**
     * Offers to follow the channel. It returns without asking for logged-out users, channels in
     * channelBlacklist, and the user's own channels.
     */
    void alertFollow() {
        if (!UserManager.getInstance().logged())
            return;

        if (geoManager.channelBlacklist.contains(String.valueOf(channel.channelId)))
            return;

        if (ListDataManager.getInstance().isMine(channel.channelId))
            return;

        // The prompt is logged as a followPrompt event with the device id, the user id when logged
        // in, and the channel id. The same bundle is reused for followFromPrompt.
        FirebaseAnalytics mFirebaseAnalytics=FirebaseAnalytics.getInstance(getActivity());
        Bundle params=new Bundle();
        UserManager userManager=UserManager.getInstance();
        params.putString("device_id",userManager.vendorId());

        if (userManager.logged())
            params.putString("user_id",String.valueOf(userManager.userId()));
        params.putString("channel_id",String.valueOf(channel.channelId));
        mFirebaseAnalytics.logEvent("followPrompt",params);


        AlertDialog alertDialog=new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(getString(R.string.subscribe_dialog_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();


                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Unlike the follow button, this sets favorite without changing
                        // follower_count. An error reply is ignored, so the local state stays
                        // followed.
                        channel.favorite=true;

                        JSONObject body=new JSONObject();
                        try {
                            body.put("follow",channel.favorite);
                            ChannelApi.getInstance().follow(getActivity(),String.valueOf(channel.channelId),body, new ServiceCompletionHandler() {
                                @Override
                                public void onSuccess(String response) {
                                    ListDataManager.getInstance().getFollowedChannels(getActivity(),1);
                                    ListDataManager.getInstance().getNotFollowedChannels(getActivity(),1);
                                    ListDataManager.getInstance().getPremiumChannels(getActivity(),1);
                                }
                                @Override
                                public void onError(int errorCode, String error) {

                                }
                            });

                            updateButtonFollow();
                            ListDataManager.getInstance().setChannelFavorite(channel.channelId, channel.favorite);
                            mFirebaseAnalytics.logEvent("followFromPrompt",params);

                        } catch (JSONException e) {
                            //
                        }
                    }
                });
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Later adds the channel id to geoManager's channelBlacklist, which the check at
                // the top reads, so the prompt is not offered again for this channel.
                geoManager.channelBlacklist.add(String.valueOf(channel.channelId));
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onItemAlreadyOwned(){
    }

    /**
     * A successful store purchase goes straight on to the server claim.
     */
    @Override
    public void onPurchaseOk(){
        finalizePurchase();
    }
    @Override
    public void onPurchaseCanceled(){
    }

    @Override
    public void onPurchaseError(){
    }


    /**
     * Shown when the server claim fails or no purchase token can be read.
     */
    void alertErrorPurchase(){
        Alert.alert(getActivity(),getString(R.string.purchaseNotConfirmed));
    }



    /**
     * Confirms an offline save after a login check. The message says whether the channel is
     * already downloaded, and OK starts the download in both cases.
     */
    void alertSaveOffline() {

        if (!UserManager.getInstance().logged()) {
            doLogin();
            return;
        }

        boolean isAvailableOffline=ListDataManager.getInstance().isAvailableOffline(channel);


        AlertDialog alertDialog=new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.app_name);
        String message= isAvailableOffline ? getString(R.string.AlreadyDownloaded) : getString(R.string.SaveOffline);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                // The download is started through runOnUiThread from the dialog click.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadAllLoquis();
                    }
                });
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }


    /**
     * Explains the missing storage permission. OK opens this app's system settings page, addressed
     * by a package URI built from the package name.
     */
    void alertNoStorage() {

        LLog.log("no storage permission");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.LOQUIS));
        builder.setMessage(getString(R.string.StoragePermissionError));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri=Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        Dialog alertDialog = builder.create();
        // Touches outside the dialog do not close it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }


    /**
     * Offers the purchase after a login check; OK starts the store flow through preparePurchase.
     */
    void alertBuy() {

        if (!UserManager.getInstance().logged()) {
            doLogin();
            return;
        }

        Context context=getActivity();
        AlertDialog alertDialog=new AlertDialog.Builder(context).create();
        alertDialog.setTitle(R.string.app_name);
        String message=context.getString(R.string.purchaseChannel);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                preparePurchase();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,context.getString(R.string.Later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Collects a coupon code. With gift support, the code is first tried as a gift that unlocks
     * the channel outright. On failure, or without gift support, it is used to look up the product
     * again.
     */
    void askCoupon() {

        if (!UserManager.getInstance().logged()) {
            doLogin();
            return;
        }


        final AlertDialog dialog_builder = new AlertDialog.Builder(getActivity()).create();
        View dialog_view = getLayoutInflater().inflate(R.layout.dialog_coupon, null);

        final EditText editText=dialog_view.findViewById(R.id.edt_comment);
        AppCompatButton buttonPublish=dialog_view.findViewById(R.id.buttonSubmit);
        AppCompatButton buttonCancel=dialog_view.findViewById(R.id.buttonCancel);



        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_builder.dismiss();
            }
        });

        buttonPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The code is kept on the fragment, so the later claim in finalizePurchase sends
                // it too. An empty entry is stored as an empty string, not null.
                ChannelFragment.this.promo_code=editText.getText().toString();

                dialog_builder.dismiss();

                if (giftEnabled) {
                    ProductApi.getInstance().gift_claim(getActivity(), channel.channelId, ChannelFragment.this.promo_code, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String response) {

                            // A gift unlocks the channel without a store purchase, so the buttons
                            // are hidden and page 1 is reloaded.
                            buyButton.setVisibility(View.GONE);
                            promoButton.setVisibility(View.GONE);
                            channel.purchasedNow=true;


                            getLoquis(query, sortOrder, 1);
                            return;
                        }
                        @Override
                        public void onError(int errorCode, String error) {
                            updateProduct();
                            return;
                        }

                    });

                } else {
                    updateProduct();
                }


            }
        });

        dialog_builder.setView(dialog_view);
        dialog_builder.show();
        editText.setFocusableInTouchMode(true);
    }

    /**
     * Reloads the product with the stored coupon code. When the store returns exactly one SKU, its
     * price is shown on the buy button.
     */
    void updateProduct(){
        try {
            ProductApi.getInstance().get(getActivity(), channel.channelId, promo_code, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jj=new JSONObject(response);
                        channel.product=jj;
                        // Billing is queried again for whatever processor_id this product carries.
                        String productId= channel.product.getString("processor_id");

                        iap.start(productId, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (skuDetailsList!=null)){
                                    iap.skuDetailsList=skuDetailsList;
                                    if (skuDetailsList.size()==1) {
                                        String price=skuDetailsList.get(0).getPrice();
                                        String label=getString(R.string.Buy) + " " + price;
                                        buyButton.setText(label);
                                        buyButton.setVisibility(View.VISIBLE);
                                        promoButton.setVisibility(View.VISIBLE);

                                        // Only the buy button gets a new listener; the promo
                                        // button keeps the one set in initPurchase.
                                        buyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                preparePurchase();
                                            }
                                        });

                                    }
                                }

                            }
                        });


                    } catch (Exception e) {
                        //
                    }
                }
                @Override
                public void onError(int errorCode, String error) {
                    // A failed product lookup with the coupon shows the coupon error dialog.
                    alertCouponError();
                }

            });
        } catch (Exception e) {
            //
        }
    }

    void alertCouponError() {
        Context context=getActivity();
        AlertDialog alertDialog=new AlertDialog.Builder(context).create();
        alertDialog.setTitle(R.string.app_name);
        String message=context.getString(R.string.CouponError);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        alertDialog.show();
    }


    /********************************************************/
    // LOGIN
    /********************************************************/

    @Override
    public void onSkipLogin(){

    }

    /**
     * Confirms a finished login with the LoginOk message.
     */
    @Override
    public void onLoggedIn(){
        String message=getString(R.string.LoginOk);
        Alert.show(getActivity(), message);

    }
    @Override
    public void onLoggedOut() {
    }
    @Override
    public void onGoogleLoginRequired() {
        // initialize must run before getInstance; the login is started from this fragment's
        // activity.
        LoginGoogleManager.initialize(getActivity());
        LoginGoogleManager.getInstance().login(getActivity());
    }

    @Override
    public void onGoogleLoginSuccess(){

        // This local variable refers to the same singleton as the geoManager field.
        MellerenManager geoManager=MellerenManager.getInstance();
        setProgressEnabled(false);
        // The shared manager is told about the login first, then this screen's message is shown,
        // then a newLogin event with provider google is logged.
        geoManager.onLoggedIn();
        onLoggedIn();

        FirebaseAnalytics mFirebaseAnalytics=FirebaseAnalytics.getInstance(getActivity());
        Bundle params=new Bundle();
        UserManager userManager=UserManager.getInstance();
        params.putString("device_id",userManager.vendorId());
        if (userManager.logged())
            params.putString("user_id",String.valueOf(userManager.userId()));
        params.putString("provider","google");
        mFirebaseAnalytics.logEvent("newLogin",params);

    }

    @Override
    public void onGoogleLoginCancel() {
        setProgressEnabled(false);
    }
    @Override
    public void onGoogleLoginError(ApiException e) {
        setProgressEnabled(false);
        String message="Google Login error:" + e.getLocalizedMessage();
        Alert.show(getActivity(), message);

    }

    @Override
    public void onFacebookLoginRequired() {
        LoginFacebookManager.initialize(getActivity());
        // For Facebook, the fragment registers itself as the login listener and shows progress
        // until success, cancel or error hides it.
        LoginFacebookManager.getInstance().loginListener =this;
        LoginFacebookManager.getInstance().login(getActivity());
        setProgressEnabled(true);
    }

    @Override
    public void onFacebookLoginSuccess(){

        // Same steps as the Google success path, without the analytics event.
        MellerenManager geoManager=MellerenManager.getInstance();
        setProgressEnabled(false);
        geoManager.onLoggedIn();
        onLoggedIn();




    }

    @Override
    public void onFacebookLoginCancel() {
        setProgressEnabled(false);
    }
    @Override
    public void onFacebookLoginError(FacebookException e) {
        setProgressEnabled(false);
        String message="Facebook Login error:" + e.getLocalizedMessage();
        Alert.show(getActivity(), message);

    }

    @Override
    public void onPlayLoquisRequired(Poi poi,ArrayList<Poi> poiList,int position) {
        // Locked loquis go to the buy prompt. Others become the current poi, with the tapped list
        // as playlist, and start in the global player.
        if (poi.locked) {
            alertBuy();
            return;
        }
        geoManager.currentPoi = poi;
        geoManager.currentPoiList=poiList;
        AudioPlayerView.player.setModel(poi);

    }

    @Override
    public void onDeleteLoquisRequired(Poi poi) {


    }


    @Override
    public void onLoadLoquisRequired(Channel channel,String order,int page) {
        // The channel and order arguments are not used: the fragment's query and sortOrder go out
        // with the requested page.
        getLoquis(query,sortOrder,page);
    }




    @Override
    public void onShowLoquisRequired(Poi poi,ArrayList<Poi> poiList,int position) {

        // Locked loquis go to the buy prompt instead of the detail screen.
        if (poi.locked) {
            alertBuy();
            return;
        }

        geoManager.currentPoi = poi;
        geoManager.currentPoiList=poiList;
        // Marks the poi as opened by tap and hands it over through the shared manager before the
        // poi screen opens.
        geoManager.currentPoi.origin="tap";
        NavController navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
        navController.navigate(R.id.poi_navigation);

    }

    @Override
    public void onChannelClicked(Channel channel, String mode){
    }




}
