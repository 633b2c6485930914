/*
 * Keeps at most one recorded-audio manager and one text-to-speech manager in static fields,
 * creating each lazily the first time a Poi of that kind needs it. managerForPoi registers the
 * context as observer when it implements Observer; managerForLoquis registers the given observer.
 * Both register only when the manager is created, so observers passed on later calls are not
 * added. resetAll unregisters the context and destroys both managers, and the next request
 * rebuilds them.
 */
package it.melleren.loquis.model;

import android.content.Context;

import java.util.Observer;

public class SpeechManagerFactory {

    public static SpeechInterface audioInterface = null;
    public static SpeechInterface ttsInterface = null;


    /**
     * Deregistration removes the context only if it is the object registered at creation; both
     * fields are nulled even when a manager was never created.
     */
    public static void resetAll(Context context){
        LLog.log("SpeechManagerFactory RESET");
        if (audioInterface!=null){
            LLog.log("DELETE AUDIO");
            if (context instanceof Observer)
                audioInterface.deleteObserver((Observer) context);
            audioInterface.destroy();
        }
        if (ttsInterface!=null){
            LLog.log("DELETE tts");
            if (context instanceof Observer)
                ttsInterface.deleteObserver((Observer) context);
            ttsInterface.destroy();
        }
        audioInterface = null;
        ttsInterface = null;
    }

    /**
     * False when neither manager exists.
     */
    public static boolean isSpeaking(){
        boolean ok = false;
        if (audioInterface!=null){
            ok = audioInterface.isSpeaking();
        }
        // When both managers exist, true is returned if either of them is speaking.
        if (ttsInterface!=null){
            ok = ok || ttsInterface.isSpeaking();
        }
        return ok;
    }

    public static SpeechInterface managerForPoi(Poi poi, Context context){
        LLog.log("manager for POI "+poi.localized_name);
        // The choice follows poi.isAudio, so a SocialPoi with an mp3Name goes to the audio
        // manager.
        if (poi.isAudio()) {
            LLog.log("is Audio");
            if (audioInterface == null){
                LLog.log("is NULL CREATED");
                audioInterface = AudioManagerEx.getInstance(context);
                if (context instanceof Observer) {
                    audioInterface.addObserver((Observer) context);
                    LLog.log("addObserver Audio");
                }
            }
            LLog.log("end manager for POI "+poi.localized_name);
            return audioInterface;

        } else {
            LLog.log("is TTS");
            if (ttsInterface == null){
                LLog.log("is NULL CREATED");
                // May return an engine that already exists in SpeechManager rather than a new one.
                ttsInterface = SpeechManager.getInstance(context);
                if (context instanceof Observer) {
                    ttsInterface.addObserver((Observer) context);
                    LLog.log("addObserver ttsInterface");
                }
            }
            LLog.log("end manager for POI "+poi.localized_name);
            return ttsInterface;
        }
    }

    /**
     * The observer is added only when the manager is created here; on later calls it is ignored.
     */
    public static SpeechInterface managerForLoquis(Poi poi, Context context, Observer observer){
        LLog.log("manager for POI "+poi.localized_name);
        if (poi.isAudio()) {
            LLog.log("is Audio");
            if (audioInterface == null){
                LLog.log("is NULL CREATED");
                audioInterface = AudioManagerEx.getInstance(context);
                audioInterface.addObserver(observer);
                LLog.log("addObserver Audio");
            }
            LLog.log("end manager for POI "+poi.localized_name);
            return audioInterface;

        } else {
            LLog.log("is TTS");
            if (ttsInterface == null){
                LLog.log("is NULL CREATED");
                ttsInterface = SpeechManager.getInstance(context);
                ttsInterface.addObserver(observer);
                LLog.log("addObserver ttsInterface");
            }
            LLog.log("end manager for POI "+poi.localized_name);
            return ttsInterface;
        }
    }
}
