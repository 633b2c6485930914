/*
 * Keeps the app's in-memory lists of points (Poi), channels, playlists, authors, languages and
 * contribution subjects, filling them from the remote API singletons and announcing each refresh
 * through java.util.Observable. One lazily created instance is shared by every caller. A fetch
 * method builds a JSON parameter object, starts an asynchronous API call, and in the callback
 * either clears or appends to the target list depending on the page number. It then either passes
 * the raw JSON to a caller-supplied handler, where the method takes one, or calls setChanged and
 * notifyObservers with an event-name string that observers match on. Device coordinates from
 * GPSManager go into most requests and are used to compute each Poi's distance; a few helpers
 * answer lookups over the cached lists.
 */
package it.melleren.loquis.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import it.melleren.loquis.api.ChannelApi;
import it.melleren.loquis.api.ContributionsApi;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.api.UserApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers receive plain String event names such as "onNearDataAvailable" as the notify argument,
 * so renaming an event here means updating every observer that compares against it.
 */
public class ListDataManager extends Observable {

    /**
     * Holds the single shared instance, created on the first getInstance call and reused for the
     * rest of the process.
     */
    private static ListDataManager instance = null;

    /**
     * Cached at construction, but many fetch methods re-read GPSManager.getInstance() into this
     * field before using coordinates. Methods that read it without refreshing (purchased,
     * followed, query and category channel loads, the follower and liker lookups) depend on the
     * value already stored here.
     */
    private GPSManager gpsManager;

    /**
     * The lists below are final, so views can keep a reference to one and simply re-read it after
     * the matching notification. Their contents are replaced or extended in place by the fetch
     * callbacks.
     */
    public final ArrayList<Poi> followedList = new ArrayList();
    public final ArrayList<Poi> newestList = new ArrayList();
    public final ArrayList<Poi> trendList = new ArrayList();
    public final ArrayList<Poi> eventsList = new ArrayList();
    public final ArrayList<Poi> mostlikedList = new ArrayList();
    public final ArrayList<Poi> recentlySeenList = new ArrayList();
    public final ArrayList<Poi> yourLikesList = new ArrayList();
    public final ArrayList<Poi> nearList = new ArrayList();
    public final ArrayList<Poi> mapList = new ArrayList();
    public final ArrayList<Poi> recommendedList = new ArrayList();
    /**
     * Not filled by any method in this class.
     */
    public final ArrayList<Poi> popularRecommendedList = new ArrayList();
    public final ArrayList<Poi> similaritiesList = new ArrayList();
    public final ArrayList<Poi> cinemaList = new ArrayList();
    public final ArrayList<Poi> visitedPlacesList = new ArrayList();
    /**
     * Replaced as a whole by getAuthors with the users that UserManager.buildList builds from the
     * response.
     */
    public final ArrayList<User> authorsList = new ArrayList();
    public final ArrayList<Channel> longformChannels = new ArrayList();
    public final ArrayList<Channel> suggestedChannels = new ArrayList();
    public final ArrayList<Channel> suggestedV2Channels = new ArrayList();
    public final ArrayList<Channel> nearChannels = new ArrayList();
    public final ArrayList<Channel> followedChannels = new ArrayList();
    public final ArrayList<Channel> notFollowedChannels = new ArrayList();
    public final ArrayList<Channel> premiumChannels = new ArrayList();
    public final ArrayList<Playlist> suggestedPlaylist = new ArrayList();
    public final ArrayList<Playlist> queryPlaylist = new ArrayList();
    public final ArrayList<Playlist> myPlaylists = new ArrayList();
    public final ArrayList<Playlist> followedPlaylists = new ArrayList();
    public final ArrayList<Channel> purchasedChannels = new ArrayList();
    public final ArrayList<Channel> publicChannels = new ArrayList();
    public final ArrayList<Channel> myChannels = new ArrayList();
    /**
     * Filled synchronously from the local FileDataManager database by getOfflineChannels, sorted
     * newest first; isAvailableOffline searches it.
     */
    public final ArrayList<Channel> offlineChannels = new ArrayList();
    public final ArrayList<Channel> categoryChannels = new ArrayList();
    public final ArrayList<Channel> searchChannels = new ArrayList();

    public final ArrayList<Poi> myLoquis = new ArrayList<>();
    public final ArrayList<Poi> myDraft = new ArrayList<>();
    /**
     * Starts with two built-in entries from setupLanguageList. initLanguageList replaces them only
     * when the server returns a non-empty array.
     */
    public final ArrayList<Language> languageList = new ArrayList();
    public final ArrayList<ContributionSubject> contributionSubjects = new ArrayList();

    /**
     * Private so that getInstance is the only way to obtain the manager; the GPSManager reference
     * is taken once here.
     */
    private ListDataManager() {
        gpsManager = GPSManager.getInstance();
    }

    /**
     * Builds the instance on the first call and seeds languageList with the default languages, so
     * the language list is never empty before the server list arrives. Later calls return the same
     * object without reseeding.
     */
    public static ListDataManager getInstance() {
        if (instance == null) {
            instance = new ListDataManager();
            instance.setupLanguageList();
        }
        return instance;
    }

