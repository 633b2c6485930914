/*
 * Common contract for the playback back ends, text-to-speech and recorded audio, so callers can
 * start, pause, seek and observe speech through one type whatever the source.
 */
package it.melleren.loquis.model;

import java.util.Observer;

public interface SpeechInterface {
    public void speak(Poi poi, String text);
    public void resume();
    public void pause();
    public void stop();
    public boolean isSpeaking();
    public boolean isPaused();
    public boolean isReady();
    public void destroy();
    public int getSpeechLength();
    public int getSpeechPosition();
    public void addObserver(Observer observer);
    public void deleteObserver(Observer observer);
    public void forward(int sec);
    public void rewind(int sec);
    public void seekAt(int seek);

}
