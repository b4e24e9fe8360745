/*
 * Application class that publishes itself in a static field during onCreate and builds shared
 * services on first use: one Volley ImageLoader over a 50-entry LRU bitmap cache, and one
 * analytics tracker per TrackerName. getInstance returns null until the framework has run
 * onCreate, so code calling it depends on the application being created first.
 */
package cyberpunk.android.tools;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import cyberpunk.android.techvideos.R;

import java.util.HashMap;

/**
 * The manifest's application: holds the running instance, one Volley image loader and one
 * analytics tracker per name, each made on first use.
 */
public class AppController extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Static so any code can reach the loader and trackers through getInstance without holding a
	 * Context.
	 */
	private static AppController mInstance;
	private ImageLoader mImageLoader;
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			RequestQueue queue = Volley.newRequestQueue(this);
			mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
				// sizeOf is not overridden, so 50 counts bitmaps, not bytes: the 51st distinct URL
				// evicts the least recently used one.
				private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		// A name gets its tracker on the first request; later calls return that same object, so a
		// screen name set by one caller is read by the others.
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
		}
		return mTrackers.get(trackerId);
	}
}
