/*
 * Holds one video's metadata entirely as strings, including counts, sizes and length, because
 * DeeplinkActivity.parseJSON fills each field with getString from a feed row.
 */
package cyberpunk.android.model;

public class VideoItem {
	public String videoID;
	public String mediaID;
	public String title;
	public String visitCount;
	public String downloadCount;
	public String description;
	public String url;
	public String pubDate;
	public String thumbUrl;
	public String videoLqUrl;
	public String videoMqUrl;
	public String videoHqUrl;
	public String originalURL;
	public String length;
	public String sizelq;
	public String sizemq;
	public String sizehq;

}
