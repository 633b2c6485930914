/*
 * Plays the audio for a point of interest through one Android MediaPlayer and reports each
 * playback event to Observers as a string: "playStarted", "speechProgress" once a second,
 * "paused", "playContinue", "stop" or "playError". speak picks a URI (the local cached file, or
 * else poiData parsed as a URI) and prepares the player asynchronously. The prepared listener then
 * seeks to seekMS and starts playback. pause saves the current position in seekMS, so resume, or a
 * second speak with the same Poi object, carries on from there. destroy stops and releases the
 * player and clears the static instance.
 */
package it.melleren.loquis.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class AudioManagerEx extends Observable
		implements SpeechInterface {
	/**
	 * Every constructor call sets this, not only the static factories; destroy clears it.
	 */
	private static AudioManagerEx instance;
	private Poi poi;
	String poiData;
	public Context context;
	AudioManager audioManager;
	private MediaPlayer mp;
	private Timer timer;
	boolean mPrepared = false;
	/**
	 * Start position in milliseconds, used by onPrepared and resume. stop sets it back to 0, and
	 * so does speak when it gets a different Poi.
	 */
	int seekMS = 0;
	private boolean paused = false;
	/**
	 * Goes up by one on each construction and down by one on each destroy. A value above 1 only
	 * adds a warning to the log.
	 */
	public static  int instanceCount = 0;

	/**
	 * Has an empty body, so focus changes are ignored. It is passed to both requestAudioFocus and
	 * abandonAudioFocus so that the two calls match.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};


	public AudioManagerEx(Context context) {
		this.context = context;
		instanceCount++;
		LLog.log("audio created " + instanceCount);
		if (instanceCount > 1) {
			LLog.log("audio warning " + instanceCount);
		}
		instance = this;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mp = new MediaPlayer();
		initMediaPlayerListeners();
	}

	/**
	 * Destroys any existing instance first, which releases its player and lowers instanceCount,
	 * then builds a fresh one.
	 */
	public static AudioManagerEx initInstance(Context context) {
		if (instance != null)
			instance.destroy();
		instance = new AudioManagerEx(context);
		instance.context = context;
		return instance;
	}

	/**
	 * Reuses the existing object if there is one and only swaps in the new context, so the player
	 * state and observers are kept.
	 */
	public static AudioManagerEx getInstance(Context context) {
		if (instance == null)
			instance = new AudioManagerEx(context);
		instance.context = context;
		return instance;
	}

	/**
	 * Only the language code is compared, so "it" with any country passes. "pt" and "ru" return
	 * false here.
	 */
	boolean isSupportedLocale(Locale locale) {
		String lang = locale.getLanguage();
		if (lang.equals("it"))
			return true;
		else if (lang.equals("de"))
			return true;
		else if (lang.equals("fr"))
			return true;
		else if (lang.equals("es"))
			return true;
		return false;
	}

	void setLanguage(String lang) {
		getLocale(lang);
	}

	/**
	 * Needs an exact "xx_YY" string. Anything else, including a bare "it", falls through to
	 * English.
	 */
	Locale getLocale(String lang) {
		if (lang.equals("it_IT"))
			return Locale.ITALIAN;
		else if (lang.equals("fr_FR"))
			return Locale.FRENCH;
		else if (lang.equals("de_DE"))
			return Locale.GERMAN;
		else if (lang.equals("es_ES"))
			return new Locale("es", "ES");
		else if (lang.equals("pt_PT"))
			return new Locale("pt", "PT");
		else if (lang.equals("ru_RU"))
			return new Locale("ru", "RU");
		else
			return Locale.ENGLISH;

	}

	@Override
	public void speak(Poi poi, String poiData) {
		// Compares by reference. Speaking the same Poi object again keeps seekMS and resumes from
		// the saved position. A different object, even with equal data, starts from 0.
		if (this.poi != poi)
			this.seekMS = 0;
		this.poi = poi;
		this.poiData = poiData;
		LLog.log("AudioManager " + poi.localized_name);
		paused = false;
		try {
			mPrepared = false;
			Uri uri = FileDataManager.getInstance().getLocalUrl("channels", String.valueOf(poi.channelId),
					poi.audioUrl());
			if (uri == null)
				uri = Uri.parse(poiData);
			// Resetting returns the player to its idle state, which setDataSource needs when an
			// earlier speak left it prepared or playing.
			mp.reset();
			mp.setDataSource(context, uri);
			// Playback begins in onPrepared, not here. Any exception in this block is logged,
			// reported to observers as "playError", and leaves mPrepared false.
			mp.prepareAsync();
			audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

		} catch (Exception e) {
			LLog.log("amx " + e.getLocalizedMessage());
			setChanged();
			notifyObservers("playError");
		}
	}

	public void initMediaPlayerListeners() {

		try {
			mp.setWakeMode(context,
					PowerManager.PARTIAL_WAKE_LOCK);
		}catch(Exception e)
		{

		}
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {

			}
		});
		// stop runs before the notification, so observers already see mPrepared false and seekMS
		// 0.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				LLog.log("AudioPlayer onCompletion stop");
				stop();
				setChanged();
				notifyObservers("stop");
			}
		});
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Logs the codes and reports "playError". Returning true marks the error as handled, so
		// Android does not call the completion listener as well.
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					LLog.log("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					LLog.log("MEDIA_ERROR_SERVER_DIED");
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					LLog.log("MEDIA_ERROR_UNKNOWN");
					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					LLog.log("MEDIA_ERROR_UNSUPPORTED");
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					LLog.log("MEDIA_ERROR_TIMED_OUT");
					break;
				case MediaPlayer.MEDIA_ERROR_IO:
					LLog.log("MEDIA_ERROR_IO");
					break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					LLog.log("MEDIA_ERROR_MALFORMED");
					break;
				}
				switch (extra) {
				case MediaPlayer.MEDIA_INFO_UNKNOWN:
					LLog.log("MEDIA_INFO_UNKNOWN");
					break;
				case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
					LLog.log("MEDIA_INFO_METADATA_UPDATE");
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					LLog.log("MEDIA_INFO_METADATA_UPDATE");
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					LLog.log("MEDIA_INFO_BUFFERING_END");
					break;
				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
					LLog.log("MEDIA_INFO_VIDEO_TRACK_LAGGING");
					break;
				case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
					LLog.log("MEDIA_INFO_NOT_SEEKABLE");
					break;
				case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
					LLog.log("MEDIA_INFO_BAD_INTERLEAVING");
					break;
				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					LLog.log("MEDIA_INFO_VIDEO_RENDERING_START");
					break;
				}
				setChanged();
				notifyObservers("playError");
				return true;
			}
		});
		mp.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Setting this flag is what lets stop call mp.stop(). Without it, stop only resets
				// the player.
				mPrepared  = true;
				mp.seekTo(seekMS);
				mp.start();
				setChanged();
				notifyObservers("playStarted");
				// Progress is announced every second, starting one second after playback begins.
				// stop() cancels the timer, and a new prepare replaces any earlier one.
				if (timer != null)
					timer.cancel();
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						setChanged();
						notifyObservers("speechProgress");
					}
				}, 1000, 1000);
			}
		});

	}
	@Override
	public void stop() {
		paused = false;
		seekMS = 0;
		if (mp != null) {
			if (timer != null) {
				timer.cancel();
			}
			// MediaPlayer.stop is only valid once the player is prepared. An unprepared player is
			// just reset.
			if (mPrepared) {
				mp.stop();
				try {
					mp.reset();
				} catch (Exception e) {

				}
				mPrepared = false;
			} else {
				mp.reset();
				mPrepared = false;
				LLog.log("MediaPlayer ! prepared");
			}
		}else{
			LLog.log("MediaPlayer null");
		}
		// Focus is abandoned on every stop, including when speak never got as far as requesting
		// it.
		audioManager.abandonAudioFocus(afChangeListener);
	}

	@Override
	public boolean isSpeaking() {
		if (mp != null)
			return mp.isPlaying();
		return false;
	}

	@Override
	public void destroy() {
		stop();
		if (mp != null) {
			mp.release();
			mp = null;
		}
		instance = null;
		instanceCount--;
		LLog.log("audio destroyed " + instanceCount);
	}

	@Override
	public int getSpeechLength() {
		try {
			return mp.getDuration();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getSpeechPosition() {
		try {
			return mp.getCurrentPosition();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public void forward(int sec) {
		if (this.isSpeaking() == false)
			return;
		int ms = getSpeechPosition() + sec * 1000;
		if ((getSpeechPosition() > getSpeechLength() - 1000))
			return;
		if (ms > getSpeechLength())
			ms = getSpeechLength() - 1000;
		this.seekAt(ms);
	}

	@Override
	public void rewind(int sec) {
		if (this.isSpeaking() == false)
			return;
		int ms = getSpeechPosition() - sec * 1000;
		if (ms < 0)
			ms = 0;
		seekAt(ms);
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
	}

	@Override
	public void deleteObserver(Observer observer) {
		try {
			super.deleteObserver(observer);
		} catch (Exception e) {

		}
	}

	@Override
	public void seekAt(int ms) {
		try {
			this.seekMS = ms;
			mp.seekTo(ms);
		} catch (Exception e) {

		}
	}

	@Override
	public void pause() {
		paused = true;
		if (mp!=null)
		if  (mp.isPlaying()) {
			mp.pause();
			seekMS = mp.getCurrentPosition();
			setChanged();
			notifyObservers("paused");
		}
	}

	@Override
	public boolean isPaused() {
		return this.paused;
	}

	@Override
	public void resume() {
		paused = false;
		if (poi != null) {
			if (mp != null) {
				if (!mp.isPlaying()) {
					mp.seekTo(seekMS);
					mp.start();
					setChanged();
					notifyObservers("playContinue");

				}
			}
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

}
