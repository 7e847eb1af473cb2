package com.fenveno.util.audioRecord;

import android.net.Uri;

/**
 * Playback events of AudioPlayManager, each with the played address.
 */
public interface IAudioPlayListener {

    void onStart(Uri uri);

    void onStop(Uri uri);

    void onComplete(Uri uri);
}
