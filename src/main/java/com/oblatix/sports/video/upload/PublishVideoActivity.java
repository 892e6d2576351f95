/*
 * Shows the publish screen for a clip. onCreate reads the clip's URI from the launching Intent's
 * data, shows its last path segment as the file name and starts it playing at once in a VideoView.
 * The top bar's left button closes the screen, and its right button does nothing.
 */
package com.oblatix.sports.video.upload;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import com.oblatix.sports.app.RootActivity;
import com.oblatix.sports.international.R;
import com.oblatix.sports.widget.Topbar;

/**
 * The publish screen, in its plain form: it plays the clip it was given (Intent data) and shows
 * its name. The sign-in services that published it are not part of this build.
 */
public class PublishVideoActivity extends RootActivity implements Topbar.TopbarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_video);
        Topbar topbar = (Topbar) findViewById(R.id.topbar);
        topbar.setTitle(R.string.publish);
        topbar.setOnTopbarClickListener(this);
        // The Intent must carry data, since it is the source of both the file name and the
        // playback.
        Uri clip = getIntent().getData();
        ((TextView) findViewById(R.id.text_filename)).setText(clip.getLastPathSegment());
        VideoView video = (VideoView) findViewById(R.id.cover_video_frame);
        video.setVideoURI(clip);
        video.start();
    }

    @Override
    public void onTopbarLeftClick() {
        finish();
    }

    @Override
    public void onTopbarRightClick() {
    }
}
