/*
 * Plays one video, whose path comes from the launching intent, in a player view with standard
 * media controls, and closes itself when playback completes. The pause and resume callbacks save
 * and restore the playback position, so leaving the activity and coming back continues from the
 * same point.
 */
package com.zenranix.jiakao.android_tv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;

import com.zenranix.jiakao.android_tv.ui.MyVideoView;

public class VideoActivity extends Activity {

    public static final String INTENT_PATH = "Videoath";
    private MyVideoView video;
    private int currentProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);
        initUI();
    }

    private void initUI() {
        String path = getIntent().getStringExtra(INTENT_PATH);
        MediaController controller = new MediaController(this);
        video = (MyVideoView) findViewById(R.id.video);
        video.setMediaController(controller);
        video.setVideoPath(path);
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //播放完毕,直接finish
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // The position is saved before pausing so onResume can seek back to it.
        currentProgress = video.getCurrentPosition();
        video.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume currentProgress is still 0, so playback starts from the beginning;
        // later resumes seek to the position saved in onPause.
        video.seekTo(currentProgress);
        video.start();
    }
}
