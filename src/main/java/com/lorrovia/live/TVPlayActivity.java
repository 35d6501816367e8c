/*
 * Plays the URL from the "videoUrl" extra in a VideoView built in code, with the standard media
 * controller for pausing and seeking.
 */
package com.lorrovia.live;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The in-app player: plays the stream of the "videoUrl" extra full screen.
 */
public class TVPlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // Uri.parse throws NullPointerException on a null string, so the "videoUrl" extra is
        // required.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
        videoView.start();
    }
}
