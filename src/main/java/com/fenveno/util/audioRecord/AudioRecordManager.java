package com.fenveno.util.audioRecord;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

/**
 * Records the microphone as AAC into the path it is given, reporting volume, the last ten seconds
 * before the limit and the finished file to its listener. Everything runs on the main thread.
 */
public class AudioRecordManager {

    private static final int IDLE = 0;
    private static final int RECORDING = 1;
    private static final int CANCEL = 2;
    /** Volume and timer are polled this often, in milliseconds. */
    private static final long POLL = 150;

    private static AudioRecordManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAudioRecordListener listener;
    private MediaRecorder recorder;
    private String savePath;
    private int maxSeconds = 60;
    private int state = IDLE;
    private long startTime;
    /** Remaining seconds last shown by setTimeoutTipView, -1 when none is shown. */
    private int shownRemaining = -1;
    /** True while hideTip waits to run. */
    private boolean tipPending;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    /** Posted after a too short recording so its warning stays visible for a moment. */
    private final Runnable hideTip = new Runnable() {
        @Override
        public void run() {
            tipPending = false;
            listener.destroyTipView();
        }
    };

    private AudioRecordManager() {
    }

    public static synchronized AudioRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecordManager();
        }
        return instance;
    }

    public void setMaxVoiceDuration(int seconds) {
        maxSeconds = seconds;
    }

    public void setAudioSavePath(String path) {
        savePath = path;
    }

    public void setAudioRecordListener(IAudioRecordListener listener) {
        this.listener = listener;
    }

    public void startRecord() {
        if (state != IDLE) {
            return;
        }
        // A warning still waiting to close goes now, before the next tip view is built.
        if (tipPending) {
            handler.removeCallbacks(hideTip);
            hideTip.run();
        }
        listener.initTipView();
        try {
            if (savePath == null) {
                throw new IllegalStateException("no save path");
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(savePath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // No microphone, no permission or no file: nothing is recorded.
            e.printStackTrace();
            releaseRecorder();
            listener.destroyTipView();
            return;
        }
        state = RECORDING;
        startTime = SystemClock.elapsedRealtime();
        shownRemaining = -1;
        listener.setRecordingTipView();
        listener.onStartRecord();
        handler.postDelayed(poll, POLL);
    }

    /** Releasing while marked for cancel throws the recording away. */
    public void willCancelRecord() {
        if (state == RECORDING) {
            state = CANCEL;
            listener.setCancelTipView();
        }
    }

    public void continueRecord() {
        if (state == CANCEL) {
            state = RECORDING;
            shownRemaining = -1;
            listener.setRecordingTipView();
        }
    }

    /**
     * A cancelled recording or one shorter than a second is deleted without onFinish; the short
     * one shows its warning for a second first.
     */
    public void stopRecord() {
        if (state == IDLE) {
            return;
        }
        handler.removeCallbacks(poll);
        boolean cancelled = state == CANCEL;
        state = IDLE;
        long millis = SystemClock.elapsedRealtime() - startTime;
        releaseRecorder();
        File file = new File(savePath);
        if (cancelled) {
            file.delete();
            listener.destroyTipView();
        } else if (millis < 1000) {
            file.delete();
            listener.setAudioShortTipView();
            tipPending = true;
            handler.postDelayed(hideTip, 1000);
        } else {
            listener.destroyTipView();
            listener.onFinish(Uri.fromFile(file), (int) Math.min(millis / 1000, maxSeconds));
        }
    }

    /** Releases the recorder; a recording still running is dropped like a cancelled one. */
    public void destroyRecord() {
        if (state != IDLE) {
            state = CANCEL;
            stopRecord();
        }
        releaseRecorder();
    }

    private void tick() {
        int elapsed = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (elapsed >= maxSeconds) {
            stopRecord();
            return;
        }
        if (state == RECORDING) {
            listener.onAudioDBChanged(level());
            int remaining = maxSeconds - elapsed;
            if (remaining <= 10 && remaining != shownRemaining) {
                shownRemaining = remaining;
                listener.setTimeoutTipView(remaining);
            }
        }
        handler.postDelayed(poll, POLL);
    }

    private int level() {
        int amplitude = 0;
        try {
            amplitude = recorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return amplitude > 1 ? (int) (10 * Math.log10(amplitude)) : 0;
    }

    private void releaseRecorder() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded yet or it never started.
        }
        recorder.release();
        recorder = null;
    }
}
