package com.fenveno.util.audioRecord;

import android.net.Uri;

/**
 * Callbacks of AudioRecordManager, all on the main thread: the tip view's states, the volume level
 * and the finished recording.
 */
public interface IAudioRecordListener {

    void initTipView();

    void setTimeoutTipView(int counter);

    void setRecordingTipView();

    void setAudioShortTipView();

    void setCancelTipView();

    void destroyTipView();

    void onStartRecord();

    void onFinish(Uri audioPath, int duration);

    /**
     * @param level about 10 * log10 of the recorder's peak amplitude, so 0 to 45
     */
    void onAudioDBChanged(int level);
}
