/*
 * Records microphone audio to a caller-chosen file as AAC in an MPEG-4 container, capped at two
 * minutes or 20 MB, and can show elapsed time in a TextView. The caller sets the output file,
 * optionally the progress view, then calls start and later stop. isRecording reports whether a
 * recorder is held, and isRecordFinished reports whether stop ran while one existed. A Timer ticks
 * every second and posts each update through a Handler created in setProgressView, so the view is
 * only touched on that handler's thread.
 */
package com.vellemex.ghostapp.common;

import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Handler;
import android.widget.TextView;

import com.vellemex.ghostapp.sdk.Kryptos;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorder {

    private final static String LOG_TAG = AudioRecorder.class.getSimpleName();

    private final static int MAX_AUDIO_DURATION = 120000;// 2 minutes
    /**
     * Decimal megabytes: 20 * 1000000 is 20,000,000 bytes, not 20 * 1024 * 1024.
     */
    private final static int MAX_AUDIO_FILE_SIZE = 20 * 1000000;// 20 MBytes
    private final static int UPDATE_VIEW_PERIOD = 1000;// in ms

    private MediaRecorder recorder = null;
    private File outputFile = null;

    private boolean isRecorded = false;

    private TextView progressTextView = null;
    private Handler handler = null;
    private Timer updateRecordProgressTimer = null;

    synchronized public void setOutputFile(File file) {
        outputFile = file;
        isRecorded = false;
    }

    synchronized public void start() throws Exception {

        // A second start without stop reuses the recorder; reset returns it to its idle state so
        // it can be configured again from scratch.
        if (recorder != null) {
            recorder.reset();
        } else {
            recorder = new MediaRecorder();
        }

        try {
            recorder.setOnInfoListener(new OnInfoListener() {

                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Kryptos.logd(what + " " + extra);
                }
            });

            recorder.setOnErrorListener(new OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Kryptos.logd(what + " " + extra);
                }
            });

            // MediaRecorder needs this order: source, then output format, then file and encoder
            // settings, then prepare, then start. Setting the encoder before the format fails.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile.getAbsolutePath());

            recorder.setAudioSamplingRate(22050);// sampling
            recorder.setAudioEncodingBitRate(32000);// bit rate
            recorder.setAudioChannels(1);// channels
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setMaxFileSize(MAX_AUDIO_FILE_SIZE);
            recorder.setMaxDuration(MAX_AUDIO_DURATION);

            recorder.prepare();

            recorder.start();

            // The progress timer runs only if setProgressView was called before start; otherwise
            // nothing is displayed.
            if (progressTextView != null && handler != null) {
                updateRecordProgressTimer = new Timer();
                updateRecordProgressTimer.scheduleAtFixedRate(new UpdateTimerTask(), 0, UPDATE_VIEW_PERIOD);
            }
        } catch (Exception e) {
            Kryptos.loge(LOG_TAG, e.getMessage(), e);
            try {
                // stop(false) releases the recorder without the extra wait, and any error it
                // throws is ignored so that the original exception is the one rethrown.
                stop(false);
            } catch (Exception exc) {

            }
            // Nothing was recorded.
            isRecorded = false;
            throw e;
        }
    }

    public void setProgressView(TextView view) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, normally the UI thread.
        handler = new Handler();
        progressTextView = view;
    }

    synchronized public void stop(boolean needToWaitForAdditionalMicrophoneData) throws Exception {
        if (recorder != null) {
            // Set whenever a recorder exists; start's failure path clears it again.
            isRecorded = true;
            try {
                if (needToWaitForAdditionalMicrophoneData) {
                    // Keeps the recorder running 500 ms longer before release; the method's lock
                    // is held meanwhile, so other synchronized calls wait.
                    Thread.sleep(500);
                }
            } finally {
                try {
                    // Release errors are swallowed so that the reference is still nulled and the
                    // timer still cancelled below.
                    recorder.release();
                } catch (Exception e) {
                }
                recorder = null;
                if (updateRecordProgressTimer != null) {
                    updateRecordProgressTimer.cancel();
                    // Also drops updates already posted but not yet run, so the text stops
                    // changing once stop returns.
                    handler.removeCallbacksAndMessages(null);
                    updateRecordProgressTimer = null;
                }
            }
        }
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public boolean isRecordFinished() {
        return isRecorded;
    }

    private class UpdateTimerTask extends TimerTask {

        /**
         * Elapsed seconds, incremented inside the posted runnable, so the first tick at delay 0
         * shows 00:00; at 75 it shows 75/60=1 and 75%60=15, giving 01:15.
         */
        private int duration = 0;

        @Override
        public void run() {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    int minute = duration / 60;
                    int seconds = duration % 60;
                    String time = String.format(Locale.getDefault(), "%02d:%02d", minute, seconds);
                    progressTextView.setText(time);
                    ++duration;
                }
            });
        }
    }
}
