/*
 * Plays or records one audio clip at a time through a content URI and shows its progress in a
 * status view. Starting either first stops whatever is active; each then installs a countdown
 * timer that updates the view's text and bar every UPDATE_INTERVAL milliseconds. When a timer
 * finishes or is stopped, it clears mTimer, calls the stop callback, releases the player or
 * recorder and hides the view, so a null mTimer means the handler is free. A stop callback must be
 * set before a clip starts, since both timers call it without a null check.
 */
package jp.co.prirevia.primebook.activities;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import jp.co.prirevia.primebook.R;

public class VoiceStatusViewHandler {
    public interface OnStopCallback {
        public void onStopCallback();
    }

    OnStopCallback mOnStopCallback;
    final View mStatusView;
    final TextView mTimeView;
    final ProgressBar mProgressBar;
    StopCountDownTimer mTimer;
    private static final int UPDATE_INTERVAL = 100;

    /**
     * The status view must hold a progress bar and a text view with the platform's progress and
     * text1 ids.
     */
    public VoiceStatusViewHandler(View statusView) {
        if (statusView == null) {
            throw new NullPointerException();
        }
        mStatusView = statusView;
        mProgressBar = (ProgressBar) statusView.findViewById(android.R.id.progress);
        mTimeView = (TextView) statusView.findViewById(android.R.id.text1);
    }

    /**
     * Prepares a throwaway player only to read the clip's length in milliseconds.
     */
    public long getDuration(Uri path) throws IOException {
        MediaPlayer mediaPlayer = prepared(path);
        long duration = mediaPlayer.getDuration();
        mediaPlayer.release();
        return duration;
    }

    /** A player prepared on the file; the player keeps its own copy of the descriptor, so ours is closed after prepare. */
    private MediaPlayer prepared(Uri path) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try (ParcelFileDescriptor file = mStatusView.getContext().getContentResolver().openFileDescriptor(path, "r")) {
            mediaPlayer.setDataSource(file.getFileDescriptor());
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            throw e;
        }
        return mediaPlayer;
    }

    public synchronized boolean isFree() {
        return mTimer == null;
    }

    /**
     * The player starts before its timer, so the countdown covers the clip's full duration.
     */
    public synchronized void play(Uri path) throws IOException {
        stop();
        MediaPlayer mediaPlayer = prepared(path);
        mediaPlayer.start();
        mTimer = new PlayerCountDownTimer(this, mediaPlayer);
        mTimer.start();
        mStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Records from the microphone for duration milliseconds; the timer's finish stops and releases
     * the recorder.
     */
    public synchronized void record(Uri path, long duration) throws IOException {
        stop();
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // The recorder takes its own copy of the descriptor at prepare, so ours is closed after it.
        try (ParcelFileDescriptor file = mStatusView.getContext().getContentResolver().openFileDescriptor(path, "w")) {
            recorder.setOutputFile(file.getFileDescriptor());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release(); // it holds the microphone
            throw e;
        }
        mTimer = new RecordingCountDownTimer(this, recorder, duration);
        mTimer.start();
        mStatusView.setVisibility(View.VISIBLE);
    }

    public synchronized void setOnStopCallback(OnStopCallback cb) {
        mOnStopCallback = cb;
    }

    /**
     * Stopping an active timer already hides the view and clears mTimer; repeating both covers the
     * case with no timer.
     */
    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.stop();
        }
        mTimer = null;
        mStatusView.setVisibility(View.GONE);
    }

    class RecordingCountDownTimer extends StopCountDownTimer {
        /**
         * Guards hide so the release happens once even if stop follows onFinish.
         */
        private boolean released = false;
        private final MediaRecorder mRecorder;
        private final long mCountdownDuration;
        private final String TIMER_FORMAT = mStatusView.getContext().getString(R.string.record_time_indicator);

        public RecordingCountDownTimer(VoiceStatusViewHandler statusHandler, MediaRecorder recorder, long duration) {
            super(duration, UPDATE_INTERVAL);
            mRecorder = recorder;
            mCountdownDuration = duration;
        }

        private void hide() {
            if (!released) {
                // Takes the handler's lock because stop, play and record hold it while changing
                // mTimer.
                synchronized (VoiceStatusViewHandler.this) {
                    mTimer = null;
                    mOnStopCallback.onStopCallback();
                }
                mRecorder.stop();
                mRecorder.release();
                released = true;
                mStatusView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFinish() {
            hide();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: a duration of 10000 with 7350 left gives 100 - 73 = 27 elapsed percent,
            // shown as 0 min, 7 sec and 3 tenths. The bar is set to 73, so it drains as time runs
            // out.
            long progress = 100 - 100 * millisUntilFinished / mCountdownDuration;
            long min = millisUntilFinished / (1000 * 60);
            long sec = (millisUntilFinished % (1000 * 60)) / 1000;
            long tenths = (millisUntilFinished % (1000)) / 100;
            String timeText = String.format(Locale.getDefault(), TIMER_FORMAT, min, sec, tenths, progress);
            mTimeView.setText(timeText);
            mProgressBar.setProgress(100 - (int) progress);
        }

        @Override
        public void stop() {
            this.cancel();
            hide();
        }
    }

    class PlayerCountDownTimer extends StopCountDownTimer {
        private boolean released = false;
        private final MediaPlayer mPlayer;
        private final long mCountdownDuration;
        private final String TIMER_FORMAT = mStatusView.getContext().getString(R.string.record_time_indicator);

        public PlayerCountDownTimer(VoiceStatusViewHandler statusHandler, MediaPlayer player) {
            super(player.getDuration(), UPDATE_INTERVAL);
            mPlayer = player;
            mCountdownDuration = player.getDuration();
            mTimeView.setText(R.string.mic_reproducing);
        }

        private void hide() {
            if (!released) {
                synchronized (VoiceStatusViewHandler.this) {
                    mTimer = null;
                    mOnStopCallback.onStopCallback();
                }
                mPlayer.stop();
                mPlayer.release();
                mStatusView.setVisibility(View.GONE);
                released = true;
            }
        }

        @Override
        public void onFinish() {
            hide();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The bar fills as playback goes: 1000 of 4000 ms left gives 75.
            long progress = 100 - 100 * millisUntilFinished / mCountdownDuration;
            mProgressBar.setProgress((int) progress);
        }

        @Override
        public void stop() {
            this.cancel();
            hide();
        }
    }

    /**
     * Adds stop so the handler can end either timer without knowing its kind.
     */
    abstract static class StopCountDownTimer extends CountDownTimer {
        public StopCountDownTimer(long millisUntilFinished, long interval) {
            super(millisUntilFinished, interval);
        }

        public abstract void stop();
    }
}
