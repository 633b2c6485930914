/*
 * Shows a full-screen view of the item playing in the shared AudioPlayerView.player, and turns its
 * buttons into calls on that player or on the player's speech manager. onCreate wires the views,
 * registers with MellerenManager and calls updateUI. updateUI then rebinds to the player's current
 * speech manager, moving the observer registration so that one speech source is observed at a
 * time. In update, string events from MellerenManager refresh the content, switch the play icon or
 * close the screen, while speechProgress events from the speech manager drive the seek bar and
 * both timers on the UI thread. onDestroy removes both registrations.
 */
package it.melleren.loquis;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.FileDataManager;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.SpeechInterface;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen player screen. It observes MellerenManager for player and navigation events, and the
 * current speech manager for progress. Its buttons act on the shared AudioPlayerView.player.
 */
public class FullPlayerActivity extends SwipeBaseActivity implements Observer {

    private TextView textTitle;
    private TextView textChannel;
    private ImageView imageView;

    private ImageButton buttonPlay;
    private ImageButton buttonForward;
    private ImageButton buttonRewind;
    private ImageButton buttonLike;
    private ImageButton buttonLocation;
    private ImageButton buttonShare;
    private ImageButton buttonNext;

    private TextView textTimer;
    private TextView textTitleNext;
    private TextView textTimerDuration;

