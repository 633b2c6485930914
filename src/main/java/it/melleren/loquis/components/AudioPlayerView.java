/*
 * Plays one Poi at a time in a compact player bar and advances through a list when each item ends.
 * setModel stops the current item, shows the new title and picture, and creates a SpeechInterface
 * for it; preparePlay then calls LoquisApi.play and copies any audio URLs and ad data into the
 * Poi. play() schedules the actual speech one second later on a Handler. Events from the speech
 * manager arrive in update(), which moves to the UI thread, updates the button and progress bar,
 * and on "stop" calls gotoNext. loquis, speechManager, handler and lastClickTime are shared by all
 * of these steps.
 */
package it.melleren.loquis.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.melleren.loquis.R;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.model.FileDataManager;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.PoiPool;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.SpeechInterface;
import it.melleren.loquis.model.SpeechManagerFactory;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediaPlayerControl methods other than isPlaying return fixed values; position and length
 * come instead from "speechProgress" events handled in update().
 */
public class AudioPlayerView extends LinearLayout implements MediaController.MediaPlayerControl, Observer {

    /**
     * Must be an Activity, because update() casts it to run work on the UI thread.
     */
    private final Context context;
    public ImageButton buttonPlay;
    public ImageButton buttonNext;
    public ImageView imageView;
    public TextView textView;
    public ProgressBar progressBar;
    /**
     * paused and playing follow the button icon and are set only by the set*UI methods.
     */
    public boolean paused = false;
    public boolean playing = false;

    public SpeechInterface speechManager;

    public LinearLayout layout;

    /**
     * Set by setModel and cleared when a "playStarted", "speechProgress" or "playError" event
     * arrives.
     */
    public boolean preparing = false;

    /**
     * Shared by setModel (2000 ms window) and onPlayPause (1000 ms window): a setModel at t=10000
     * blocks play/pause taps until 11000 and another setModel until 12000.
     */
    private long lastClickTime = 0;

    public Poi loquis;

    private MediaController mediaController;
    /**
     * Holds the one-second delayed start from play(); stopx and onPlayPause remove its callbacks
     * and set it to null.
     */
    private Handler handler;

