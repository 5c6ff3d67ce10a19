/*
 * Activity that plays the video whose path arrives in the launching intent's "videoFilePath"
 * extra, attaching a media controller and starting playback as soon as it is created.
 */
package net.torrevex.partner.ap.attachments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import net.torrevex.partner.ap.R;

public class ViewVideo extends Activity {

	VideoView vv;
	private String filePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		// The launching intent must carry extras, since getExtras() returns null when it has none.
		filePath = getIntent().getExtras().getString("videoFilePath");
		setContentView(R.layout.activity_video_view);
		vv = (VideoView) findViewById(R.id.videoView);
		vv.setVideoPath(this.filePath);
		vv.setMediaController(new MediaController(this));
		vv.requestFocus();
		vv.start();
	}
}