    /**
     * The seek bar's max and progress follow getSpeechLength and getSpeechPosition, and the timers
     * format those same values as milliseconds.
     */
    public SeekBar seekBar;
    private MellerenManager mellerenManager;
    /**
     * Taken from AudioPlayerView.player in updateUI and null until that assignment runs, so the
     * forward, rewind and seek listeners depend on updateUI having succeeded.
     */
    private SpeechInterface speechManager;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_player);

        textTitle = this.findViewById(R.id.textTitle);
        textTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes first, then posts openCurrentLoquis to MellerenManager 2000 ms later
                // through a Handler on the calling thread's looper, so the event is sent after
                // this screen has been asked to close.
                FullPlayerActivity.this.finish();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MellerenManager.getInstance().proxyNotify("openCurrentLoquis");
                    }
                }, 2000);
            }
        });

        textChannel = this.findViewById(R.id.textChannel);
        textChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same delayed pattern as the title, but the event posted after 2000 ms is
                // openCurrentChannel.
                FullPlayerActivity.this.finish();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MellerenManager.getInstance().proxyNotify("openCurrentChannel");
                    }
                }, 2000);
            }
        });

        imageView = this.findViewById(R.id.imageView);

        seekBar = this.findViewById(R.id.seekBar);
        textTimer = this.findViewById(R.id.textTimer);
        textTitleNext = this.findViewById(R.id.textTitleNext);
        textTimerDuration = this.findViewById(R.id.textTimerDuration);

        buttonPlay = this.findViewById(R.id.buttonPlay);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icon is not changed here; it follows the setPlayUI and setPauseUI events
                // handled in update.
                AudioPlayerView.player.onPlayPause();
            }
        });
        buttonForward = this.findViewById(R.id.buttonForward);
        buttonForward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves 30 forward on the speech manager bound by updateUI, in whatever unit
                // forward takes; rewind below moves 30 back the same way.
                speechManager.forward(30);
            }
        });
        buttonRewind = this.findViewById(R.id.buttonRewind);
        buttonRewind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speechManager.rewind(30);
            }
        });
        buttonLike = this.findViewById(R.id.buttonLike);
        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Liking needs the network: when offline an alert is shown and nothing else
                // happens. Without a logged-in user, the pre-login screen opens with
                // presented=true instead of sending the like.
                if (!MellerenManager.getInstance().isNetworkAvailable()) {
                    Alert.alert(FullPlayerActivity.this, FullPlayerActivity.this.getString(R.string.FeatureNotAvailableOffline));
                    return;
                }
                if (!UserManager.getInstance().logged()) {
                    Intent openActivity = new Intent(FullPlayerActivity.this, PreLoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("presented", true);
                    openActivity.putExtras(bundle);
                    FullPlayerActivity.this.startActivity(openActivity);
                } else {
                    doLike();
                }
            }
        });

        buttonShare = this.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MellerenManager.getInstance().isNetworkAvailable()) {
                    Alert.alert(FullPlayerActivity.this, FullPlayerActivity.this.getString(R.string.FeatureNotAvailableOffline));
                    return;
                }

                try {
                    // When permalink returns null no share sheet opens; any exception, such as a
                    // missing player or item, is caught and the tap does nothing.
                    Poi loquis = AudioPlayerView.player.loquis;
                    String permalink = loquis.permalink();
                    if (permalink != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, loquis.localized_name);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, permalink);
                        FullPlayerActivity.this.startActivity(Intent.createChooser(sendIntent, "Share"));
                    }
                } catch (Exception ex) {
                }
            }
        });

        buttonLocation = this.findViewById(R.id.buttonLocation);
        buttonLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FullPlayerActivity.this.openNavigator();
            }
        });


        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls made from speechProgress also fire this callback with fromUser
                // false, so only a user drag is passed to seekAt; without this check, every
                // progress tick would seek.
                if (fromUser) {
                    speechManager.seekAt(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        buttonNext = this.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Exceptions from moving to the next item are caught. The screen content
                    // changes only when notifyCurrentLoquisChanged later reaches update.
                    AudioPlayerView.player.onGotoNextLoquis();
                } catch (Exception e) {
                }
            }
        });

        // The manager is shared through getInstance, so the registration made here has to be
        // removed in onDestroy or the manager keeps a reference to this activity.
        mellerenManager = MellerenManager.getInstance();
        mellerenManager.addObserver(this);
        updateUI();
    }

    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mellerenManager.deleteObserver(this);
        // speechManager is still null if updateUI never reached its assignment.
        if (speechManager != null) {
            ((Observable) speechManager).deleteObserver(this);
        }
        super.onDestroy();
    }

    /**
     * Toggles the like state by sending the opposite of liked(); for example, an item with liked()
     * false sends {"like":true}. Only on success is the new value written into that item's data
     * under like and the icon refreshed; on error the local state stays as it was. The item is
     * captured at call time, while setLikeIcon reads whatever item the player holds when the
     * response arrives.
     */
    void doLike() {
        Poi loquis = AudioPlayerView.player.loquis;
        String loquisId = loquis.poiId;

        boolean liked = !loquis.liked();

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("like", liked);
        } catch (JSONException e1) {
        }

        LoquisApi.getInstance().like(this, loquisId, parameters, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String data) {

                try {
                    loquis.data.put("like", liked);
                    setLikeIcon();
                } catch (JSONException e2) {
                }
            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    /**
     * Called from onCreate and on notifyCurrentLoquisChanged. Each step runs in order inside one
     * try, so an exception at any step leaves the later fields showing their previous values.
     */
    void updateUI() {
        try {
            // Unregisters from the previous speech manager before binding the new one, so progress
            // from an item that is no longer current stops reaching this screen.
            if (speechManager != null) {
                ((Observable) speechManager).deleteObserver(this);
            }
            speechManager = AudioPlayerView.player.speechManager;
            speechManager.addObserver(this);
            // Speaking shows the pause icon through setPlayUI; any other state shows the play
            // icon.
            if (speechManager.isSpeaking()) {
                setPlayUI();
            } else {
                setPauseUI();
            }

            Poi current = AudioPlayerView.player.loquis;

            Poi next = ListDataManager.getInstance().getNextLoquis(current);
            // INVISIBLE keeps the label's space in the layout when there is no next item. The text
            // is cleared first so that an earlier title is never left behind.
            textTitleNext.setVisibility(next != null ? View.VISIBLE : View.INVISIBLE);
            textTitleNext.setText("");
            if (next != null) {
                textTitleNext.setText(next.localized_name);
            }

            // The elapsed timer is shown only for audio items.
            textTimer.setVisibility(current.isAudio() ? View.VISIBLE : View.INVISIBLE);

            textTitle.setText(current.localized_name);
            textChannel.setText(current.getChannelName());

            // Uses a locally stored channel image when getLocalUrl returns one (looked up with
            // photoUrl()); otherwise it downloads from the photo field asynchronously into the
            // view.
            Uri localUri = FileDataManager.getInstance().getLocalUrl("channels", String.valueOf(current.channelId), current.photoUrl());
            if (localUri != null) {
                imageView.setImageURI(localUri);
            } else {
                try {
                    new DownloadImageTask(imageView).execute(current.photo);
                } catch (Exception e2) {
                }
            }

            setLikeIcon();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a filled heart when the player's current item is liked and an outline otherwise.
     */
    void setLikeIcon() {
        boolean liked = AudioPlayerView.player.loquis.liked();
        Resources res = getResources();
        int drawableResId = liked ? R.drawable.baseline_favorite_black_24 : R.drawable.baseline_favorite_border_black_24;
        Drawable drawable = res.getDrawable(drawableResId);
        buttonLike.setImageDrawable(drawable);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Both observed sources must pass a String event name. The checks are separate ifs, so
        // each name runs only its own branch.
        String event = (String) arg;
        if (observable == mellerenManager) {

            if (event.equals("notifyCurrentLoquisChanged")) {
                updateUI();
            }

            if (event.equals("setPlayUI")) {
                setPlayUI();
            }
            if (event.equals("setPauseUI")) {
                setPauseUI();
            }
            if (event.equals("setStopUI")) {
                setStopUI();
            }

            // onPlayerHidden and onOpenChannelByLocaleIdRequired both close this screen.
            if (event.equals("onPlayerHidden")) {
                finish();
            }
            if (event.equals("onOpenChannelByLocaleIdRequired")) {
                finish();
            }
        }

        // Events from mellerenManager also reach this point. They stop here unless the source is a
        // SpeechInterface.
        if ((observable instanceof SpeechInterface) == false)
            return;

        if (event.equals("speechProgress")) {
            // update runs on whichever thread sent the notification, so view changes are posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        int time = speechManager.getSpeechPosition();
                        int duration = speechManager.getSpeechLength();

                        // The max is set before the progress because setProgress clamps to the
                        // current max. For example, position 95000 of length 180000 puts the bar
                        // at 95000/180000 and shows 1:35 and 3:00.
                        seekBar.setMax(duration);
                        seekBar.setProgress(time);

                        updateTimerText(time);
                        updateTimerDuration(duration);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * The playing state shows the pause icon, so the button offers pause; setPauseUI below shows
     * the play icon.
     */
    public void setPlayUI() {
        buttonPlay.setImageResource(R.drawable.baseline_pause_circle_outline_black_48);
    }

    public void setPauseUI() {
        buttonPlay.setImageResource(R.drawable.baseline_play_circle_outline_black_48);
    }

    /**
     * Resets the bar and both timers to zero and shows the play icon.
     */
    public void setStopUI() {
        seekBar.setProgress(0);
        textTimer.setText("00:00");
        textTimerDuration.setText("00:00");

        buttonPlay.setImageResource(R.drawable.baseline_play_circle_outline_black_48);
    }

    void updateTimerText(int expireInMillis) {
        String s = tickToString(expireInMillis);
        textTimer.setText(s);
    }

    void updateTimerDuration(int expireInMillis) {
        String s = tickToString(expireInMillis);
        textTimerDuration.setText(s);
    }

    /**
     * Formats milliseconds as unpadded minutes and two-digit seconds, without wrapping into hours.
     * For example, 754000 becomes 754 s, then 12 min 34 s, giving 12:34; 5999 truncates to 0:05.
     */
    String tickToString(int expireInMillis) {
        String s;
        int seconds = expireInMillis / 1000;
        int minute = seconds / 60;
        seconds = seconds % 60;
        int decimal = expireInMillis / 100;
        int cents = 0;
        if (seconds > 0) {
            cents = expireInMillis % 10;
        }
        s = String.format(Locale.getDefault(), "%01d:%02d", minute, seconds);
        return s;
    }

    /**
     * Builds a maps directions URL from the last GPS position to the current item and opens it
     * with ACTION_VIEW. Any failure, including having no app that can handle the intent, is
     * caught.
     */
    void openNavigator()
    {
        try {
            Poi locale = AudioPlayerView.player.loquis;
            GPSManager gpsManager = GPSManager.getInstance();
            // Locale.ROOT keeps a dot as the decimal separator, with seven decimals such as
            // 45.4642035. A locale that prints a comma would break the comma-joined lat,lng pairs
            // in the URL.
            String src = String.format(Locale.ROOT, "%.7f", gpsManager.getLat());
            String slng = String.format(Locale.ROOT, "%.7f", gpsManager.getLng());
            String dst = String.format(Locale.ROOT, "%.7f", locale.lat);
            String dlng = String.format(Locale.ROOT, "%.7f", locale.lng);

            // Create a Uri from an intent string. Use the result to create an Intent.
            String flag = "driving";
            // A speed of 10 or less selects walking and anything above selects driving; for
            // example, 10 gives walking and 11 gives driving.
            if (gpsManager.kmh <= 10) {
                flag = "walking";
            }
            // The unlocalized String.format only joins strings that are already formatted with %s,
            // so it does not change the numbers.
            String link = "https://www.google.com/maps/dir/?api=1&origin=" + String.format("%s,%s", src, slng) + "&destination=" + String.format("%s,%s", dst, dlng) + "&travelmode=" + flag;
            Uri gmmIntentUri = Uri.parse(link);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Attempt to start an activity that can handle the Intent
            startActivity(mapIntent);
        } catch (Exception e) {
        }
    }
}
