/*
 * Wraps one MediaSessionCompat whose items are Pois that are spoken rather than played as audio
 * files. addItem fills an ordered poiDict and the matching queue. Transport callbacks choose
 * mediaPoi and call playMedia or stopMedia, which drive that Poi's speech manager and register
 * this object as its observer. When the speech manager reports "stop", update marks the state
 * paused and moves to the next key in poiDict order. Only playing or paused is ever published, and
 * getInstance returns null until initialize has run.
 */
package it.melleren.loquis.audio;

import android.content.Context;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.SpeechInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MediaSessionEx implements Observer {

    /**
     * Passed to Poi.speech whenever playback starts.
     */
    private final Context context;
    public MediaSessionCompat session;


    private static MediaSessionEx instance;

    /**
     * LinkedHashMap keeps insertion order, which is the order skipNext and skipPrev walk. A
     * duplicate poiDescId keeps its first position but now maps to the later Poi.
     */
    public final HashMap<String,Poi> poiDict = new LinkedHashMap<String,Poi>();

    /**
     * Built alongside poiDict, but the session only sees it after setQueue or resetQueue.
     */
    public List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();

    // Poi in riproduzione
    public Poi mediaPoi = null;


    private MediaSessionEx(Context context) {

        this.context=context;
        session = new MediaSessionCompat(context,"loquis");


        // These flags let the session receive media buttons, transport controls and queue
        // commands.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        session.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onCommand(String command, Bundle args, ResultReceiver cb) {
                super.onCommand(command, args, cb);
            }
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
            }

            @Override
            public void onPrepareFromMediaId(String mediaId, Bundle extras) {
                super.onPrepareFromMediaId(mediaId, extras);
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }

            @Override
            public void onPrepareFromUri(Uri uri, Bundle extras) {
                super.onPrepareFromUri(uri, extras);
            }

            // PLAY AFTER STOP
            @Override
            public void onPlay() {
                // If speech is running for mediaPoi, it is stopped first and playMedia then starts
                // the same Poi again. With no Poi chosen yet, nothing plays and the state is left
                // as it was.
                super.onPlay();

                if(mediaPoi !=null && mediaPoi.currentSpeechManager!=null)
                    if(mediaPoi.currentSpeechManager.isSpeaking())
                        stopMedia();

                if (mediaPoi == null) return;
                playMedia();
                toggleMediaPlaybackState(true);

            }

            // MANUAL CONTROL
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);
                // Stop the previous Poi before mediaPoi is replaced, because tryStop and stopMedia
                // act on mediaPoi. An unknown id leaves mediaPoi null and the state paused.
                tryStop();
                mediaPoi=poiDict.get(mediaId);
                initMediaMetaData();
                playMedia();
                toggleMediaPlaybackState(mediaPoi != null);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                super.onPlayFromSearch(query, extras);
                // Only stops current speech; no Poi is chosen from the query.
                tryStop();
            }

            @Override
            public void onPlayFromUri(Uri uri, Bundle extras) {
                super.onPlayFromUri(uri, extras);
            }

            @Override
            public void onSkipToQueueItem(long id) {
                super.onSkipToQueueItem(id);
            }

            // Manual pause
            @Override
            public void onPause() {
                super.onPause();
                // mediaPoi is kept, so a later onPlay plays that Poi again.
                if(mediaPoi !=null)
                    mediaPoi.currentSpeechManager.pause();
                toggleMediaPlaybackState(false);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                skipNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                skipPrev();
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
            }

            @Override
            public void onRewind() {
                super.onRewind();
            }

            // Manual stop
            @Override
            public void onStop() {
                super.onStop();
                // mediaPoi stays set, so onPlay can restart it.
                stopMedia();
                toggleMediaPlaybackState(false);
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(RatingCompat rating) {
                super.onSetRating(rating);
            }

            @Override
            public void onSetRating(RatingCompat rating, Bundle extras) {
                super.onSetRating(rating, extras);
            }

            @Override
            public void onSetCaptioningEnabled(boolean enabled) {
                super.onSetCaptioningEnabled(enabled);
            }

            @Override
            public void onSetRepeatMode(int repeatMode) {
                super.onSetRepeatMode(repeatMode);
            }

            @Override
            public void onSetShuffleMode(int shuffleMode) {
                super.onSetShuffleMode(shuffleMode);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);
            }

            @Override
            public void onAddQueueItem(MediaDescriptionCompat description) {
                super.onAddQueueItem(description);
            }

            @Override
            public void onAddQueueItem(MediaDescriptionCompat description, int index) {
                super.onAddQueueItem(description, index);
            }

            @Override
            public void onRemoveQueueItem(MediaDescriptionCompat description) {
                super.onRemoveQueueItem(description);
            }
        });

        setActive(true);
    }

    public static MediaSessionEx initialize(Context context) {
        // Each call builds a new session and replaces the stored instance.
        instance = new MediaSessionEx(context);
        return instance;
    }

    public static MediaSessionEx getInstance() {
        return instance;
    }

    void setActive(boolean active) {
        session.setActive(true);
    }

    /**
     * Example: with keys [a, b, c] and mediaPoi b, the index is 1, so c is played. On c the index
     * is 2, which equals size minus 1, so the current speech stops and nothing new starts. Any
     * exception is swallowed.
     */
    void skipNext() {
        try {
            int m_i = getMediaIndex();
            if (m_i ==-1) return;

            tryStop();
            // A snapshot of the keys in insertion order, used to look up the neighbour by index.
            String[] values= poiDict.keySet().toArray(new String[poiDict.size()]);

            if (m_i<poiDict.size()-1) {
                String  key = Arrays.asList(values).get(m_i+1);
                mediaPoi = poiDict.get(key);
                initMediaMetaData();
                playMedia();
                toggleMediaPlaybackState(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when mediaPoi is null (the exception is caught) or when its id is no longer in
     * poiDict, for example after resetQueue loaded another list. Both skip methods then do
     * nothing.
     */
    int getMediaIndex() {
        try {
            String k = mediaPoi.poiDescId;
            String[] values = poiDict.keySet().toArray(new String[poiDict.size()]);
            return Arrays.asList(values).indexOf(k);
        }
        catch (Exception e) {
            return -1;
        }
    }

    void skipPrev() {
        try {
            int m_i = getMediaIndex();
            if (m_i ==-1) return;

            // At index 0 the current speech is still stopped, but no earlier Poi is played.
            tryStop();
            String[] values = poiDict.keySet().toArray(new String[poiDict.size()]);

            if (m_i>0) {
                String  key = Arrays.asList(values).get(m_i-1);
                mediaPoi = poiDict.get(key);
                initMediaMetaData();
                playMedia();
                toggleMediaPlaybackState(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops only while speaking, so a paused or finished Poi is left untouched.
     */
    void tryStop() {
        if (mediaPoi ==null) return;
        if(mediaPoi.currentSpeechManager==null) return;
        if(mediaPoi.currentSpeechManager.isSpeaking())
            stopMedia();
    }

    public void addItem(Poi poi) {
        try {
            Uri uri =Uri.parse(poi.photoUrl());
            MediaDescriptionCompat descriptionCompat =
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(poi.poiDescId)
                            .setIconUri(uri)
                            .setTitle(poi.localized_name)
                            .setSubtitle(poi.formattedDistance())
                            .build();
            // The queue id is the poiDescId parsed as an integer. A non-numeric id throws here,
            // before the put, so that Poi is left out of both queue and poiDict.
            MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(descriptionCompat, Integer.valueOf(poi.poiDescId));
            queue.add(item);
            poiDict.put(poi.poiDescId,poi);
        } catch (Exception e) {}
    }

    public void resetQueue() {
        poiDict.clear();
        queue.clear();
        // Pushes the now empty queue at once, so clients see the old entries removed.
        session.setQueue(queue);
    }

    public void setQueue() {
        session.setQueue(queue);
    }

    /**
     * A null mediaPoi throws inside the try and is swallowed, leaving the session's previous
     * metadata in place.
     */
    private void initMediaMetaData() {

        try {
            final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
            metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, mediaPoi.localized_name);
            metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaPoi.author);
            metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaPoi.getChannelName());
            metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mediaPoi.photoUrl());

            session.setMetadata(metadataBuilder.build());
        } catch (Exception e) {}

    }

    private void playMedia() {
        try {
            // The observer is attached to whatever currentSpeechManager holds after speech
            // returns. Any exception, including a null mediaPoi, is swallowed.
            mediaPoi.speech(context);
            mediaPoi.currentSpeechManager.addObserver(this);
        } catch (Exception e) {}
    }

    private void stopMedia() {
        try {
            mediaPoi.currentSpeechManager.stop();
            mediaPoi.currentSpeechManager.deleteObserver(this);
        } catch (Exception e) {}
    }

    /**
     * Both branches offer the same actions with position 0 and speed 1; only the state differs.
     */
    private void toggleMediaPlaybackState(boolean playing) {
        final PlaybackState playbackState;
        if (playing) {
            playbackState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1)
                    .build();
        } else {
            playbackState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PAUSED, 0, 1)
                    .build();
        }

        session.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackState));
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Only notifications from speech-interface observables are handled, and only the "stop"
        // argument acts.
        if (observable instanceof SpeechInterface) {
            if(arg.equals("stop")) {
                // speech finished: advance to the next item
                toggleMediaPlaybackState(false);
                skipNext();
            }
        }
    }
}
