/*
 * Shows one video's details from the starting intent's string extras and plays it. onCreate fills
 * the text views, loads the thumbnail through the shared image loader, gives each of the three
 * quality buttons its own URL, then starts the MQ URL. Each button's listener and the first play
 * call go through play, which needs videoView already assigned, so the field is set before any
 * button is wired.
 */
package cyberpunk.android.techvideos;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;

import cyberpunk.android.tools.AppController;

/**
 * Shows the extras that MainActivity and DeeplinkActivity put and plays the video, MQ first; the
 * LQ, MQ and HQ buttons switch the URL it plays.
 */
public class VideoActivity extends Activity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		Bundle extras = getIntent().getExtras();

		((TextView) findViewById(R.id.video_title)).setText(extras.getString("title"));
		((TextView) findViewById(R.id.video_desc)).setText(extras.getString("desc"));
		((TextView) findViewById(R.id.video_info)).setText("Visits: " + extras.getString("visit")
				+ "  Downloads: " + extras.getString("download") + "  Length: " + extras.getString("length"));
		// A deep link carries no mediathumburl; the app icon stands in then.
		NetworkImageView mediaThumb = (NetworkImageView) findViewById(R.id.video_mediathumb);
		mediaThumb.setDefaultImageResId(R.drawable.ic_launcher);
		mediaThumb.setImageUrl(extras.getString("mediathumburl"), AppController.getInstance().getImageLoader());

		videoView = (VideoView) findViewById(R.id.video_view);
		// A missing extra comes back null from getString, so the label would read "LQ (null)";
		// with sizelq "4 MB" it reads "LQ (4 MB)".
		setQuality(R.id.btn_lq, "LQ (" + extras.getString("sizelq") + ")", extras.getString("urllq"));
		setQuality(R.id.btn_mq, "MQ (" + extras.getString("sizemq") + ")", extras.getString("urlmq"));
		setQuality(R.id.btn_hq, "HQ (" + extras.getString("sizehq") + ")", extras.getString("urlhq"));
		// Medium quality plays with no click; the buttons only switch away from it.
		play(extras.getString("urlmq"));
	}

	/**
	 * The anonymous listener captures url, so each button keeps the URL it was given here.
	 */
	private void setQuality(int buttonId, String label, final String url) {
		Button button = (Button) findViewById(buttonId);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				play(url);
			}
		});
	}

	private void play(String url) {
		// setVideoURI replaces the previous source before start, which is how a button switches
		// streams mid-playback.
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}
}
