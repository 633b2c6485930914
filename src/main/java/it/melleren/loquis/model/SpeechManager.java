/*
 * Wraps Android TextToSpeech to speak a Poi's text and reports playback to Observers as string
 * events such as "playStarted", "speechProgress", "stop" and "stopError". The constructor starts
 * engine initialization asynchronously. A speak request made before onInit succeeds is queued and
 * replayed once the language is set. speak trims over-long text to leading sentences, requests
 * audio focus and installs an utterance listener that advances a position. That position comes
 * from engine ranges, or from a one-second timer when ranges are not reported. Seeking re-speaks
 * the stored text from a character offset.
 */
package it.melleren.loquis.model;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SpeechManager extends Observable implements SpeechInterface {

    private final AudioManager audioManager;
    private Poi poi;
    private Poi queuePoi;
    private String poiData;
    private String queuePoiData;
    private Bundle bundle;
    private Timer timer;
    private final AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Character length of the text actually spoken; becomes the reported length once range
     * callbacks arrive.
     */
    private int defTextLen = 0;
    /**
     * Length returned by getSpeechLength: characters in range mode, half the word count in timer
     * mode, 0 before either starts.
     */
    private int textLen = 0;
    /**
     * Count of space-separated words in the untrimmed request text.
     */
    private int wordLen = 0;
    /**
     * Position within the current utterance: the start character from onRangeStart, or the number
     * of one-second timer ticks.
     */
    private int textPos = 0;
    /**
     * Offset where the last seekAt started; added to textPos to give the absolute position.
     */
    private int textOffset = 0;
    private boolean paused = false;
    private boolean ready = false;
    /**
     * Set to false when the engine rejects the device language; every later speak then only
     * notifies observers.
     */
    private boolean ttsOk = true;
    public Context context;
    public TextToSpeech tts;
    /**
     * Static and only ever set to true, by the first range callback, so every later utterance
     * skips the timer.
     */
    static boolean rangeSupported;
    private static SpeechManager instance = null;
    /**
     * Incremented by each constructor call and decremented by each destroy; only logged.
     */
    public static int instanceCount = 0;


    public SpeechManager(Context context) {

        instanceCount++;
        LLog.log("tts created " + instanceCount);

        if (instanceCount>1) {
            LLog.log("tts warning "+ instanceCount);
        }

        this.context = context;

        try {
            if (tts != null) {
                LLog.log("tts warning shutdown " + instanceCount);
                tts.shutdown();
            }
        } catch (Exception e){

        }

        ttsOk = true;
        // Initialization is asynchronous, so onInit can run after the constructor returns; until
        // it succeeds, ready stays false and speak queues its request.
        tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    LLog.log("TTS Initialization Success!");
                    ready = true;

                    try {
                        // The device's first locale is used; if its language code is not it, de,
                        // fr or es, English is used instead, e.g. de_AT passes as "de".
                        Locale locale = ConfigurationCompat.getLocales(SpeechManager.this.context.getResources().getConfiguration()).get(0);

                        if (!isSupportedLocale(locale)) {
                            locale = Locale.ENGLISH;
                        }
                        LLog.log("SpeechManager locale " + locale);
                        int result = tts.setLanguage(locale);
                        // On failure the queued request is dropped so it is never spoken, and
                        // observers are told the language is unavailable.
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            LLog.log("This Language is not supported " + locale.toString());
                            ttsOk = false;
                            queuePoi = null;
                            queuePoiData = null;
                            setChanged();
                            notifyObservers("TextToSpeechLanguageNotAvailable");
                        } else {
                            // Replays the request that arrived before the engine was ready, now
                            // that ready is true and the language is set.
                            if (queuePoi != null) {
                                LLog.log("queued speech!!! ");
                                SpeechManager.this.speak(queuePoi, queuePoiData);
                                queuePoi = null;
                                queuePoiData = null;
                            }
                        }
                    } catch (Exception ex) {
                        LLog.log("SpeechManager " + ex.getLocalizedMessage());
                    }
                } else if (status == TextToSpeech.ERROR) {
                    ready = false;
                    LLog.log("TTS Initialization Failed!");
                    setChanged();
                    notifyObservers("TextToSpeechNotAvailable");
                }
            }
        });

        // Every construction, including a direct one, becomes the shared instance returned by
        // getInstance.
        instance = this;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        // The listener ignores focus changes; it serves only as the handle passed to
        // requestAudioFocus and abandonAudioFocus.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {

            }

        };
    }

    /**
     * Destroys any existing engine before creating a fresh one; getInstance below creates one only
     * when none exists and updates the context on every call.
     */
    public static SpeechManager initInstance(Context context) {
        if (instance!=null)
            instance.destroy();

        instance = new SpeechManager(context);
        instance.context = context;
        return instance;
    }
    public static SpeechManager getInstance(Context context) {
        if (instance==null)
            instance = new SpeechManager(context);
        instance.context = context;
        return instance;
    }

    /**
     * Compares only the language part of the locale, so the country is ignored.
     */
    boolean isSupportedLocale(Locale locale){
        String tag = locale.getLanguage();
        if (tag.equals("it")){
            return true;
        }
        if (tag.equals("de")){
            return true;
        }
        if (tag.equals("fr")){
            return true;
        }
        if (tag.equals("es")){
            return true;
        }

        return false;
    }

    /**
     * Engine errors while switching language are swallowed, so speech continues in the previous
     * language.
     */
    void setLanguage(String tag){
        Locale locale = getLocale(tag);
        try {
            tts.setLanguage(locale);
        } catch (Exception e){

        }
    }

    /**
     * Only these exact tags are matched; anything else, including a bare "it", falls back to
     * English. Portuguese is reachable per poi here, although isSupportedLocale does not accept it
     * for the device locale.
     */
    Locale getLocale(String tag){

        if (tag.equals("it_IT")){
            return Locale.ITALIAN;
        }
        if (tag.equals("fr_FR")){
            return Locale.FRENCH;
        }
        if (tag.equals("de_DE")){
            return Locale.GERMAN;
        }
        if (tag.equals("es_ES")){
            return new Locale("es", "ES");
        }
        if (tag.equals("pt_PT")){
            return new Locale("pt", "PT");
        }
            return Locale.ENGLISH;
    }


    /**
     * Checks run in order: no engine returns silently, a rejected language notifies observers, and
     * an engine that is not yet ready stores the request for onInit.
     */
    @Override
    public void speak(Poi poi, String poiData) {

        if (tts==null){
            LLog.log("SpeechManager tts null!");
            return;
        }

        if (!ttsOk){
            setChanged();
            notifyObservers("TextToSpeechLanguageNotAvailable");
            return;
        }

        if (ready) {

            this.poi = poi;
            this.poiData = poiData;
            bundle = new Bundle();
            bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (float) 1.0);
            setLanguage(this.poi.language);
            LLog.log("SpeechManager " + this.poi.localized_name);

            final String utteranceId = UUID.randomUUID().toString();
            LLog.log("SpeechManager UUID " + utteranceId);

            // Set from the untrimmed text for now; recomputed after trimming below.
            defTextLen = poiData.length();
            textLen = 0;
            textPos = 0;
            textOffset = 0;
            // The word count always comes from the full request, even when the spoken text is
            // later shortened.
            String[] w = poiData.split("\\ ");
            wordLen = w.length;

            int max = TextToSpeech.getMaxSpeechInputLength();

            // keep only the leading sentences that fit the engine's input limit
            if (poiData.length()>max){
                // Sentences are added while the running length stays below max. For example, with
                // max 4000 and sentences of 3000 and 1500 characters, only the first is kept,
                // because 3000+1500 is not below 4000. Rejoining with "." drops the final period
                // of the last sentence kept.
                w = poiData.split("\\.");
                if (w.length>1){
                    String speechText = w[0];
                    if (speechText.length()<max) {
                        poiData = speechText;
                        for (int i=1;i<w.length;i++){
                            if (speechText.length()+w[i].length()<max){
                                speechText += "."+w[i];
                                poiData = speechText;
                            } else
                                break;
                        }
                    }
                }
                // Reached when the text has no period or its first sentence alone is too long;
                // playback is aborted with "stopError" and focus is released.
                if (poiData.length()>max) {
                    LLog.log("SpeechManager text too long ");
                    setChanged();
                    notifyObservers("stopError");
                    this.poi = null;
                    audioManager.abandonAudioFocus(afChangeListener);
                    return;
                }
            }

            defTextLen = poiData.length();
            this.poiData = poiData;

            // The listener is reinstalled on every speak, so its callbacks act on this request's
            // fields.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {
                    paused = false;
                    LLog.log("SpeechManager playStarted " + utteranceId);
                    setChanged();
                    notifyObservers("playStarted");
                    // Timer mode: each second while speaking, textPos goes up by one and textLen
                    // becomes wordLen/2, e.g. 300 words gives a length of 150.
                    if (!rangeSupported) {
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new Timer();
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (isSpeaking()) {
                                    textPos++;
                                    textLen = wordLen / 2;
                                    setChanged();
                                    notifyObservers("speechProgress");
                                }
                            }
                        }, 1000, 1000);
                    }
                }

                @Override
                public void onDone(String utteranceId) {
                    LLog.log("SpeechManager stop " + utteranceId);
                    setChanged();
                    notifyObservers("stop");
                    try {
                        timer.cancel();
                        timer = null;
                    } catch (Exception e) {

                    }
                    SpeechManager.this.poi = null;
                    audioManager.abandonAudioFocus(afChangeListener);
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    textLen = defTextLen;
                    SpeechManager.rangeSupported = true;
                    if (timer!=null) {
                        timer.cancel();
                        timer = null;
                    }
                    textPos = start;
                    setChanged();
                    notifyObservers("speechProgress");
                }

                @Override
                public void onError(String s) {
                    LLog.log("SpeechManager onError " + s);
                    setChanged();
                    notifyObservers("stopError");
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    audioManager.abandonAudioFocus(afChangeListener);
                }
            });


            // Transient focus that allows other audio to duck; it is abandoned on done, error,
            // stop or abort.
            audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            try {
                // QUEUE_FLUSH drops anything the engine is still saying.
                tts.speak(poiData, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
            } catch (Exception e) {
                LLog.log("SpeechManager 313 " + e.getLocalizedMessage());
            }
        } else {
            // Only the latest pending request is kept; an earlier queued one is overwritten.
            queuePoi = poi;
            queuePoiData = poiData;
            LLog.log("SpeechManager want speech but not ready yet... ");

        }
    }

    @Override
    public void stop() {
        paused = false;
        try {
            if (isSpeaking()) {
                tts.stop();
            }
        } catch (Exception e) {

        }
        audioManager.abandonAudioFocus(afChangeListener);
    }

    @Override
    public boolean isSpeaking() {
        try {
            return tts.isSpeaking();
        } catch (Exception e) {

        }
        return false;
    }

    @Override

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause(){
        paused = true;
        if (isSpeaking()) {
            tts.stop();
            setChanged();
            notifyObservers("paused");
        }
    }

    @Override
    public void resume(){
        if ((poi!=null) && !poi.isAudio() && !isSpeaking()) {
            seekAt(getSpeechPosition());
            setChanged();
            notifyObservers("playContinue");
        }
    }

    @Override
    public void destroy() {
        instanceCount--;
        LLog.log("tts destroying " + instanceCount);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (tts!=null) {

            try {
                tts.stop();
            } catch (Exception e) {
                LLog.log("tts destroy stop ex  "+e.getLocalizedMessage());
            }
            try {
                tts.shutdown();
            } catch (Exception e) {
                LLog.log("tts destroy shutdown ex  "+e.getLocalizedMessage());
            }
            tts = null;
            instance = null;
        }
        LLog.log("tts destroyed " + instanceCount);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getSpeechLength() {
        return textLen;
    }

    @Override
    public int getSpeechPosition() {
        return textOffset + textPos;
    }

    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
    }
    @Override
    public void deleteObserver(Observer o) {
        try {
            super.deleteObserver(o);
        } catch(Exception e){

        }
    }
    @Override
    public void forward(int sec) {
        int next = textOffset + textPos + sec;
        if (next>textLen)
            next = textLen;
        seekAt(next);
    }
    @Override
    public void rewind(int sec) {
        int prev = textOffset + textPos - sec;
        if (prev<0)
            prev = 0;
        seekAt(prev);
    }
    @Override
    public void seekAt(int seek) {

        textOffset = seek;
        textPos = 0;
        try {
            String text = poiData.substring(seek);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, "87dee");
        } catch (Exception e){

        }

    }

    public static boolean isRangeSupported() {return rangeSupported;}
}
