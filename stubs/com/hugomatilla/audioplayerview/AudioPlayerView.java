package com.hugomatilla.audioplayerview;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Small working replacement for the audio player view library, which is not served here: a
 * TextView whose tap plays the URL given to withUrl with MediaPlayer and whose next tap stops it.
 * Its text is the play or the stop sign.
 */
public class AudioPlayerView extends TextView implements View.OnClickListener {
    static final String PLAY_TEXT = "\u25B6";
    static final String STOP_TEXT = "\u25A0";

    private String url;
    private MediaPlayer mediaPlayer;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(PLAY_TEXT);
        setOnClickListener(this);
    }

    /**
     * Sets what a tap plays; a row that is bound to another track stops the last one.
     */
    public void withUrl(String url) {
        stop();
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        if (mediaPlayer != null) {
            stop();
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            setText(STOP_TEXT);
        } catch (IOException e) {
            stop();
        }
    }

    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setText(PLAY_TEXT);
    }
}
