package com.fenveno.util.audioRecord;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one audio file at a time. Starting another stops the one playing, which reports onStop.
 * Calls may come from the page's bridge thread while completion arrives on the main thread, so
 * the methods are synchronized.
 */
public class AudioPlayManager {

    private static AudioPlayManager instance;

    private MediaPlayer player;
    private Uri playingUri;
    private IAudioPlayListener playListener;

    private AudioPlayManager() {
    }

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    /**
     * A file that cannot be opened or played is logged and reports nothing.
     */
    public synchronized void startPlay(Context context, final Uri uri, final IAudioPlayListener listener) {
        stopPlay();
        final MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completed) {
                synchronized (AudioPlayManager.this) {
                    if (player != mp) {
                        return;
                    }
                    mp.release();
                    player = null;
                }
                listener.onComplete(uri);
            }
        });
        try {
            mp.setDataSource(context, uri);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
            return;
        }
        player = mp;
        playingUri = uri;
        playListener = listener;
        listener.onStart(uri);
    }

    /** Does nothing when nothing is playing. */
    public synchronized void stopPlay() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        player.release();
        player = null;
        playListener.onStop(playingUri);
    }
}
