/*
 * Records a voice clip of at most MAX_DURATION seconds, plays it back, and saves it to or clears
 * it from the application's Equation object. The record, play and stop buttons drive a
 * MediaRecorder and a MediaPlayer, while ObjectAnimators fill two circular progress bars and an
 * image rotates. The recording animator's updates count elapsed seconds, and its end stops the
 * recorder at the limit. The _isRecording and _isPlaying flags keep recording and playing from
 * starting together. On create, the path, duration and progress are restored from Equation;
 * validate writes them back and cancel clears them.
 */
package com.calravel.wakemeup.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.application.Equation;
import com.calravel.wakemeup.application.CalravelApplication;
import com.calravel.wakemeup.fonts.Fonts;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.io.IOException;

public class RecorderActivity extends DefaultCalravelFragmentActivity {
    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Absolute path of the 3gp file, taken from Equation or a newly created temp file. It becomes
     * null after a failed recording start.
     */
    private String _recordPath = null;

    private MediaRecorder _recorder = null;

    private ImageView _playButton = null;
    private ImageView _stopButton = null;
    private ImageView _cancelButton = null;
    private View _validateButton;
    private TextView _recordTimer;
    /**
     * Whole seconds recorded so far, updated by the recording animator and saved on validate.
     */
    protected int _recordDuration;

    private MediaPlayer _mediaPlayer = null;

    /**
     * Both flags are checked by the record and play listeners before anything starts.
     */
    private Boolean _isRecording = false;
    private boolean _isPlaying = false;

    private HoloCircularProgressBar _circularProgress_Rec;
    private ObjectAnimator _ProgressBarAnimatorRecoder;
    private ObjectAnimator _ProgressBarAnimatorPlayer;
    private HoloCircularProgressBar _circularProgress_Play;

