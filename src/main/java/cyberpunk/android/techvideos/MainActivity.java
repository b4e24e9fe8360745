/*
 * Shows a list of videos loaded as JSON from a feed URL, with a side drawer of categories loaded
 * from a menu URL. onCreate reads both URLs from resources and starts the menu request. It then
 * wires the list and buttons, and fetches the feed for the current category only when the static
 * video list is empty. The videos and menus lists are static, so they outlive one instance and are
 * handed to the feed adapter. getData and getMenu clear and refill them in their success
 * callbacks, then refresh the views. Picking a drawer row sets currentMediaID and reloads the
 * feed; tapping a video opens VideoActivity with its fields as extras.
 */
package cyberpunk.android.techvideos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cyberpunk.android.adapter.AdapterDrawer;
import cyberpunk.android.adapter.AdapterFeedList;
import cyberpunk.android.model.DrawerMenuItem;
import cyberpunk.android.model.VideoItem;
import cyberpunk.android.tools.AppController;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	/**
	 * Static, so a recreated activity still holds the last loaded feed, and onCreate then skips
	 * the first fetch and shows the top bar at once.
	 */
	private static ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
	/**
	 * Filled by parseJSONMenu. Drawer row positions, the title text and the thumbnail lookup for a
	 * video all index into this list.
	 */
	private static ArrayList<DrawerMenuItem> menus = new ArrayList<DrawerMenuItem>();
	private ImageButton btn_refresh,btn_drawer;
	private Button btn_retry;
	private ProgressBar progressBarLoad;
	private ListView listView;
	private AdapterFeedList listAdapter;
	private int CurrentVersion;
	private Context mContext;
	private TextView LabelVer,txtMainTitle;
	private RelativeLayout layoutTopbar;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * The feed URL is URL_FEED_BASE followed by currentMediaID; refresh, retry and drawer
	 * selection all rebuild it this way.
	 */
	private String URL_FEED_BASE="",currentMediaID,URL_MENU="";
	/**
	 * True for two seconds after a first Back press; a second press in that window finishes the
	 * activity.
	 */
	private Boolean exit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);
		
		URL_FEED_BASE=getResources().getString(R.string.URLFEEDBASE);	
		URL_MENU=getResources().getString(R.string.URLMENU);	
				
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_timelineview);
		mContext=this;
		
		// Until a drawer row is chosen, every feed request uses "0" as the media ID, giving
		// URL_FEED_BASE + "0".
		currentMediaID="0";
		
		// The menu is fetched first; the drawer's list, toggle and footer are only built when this
		// request succeeds.
		getMenu(URL_MENU);
		
		// Used only for the first automatic load below, to spin the refresh button while the
		// request runs.
		Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);				

		progressBarLoad=(ProgressBar)findViewById(R.id.progressBarLoad);
		btn_refresh=(ImageButton)findViewById(R.id.ibtn_refresh);
		btn_retry=(Button)findViewById(R.id.btn_retry);
		btn_drawer=(ImageButton)findViewById(R.id.ibtn_drawer);
		LabelVer=(TextView)findViewById(R.id.label_version);
		txtMainTitle=(TextView)findViewById(R.id.txt_mainTitle);
		layoutTopbar=(RelativeLayout)findViewById(R.id.layout_topbar);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Hidden until a feed load succeeds; it is made visible at once only when cached videos
		// already exist.
		layoutTopbar.setVisibility(View.INVISIBLE);
		
		listView=(ListView)findViewById(R.id.list);
				
		// If the package lookup fails, CurrentVersion stays 0 and the label keeps the text set by
		// the layout.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			CurrentVersion = pInfo.versionCode;
			LabelVer.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        View empty = findViewById(R.id.empty);
        
		// The adapter gets the static lists; after getData changes videos it calls
		// notifyDataSetChanged so the list redraws.
		listAdapter = new AdapterFeedList(MainActivity.this,videos,menus);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,long l) {
					
					// The visit count is kept as a string, so it is parsed, incremented and stored
					// back, e.g. "41" becomes "42". The new value is only local and is passed on
					// in the "visit" extra. Non-numeric text throws NumberFormatException.
					videos.get(i).visitCount=String.valueOf(Integer.valueOf(videos.get(i).visitCount)+1);
					listAdapter.notifyDataSetChanged();					
					
					Intent myIntent = new Intent(MainActivity.this, VideoActivity.class);
	    			myIntent.putExtra("videoid", videos.get(i).videoID); 
	    			myIntent.putExtra("mediaid", videos.get(i).mediaID); 
	    			myIntent.putExtra("title", videos.get(i).title);  
	    			myIntent.putExtra("desc", videos.get(i).description);
	    			myIntent.putExtra("visit", videos.get(i).visitCount);
	    			myIntent.putExtra("download", videos.get(i).downloadCount);
	    			myIntent.putExtra("urllq", videos.get(i).videoLqUrl);
	    			myIntent.putExtra("urlmq", videos.get(i).videoMqUrl);
	    			myIntent.putExtra("urlhq", videos.get(i).videoHqUrl);
	    			myIntent.putExtra("length", videos.get(i).length);
	    			myIntent.putExtra("sizelq", videos.get(i).sizelq);	    			
	    			myIntent.putExtra("sizemq", videos.get(i).sizemq);
	    			myIntent.putExtra("sizehq", videos.get(i).sizehq);
	    			
	    			// Linear search for the first menu whose value equals the video's mediaID; its
	    			// thumbnail is passed on. With no match the extra is left out.
	    			for(int y=0;y<menus.size();y++){
	    				if(menus.get(y).value.equals(videos.get(i).mediaID)){			    					
	    					myIntent.putExtra("mediathumburl", menus.get(y).thumb); 
	    					break;
	    				}
	    			}
	    			
	    			startActivity(myIntent);
	    			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				
			}
	      });	        
	        
		listView.setAdapter(listAdapter);
		listView.setEmptyView(empty);			        
		
		btn_refresh.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.rotate);				
				view.startAnimation(shake);
				
				// Disabled so a second request cannot start while one runs; getData's success
				// callback enables it again and stops the spin.
				btn_refresh.setEnabled(false);
				getData(URL_FEED_BASE+currentMediaID);
			}
		});
		
		btn_retry.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Shows the spinner and hides the retry button; a failed request in getData
				// reverses both.
				progressBarLoad.setVisibility(View.VISIBLE);
				btn_retry.setVisibility(View.GONE);
				getData(URL_FEED_BASE+currentMediaID);				
			}
		});
		
		btn_drawer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
						
		// Only an empty static list triggers a fetch, so returning to a recreated activity keeps
		// the loaded feed without a new request.
		if(videos.size()==0){
			btn_refresh.startAnimation(shake);			
			btn_refresh.setEnabled(false);
			getData(URL_FEED_BASE+currentMediaID);					
		}else{
			layoutTopbar.setVisibility(View.VISIBLE);
		}
		
		_initTracker();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Swaps the drawer button icon to its open state; called from the toggle when the drawer has
	 * fully opened.
	 */
	private void openAnimation(View view){
		((ImageButton)view).setImageResource(R.drawable.menu_red);				
	}
	
	/**
	 * Restores the normal drawer button icon once the drawer has fully closed.
	 */
	private void closeAnimation(View view){
		((ImageButton)view).setImageResource(R.drawable.menu);			
	}
	
    /**
     * Records one screen view for the main screen on each onCreate.
     */
    private void _initTracker(){
		// Get tracker.
		Tracker t = ((AppController) getApplication()).getTracker(
		    AppController.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Tech Videos - Main Screen");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());    	
    }

    /**
     * Runs from getMenu's success callback, after menus has been refilled. Each call builds a new
     * drawer adapter and toggle from the current menus.
     */
    private void _initMenu(){
    	AdapterDrawer mAdapter = new AdapterDrawer(MainActivity.this);  

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,R.drawable.ic_launcher,R.string.accept, R.string.decline) {
			
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					super.onDrawerSlide(drawerView, slideOffset);
				}

				/** Called when a drawer has settled in a completely open state. */
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					
					openAnimation(btn_drawer);					
				}

				/** Called when a drawer has settled in a completely closed state. */
				@Override
				public void onDrawerClosed(View drawerView) {					
					super.onDrawerClosed(drawerView);
					
					closeAnimation(btn_drawer);					
				}
			};
	    // The toggle receives the drawer's open and close events, which drive the icon swaps
	    // above.
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,Gravity.START);
	     	    
	    // Rows are added in menus order, so a row's position equals its index in menus.
	    for(DrawerMenuItem myMenuItem : menus) {           
		      mAdapter.addItem(myMenuItem);
		}	    	    		   
    	    	    
	    mDrawerList = (ListView)findViewById(R.id.left_drawer);
	    if (mDrawerList != null) {
	    	mDrawerList.setAdapter(mAdapter);	    
	    }
		
	    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.drawer_header, null, false);
        // The footer is added after setAdapter, which older platform list views reject; a menu
        // reload calls this again but keeps the one footer.
        if (mDrawerList.getFooterViewsCount()==0) mDrawerList.addFooterView(footerView);
        
        // Opens LoginActivity from the settings button.
        Button btnSetting=(Button)findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(MainActivity.this, LoginActivity.class);
    			startActivity(myIntent);
			}
        	
        });
	    
    }

    /**
     * The position indexes menus directly; the drawer rows match menus one to one, and the footer
     * row after them is not passed here.
     */
    private void selectItem(int position) {
		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(position, true);
		// Closes the drawer before the load starts.
		mDrawerLayout.closeDrawer(mDrawerList);
		
		// The chosen menu's value becomes the media ID for this and later refresh and retry
		// requests, e.g. value "3" gives URL_FEED_BASE + "3".
		currentMediaID=menus.get(position).value;		
		getData(URL_FEED_BASE+currentMediaID);
		
		Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.rotate);				
		btn_refresh.startAnimation(shake);
		btn_refresh.setEnabled(false);
		
		// The top bar title follows the chosen category.
		txtMainTitle.setText(menus.get(position).title);
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,long id) {			
			// Positions at or past menus.size() are the footer row and are ignored, which keeps
			// selectItem from indexing past the end of menus.
			if (position < menus.size()) selectItem(position);
		}
	}
	
	@Override
	public void onBackPressed() {			
		// The drawer layout is null only if the view lookup in onCreate found nothing; then Back
		// does nothing.
		if (mDrawerLayout != null) {
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				if (exit) {
					finish(); 					
				}
				else if(!exit) {		
		    		// First press only warns and arms the exit flag.
		    		Toast.makeText(this, "Press Back again to Exit.",Toast.LENGTH_SHORT).show();
	    			exit = true;
	    			// Clears the flag after 2000 ms, so two presses must fall within that window
	    			// to finish the activity.
	    			new Handler().postDelayed(new Runnable() {
	    	            @Override
	    	            public void run() {
	    	            	exit=false;
	    	            }
	    			}, 2000);
					
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    switch(keycode) {
	    // The hardware menu key opens or closes the drawer; returning true consumes the key so it
	    // goes no further.
	    case KeyEvent.KEYCODE_MENU:
	    	if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
	        return true;
	    }

	    return super.onKeyDown(keycode, e);
	}
	
    /**
     * Each call creates its own client. On success the videos list is replaced and the views
     * reset; on failure the retry button is shown.
     */
    private void getData(String URL){  
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.get(URL, new AsyncHttpResponseHandler() {    
    		
    		@Override
    		public void onStart() {	    			
    			Toast.makeText(mContext, "Receiving Data", Toast.LENGTH_SHORT).show();        			
    		} 			    		
 
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    	    	// If the menu is still empty, for example because the first menu request failed, a
    	    	// successful feed load asks for it again.
    	    	if(menus.size()==0) getMenu(URL_MENU);
    	        Toast.makeText(mContext, "Data Received", Toast.LENGTH_SHORT).show();
    	        // Cleared first so the new response replaces the feed rather than adding to it.
    	        videos.clear();
    	        try {
        	        // Decoded as UTF-8. A parse error leaves only the items added before it.
        	        parseJSON(new String(response,"UTF-8"));
    			} catch (UnsupportedEncodingException e) {						
    				e.printStackTrace();
    			}
    	        
    	        listAdapter.notifyDataSetChanged();
    	        // Scrolls to the top so the new feed starts at its first item.
    	        listView.smoothScrollToPosition(0);    	        
    	        btn_refresh.setEnabled(true); 
    	        btn_refresh.clearAnimation();    	        
    	        layoutTopbar.setVisibility(View.VISIBLE);    	             	        
    	    }
     
    	    @Override
    	    public void onRetry(int retryNo){
    	    }
    	    
    	    @Override
    	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
    	        Toast.makeText(mContext, "Error Get Data", Toast.LENGTH_SHORT).show();
    	        
    	        btn_retry.setVisibility(View.VISIBLE);
    	        progressBarLoad.setVisibility(View.INVISIBLE);
    	    }			        			    
    	});
    }  
      
    /**
     * Expects an object with a "feed" array whose items each carry all sixteen string keys. A
     * missing key makes getString throw, which ends the loop; items already added stay in videos.
     */
    private void parseJSON(String jsonStr){
        if (jsonStr != null) {
            try {
            	JSONObject jsonObj = new JSONObject(jsonStr);
            	JSONArray items = jsonObj.getJSONArray("feed");
            	
            	for (int i = 0; i < items.length(); i++) {            		
            		VideoItem myVideo = new VideoItem();            		
            		JSONObject item = items.getJSONObject(i);                             
                    myVideo.videoID = item.getString("videoid");
                    myVideo.mediaID = item.getString("mediaid");
                    myVideo.title = item.getString("title");
                    myVideo.visitCount = item.getString("visitcount");
                    myVideo.downloadCount = item.getString("downloadcount");
                    myVideo.description = item.getString("description");                    
                    myVideo.url = item.getString("url");
                    myVideo.pubDate = item.getString("pubdate");
                    myVideo.thumbUrl = item.getString("thumburl");
                    myVideo.videoLqUrl = item.getString("videolqurl");
                    myVideo.videoMqUrl = item.getString("videomqurl");
                    myVideo.videoHqUrl = item.getString("videohqurl");
                    myVideo.length = item.getString("length");                        
                    myVideo.sizelq = item.getString("sizelq");
                    myVideo.sizemq = item.getString("sizemq");
                    myVideo.sizehq = item.getString("sizehq");
                    
                    videos.add(myVideo);            		
            	}
            } catch (JSONException e) {         	
                e.printStackTrace();
                Toast.makeText(mContext, "Error Get Data", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached only with null text, in which case videos stays empty.
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
    
    /**
     * Fetches the categories. On success it refills menus, sets the title to the first category
     * and rebuilds the drawer; on failure it only shows a toast.
     */
    private void getMenu(String URL){  
    	AsyncHttpClient client = new AsyncHttpClient();
		
    	client.get(URL, new AsyncHttpResponseHandler() {    
	    		 
	    		@Override
	    		public void onStart() {	    		            			
	    		} 			    		
	     
	    	    @Override
	    	    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	    	        // Cleared before parsing so a reload replaces the drawer entries instead of
	    	        // duplicating them.
	    	        menus.clear();
	    	        try {
	        	        parseJSONMenu(new String(response,"UTF-8"));
	        	        
	        	        // An empty or unparsable menu leaves the title unchanged instead of
	        	        // reading index 0 of an empty list.
	        	        if (!menus.isEmpty()) {
	        	            txtMainTitle.setText(menus.get(0).title);
	        	        }
	    			} catch (UnsupportedEncodingException e) {						
	    				e.printStackTrace();
	    			}
	    	        
	    	        // Runs even when no menus were parsed, which gives a drawer with only the
	    	        // footer.
	    	        _initMenu();
	    	    }
	     
	    	    @Override
	    	    public void onRetry(int retryNo){
	    	    }
	    	    
	    	    @Override
	    	    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
	    	    	Toast.makeText(mContext, "Menu Error", Toast.LENGTH_SHORT).show();
	    	    }			        			    
	    	});        	        
    }
    
    /**
     * Each item in the "feed" array must have id, title, value and thumb. A missing key stops the
     * loop but keeps the entries already added to menus.
     */
    private void parseJSONMenu(String jsonStr){
        if (jsonStr != null) {
            try {
            	JSONObject jsonObj = new JSONObject(jsonStr);
            	JSONArray items = jsonObj.getJSONArray("feed");            	
            	
            	for (int i = 0; i < items.length(); i++) {            		
            		DrawerMenuItem myMenu= new DrawerMenuItem ();            		
            		JSONObject item = items.getJSONObject(i);                             
                    myMenu.id = item.getString("id");
                    myMenu.title = item.getString("title");
                    myMenu.value = item.getString("value");
                    myMenu.thumb=item.getString("thumb");            		                  
                    
                    menus.add(myMenu);            		
            	}             	
            } catch (JSONException e) {         	
                e.printStackTrace();
                Toast.makeText(mContext, "Menu Error", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    } 
   
}
