/*
 * Serves a browse tree of Pois to media browser clients and ties it to the shared MediaSessionEx
 * session. onCreate sets up the session singleton, starts GPS and publishes the session token. The
 * root lists three fixed browsable categories. Opening a category pulls its Poi list from
 * ListDataManager and rebuilds the session queue from that list, so the queue always mirrors the
 * category browsed last.
 */
package it.melleren.loquis.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import it.melleren.loquis.R;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;

import java.util.ArrayList;
import java.util.List;

public class MediaPlaybackService extends MediaBrowserServiceCompat {

    //GPS
    private GPSManager gpsManager;
    private MellerenManager geoManager;
    private ListDataManager listDataManager;

    /**
     * Returned as the root by onGetRoot; onLoadChildren compares parentId with it to choose
     * between listing categories and listing Pois.
     */
    private final String MEDIA_ROOT_ID = "Loquis";

    private MediaSessionEx mediaSession;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service object is alive.
     */
    public static MediaPlaybackService instance;
    /**
     * Reused across calls and cleared at the start of every onLoadChildren, so each result holds
     * only that call's items.
     */
    List<MediaBrowserCompat.MediaItem> mediaItems;
    /**
     * Holds the Poi list served last; getListForID assigns into it by reference, not as a copy.
     */
    ArrayList<Poi> poiList;

    /**
     * Content-style hint keys put in the root extras; the two int constants pick list (1) or grid
     * (2) layout.
     */
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent itself
        // is not used.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        LLog.log("MediaBrowserServiceEx onCreate");
        // The session must exist before getInstance is read here and before its token is published
        // at the end of onCreate.
        MediaSessionEx.initialize(this);
        mediaSession=MediaSessionEx.getInstance();


        GPSManager.initialize(this);
        gpsManager = GPSManager.getInstance();
        gpsManager.start();

        geoManager = MellerenManager.getInstance();
        listDataManager = ListDataManager.getInstance();

        mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();

        poiList = new ArrayList<Poi>();

        // Publishing the token lets connected browser clients reach the session's transport
        // controls and queue.
        setSessionToken(mediaSession.session.getSessionToken());

    }

    @Override
    public void onDestroy() {
        try {
            instance =null;
            // The catch swallows any failure so that super.onDestroy still runs.
            mediaSession.session.release();
        }
        catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        Bundle extra = new Bundle();
        extra.putBoolean(CONTENT_STYLE_SUPPORTED,true);
        // Both browsable and playable items are hinted as grid.
        extra.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        extra.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE);

        return new BrowserRoot(MEDIA_ROOT_ID,extra);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        if (MEDIA_ROOT_ID.equals(parentId)) {

            // The media ids "near", "mostliked" and "events" given below are the parent ids that
            // getListForID recognises when a category is opened.
            mediaItems.clear();


            String uri = "android.resource://it.melleren.loquis/drawable/baseline_place_black_24";
            MediaDescriptionCompat descriptionCompat =
                new MediaDescriptionCompat.Builder()
                    .setMediaId("near")
                    .setTitle(getString(R.string.nearBy))
                    .setIconUri(Uri.parse(uri))
                    .build();
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(descriptionCompat,MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
            mediaItems.add(item);
            uri = "android.resource://it.melleren.loquis/drawable/baseline_favorite_black_24";
            descriptionCompat =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("mostliked")
                            .setTitle(getString(R.string.MostLiked))
                            .setIconUri(Uri.parse(uri))
                            .build();
            item = new MediaBrowserCompat.MediaItem(descriptionCompat,MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
            mediaItems.add(item);
            uri = "android.resource://it.melleren.loquis/drawable/baseline_widgets_black_24";
            descriptionCompat =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId("events")
                            .setTitle(getString(R.string.HappensAround))
                            .setIconUri(Uri.parse(uri))
                            .build();
            item = new MediaBrowserCompat.MediaItem(descriptionCompat,MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
            mediaItems.add(item);
            result.sendResult(mediaItems);
        } else {

            // resetQueue must run before the items are added so that entries from the previous
            // list are dropped, and setQueue after them so that the session publishes the new
            // queue.
            LLog.log("onLoadChildren"+parentId);
            mediaItems.clear();

            poiList= getListForID(parentId);
            mediaSession.resetQueue();
            listToMediaSession(poiList,mediaSession,mediaItems);
            mediaSession.setQueue();
            result.sendResult(mediaItems);
        }
    }

    /**
     * Returns the ListDataManager list object itself for the known category ids.
     */
    ArrayList getListForID(String id) {
        if (id.equals("near")) {
            poiList= listDataManager.nearList;
        }
        if (id.equals("mostliked")) {
            poiList= listDataManager.mostlikedList;
        }
        if (id.equals("events")) {
            poiList= listDataManager.eventsList;
        }
        return poiList;
    }

    /**
     * A Poi whose item fails to build is skipped and does not count toward the limit: with 25 Pois
     * and no failures, the loop ends after the 20th. addItem catches its own errors, so a Poi can
     * appear in mediaItems yet be absent from the session queue.
     */
    void listToMediaSession(ArrayList<Poi> list, MediaSessionEx mediaSession,List<MediaBrowserCompat.MediaItem> mediaItems) {
        for (Poi p : list ) {
            try {
                Uri iconUri =Uri.parse(p.photoUrl());
                MediaDescriptionCompat descriptionCompat =
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(p.poiDescId)
                                .setIconUri(iconUri)
                                .setTitle(p.localized_name)
                                .setSubtitle(p.formattedDistance())
                                .build();
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(descriptionCompat,MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
                mediaSession.addItem(p);
                // at most 20 items
                if (mediaItems.size()>19) break;
            } catch (Exception e) {}
        }
    }

}