    /**
     * In seconds; the animations multiply it by 1000 to get milliseconds.
     */
    private static final int MAX_DURATION = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_recorder);
        setReferences();

        findViewById(R.id.imageView_button_rec).setOnClickListener(new RecOnClickListener());
        _playButton.setOnClickListener(new PlayOnClickListener());
        _stopButton.setOnClickListener(new StopOnClickListener());
        _cancelButton.setOnClickListener(new CancelOnClickListener());
        _validateButton.setOnClickListener(new ValidateOnClickListener());

        Equation equation = ((CalravelApplication) this.getApplicationContext()).getEquation();

        // A positive saved duration means an earlier clip exists, so its ring, length and timer
        // text are restored.
        if (equation.getRecordDuration() > 0) {
            this._circularProgress_Rec.setProgress(equation.getRecordProgression());
            this._recordDuration = equation.getRecordDuration();
            this._recordTimer.setText("" + equation.getRecordDuration());
        }

        // Reusing the saved path lets an earlier clip be played again; otherwise a fresh temp file
        // is created.
        if (equation.getRecordPath() == null)
            setRecordPath();
        else
            this._recordPath = equation.getRecordPath();


        Fonts.set("fonts/Aleo-LightItalic.otf", this, this._recordTimer);
    }

    /**
     * Saves path, duration and ring progress to Equation, then closes this screen and opens the
     * editor.
     */
    class ValidateOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((CalravelApplication) getApplicationContext()).getEquation().setRecord(RecorderActivity.this._recordPath);
            ((CalravelApplication) getApplicationContext()).getEquation().setRecordDuration(_recordDuration);
            ((CalravelApplication) getApplicationContext()).getEquation().setRecordProgression(_circularProgress_Rec.getProgress());
            finish();
            EditorActivity.start(RecorderActivity.this);
        }
    }

    private void rotateCreneaux(Boolean p_isRotate) {
        // One full turn over the maximum recording time.
        rotateCreneaux(p_isRotate, MAX_DURATION * 1000);
    }

    /**
     * Turns from 360 to 0 degrees around the view's center, that is counter-clockwise; fillAfter
     * keeps the end angle until clearAnimation resets it.
     */
    private void rotateCreneaux(Boolean p_isRotate, float p_duration) {
        //Rotate creneaux
        if (p_isRotate) {
            RotateAnimation animationMinute = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animationMinute.setDuration((long) p_duration);
            animationMinute.setFillAfter(true);
            findViewById(R.id.imageView_editor_creneaux).startAnimation(animationMinute);
        } else {
            findViewById(R.id.imageView_editor_creneaux).clearAnimation();
        }
    }

    /**
     * Clears the saved record state in Equation, so the editor sees no clip.
     */
    class CancelOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((CalravelApplication) getApplicationContext()).getEquation().setRecord(null);
            ((CalravelApplication) getApplicationContext()).getEquation().setRecordDuration(0);
            ((CalravelApplication) getApplicationContext()).getEquation().setRecordProgression(0);
            finish();
        }
    }

    public static void start(Context pContext) {
        Intent intent = new Intent(pContext, RecorderActivity.class);
        pContext.startActivity(intent);
    }

    private void setReferences() {
        this._playButton = (ImageView) findViewById(R.id.imageView_button_play);
        this._stopButton = (ImageView) findViewById(R.id.imageView_button_stop);
        this._recordTimer = (TextView) findViewById(R.id.textView_recordTime);
        this._cancelButton = (ImageView) findViewById(R.id.imageView_button_cancel);
        this._validateButton = findViewById(R.id.imageView_button_check);
        this._circularProgress_Rec = (HoloCircularProgressBar) findViewById(R.id.holoCircularProgressBar_rec_progressBar);
        this._circularProgress_Play = (HoloCircularProgressBar) findViewById(R.id.holoCircularProgressBar_play_progressBar);
    }

    /**
     * Resets the play ring, then prepares the player synchronously. If the file can't be read, it
     * logs the error and releases the player.
     */
    private void startPlaying() {
        this._circularProgress_Play.setProgress(0);
        _isPlaying = true;
        this._mediaPlayer = new MediaPlayer();

        try {

            // The listener is set before start() so completion is caught even for a very short
            // clip.
            _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @SuppressLint("NewApi")
                @Override
                public void onCompletion(MediaPlayer mp) {
                    _isPlaying = false;
                    rotateCreneaux(false);
                    // Progress is duration over the maximum, e.g. 10 s of 20 s gives 0.5, so the play
                    // ring ends at the recorded length.
                    _circularProgress_Play.setProgress(_recordDuration / (float) MAX_DURATION);
                }
            });

            this._mediaPlayer.setDataSource(this._recordPath);
            this._mediaPlayer.prepare();
            this._mediaPlayer.start();

            animatePlayer();

        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            stopPlaying();
        }
    }

    /**
     * Clears the flag first so the play button works again even if no player exists.
     */
    private void stopPlaying() {
        _isPlaying = false;
        // cancel() fires onAnimationEnd, which calls stopPlaying again, so a later playback is not
        // cut short by this one's animation.
        if (this._ProgressBarAnimatorPlayer != null)
            this._ProgressBarAnimatorPlayer.cancel();
        if (_mediaPlayer != null)
            this._mediaPlayer.release();

        this._mediaPlayer = null;
    }

    /**
     * MediaRecorder needs this order: source, then output format, then output file and encoder,
     * then prepare and start.
     */
    private void startRecording() {
        this._circularProgress_Rec.setProgress(0);
        _isRecording = true;
        this._recorder = new MediaRecorder();
        this._recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this._recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // A failed start cleared the path, so this recording gets a new temp file.
        if (this._recordPath == null)
            setRecordPath();
        this._recorder.setOutputFile(this._recordPath);
        this._recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            this._recorder.prepare();
            this._recorder.start();
            animateRecoder();
        } catch (IOException | IllegalStateException e) {
            Log.e(LOG_TAG, e.getMessage());
            stopRecording();
            this._recordPath = null;
        }
    }

    /**
     * Play is ignored while recording or already playing.
     */
    class PlayOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!_isPlaying && !_isRecording) {
                startPlaying();
            }
        }
    }

    class StopOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Both stop methods check for null, so pressing stop while idle does nothing harmful.
            stopPlaying();
            stopRecording();
            rotateCreneaux(false);
        }
    }

    /**
     * Recording starts only when idle, and the image rotates for the full maximum time.
     */
    class RecOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!_isPlaying && !_isRecording) {
                startRecording();
                rotateCreneaux(true);
            }
        }
    }

    private void animateRecoder() {
        // With one value, the animation runs from the ring's current progress, reset to 0 in
        // startRecording, to 1 over 20,000 ms. When it ends, the recorder stops, which caps the
        // clip.
        this._ProgressBarAnimatorRecoder = ObjectAnimator.ofFloat(this._circularProgress_Rec, "progress", 1f);
        this._ProgressBarAnimatorRecoder.setDuration(MAX_DURATION * 1000);
        this._ProgressBarAnimatorRecoder.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                stopRecording();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        this._ProgressBarAnimatorRecoder.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The long play time is cast to int and then divided as integers, so 12,500 ms
                // gives 12 seconds.
                _recordDuration = (int) animation.getCurrentPlayTime() / 1000;
                _recordTimer.setText("" + ((int) animation.getCurrentPlayTime()) / 1000);
                _circularProgress_Rec.setProgress((float) animation.getAnimatedValue());
            }
        });
        this._ProgressBarAnimatorRecoder.start();
    }

    private void animatePlayer() {
        // The end value is the recording ring's progress, for example 0.5 for a 10 s clip, so the
        // play ring fills only as far as the recording did.
        this._ProgressBarAnimatorPlayer = ObjectAnimator.ofFloat(this._circularProgress_Play, "progress", this._circularProgress_Rec.getProgress());
        // Lasts as long as the clip itself, in ms, so the ring moves in real time and its end,
        // which releases the player, does not cut the clip short.
        this._ProgressBarAnimatorPlayer.setDuration(this._mediaPlayer.getDuration());
        rotateCreneaux(true);
        this._ProgressBarAnimatorPlayer.reverse();
        this._ProgressBarAnimatorPlayer.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                stopPlaying();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        this._ProgressBarAnimatorPlayer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _circularProgress_Play.setProgress((float) animation.getAnimatedValue());
            }
        });
        this._ProgressBarAnimatorPlayer.start();
    }

    /**
     * Cancelling the animator could change the ring, so its progress is saved first and restored
     * after.
     */
    private void stopRecording() {
        float currentProgression = this._circularProgress_Rec.getProgress();
        if (this._ProgressBarAnimatorRecoder != null)
            this._ProgressBarAnimatorRecoder.cancel();
        this._circularProgress_Rec.setProgress(currentProgression);

        if (this._recorder != null) {
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured,
                // for example right after start; the recorder is released anyway.
                this._recorder.stop();
            } catch (RuntimeException stopException) {
            }
            this._recorder.release();
        }
        this._recorder = null;
        _isRecording = false;

    }

    /**
     * From API 19 this is the app-specific external directory; older versions use the shared
     * public Music folder.
     */
    private File getRecordPath() {
        File path;
        if (Build.VERSION.SDK_INT >= 19) {
            path = getExternalFilesDir(null);
        } else {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        }
        return path;
    }

    /**
     * Fallback in internal storage; returns null if this file can't be created either.
     */
    public File getBackUpRecordFile() {
        File returnValue = null;
        try {
            returnValue = File.createTempFile("audiorecordtest", ".3gp", getFilesDir());
        } catch (IOException ex) {
            managePlayError(ex);
        }
        return returnValue;
    }

    /**
     * Tries external storage first, then internal. If both fail, _recordPath keeps its old value
     * and a toast is shown.
     */
    public void setRecordPath() {
        File song;
        try {
            song = File.createTempFile("audiorecordtest", ".3gp", this.getRecordPath());

        } catch (IOException e) {
            song = getBackUpRecordFile();
        }

        if (song != null) {
            _recordPath = song.getAbsolutePath();
        } else {
            Toast.makeText(this, R.string.toast_error_createpathrecord, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the recorder and player when the screen leaves the foreground, so the microphone
     * and audio are freed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this._recorder != null) {
            this._recorder.release();
            this._recorder = null;
        }

        if (this._mediaPlayer != null) {
            this._mediaPlayer.release();
            this._mediaPlayer = null;
        }
    }
}
