/*
 * Drives a preview with a video MediaPlayer supplied by the caller and a music MediaPlayer that
 * this class creates and releases. play restarts both, pause and resume act on both together, and
 * seekTo moves only the video.
 */
package com.oblatix.sports.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays the clip preview: the video player from a start time, and, when a music track is chosen,
 * that track from its beginning in place of the video's own sound.
 */
public class PlaybackController {
    private final MediaPlayer videoPlayer;
    private final Context context;
    /**
     * Non-null only while a track was chosen and could be created, and replaced on each play.
     */
    private MediaPlayer musicPlayer;

    public PlaybackController(MediaPlayer videoPlayer, Context context) {
        this.videoPlayer = videoPlayer;
        this.context = context;
    }

    public void play(long startMs, Uri music) {
        if (musicPlayer != null) {
            // The previous track is released before a new one is made, so repeated play calls
            // never keep more than one music player open.
            musicPlayer.release();
            musicPlayer = null;
        }
        if (music != null) {
            musicPlayer = MediaPlayer.create(context, music);
        }
        // MediaPlayer.create returns null when the track can't be opened, and then the video keeps
        // its own sound at full volume.
        float volume = musicPlayer != null ? 0f : 1f;
        videoPlayer.setVolume(volume, volume);
        videoPlayer.seekTo((int) startMs);
        resume();
    }

    public void pause() {
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    public void resume() {
        videoPlayer.start();
        if (musicPlayer != null) {
            musicPlayer.start();
        }
    }

    /**
     * Only the video moves here, and the music player stays at its current position.
     */
    public void seekTo(long ms) {
        videoPlayer.seekTo((int) ms);
    }
}
