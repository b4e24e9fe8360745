/*
 * Opens a video from an incoming link: onCreate extracts a media id from the intent's URI, appends
 * it to a feed base URL from resources and starts RetrieveVideoTask. The task downloads JSON off
 * the main thread, then onPostExecute parses it into the shared videos list and forwards the first
 * entry's fields as extras to VideoActivity before finishing. If nothing is parsed, or setup
 * throws, an error toast is shown instead.
 */
package cyberpunk.android.techvideos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cyberpunk.android.model.VideoItem;
import cyberpunk.android.tools.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkActivity extends Activity {
	Context mContext;

	ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
	/**
	 * Set in onCreate from a string resource; the media id is appended to it to form the request
	 * URL.
	 */
	private String URL_FEED_BASE = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handle);
		
		mContext = this;
		// Stays empty if no prefix matches, so the request then goes to the bare feed base.
		String currentMediaID="";
		URL_FEED_BASE = getResources().getString(R.string.URLFEEDBASE);
		
		try {
		    // An intent with no data URI leaves uri null; the call to toString then throws, and
		    // the catch shows the toast.
		    Uri uri = getIntent().getData();
		    if (uri.toString().startsWith("http://deeplink.me")) {
		        // Keeps everything after a fixed 40-character offset.
		        currentMediaID = uri.toString().substring(40);
		    }
		    if (uri.toString().startsWith("http://vendor.example")) {
		        // 21 is the length of the prefix just tested, so only the text after it remains.
		        currentMediaID = uri.toString().substring(21);
		    }
		        // The three checks are independent ifs, so if more than one matched, the last
		        // one's result would win.
		        if (uri.toString().startsWith("amspv://pvid?")) {
		            currentMediaID = uri.toString().substring(13).replace("=", "");
		        }
		    new RetrieveVideoTask().execute(URL_FEED_BASE + currentMediaID);
		    
		    
		} catch (Exception e) {
			Toast.makeText(mContext, "Error", 
					Toast.LENGTH_LONG).show();
		}
		
		
		
	}
	
	/**
	 * Appends one VideoItem per element of the feed array to videos; a missing key makes getString
	 * throw JSONException, which stops the loop but keeps rows added before it. A null input, as
	 * produced when the download failed, is only logged.
	 */
	void parseJSON(String strJSON){
		if (strJSON != null) {
		    try {
		        JSONObject jsonObj = new JSONObject(strJSON);

		        // Getting data array
		        JSONArray dataList = jsonObj.getJSONArray("feed");
		        
		        for (int i = 0; i < dataList.length(); i++) {
		        	VideoItem myVideo = new VideoItem();
		            JSONObject dataRow = dataList.getJSONObject(i);
		            
		        	myVideo.videoID = dataRow.getString("videoid");
		        	myVideo.mediaID = dataRow.getString("mediaid");
		        	myVideo.title = dataRow.getString("title");
		        	myVideo.visitCount = dataRow.getString("visitcount");
		        	myVideo.downloadCount = dataRow.getString("downloadcount");
		        	myVideo.description = dataRow.getString("description");
		        	myVideo.url = dataRow.getString("url");
		        	myVideo.pubDate = dataRow.getString("pubdate");
		        	myVideo.thumbUrl = dataRow.getString("thumburl");
		        	myVideo.videoLqUrl = dataRow.getString("videolqurl");
		        	myVideo.videoMqUrl = dataRow.getString("videomqurl");
		        	myVideo.videoHqUrl = dataRow.getString("videohqurl");
		        	myVideo.length = dataRow.getString("length");
		        	myVideo.sizelq = dataRow.getString("sizelq");
		        	myVideo.sizemq = dataRow.getString("sizemq");
		        	myVideo.sizehq = dataRow.getString("sizehq");
		        	videos.add(myVideo);
		        }
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		}else {
		    Log.e("ServiceHandler", "Couldn't get any data from the url");
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_handle, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	
	/**
	 * doInBackground turns any exception into a null result, which parseJSON treats as no data.
	 */
	class RetrieveVideoTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... uri) {
			String result = null;
			try {
				result = Utils.getJSONString(uri[0]);
			} catch (Exception e) {
				return result;
			}
			return result;
		}	
	
		@Override
		protected void onPostExecute(String result) {
			parseJSON(result);
			// Only the first parsed video is passed on.
			if(videos.size()>0){		
				Intent myIntent = new Intent(DeeplinkActivity.this, VideoActivity.class);
				myIntent.putExtra("videoid", videos.get(0).videoID);
				myIntent.putExtra("mediaid", videos.get(0).mediaID);
				myIntent.putExtra("title", videos.get(0).title);
				myIntent.putExtra("desc", videos.get(0).description);
				myIntent.putExtra("visit", videos.get(0).visitCount);
				myIntent.putExtra("download", videos.get(0).downloadCount);
				myIntent.putExtra("urllq", videos.get(0).videoLqUrl);
				myIntent.putExtra("urlmq", videos.get(0).videoMqUrl);
				myIntent.putExtra("urlhq", videos.get(0).videoHqUrl);
				myIntent.putExtra("length", videos.get(0).length);
				myIntent.putExtra("sizelq", videos.get(0).sizelq);
				myIntent.putExtra("sizemq", videos.get(0).sizemq);
				myIntent.putExtra("sizehq", videos.get(0).sizehq);
				// CLEAR_TOP with SINGLE_TOP reuses an existing VideoActivity in the task, clearing
				// activities above it, instead of stacking a new copy; finish then drops this
				// screen from the back stack.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				DeeplinkActivity.this.startActivity(myIntent);
				finish();
			}else{
				Toast.makeText(mContext, "Error", 
						Toast.LENGTH_LONG).show();
			}

		}

	}	
}
