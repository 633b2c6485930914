/*
 * Drives the audio-recording step of the add form. The microphone is captured with MediaRecorder
 * into one fixed file under the app's external files directory, and the take is played back
 * through a SpeechInterface from SpeechManagerFactory. Three flags, recording, playing and paused,
 * hold the shared state: the button handlers read them to pick an action, and the set*UI methods
 * switch them together. A java.util.Timer posts to a main-thread Handler every 100 ms, so
 * timerTick counts tenths of a second and also serves as seek bar progress. Playback events return
 * through update as Observer string notifications.
 */
package it.melleren.loquis.ui.addloquis;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import it.melleren.loquis.R;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.PhotoControlView;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.model.SpeechInterface;
import it.melleren.loquis.model.SpeechManager;
import it.melleren.loquis.model.SpeechManagerFactory;

import java.io.File;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class FormRecFragment extends Fragment implements Observer, PhotoControlView.PhotoControlListener {

    private AppCompatButton nextForm;
    public AppCompatButton buttonPlay;
    public ImageButton buttonStop;
    public ImageButton buttonPause;
    public ImageButton buttonRecord;
    public TextView textTimer;
    private TextView textTimerDuration;

    public TextView textStatus;
    public SeekBar seekBar;

    /**
     * Set to true only after a recording has been stopped and finalized successfully.
     */
    public boolean audioLoaded = false;
    public boolean paused = false;
    private boolean playing=false;
    private boolean recording=false;

    MediaRecorder mediaRecorder;
    SocialPoi socialPoi;
    /**
     * Every take is written under this one name, so a new recording replaces the previous file.
     */
    String fileNameDesc="loquis_unnamed.mp4";
    private SpeechInterface speechManager;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the fragment; Timer callbacks post here so the UI is touched on that thread.
     */
    private final Handler timerHandler = new Handler();

    /**
     * Elapsed time in tenths of a second; 25 ticks are 2.5 seconds.
     */
    int timerTick=0;
    /**
     * The recording limit in seconds; in ticks it is 295 * 10 = 2950.
     */
    int maxSeconds=295;



    public FormRecFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root=inflater.inflate(R.layout.fragment_form_rec, container, false);
        setHasOptionsMenu(false);

        nextForm=root.findViewById(R.id.nextForm);
        nextForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MellerenManager.getInstance().proxyNotify("gotoNextForm");
            }
        });

        buttonPlay=root.findViewById(R.id.buttonPlay);
        buttonStop=root.findViewById(R.id.buttonStop);
        buttonPause=root.findViewById(R.id.buttonPause);
        buttonRecord=root.findViewById(R.id.buttonRecord);

        textTimer=root.findViewById(R.id.textTimer);
        textTimerDuration=root.findViewById(R.id.textTimerDuration);

        textStatus=root.findViewById(R.id.textStatus);
        seekBar=root.findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Only drags by the user (b true) during playback seek; the timer's own
                // setProgress calls pass b as false, so they do not loop back into seekAt.
                if (b && playing) {
                    // Progress and ticks share units because the timer sets the bar's max to 2950
                    // and its progress to timerTick.
                    timerTick=i;
                    speechManager.seekAt(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }

        });

        // The same shared SocialPoi.instance that the other form steps read and fill in.
        socialPoi=SocialPoi.instance;

        // A new point with no audio yet hides Play until stopRecording shows it again.
        if (!socialPoi.editMode()) {
            if (socialPoi.mp3Name==null) {
                buttonPlay.setVisibility(View.GONE);
            }
        }



        playing = false;
        initAudio();

        return root;
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    /**
     * A take still running when the page goes is finished and kept, so the timer and the
     * microphone are let go.
     */
    @Override
    public void onDestroyView() {
        if (recording) {
            stopRecording();
        } else {
            stopPlaying();
        }
        if (speechManager != null) {
            speechManager.deleteObserver(this);
        }
        super.onDestroyView();
    }


    @Override
    public void onPhotoControlEdit() {

    }

    @Override
    public void onPhotoControlDelete() {

    }

    @Override
    public void onPhotoControlRotate() {

    }

    void initAudio() {

        // When no audio is attached, any leftover file at the fixed path from an earlier take is
        // deleted first.
        if (socialPoi.mp3Name==null) {
            String audioFileUrl = getFilePath();
            File file = new File(audioFileUrl);

            if (file.exists()) {
                if (file.delete()) {
                    System.out.println("file Deleted :" + audioFileUrl);
                } else {
                    System.out.println("file not Deleted :" + audioFileUrl);
                }
            }
        }

        SpeechManagerFactory.resetAll(this.getActivity());

        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlaying();
            }
        });

        buttonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording is checked first, so Pause acts on a running take and only otherwise
                // on running playback.
                if (recording && !paused) {
                    pauseRecording();
                }
                else {
                    if (playing && !paused) {
                        pausePlaying();
                    }
                }
            }
        });

        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Playing is checked before recording. Paused playback has playing
                        // cleared, so the manager's paused state is checked as well. Paused
                        // recording keeps recording set, so it is finalized.
                        if (playing || (!recording && speechManager!=null && speechManager.isPaused())) {
                            stopPlaying();
                            return;
                        }


                        if (recording) {
                            stopRecording();
                            return;
                        }

                        stopTimer();
                        timerTick=0;
                        setStopUI();
                        updateTimerText();

                    }
                });
            }
        });

        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Record resumes a paused take; otherwise it starts only when idle, so pressing it
                // during playback does nothing.
                if (recording && paused) {
                    // restart recording
                    resumeRecording();
                }
                else {
                    if (!playing && !recording) {
                        // start recording
                        startRecording();
                    }
                }
            }
        });

        // With 2950 ticks and timerTick still 0, this shows the limit as "04:55".
        updateTimerDuration(maxSeconds*10);

    }

    String getFilePath() {
        String path=getActivity().getExternalFilesDir(null).getAbsolutePath();
        String file_path = path + "/" + fileNameDesc;
        return file_path;
    }

    @Override
    public void update(Observable observable, Object o) {
        // getActivity() returns null once the fragment is detached, and this try drops any
        // exception that results.
        try {
            if (observable instanceof SpeechInterface && o.equals("stop")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopTimer();
                            setStopUI();
                        } catch (Exception ex) {

                        }
                    }
                });
            }

            if (observable instanceof SpeechInterface && o.equals("stopError")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        setStopUI();
                    }
                });
            }


            // A fresh start and a resume both restart the timer, which keeps counting from the
            // current timerTick.
            if (observable instanceof SpeechInterface && (o.equals("playStarted") || (o.equals("playContinue")))) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlayUI();
                        startTimer();
                    }
                });
            }

            if (observable instanceof SpeechInterface && o.equals("speechProgress")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For a SpeechManager, seeking is enabled only if range requests are
                        // supported; other managers always allow it.
                        if (observable instanceof SpeechManager) {
                            seekBar.setEnabled(SpeechManager.isRangeSupported());
                        } else {
                            seekBar.setEnabled(true);
                        }
                    }
                });
            }

            if (observable instanceof SpeechInterface && o.equals("playError")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Alert.show(getActivity(), getString(R.string.somethingWrong));
                        setStopUI();
                    }
                });
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Creates the manager lazily, registering this fragment as its observer. If nothing is
     * speaking, it resumes a paused manager or starts over from tick 0.
     */
    void startPlaying() {
        if (recording || playing)
            return;
        if (speechManager==null) {
            speechManager = SpeechManagerFactory.managerForLoquis(socialPoi,getActivity(),this);
        }

        // If the manager is already speaking, the call changes nothing.
        if (!speechManager.isSpeaking()) {
            if (speechManager.isPaused()) {
                speechManager.resume();
            }
            else {
                timerTick=0;
                socialPoi.speech(getActivity());
            }

            setPlayUI();
            textStatus.setText(R.string.PlayMessage);

        }
    }

    /**
     * Flags and UI are switched to recording before setup, so a failure in the try has to clear
     * recording again.
     */
    void startRecording() {
        recording=true;
        playing=false;

        mediaRecorder = new MediaRecorder();

        setRecordUI();

        socialPoi.audioMode=true;

        MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int i, int i1) {

            }
        };

        MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {

            }
        };

        mediaRecorder.setOnErrorListener(errorListener);
        mediaRecorder.setOnInfoListener(infoListener);

        String file_path = getFilePath();


        try {
            // MediaRecorder needs this order: source, then output format, then encoder and file,
            // then prepare and start. Calls out of order throw IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncodingBitRate(96000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setOutputFile(file_path);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mediaRecorder.prepare();
            mediaRecorder.start();

            // The timer starts only after start() succeeds, so a failed setup never ticks.
            startTimer();

            textStatus.setText(R.string.RecordingMessage);

        } catch (Exception ex) {
            // The recorder is released and nulled so later stop or pause calls do not use a
            // half-built instance.
            recording=false;
            mediaRecorder.release();
            mediaRecorder=null;
            Alert.show(this.getActivity(),getString(R.string.somethingWrong)+"\n ("+ex.getLocalizedMessage()+")");
        }
    }

    void resumeRecording() {
        recording=true;

        setRecordUI();

        // Continues the same output file from where pauseRecording left it.
        mediaRecorder.resume();

        startTimer();

        textStatus.setText(R.string.RecordingMessage);
    }

    void stopPlaying() {
        timerTick=0;
        stopTimer();
        setStopUI();

        if (speechManager!=null) {
            speechManager.stop();
        }
    }

    /**
     * The UI is reset first; setStopUI picks the stop message while recording is still true.
     */
    void stopRecording() {
        timerTick=0;
        stopTimer();
        setStopUI();

        try {
            // MediaRecorder.stop throws a RuntimeException if no valid data was captured, as with
            // a very short take; the catch then only releases.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            audioLoaded=true;
            String filePath = getFilePath();
            // The recorded file becomes the point's audio and makes Play available.
            socialPoi.mp3Name=filePath;
            buttonPlay.setVisibility(View.VISIBLE);

            textStatus.setText(R.string.StopRecMessage);

        }
        catch (Exception ex) {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        // Both flags are cleared even when finalizing failed.
        recording=false;
        playing=false;

    }

    /**
     * Stops only the tick timer; timerTick is kept so playback resumes counting from the same
     * position.
     */
    void pausePlaying() {
        paused=true;
        setPauseUI();

        stopTimer();

        playing=false;

        speechManager.pause();
        textStatus.setText(R.string.PauseListenMessage);
    }

    void pauseRecording() {
        paused=true;
        setPauseUI();

        if (recording) {
            try {
                // MediaRecorder.pause throws on an invalid state, and the exception is ignored;
                // the timer is stopped only when the pause succeeds.
                mediaRecorder.pause();
                stopTimer();
            } catch (Exception ex) {

            }
        }
        textStatus.setText(R.string.PauseRecMessage);
    }

    /**
     * Each tick runs on the Handler's thread: it advances timerTick, refreshes the bar and label,
     * and enforces the recording limit.
     */
    private void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        timerTick++;

                        seekBar.setMax(maxSeconds*10);
                        seekBar.setProgress(timerTick);

                        updateTimerText();

                        // At 10 ticks per second the limit is reached after 295 s; stopRecording
                        // then cancels this timer from inside its own callback.
                        if (recording && timerTick>=maxSeconds*10) {
                            stopRecording();
                        }
                    }
                });
            }
        };
        // The first run comes after 1 ms, then one run every 100 ms.
        timer.schedule(timerTask, 1, 100);
    }

    /**
     * timer.cancel() stops future runs. Nulling the field makes repeat calls harmless.
     */
    private void stopTimer() {
        if (timer!=null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    void updateTimerText() {
        String timeText=tickToString(timerTick);
        textTimer.setText(timeText);
    }

    void updateTimerDuration(int duration) {
        String timeText=tickToString(duration);
        textTimerDuration.setText(timeText);
    }

    /**
     * Converts tenths to whole seconds before splitting; 1234 ticks give 123 s, which is 2 minutes
     * and 3 seconds, shown as "02:03".
     */
    String tickToString(int ticks) {
        int minutes = ticks / 10;
        minutes = minutes / 60;
        int seconds = (ticks / 10) % 60;

        String ret = String.format(Locale.getDefault(),"%02d:%02d", minutes, seconds);
        if (timerTick==maxSeconds*10) ret="05:00";
        return ret;
    }



    public void setRecordUI() {
        this.paused=false;
        this.playing=false;
        this.recording=true;
    }

    public void setPlayUI() {
        this.paused=false;
        this.playing=true;
    }

    public void setPauseUI() {
        this.paused=true;
        this.playing=false;
    }

    /**
     * The status text is chosen from playing and recording before both are cleared, so the message
     * matches the activity that just ended.
     */
    public void setStopUI() {
        this.paused=false;
        seekBar.setProgress(0);
        seekBar.setMax(0);
        if (playing) textStatus.setText(R.string.StopListenMessage);
        if (recording) textStatus.setText(R.string.StopRecMessage);


        playing=false;
        recording=false;
    }

}