    /**
     * Shared Poi query used by every point list in this class. It reads the page from params to
     * decide between replacing and appending, runs LoquisApi.query with the given page size, turns
     * each array entry into a Poi through initList, and then reports. If handler is non-null it
     * receives the raw JSON and observers are not told; otherwise observers get an event built
     * from name. name must be non-empty for the event string to be built.
     */
    public void getLoquis(Context context, JSONObject params, final String name, final ArrayList list, int pagesize, final ServiceCompletionHandler handler) {

        // A missing or non-integer "page" key makes getInt throw; the catch leaves page at 1, so a
        // request without a page is treated as the first page and clears the list.
        int page = 1;
        try {
            page = params.getInt("page");
        } catch (Exception exx) {
        }
        // Copied into a final local so the anonymous callback can read it.
        final int _page = page;
        LoquisApi.getInstance().query(context, params, pagesize, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    // Page 1 (or absent, or 0) replaces the list; later pages are appended after
                    // whatever earlier pages stored.
                    if (_page <= 1) {
                        list.clear();
                    }
                    initList(jsonArray, list);
                    if (handler != null) {
                        handler.onSuccess(json);
                    } else {
                        setChanged();
                        // Capitalises the first letter and lower-cases the rest of name, so
                        // "trending" becomes "onTrendingDataAvailable", "most_liked" becomes
                        // "onMost_likedDataAvailable" and "Recommended" stays
                        // "onRecommendedDataAvailable".
                        String methodName = "on" + name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase() + "DataAvailable";
                        notifyObservers(methodName);

                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onError(int responseCode, String errorText) {
                // On error the list is emptied and observers get the same data event as on
                // success, followed by a separate "LoquisQueryError" event. The handler is not
                // called on this path.
                list.clear();
                setChanged();
                String methodName = "on" + name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase() + "DataAvailable";
                notifyObservers(methodName);
                // setChanged is needed again because each notifyObservers call clears Observable's
                // changed flag; without it the second event would not be delivered.
                setChanged();
                notifyObservers("LoquisQueryError");
            }
        });
    }

