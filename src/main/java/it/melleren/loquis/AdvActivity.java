/*
 * Shows the advertisement attached to the Poi currently loaded in the shared audio player, with
 * its title, description, image and a remaining-time text. onCreate binds the views, registers as
 * an observer of the manager singleton and of the player's speech manager, then setModel fills the
 * UI from the Poi's adv JSON. A tap on the image or the button runs showAdv, which stops the
 * player, opens the link in the app or outside it, and closes the screen. The screen also closes
 * on an "OnCloseAdvRequired" message, and speech progress messages refresh the timer.
 */
package it.melleren.loquis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.melleren.loquis.api.UserApi;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.SpeechInterface;
import it.melleren.loquis.volley.DownloadImageTask;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AdvActivity extends AppCompatActivity implements Observer {


    public ImageView advImageView ;
    public TextView advTextView ;
    public TextView advTextDescription ;
    public AppCompatButton buttonMore ;
    private Poi loquis;

    private SpeechInterface speechManager;
    public TextView textTimer ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv);
        advImageView = findViewById(R.id.advImageView);
        advTextView = findViewById(R.id.advTextView);
        advTextDescription = findViewById(R.id.advTextDescription);
        textTimer = findViewById(R.id.textTimer);


        buttonMore = findViewById(R.id.buttonMore);


        buttonMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // If setModel could not read the player's Poi, loquis is null, the exception
                    // is caught, and the tap does nothing.
                    showAdv(loquis.adv);
                } catch (Exception ex) {
                }
            }
        });


        getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBackground));
        MellerenManager.getInstance().addObserver(this);
        LLog.log("log play adv ");

        setTitle(R.string.Advertising);
        setModel();
        try{
        // The speech manager is reached through the player's static field. If the lookup fails,
        // speechManager stays null, the timer never updates, and onDestroy skips removing the
        // observer.
        speechManager= AudioPlayerView.player.speechManager;
        speechManager.addObserver(this);}
        catch(Exception ex){}
    }


    public void setModel()
    {
        try{
            loquis = AudioPlayerView.player.loquis;
            updateAdvUI(loquis.adv);
        }
        catch(Exception ex){}
    }

    /**
     * The title is required. A missing banner_title makes getString throw, and the outer catch
     * then skips the image click listener and the image download. The description has its own try,
     * so it is optional.
     */
    void updateAdvUI(final JSONObject adv) {
        try{
        String banner_title = adv.getString("banner_title");
        advTextView.setText(banner_title);

            try{
                String banner_description = adv.getString("banner_description");
                advTextDescription.setText(banner_description);
            }
            catch(Exception ex){}

        try{
        advImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAdv(adv);
            }
        });}
        catch(Exception ex){}

        String banner_url = adv.getString("banner_url");
        DownloadImageTask download= new DownloadImageTask(advImageView);
        download.execute(banner_url);
    }
        catch(Exception ex){}
    }

    void showAdv(final JSONObject adv) {
        LLog.log("AudioPlayer ADV clicked ");
        try {
            String banner_link = adv.getString("banner_link");
            String[] chunks = banner_link.split(Pattern.quote("/"));
            Uri path = Uri.parse(banner_link);
            // The player is stopped and the Poi's adv is reset before any navigation. A missing
            // banner_link throws earlier, so the player keeps running and the screen stays open.
            AudioPlayerView.player.stopx();
            MellerenManager.getInstance().openAdvLink(loquis);
            LLog.log("AudioPlayer ADV resetAdv ");
            loquis.resetAdv();
            try {

                // The tracking URL is optional. When the key is absent the fallback is null, so no
                // request is sent, and a null value is put into the analytics bundle.
                String banner_track_click = adv.optString("banner_track_click", null);
                if (banner_track_click != null) {
                    UserApi.getInstance().getUrl(AdvActivity.this, banner_track_click, null);
                }

                // links of the form scheme://host/<lang>/channel/<id> open a channel inside the app
                if (chunks.length > 5 && chunks[4].equals("channel")) {

                    String loquis_id = chunks[5];
                    MellerenManager.getInstance().channelLocaleId = loquis_id;
                    MellerenManager.getInstance().proxyNotify("onOpenChannelByLocaleIdRequired");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, path);
                    startActivity(intent);
                }
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle params = new Bundle();
                params.putString("page_link", banner_link);
                params.putString("banner_track_click", banner_track_click);
                mFirebaseAnalytics.logEvent("banner_click", params);

            } catch (Exception ex) {
                LLog.log(ex.toString());
            }
            // Inner failures are caught above, so the observer is removed and the screen closes
            // even when tracking, navigation or analytics throws.
            MellerenManager.getInstance().deleteObserver(this);
            finish();
        } catch (Exception e) {
            LLog.log(e.toString());
        }
    }





    void updateTimerText(int timeleft) {
        String timetext = tickToString(timeleft);
        textTimer.setText(timetext);
    }

    String tickToString(int timeleft) {
        // The value is in milliseconds and only whole seconds count. For example, 125000 gives 125
        // s, which is 2 min 5 s and prints as "2:05".
        int secondi_totali = timeleft / 1000;
        int minuti = (secondi_totali / 60);
        int secondi = (secondi_totali % 60);
        Locale locale = Locale.getDefault();
        String timetext = String.format(locale, "%01d:%02d", minuti, secondi);
        return timetext;
    }

    /**
     * The empty body means back never closes the screen. It closes only through showAdv or the
     * close message.
     */
    @Override
    public void onBackPressed() {
        //niente
    }

    @Override
    protected void onDestroy() {
        if (speechManager != null) {
            speechManager.deleteObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        String msg = (String) arg;
        // The close message is matched from any observed source and ignores case. The activity
        // stops observing the manager before it finishes.
        if (msg.equalsIgnoreCase("OnCloseAdvRequired")) {
            LLog.log("log play AudioPlayer ADV OnCloseAdvRequired received ");
            MellerenManager.getInstance().deleteObserver(this);
            finish();
            return ;
        }

        if (  (o instanceof SpeechInterface) && msg.equals("speechProgress" )  )
        {
            // The timer view is set inside runOnUiThread, so it is touched on the main thread
            // whichever thread sent the notification. The time shown is length minus position.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                    int currentTime= speechManager.getSpeechPosition() ;
                    int durationTime= speechManager.getSpeechLength() ;
                    updateTimerText(durationTime - currentTime);
                    }
                    catch(Exception e)
                    {}
                }
            });

        }
    }
}