    /**
     * Points to the most recently constructed player.
     */
    public static AudioPlayerView player;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        player = this;
        init(context, attrs);
    }

    /**
     * The player starts hidden, so building it also sends "onPlayerHidden".
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.audioplayer_view, this);
        initComponents();
        hide();
    }

    private void initComponents() {
        buttonPlay = findViewById(R.id.buttonPlay);
        buttonNext = findViewById(R.id.buttonNext);
        imageView = findViewById(R.id.image_view);
        textView = findViewById(R.id.text_view);
        progressBar = findViewById(R.id.progress_bar);
        layout = findViewById(R.id.layoutPlayer);

        // A tap on the bar itself, outside the buttons, asks MellerenManager for the full player.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MellerenManager.getInstance().showFullPlayerRequired();
            }
        });

        buttonPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPause();
            }
        });

        buttonNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onGotoNextLoquis();
            }
        });

        playing = false;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public boolean isDark() {
        // uiMode holds several flag groups; masking keeps only the night bits so other settings
        // don't affect the test.
        int nightModeFlags =  getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Loads a Poi into the player and starts the prepare, API, delayed speech sequence.
     */
    public void setModel(Poi loquis) {
        // A null or locked Poi is ignored without changing the player.
        if (loquis == null || loquis.locked)
            return;
        long now = SystemClock.elapsedRealtime();
        // Example: a call 1500 ms after the previous one is dropped with a log line; one at 2000
        // ms or later goes through.
        if (now - lastClickTime < 2000) {
            LLog.log("AudioPlayer lastClickTime " +loquis.localized_name);
            return;
        }
        lastClickTime = now;


        // While an ad is loaded, any new selection is ignored; otherwise the current item is
        // stopped before it is replaced.
        if (this.loquis != null) {
            if (this.loquis.isADV())
                return;
            stopx();
        }
        // Both buttons stay disabled until play() runs after the API response or error.
        buttonPlay.setEnabled(false);
        buttonNext.setEnabled(false);
        this.loquis = loquis;
        this.textView.setText(loquis.localized_name);
        preparing = true;
        String pic = loquis.data.optString("picture_720");
        // A cached copy of the 720 picture is used if present; otherwise the small photo is
        // downloaded into the view.
        Uri uri = FileDataManager.getInstance().getLocalUrl("channels", String.valueOf(loquis.channelId), pic);
        if (uri != null) {
            this.imageView.setImageURI(uri);
        } else {
            try {
                DownloadImageTask downloadImageTask = new DownloadImageTask(this.imageView);
                downloadImageTask.execute(loquis.photoSmall);
            } catch(Exception e) { }
        }
        // A new speech manager is made for every Poi, with this player passed in so its events can
        // reach update().
        this.speechManager = SpeechManagerFactory.managerForLoquis(loquis, context, this);

        this.show();
        this.preparePlay();
        MellerenManager.getInstance().notifyCurrentLoquisChanged();
    }

    /**
     * Same button state as setPlayUI, but without notifying MellerenManager.
     */
    public void setRecordUI() {
        paused = false;
        buttonPlay.setImageResource(R.drawable.baseline_pause_circle_outline_black_48);
        playing = true;
    }


    public void setPlayUI() {
        paused = false;
        buttonPlay.setImageResource(R.drawable.baseline_pause_circle_outline_black_48);
        playing = true;
        MellerenManager.getInstance().proxyNotify("setPlayUI");
    }

    public void setPauseUI() {
        paused = true;
        buttonPlay.setImageResource(R.drawable.baseline_play_circle_outline_black_48);
        playing = false;
        MellerenManager.getInstance().proxyNotify("setPauseUI");
    }

    public void setStopUI() {
        paused = false;
        buttonPlay.setImageResource(R.drawable.baseline_play_circle_outline_black_48);
        playing = false;
        MellerenManager.getInstance().proxyNotify("setStopUI");
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void seekTo(int i) {
    }

    @Override
    public boolean isPlaying() {
        try {
            boolean playing = speechManager.isSpeaking();
            if (playing)
                LLog.log("AudioPlayer isPlaying ");
            else
                LLog.log("AudioPlayer not isPlaying ");
            return playing;
        } catch(Exception e) {
            LLog.log("AudioPlayer isPlaying "+e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /*
     Media Controller
     */

    public void setMediaController(MediaController mediaController) {
        if (this.mediaController != null)
            this.mediaController.hide();
        this.mediaController = mediaController;
    }


    /*
     Audio
     */

    void preparePlay() {
        JSONObject params = new JSONObject();
        GPSManager gpsManager = GPSManager.getInstance();
        try {
            params.put("origin", loquis.origin);
            params.put("lat", gpsManager.getLat());
            // The API receives the Poi origin and the current GPS position.
            params.put("lon", gpsManager.getLng());
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // Both success and error end in play(), so playback still starts when the request fails.
        LoquisApi.getInstance().play(context, loquis.poiId, params,new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    LLog.log("log play poi (Api)" + loquis.localized_name);
                    JSONObject res = new JSONObject(response);
                    boolean mine = ListDataManager.getInstance().isMine(new Integer(loquis.channelId));
                    if (res.getString("status").equals("ok")) {
                        JSONObject result = res.getJSONObject("result");
                        // Ad data is applied only when the channel is neither the user's own nor
                        // premium.
                        if (mine == false && loquis.channel_premium == false) {
                            try {
                                JSONObject adv = result.getJSONObject("adv");
                                LLog.log("AudioPlayer updateAdvUI " + loquis.localized_name);
                                updateAdvUI(adv);
                            } catch (Exception e) {
                            }
                        }
                        // A missing field leaves the Poi's earlier audio URL unchanged.
                        try {
                            String audioMP3 = result.getString("audio_mp3");
                            loquis.audio_mp3 = audioMP3;
                        } catch (Exception e) {
                        }
                        try {
                            String audioHLS = result.getString("audio_hls");
                            loquis.audio_hls = audioHLS;
                        } catch (Exception e) {
                        }
                    }
                }catch (JSONException e) {
                }
                play();
            }

            @Override
            public void onError(int code, String errorMessage) {
                play();
            }
        });
    }

    /**
     * Stores the ad on the current Poi and tells MellerenManager an ad is ready.
     */
    void updateAdvUI(JSONObject adv) {
        try {
            this.loquis.setAdv(adv);
            MellerenManager.getInstance().notifyAdv();
        } catch (Exception e) {
        }
    }

    /**
     * Cancels a pending delayed start; when something is speaking or paused it also stops
     * speech, resets the button and stops tracking.
     */
    public void stopx() {
        // Cancelling the pending start first keeps a scheduled speech from beginning after the
        // stop.
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            // Speech, the button and tracking are reset only when something is speaking or paused;
            // any exception is swallowed.
            if (speechManager.isSpeaking() || speechManager.isPaused()) {
                speechManager.stop();
                setStopUI();
                PoiPool.getInstance().stopTracking(this.loquis);
            }
        } catch(java.lang.Exception e) {
        }
    }

    /**
     * Re-enables the buttons and, unless the Poi needs a purchase, schedules speech after one
     * second.
     */
    void play() {
        try {
            LLog.log("AudioPlayer play " + loquis.localized_name);
            buttonPlay.setEnabled(true);
            buttonNext.setEnabled(true);
            MellerenManager mellerenManager = MellerenManager.getInstance();
            if (this.loquis.needPurchase()) {
                return;
            }
            boolean filecached = false;
            try {
                // The cache lookup uses the Poi's audio URL under the channel's folder; an error
                // counts as not cached.
                if (FileDataManager.getInstance().getLocalUrl("channels", String.valueOf(loquis.channelId), loquis.audioUrl()) != null)
                    filecached = true;
            } catch (Exception e) {
            }
            if (mellerenManager.isNetworkAvailable() == false && filecached == false && this.loquis.isTTSAvailable() == false) {
                this.loquis.isAudioAvailable();
            }
            // A new Handler replaces the field each call; the task sets the play UI, speaks, and
            // logs the play unless the item is an ad.
            handler = new Handler();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    setPlayUI();
                    loquis.speech(context);
                    if (!loquis.isADV())
                        logPlay(loquis);
                }
            };
            handler.postDelayed(task, 1000);
        } catch (java.lang.Exception e) {
            LLog.log(e.getLocalizedMessage());
        }
    }

    /**
     * Sends "playLoquis" to Firebase with device id, user id when logged in and poi id, plus a
     * "play" event to the Facebook logger; failures are ignored.
     */
    void logPlay(Poi poi) {
        try {
            FirebaseAnalytics mFirebaseAnalytics;
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            UserManager userManager = UserManager.getInstance();
            bundle.putString("device_id", userManager.vendorId());
            if (userManager.logged()) {
                bundle.putString("user_id", String.valueOf(userManager.userId()));
            }
            bundle.putString("poi_id", poi.poiId);
            LLog.log("log play (Firebase)" + poi.localized_name);
            mFirebaseAnalytics.logEvent("playLoquis", bundle);
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("play");
        } catch (Exception e) {
        }
    }

    /**
     * Stopping first cancels any delayed start and resets the UI before moving on.
     */
    public void onGotoNextLoquis() {
        stopx();
        gotoNext();
    }

    /**
     * Taps within 1000 ms of the last click are dropped; any pending delayed start is cancelled
     * before the state is read.
     */
    public void onPlayPause() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 1000) {
            return;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        lastClickTime = now;
        // Speaking goes to paused, paused resumes, and anything else starts play() again.
        if (speechManager.isSpeaking()) {
            speechManager.pause();
            setPauseUI();
        }
        else if (speechManager.isPaused()) {
            speechManager.resume();
            setPlayUI();
        }
        else {
            play();
            setPlayUI();
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        final Activity activity = (Activity)context;
        // When an item finishes, an ad closes through MellerenManager, other items notify
        // "loquisStopped", and then playback moves on.
        if (observable instanceof SpeechInterface && arg.equals("stop")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LLog.log("AudioPlayer stop received");
                        setStopUI();
                        if (loquis.isADV()) {
                            MellerenManager.getInstance().closeAdv();
                        }
                        else {
                            MellerenManager.getInstance().proxyNotify("loquisStopped");
                        }
                        PoiPool.getInstance().stopTracking(loquis);
                        gotoNext();
                    } catch (Exception e) {
                    }
                }
            });
        }
        // A failed stop only resets the button.
        if (observable instanceof SpeechInterface && arg.equals("stopError")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStopUI();
                }
            });
        }
        if (observable instanceof SpeechInterface && arg.equals("playError")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    preparing = false;
                }
            });
        }
        if (observable instanceof SpeechInterface && arg.equals("playStarted")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPlayUI();
                    preparing = false;
                }
            });
        }
        // Example: position 30 and length 120 set the bar max to 120 and progress to 30, a quarter
        // full; both values are also kept on the Poi.
        if (observable instanceof SpeechInterface && arg.equals("speechProgress")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    preparing = false;
                    try {
                        int position = speechManager.getSpeechPosition();
                        int duration = speechManager.getSpeechLength();
                        loquis.audioDuration = duration;
                        loquis.audioPosition = position;
                        progressBar.setMax(duration);
                        progressBar.setProgress(position);
                    }catch (Exception e) {
                    }
                }
            });
        }
        // On "playError" this block runs after the earlier one, so the button also returns to the
        // stopped state.
        if (observable instanceof SpeechInterface && arg.equals("playError")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    preparing = false;
                    setStopUI();
                }
            });
        }
    }

    /**
     * Returns the same Poi when it reports a further part; otherwise asks ListDataManager for the
     * item after it.
     */
    Poi getNextLoquis() {
        LLog.log("AudioPlayer getNextLoquis "+loquis.localized_name);
        if (loquis.gotoNext()) {
            LLog.log("AudioPlayer getNextLoquis isadv "+loquis.localized_name);
            return loquis;
        }
        LLog.log("AudioPlayer getNextLoquis next "+loquis.localized_name);
        return ListDataManager.getInstance().getNextLoquis(loquis);
    }

    /**
     * When the Poi reports a further part, it is played again without reloading; otherwise the
     * next list item inherits the source and becomes current.
     */
    void gotoNext() {
        MellerenManager instance = MellerenManager.getInstance();
        String source = loquis.source;
        if (loquis.gotoNext()) {
            play();
            return;
        }
        Poi next = getNextLoquis();
        if (next != null && next.locked == false) {
            next.source = source;
            instance.currentPoi = next;
            // setModel applies its 2000 ms window here too, counted from the last setModel or
            // play/pause tap.
            setModel(next);
        }
        else {
            // With no usable next item, listeners are told and the current list is cleared.
            instance.proxyNotify("nextLoquisNotAvailable");
            instance.currentPoiList = null;
        }
    }

    /**
     * Visibility changes are reported to MellerenManager so other screens can react.
     */
    public void hide() {
        setVisibility(GONE);
        MellerenManager.getInstance().proxyNotify("onPlayerHidden");
    }

    public void show() {
        setVisibility(VISIBLE);
        MellerenManager.getInstance().proxyNotify("onPlayerShown");
    }

}