    /**
     * Builds the common parameters for the filtered Poi lists: the filter name plus current
     * latitude and longitude. "page" is added only for pages above 1, which getLoquis then reads
     * back; when it is absent getLoquis treats the request as page 1.
     */
    JSONObject getParamsWithFilter(String filter, int page) {
        JSONObject pms = new JSONObject();
        try {
            if (page > 1) {
                pms.put("page", page);
            }
            pms.put("filter", filter);
            pms.put("lat", gpsManager.getLat());
            pms.put("lon", gpsManager.getLng());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pms;
    }

    /**
     * Loads up to 100 points around a map position, excluding longform ones, ordered by distance.
     * A non-null filter is joined to the exclusion as one string, for example "events" becomes
     * "events&filter=exclude_longform". With a null filter only "exclude_longform" is sent.
     * Results go to mapList, and the observer event is "onMapDataAvailable".
     */
    public void getMapItems(Context context, LatLng center, String filter, final ServiceCompletionHandler handler) {
        JSONObject params = new JSONObject();
        try {
            params.put("order", "distance_asc");
            if (filter != null) {
                params.put("filter", filter + "&filter=exclude_longform");
            } else {
                params.put("filter", "exclude_longform");
            }
            params.put("radius", 15000);
            params.put("lat", center.latitude);
            params.put("lon", center.longitude);

        } catch (Exception e) {
            e.printStackTrace();
        }
        int pagesize = 100;
        getLoquis(context, params, "map", mapList, pagesize, handler);
    }

    /**
     * Loads points within radius 15000 of the device, 100 per page, into nearList, whose size
     * isDataAvailable reports. With no handler, observers get "onNearDataAvailable". The page is
     * sent only above 1, matching getLoquis's first-page rule.
     */
    public void getNearItems(Context context, int _page, final ServiceCompletionHandler handler) {
        JSONObject params = new JSONObject();
        try {
            params.put("radius", 15000);
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            if (_page > 1) {
                params.put("page", _page);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        int pagesize = 100;
        getLoquis(context, params, "near", nearList, pagesize, handler);
    }

    /**
     * Loads the "recommended_for_user_ml" filter, 20 per page, into recommendedList; the event
     * name is "onRecommendedDataAvailable". loadLoquisByListName reaches it under the list name
     * "Selected".
     */
    public void getRecommendedItems(Context context, int _page, final ServiceCompletionHandler handler) {
        gpsManager = GPSManager.getInstance();
        JSONObject params = new JSONObject();
        try {

            params.put("filter", "recommended_for_user_ml");
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            if (_page > 1) {
                params.put("page", _page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int pagesize = 20;
        getLoquis(context, params, "Recommended", recommendedList, pagesize, handler);
    }

    /**
     * Loads points with the "topic:cinema" filter, 20 per page, into cinemaList; with no handler
     * observers get "onCinemaDataAvailable".
     */
    public void getCinemaItems(Context context, int _page, final ServiceCompletionHandler handler) {
        gpsManager = GPSManager.getInstance();
        JSONObject params = new JSONObject();
        try {

            params.put("filter", "topic:cinema");
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            if (_page > 1) {
                params.put("page", _page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int pagesize = 20;
        getLoquis(context, params, "Cinema", cinemaList, pagesize, handler);
    }
    /**
     * The methods from here to getNotFollowedItems all go through getParamsWithFilter with a page
     * size of 20, and each fills one list. The event name comes from the filter string: here
     * "onTrendingDataAvailable".
     */
    public void getTrendItems(Context context, int _page, final ServiceCompletionHandler handler) {
        int pagesize = 20;
        getLoquis(context, getParamsWithFilter("trending", _page), "trending", trendList, pagesize, handler);
    }

    /**
     * Event name becomes "onMost_likedDataAvailable", as only the first character is upper-cased.
     */
    public void getMostLikedItems(Context context, int _page, final ServiceCompletionHandler handler) {
        int pagesize = 20;
        getLoquis(context, getParamsWithFilter("most_liked", _page), "most_liked", mostlikedList, pagesize, handler);
    }

    public void getEventsItems(Context context, int _page, final ServiceCompletionHandler handler) {
        int pagesize = 20;
        getLoquis(context, getParamsWithFilter("events", _page), "events", eventsList, pagesize, handler);
    }

    /**
     * Filter "recent" fills recentlySeenList; event "onRecentDataAvailable".
     */
    public void getRecentItems(Context context, int _page, final ServiceCompletionHandler handler) {
        int pagesize = 20;
        getLoquis(context, getParamsWithFilter("recent", _page), "recent", recentlySeenList, pagesize, handler);
    }

    /**
     * Filter "liked" fills yourLikesList; event "onLikedDataAvailable".
     */
    public void getYourLikesItems(Context context, int _page, final ServiceCompletionHandler handler) {
        int pagesize = 20;
        getLoquis(context, getParamsWithFilter("liked", _page), "liked", yourLikesList, pagesize, handler);
    }

    public void getFollowedItems(Context context, int _page, final ServiceCompletionHandler handler) {
        int pagesize = 20;
        // Event name becomes "onFollowed_channelsDataAvailable".
        getLoquis(context, getParamsWithFilter("followed_channels", _page), "followed_channels", followedList, pagesize, handler);
    }

    public void getNotFollowedItems(Context context, int _page, final ServiceCompletionHandler handler) {
        int pagesize = 20;
        // Results of "not_followed_channels" are stored in newestList, not in a list named after
        // the filter; the event is "onNot_followed_channelsDataAvailable".
        getLoquis(context, getParamsWithFilter("not_followed_channels", _page), "not_followed_channels", newestList, pagesize, handler);
    }

    /**
     * Appends one Poi per array entry to list; it never clears, since getLoquis decides that. When
     * a GPSManager exists, each Poi's distance is updated from the current position, cast to
     * float. An exception stops the loop and leaves the entries added so far in place.
     */
    void initList(JSONArray jsonArray, ArrayList<Poi> list) {
        gpsManager = GPSManager.getInstance();
        Poi pslPoi;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject channel = jsonArray.optJSONObject(i);
                pslPoi = new Poi(channel);
                if (gpsManager != null) {
                    LatLng currLatLng = gpsManager.getLatLng();
                    pslPoi.updateDistance((float) currLatLng.latitude, (float) currLatLng.longitude);
                }
                list.add(pslPoi);
            }
        } catch (Exception exJ) {
            exJ.printStackTrace();
        }
    }

    /**
     * Loads channels with the "topic:longform" filter into longformChannels, 20 per page, and
     * marks each one isLongform. The list is cleared only when _page is exactly 1, so page 0
     * appends. Errors are ignored: nothing is cleared or announced.
     */
    public void getLongformChannels(Context context, final int _page) {

        JSONObject params = new JSONObject();
        try {
            gpsManager = GPSManager.getInstance();
            params.put("filter", "topic:longform");
            params.put("page_size", 20);
            params.put("page", _page);
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page == 1) {
                            longformChannels.clear();
                        }
                        // Channels are read from ChannelApi's shared channelList field, not parsed
                        // from json. The result is therefore whatever that field holds when this
                        // callback runs.
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            cc.isLongform = true;
                            longformChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onLongformChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {

                }
            });
        } catch (Exception exx) {

        }
    }



    /**
     * Loads the "suggested_interests_places" channels into suggestedChannels. The list is cleared
     * on every success whatever _page is, so each call replaces it. Event
     * "onSuggestedChannelsDataAvailable"; errors are ignored.
     */
    public void getSuggestedChannels(Context context, final int _page) {

        JSONObject params = new JSONObject();
        try {
            gpsManager = GPSManager.getInstance();
            params.put("filter", "suggested_interests_places");
            params.put("page_size", 20);
            params.put("page", _page);
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        suggestedChannels.clear();
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            suggestedChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onSuggestedChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {

                }
            });
        } catch (Exception exx) {

        }
    }

    /**
     * Loads the "suggested_v2" channels, 20 per page, into suggestedV2Channels, clearing only on
     * page 1; event "onSuggestedV2ChannelsDataAvailable". Errors are ignored.
     */
    public void getSuggestedV2Channels(Context context, final int _page) {

        JSONObject params = new JSONObject();
        try {
            gpsManager = GPSManager.getInstance();
            params.put("filter", "suggested_v2");
            params.put("page_size", 20);
            params.put("page", _page);
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page == 1) {
                            suggestedV2Channels.clear();
                        }
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            suggestedV2Channels.add(cc);
                        }
                        setChanged();
                        String methodName = "onSuggestedV2ChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {

                }
            });
        } catch (Exception exx) {

        }
    }

    /**
     * Loads the "tabbed_list_premium" channels into premiumChannels, clearing on page 1 or below.
     * The success event is "onPremiumDataAvailable".
     */
    public void getPremiumChannels(Context context, final int _page) {

        JSONObject params = new JSONObject();
        try {
            gpsManager = GPSManager.getInstance();
            params.put("page_size", 20);
            params.put("page", _page);
            params.put("filter", "tabbed_list_premium");
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page <= 1) {
                            premiumChannels.clear();
                        }
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            premiumChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onPremiumDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {
                    // On error the list is emptied and "onPremiumChannelsDataAvailable" is sent.
                    premiumChannels.clear();
                    setChanged();
                    String methodName = "onPremiumChannelsDataAvailable";
                    notifyObservers(methodName);
                }
            });

        } catch (Exception exx) {

        }
    }



    /**
     * Loads the "nearby" channels around the device into nearChannels, 20 per page, clearing on
     * page 1 or below; event "onNearChannelsDataAvailable". Errors are ignored.
     */
    public void getNearChannels(Context context, final int _page) {

        JSONObject params = new JSONObject();
        try {
            gpsManager = GPSManager.getInstance();
            params.put("filter", "nearby");
            params.put("page_size", 20);
            params.put("page", _page);
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page <= 1) {
                            nearChannels.clear();
                        }
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            nearChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onNearChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {

                }
            });

        } catch (Exception exx) {

        }

    }

    /**
     * Loads the "purchased" channels into purchasedChannels, 20 per page. On error it empties the
     * list and sends the same event as success, so observers re-read an empty list.
     */
    public void getPurchasedChannels(Context context, final int _page) {
        JSONObject params = new JSONObject();
        try {
            params.put("filter", "purchased");
            params.put("page_size", 20);
            params.put("page", _page);
            // Coordinates sit in their own try so that a failure to read them, for example with no
            // GPSManager stored, still sends the request without lat and lon. The stored field is
            // used without being refreshed.
            try {
                params.put("lat", gpsManager.getLat());
                params.put("lon", gpsManager.getLng());
            } catch (Exception exx) {

            }
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page <= 1) {
                            purchasedChannels.clear();
                        }
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            purchasedChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onPurchasedChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {
                    purchasedChannels.clear();
                    setChanged();
                    String methodName = "onPurchasedChannelsDataAvailable";
                    notifyObservers(methodName);
                }
            });
        } catch (Exception exx) {

        }
    }

    /**
     * Loads the "tabbed_list_followed" channels into followedChannels, which isFollowed and
     * setChannelFavorite search. Failure empties the list and still sends
     * "onFollowedChannelsDataAvailable", so observers can show an empty state.
     */
    public void getFollowedChannels(Context context, final int _page) {

        JSONObject params = new JSONObject();
        try {
            params.put("filter", "tabbed_list_followed");
            params.put("page_size", 20);
            params.put("page", _page);
            try {
                params.put("lat", gpsManager.getLat());
                params.put("lon", gpsManager.getLng());
            } catch (Exception exx) {

            }
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page <= 1) {
                            followedChannels.clear();
                        }
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            followedChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onFollowedChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {
                    followedChannels.clear();
                    setChanged();
                    String methodName = "onFollowedChannelsDataAvailable";
                    notifyObservers(methodName);
                }
            });
        } catch (Exception exx) {

        }

    }

    /**
     * Loads the "tabbed_list_other" channels into notFollowedChannels, clearing on page 1 or
     * below. Both success and error send "onNotFollowedChannelsDataAvailable"; on error the list
     * is emptied first.
     */
    public void getNotFollowedChannels(Context context, final int _page) {

        JSONObject params = new JSONObject();
        try {
            gpsManager = GPSManager.getInstance();
            params.put("page_size", 20);
            params.put("page", _page);
            params.put("filter", "tabbed_list_other");
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page <= 1) {
                            notFollowedChannels.clear();
                        }
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            notFollowedChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onNotFollowedChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {
                    notFollowedChannels.clear();
                    setChanged();
                    String methodName = "onNotFollowedChannelsDataAvailable";
                    notifyObservers(methodName);
                }
            });

        } catch (Exception exx) {

        }

    }

    /**
     * Lists the user's channels through ProfileApi with the flag set to true and keeps only those
     * whose locale is non-null. publicChannels is replaced on every success; errors are ignored.
     */
    public void getPublicChannels(Context context) {

        JSONObject params = new JSONObject();
        try {
            ProfileApi.getInstance().listChannels(context, params, true, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        publicChannels.clear();
                        UserManager.getInstance();
                        // As with ChannelApi, results are read from ProfileApi's shared
                        // channelList field rather than from json.
                        JSONArray channelList = ProfileApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            if (cc.locale != null) {
                                publicChannels.add(cc);
                            }
                        }
                        setChanged();
                        String methodName = "onPublicChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {
                }
            });

        } catch (Exception exx) {

        }

    }

    /**
     * Lists the user's own channels with the flag set to false into myChannels, which isMine
     * searches. Before each Channel is built, the current user object and username are written
     * into its JSON, and the Channel's userId is set from UserManager. If UserManager holds no
     * user, the exception ends the loop with myChannels partly filled and no notification.
     */
    public void getMyChannels(Context context) {
        JSONObject params = new JSONObject();
        try {
            ProfileApi.getInstance().listChannels(context, params, false, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        myChannels.clear();
                        UserManager usm = UserManager.getInstance();
                        JSONArray channelList = ProfileApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            cj.put("user", UserManager.getInstance().user);
                            cj.put("author", UserManager.getInstance().user.getString("username"));
                            Channel cc = new Channel(cj);
                            cc.userId = usm.userId();
                            if (cc.locale != null) {
                                myChannels.add(cc);
                            }
                        }
                        setChanged();
                        String methodName = "onMyChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {
                }
            });

        } catch (Exception exx) {

        }
    }

    /**
     * Thin wrapper so every channel fetch goes through ChannelApi.query, which fills
     * ChannelApi.channelList before the handlers above read it.
     */
    public void getChannels(Context context, JSONObject params, final ServiceCompletionHandler handler) {
        ChannelApi.getInstance().query(context, params, handler);
    }

    /**
     * Rebuilds offlineChannels synchronously from the local database: each entry is marked
     * isOffline, then the list is sorted newest first and "onOfflineDataAvailable" is sent. If any
     * entry fails to build, the sort and the notification are skipped.
     */
    public void getOfflineChannels(Context context) {
        JSONArray channels = FileDataManager.getInstance().getDatabase();
        offlineChannels.clear();
        try {
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                Channel cc = new Channel(channel);
                cc.isOffline = true;
                offlineChannels.add(cc);
            }
            sortByDate();
            setChanged();
            notifyObservers("onOfflineDataAvailable");
        } catch (Exception eex) {

        }
    }

    /**
     * Orders offlineChannels by the "lastModified" long in each channel's data, newest first. For
     * example, 200 sorts before 100 because compare(100, 200) returns 1. A pair in which either
     * value is missing compares as 0.
     */
    void sortByDate() {
        try {
            Collections.sort(offlineChannels, new Comparator<Channel>() {
                @Override
                public int compare(Channel s1, Channel s2) {
                    int res = 0;
                    try {
                        long lastMod1 = s1.data.getLong("lastModified");
                        long lastMod2 = s2.data.getLong("lastModified");
                        res = lastMod1 < lastMod2 ? 1 : -1;
                    } catch (Exception exx) {

                    }

                    return res;
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Loads the "mine" playlist type, always page 1, replacing myPlaylists on each success and
     * stamping every Playlist with the current user's id. Event "onMyPlaylistsDataAvailable";
     * errors are ignored.
     */
    public void getMyPlaylists(Context context) {
        try {
            gpsManager = GPSManager.getInstance();
            getPlaylists(context, "mine", 1, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        myPlaylists.clear();
                        JSONArray arr = new JSONArray(json);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            Playlist pop = new Playlist(obj);
                            pop.userId = UserManager.getInstance().userId();
                            myPlaylists.add(pop);
                        }
                        setChanged();
                        notifyObservers("onMyPlaylistsDataAvailable");
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {

                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Loads the "followed" playlist type page by page into followedPlaylists, clearing on page 1
     * or below; event "onFollowedPlaylistsDataAvailable".
     */
    public void getFollowedPlaylists(Context context, final int _page) {
        try {
            gpsManager = GPSManager.getInstance();
            getPlaylists(context, "followed", _page, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONArray arr = new JSONArray(json);
                        if (_page <= 1) {
                            followedPlaylists.clear();
                        }
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            Playlist pop = new Playlist(obj);
                            followedPlaylists.add(pop);
                        }
                        setChanged();
                        notifyObservers("onFollowedPlaylistsDataAvailable");
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {

                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Loads the "suggested" playlist type into suggestedPlaylist, clearing on page 1 or below.
     * Errors are only logged.
     */
    public void getSuggestedPlaylists(Context context, final int _page) {
        try {
            gpsManager = GPSManager.getInstance();
            getPlaylists(context, "suggested", _page, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONArray arr = new JSONArray(json);
                        if (_page <= 1) {
                            suggestedPlaylist.clear();
                        }
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            Playlist pop = new Playlist(obj);
                            suggestedPlaylist.add(pop);
                        }
                        setChanged();
                        notifyObservers("onSuggestedPlaylistsDataAvailable");
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {
                    LLog.log(errorText);
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Runs a text search through PlaylistApi.query into queryPlaylist. Only "query" is sent; _page
     * decides solely whether the list is cleared first. Parse and call failures are logged and
     * nothing is announced.
     */
    public void getQueryPlaylists(Context context, String query, final int _page) {
        try {
            gpsManager = GPSManager.getInstance();
            JSONObject params = new JSONObject();
            params.put("query", query);
            PlaylistApi.getInstance().query(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONArray arr = new JSONArray(json);
                        if (_page <= 1) {
                            queryPlaylist.clear();
                        }
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            Playlist pop = new Playlist(obj);
                            queryPlaylist.add(pop);
                        }
                        setChanged();
                        notifyObservers("onQueryPlaylistsDataAvailable");
                    } catch (Exception ex) {
                        LLog.log(ex.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(int responseCode, String errorText) {
                    LLog.log(errorText);
                }
            });

        } catch (Exception ex) {
            LLog.log(ex.getLocalizedMessage());
        }
    }

    /**
     * Shared entry point for typed playlist lists; type is one of the strings used above, such as
     * "mine", "followed" or "suggested".
     */
    public void getPlaylists(Context context, String type, int _page, final ServiceCompletionHandler handler) {
        PlaylistApi.getInstance().list(context, type, _page, handler);
    }

    /**
     * Loads up to 100 of the user's approved points into myLoquis, replacing it, and skips any Poi
     * whose locale is null. Distances use the stored gpsManager without refreshing it. The handler
     * receives the raw JSON if given, otherwise observers get "onMyLoquisDataAvailable". On error
     * the list is left as it was and "myLoquisQueryError" is sent.
     */
    public void getMyLoquis(Context context, final ServiceCompletionHandler handler) {
        JSONObject params = new JSONObject();
        try {
            params.put("status", "approved");
        } catch (Exception ex) {

        }
        ProfileApi.getInstance().listLoquis(context, params, 100, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    myLoquis.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        Poi pop = new Poi(obj);
                        if (pop.locale != null) {
                            if (gpsManager != null) {
                                LatLng currLatLng = gpsManager.getLatLng();
                                pop.updateDistance((float) currLatLng.latitude, (float) currLatLng.longitude);
                            }
                            myLoquis.add(pop);
                        }
                    }
                    if (handler != null) {
                        handler.onSuccess(json);
                    } else {
                        setChanged();
                        notifyObservers("onMyLoquisDataAvailable");
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onError(int responseCode, String errorText) {
                setChanged();
                notifyObservers("myLoquisQueryError");
            }
        });
    }

    /**
     * Replaces authorsList with users built by UserManager.buildList from the response. A supplied
     * handler is called with null rather than the JSON; without one, observers get
     * "onAuthorsDataAvailable". Errors are ignored.
     */
    public void getAuthors(Context context, final ServiceCompletionHandler handler) {
        UserApi.getInstance().getAuthors(context, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    authorsList.clear();
                    JSONArray arr = new JSONArray(json);
                    UserManager usm = UserManager.getInstance();
                    ArrayList<User> ausers = usm.buildList(arr);
                    authorsList.addAll(ausers);
                    if (handler != null) {
                        handler.onSuccess(null);
                    } else {
                        setChanged();
                        notifyObservers("onAuthorsDataAvailable");
                    }
                } catch (Exception ex) {
                    LLog.log(ex.getLocalizedMessage());
                }
            }

            @Override
            public void onError(int responseCode, String errorText) {

            }
        });
    }

    /**
     * Same flow as getMyLoquis but for status "draft" into myDraft. Each Poi's status is forced to
     * "draft" after it is built, whatever the server returned. The error event is
     * "myDraftQueryError".
     */
    public void getMyDraft(Context context, final ServiceCompletionHandler handler) {
        JSONObject params = new JSONObject();
        try {
            params.put("status", "draft");
        } catch (Exception ex) {

        }
        ProfileApi.getInstance().listLoquis(context, params, 100, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    myDraft.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        Poi pop = new Poi(obj);
                        pop.status = "draft";
                        if (pop.locale != null) {
                            if (gpsManager != null) {
                                LatLng currLatLng = gpsManager.getLatLng();
                                pop.updateDistance((float) currLatLng.latitude, (float) currLatLng.longitude);
                            }
                            myDraft.add(pop);
                        }
                    }
                    if (handler != null) {
                        handler.onSuccess(json);
                    } else {
                        setChanged();
                        notifyObservers("onMyDraftDataAvailable");
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onError(int responseCode, String errorText) {
                setChanged();
                notifyObservers("myDraftQueryError");
            }
        });
    }


    /**
     * Fills the channel's own poiList, 20 per page, via getLoquis. Without a handler the event is
     * "onChannel_loquisDataAvailable". Paging follows the "page" key in the caller's params.
     */
    public void getLoquisByChannel(Context context, final Channel channel, JSONObject params, final ServiceCompletionHandler handler) {
        getLoquis(context, params, "channel_loquis", channel.poiList, 20, handler);
    }

    /**
     * Fills the playlist's own poiList, 100 per page; without a handler the event is
     * "onPlaylist_loquisDataAvailable".
     */
    public void getLoquisByPlaylist(Context context, final Playlist playlist, JSONObject params, final ServiceCompletionHandler handler) {
        getLoquis(context, params, "playlist_loquis", playlist.poiList, 100, handler);
    }

    /**
     * Fetches the first page of a channel's followers and stores the raw JSONArray on the channel
     * instead of in a list here. On error, a supplied handler gets onError(-1, ""). Observers are
     * also told "onFollowersDataAvailable" and then "onFollowersError" whether or not a handler
     * was given, unlike the success path.
     */
    public void getFollowersByChannel(Context context, final Channel channel, final ServiceCompletionHandler handler) {
        JSONObject params = new JSONObject();
        try {
            params.put("channel_id", channel.channelId);
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChannelApi.getInstance().listFollowers(context, channel.channelId, params, 1, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    channel.followers = arr;
                    if (handler != null) {
                        handler.onSuccess(json);
                    } else {
                        setChanged();
                        notifyObservers("onFollowersDataAvailable");
                    }
                } catch (Exception exf) {

                }
            }

            @Override
            public void onError(int responseCode, String errorText) {
                if (handler != null) {
                    handler.onError(-1, "");
                }
                setChanged();
                notifyObservers("onFollowersDataAvailable");
                setChanged();
                notifyObservers("onFollowersError");
            }
        });
    }

    /**
     * Fetches the first page of users who liked a point and stores the raw array on the Poi's
     * likers field. The point id is sent under the "channel_id" key and passed to LoquisApi as an
     * Integer. Error handling mirrors getFollowersByChannel, with "onLikersDataAvailable" then
     * "onLikersError".
     */
    public void getLikersByLoquis(Context context, final Poi loquis, final ServiceCompletionHandler handler) {
        JSONObject params = new JSONObject();
        try {
            params.put("channel_id", loquis.poiId);
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoquisApi.getInstance().listLikers(context, Integer.valueOf(loquis.poiId), params, 1, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    loquis.likers = arr;
                    if (handler != null) {
                        handler.onSuccess(json);
                    } else {
                        setChanged();
                        notifyObservers("onLikersDataAvailable");
                    }
                } catch (Exception exf) {

                }
            }

            @Override
            public void onError(int responseCode, String errorText) {
                if (handler != null) {
                    handler.onError(-1, "");
                }
                setChanged();
                notifyObservers("onLikersDataAvailable");
                setChanged();
                notifyObservers("onLikersError");
            }
        });
    }

    /**
     * Playlist counterpart of getFollowersByChannel: stores the raw followers array on the
     * playlist and uses the same event names, so observers cannot tell from the event whether a
     * channel or a playlist changed.
     */
    public void getFollowersByPlaylist(Context context, final Playlist playlist, final ServiceCompletionHandler handler) {
        JSONObject params = new JSONObject();
        try {
            params.put("playlist_id", playlist.playlistId);
            params.put("lat", gpsManager.getLat());
            params.put("lon", gpsManager.getLng());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        PlaylistApi.getInstance().listFollowers(context, playlist.playlistId, params, 1, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    playlist.followers = arr;
                    if (handler != null) {
                        handler.onSuccess(json);
                    } else {
                        setChanged();
                        notifyObservers("onFollowersDataAvailable");
                    }
                } catch (Exception exf) {

                }
            }

            @Override
            public void onError(int responseCode, String errorText) {
                if (handler != null) {
                    handler.onError(-1, "");
                }
                setChanged();
                notifyObservers("onFollowersDataAvailable");
                setChanged();
                notifyObservers("onFollowersError");
            }
        });
    }

    /**
     * Linear search of offlineChannels by channelDescId using equals; the result reflects only the
     * last getOfflineChannels run.
     */
    public boolean isAvailableOffline(Channel channel) {
        boolean exist = false;
        for (Channel offch : offlineChannels) {
            if (offch.channelDescId.equals(channel.channelDescId)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * True only if the id appears in followedChannels, so the answer is as fresh as the last
     * getFollowedChannels result and is false before that loads.
     */
    public boolean isFollowed(Integer channelId) {
        boolean exist = false;
        for (Channel offch : followedChannels) {
            if (offch.channelId.equals(channelId)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * True only if the id appears in myChannels, filled by getMyChannels.
     */
    public boolean isMine(Integer channelId) {
        boolean exist = false;
        for (Channel offch : myChannels) {
            if (offch.channelId.equals(channelId)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Seeds Italian and English entries unless the list already has content, so a second call
     * cannot add duplicates.
     */
    void setupLanguageList() {

        if (languageList.size() > 0) {
            return;
        }
        try {
            JSONObject lang = new JSONObject();
            lang.put("language", "it_IT");
            lang.put("language_name", "Italiano");
            Language itl = new Language(lang);
            languageList.add(itl);
            lang = new JSONObject();
            lang.put("language", "en_US");
            lang.put("language_name", "English");
            Language enl = new Language(lang);
            languageList.add(enl);
        } catch (Exception e) {
        }

    }

    /**
     * Requests the server's language list; on success initLanguageList may replace the defaults.
     * Errors leave the current list as it is, and no observer is notified either way.
     */
    public void getLanguageList(Context ctx) {
        UserApi.getInstance().getLanguages(ctx, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    initLanguageList(arr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int responseCode, String errorText) {

            }
        });
    }

    /**
     * Replaces languageList only when arr has entries, so an empty server response keeps the
     * defaults or the previous list. The resulting list is logged on every call.
     */
    void initLanguageList(JSONArray arr) {
        try {
            if (arr.length() > 0) {
                languageList.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    Language lang = new Language(obj);
                    languageList.add(lang);
                }
            }
        } catch (Exception ex) {
            LLog.log(ex.getLocalizedMessage());
        }
        LLog.log(languageList.toString());
    }

    /**
     * Unlike initLanguageList, clears first, so an empty array leaves contributionSubjects empty.
     */
    void initContributionSubjects(JSONArray arr) {
        try {
            contributionSubjects.clear();
            if (arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    ContributionSubject lang = new ContributionSubject(obj);
                    contributionSubjects.add(lang);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Requests contribution subjects and stores them through initContributionSubjects. No observer
     * event is sent, so callers must read the list later.
     */
    public void getContributionSubjects(Context ctx) {
        ContributionsApi.getInstance().subjects(ctx, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    initContributionSubjects(arr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int responseCode, String errorText) {

            }
        });
    }

    /**
     * Returns the entry after loquis in MellerenManager's currentPoiList, matched by poiId, and
     * wraps to the first entry otherwise. With three items and loquis at index 2, pos + 1 = 3 is
     * not below 3, so index 0 is returned. If loquis is not found, pos ends at size and index 0 is
     * returned as well. An empty or null list gives null.
     */
    public Poi getNextLoquis(Poi loquis) {
        MellerenManager grdm = MellerenManager.getInstance();
        if (grdm.currentPoiList != null) {
            int size = grdm.currentPoiList.size();
            int pos = 0;
            boolean found = false;
            for (Poi poi : grdm.currentPoiList) {
                if (poi.poiId.equals(loquis.poiId)) {
                    found = true;
                    break;
                }
                pos++;
            }
            if (found && pos + 1 < size) {
                return grdm.currentPoiList.get(pos + 1);
            }
            if (grdm.currentPoiList.size() > 0)
                return grdm.currentPoiList.get(0);
        }
        return null;
    }

    /**
     * Loads up to 20 points ordered by distance from the given point, not the device, into
     * similaritiesList. getParamsWithFilter supplies an empty filter and device coordinates, and
     * those coordinates are then overwritten with the point's own lat and lng. Event
     * "onLoquis_areaDataAvailable".
     */
    public void getLoquisArea(Context context, Poi loquis, final ServiceCompletionHandler handler) {
        try {
            JSONObject params = getParamsWithFilter("", 1);
            params.put("lat", loquis.lat);
            params.put("lon", loquis.lng);
            params.put("radius", "100000");
            params.put("order", "distance_asc");
            getLoquis(context, params, "loquis_area", similaritiesList, 20, handler);
        } catch (Exception ex) {

        }
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Reports whether the near list has content, so it turns false again after a failed near query
     * empties nearList.
     */
    public boolean isDataAvailable() {
        return nearList.size() > 0;
    }

    /**
     * Updates the favorite flag on every matching channel in suggestedChannels and
     * followedChannels so both screens show the change without a reload. An exception during the
     * loops ends the remaining updates.
     */
    public void setChannelFavorite(int channelId, boolean fav) {
        try {
            for (Channel channel : suggestedChannels) {
                if (channel.channelId == channelId) {
                    channel.favorite = fav;
                }
            }
            for (Channel channel : followedChannels) {
                if (channel.channelId == channelId) {
                    channel.favorite = fav;
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Maps UI list names to the Poi fetchers, always without a handler so results arrive as
     * observer events. Matching is exact and case-sensitive; "Selected" loads the recommended
     * list, and an unknown name does nothing.
     */
    public void loadLoquisByListName(Context ctx, String listName, int _page) {

        if (listName.equals("Cinema")) {
            getCinemaItems(ctx, _page, null);
        }if (listName.equals("Recent")) {
            getRecentItems(ctx, _page, null);
        }
        if (listName.equals("YourLikes")) {
            getYourLikesItems(ctx, _page, null);
        }
        if (listName.equals("Events")) {
            getEventsItems(ctx, _page, null);
        }
        if (listName.equals("MostLiked")) {
            getMostLikedItems(ctx, _page, null);
        }
        if (listName.equals("NotFollowed")) {
            getNotFollowedItems(ctx, _page, null);
        }
        if (listName.equals("Selected")) {
            getRecommendedItems(ctx, _page, null);
        }
        if (listName.equals("Followed")) {
            getFollowedItems(ctx, _page, null);
        }
        if (listName.equals("Near")) {
            getNearItems(ctx, _page, null);
        }
        if (listName.equals("Trend")) {
            getTrendItems(ctx, _page, null);
        }
    }

    /**
     * Searches channels by free text, 100 per page, into searchChannels, clearing on page 1 or
     * below; success sends "onSearchChannelsDataAvailable". On error this method empties
     * followedChannels and sends "onFollowedChannelsDataAvailable".
     */
    public void loadChannelsByQuery(Context context, String listName, String value, final int _page) {
        JSONObject params = new JSONObject();
        try {
            params.put("page_size", 100);
            params.put("page", _page);
            params.put("query", value);
            try {
                params.put("lat", gpsManager.getLat());
                params.put("lon", gpsManager.getLng());
            } catch (Exception exx) {

            }
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page <= 1) {
                            searchChannels.clear();
                        }
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            searchChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onSearchChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }

                }

                @Override
                public void onError(int responseCode, String errorText) {
                    followedChannels.clear();
                    setChanged();
                    String methodName = "onFollowedChannelsDataAvailable";
                    notifyObservers(methodName);

                }
            });

        } catch (Exception exx) {

        }
    }

    /**
     * Loads channels of one category, 20 per page, into categoryChannels, clearing on page 1 or
     * below; success sends "onCategoryChannelsDataAvailable". On error it empties followedChannels
     * and sends "onFollowedChannelsDataAvailable", the same as loadChannelsByQuery.
     */
    public void loadChannelsByCategory(Context context, String categoryId, final int _page) {
        JSONObject params = new JSONObject();
        try {
            params.put("category_id", categoryId);
            params.put("page_size", 20);
            params.put("page", _page);
            try {
                params.put("lat", gpsManager.getLat());
                params.put("lon", gpsManager.getLng());
            } catch (Exception exx) {

            }
            getChannels(context, params, new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String json) {
                    try {
                        if (_page <= 1) {
                            categoryChannels.clear();
                        }
                        JSONArray channelList = ChannelApi.getInstance().channelList;
                        for (int ix = 0; ix < channelList.length(); ix++) {
                            JSONObject cj = channelList.getJSONObject(ix);
                            Channel cc = new Channel(cj);
                            categoryChannels.add(cc);
                        }
                        setChanged();
                        String methodName = "onCategoryChannelsDataAvailable";
                        notifyObservers(methodName);

                    } catch (Exception exx) {

                    }

                }

                @Override
                public void onError(int responseCode, String errorText) {
                    followedChannels.clear();
                    setChanged();
                    String methodName = "onFollowedChannelsDataAvailable";
                    notifyObservers(methodName);

                }
            });


        } catch (Exception exx) {

        }
    }

    /**
     * Accepts both a short UI name and the server filter string for each channel list, compared
     * case-insensitively. For example, "Nearby" and "near" both reach getNearChannels. An
     * unmatched name triggers no request.
     */
    public void loadChannelsByListName(Context context, String listName, int _page) {
        if (listName.equalsIgnoreCase("Followed")) {
            getFollowedChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("tabbed_list_followed")) {
            getFollowedChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("Near")) {
            getNearChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("Nearby")) {
            getNearChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("Suggested")) {
            getSuggestedChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("suggested_interests_places")) {
            getSuggestedChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("SuggestedV2")) {
            getSuggestedV2Channels(context, _page);
        }
        if (listName.equalsIgnoreCase("Premium")) {
            getPremiumChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("tabbed_list_premium")) {
            getPremiumChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("Longform")) {
            getLongformChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("topic:longform")) {
            getLongformChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("not_followed")) {
            getNotFollowedChannels(context, _page);
        }
        if (listName.equalsIgnoreCase("tabbed_list_other")) {
            getNotFollowedChannels(context, _page);
        }
    }

    /**
     * Only "Followed" and "Suggested" are recognised, compared case-insensitively; any other name
     * loads nothing.
     */
    public void loadPlaylistsByListName(Context context, String listName, int _page) {
        if (listName.equalsIgnoreCase("Followed")) {
            getFollowedPlaylists(context, _page);
        }
        if (listName.equalsIgnoreCase("Suggested")) {
            getSuggestedPlaylists(context, _page);
        }
    }
}
