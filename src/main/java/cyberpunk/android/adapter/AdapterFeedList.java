package cyberpunk.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import cyberpunk.android.model.DrawerMenuItem;
import cyberpunk.android.model.VideoItem;
import cyberpunk.android.techvideos.R;
import cyberpunk.android.tools.AppController;

import java.util.ArrayList;

/**
 * Feed list adapter over the caller's own lists, which are refilled in place: a row shows the
 * thumbnail, title and visit count, and the title of the menu entry whose value is the mediaid.
 */
public class AdapterFeedList extends ArrayAdapter<VideoItem> {

	/**
	 * Held by reference, so refills of the caller's menu list show on the next getView without a
	 * new adapter.
	 */
	private ArrayList<DrawerMenuItem> menus;
	private LayoutInflater inflater;

	public AdapterFeedList(Context context, ArrayList<VideoItem> videos, ArrayList<DrawerMenuItem> menus) {
		super(context, 0, videos);
		this.menus = menus;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when the list has no recycled row to hand back; a recycled row has every
		// field set again below.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.feed_item, null);

		VideoItem item = getItem(position);
		((TextView) convertView.findViewById(R.id.feed_title)).setText(item.title);
		((TextView) convertView.findViewById(R.id.feed_visit)).setText("Visits: " + item.visitCount);

		// A mediaid that no menu value matches leaves the channel blank.
		String channel = "";
		for (DrawerMenuItem menu : menus) {
			// The first match wins, so menus that share a value show the earlier title.
			if (menu.value.equals(item.mediaID)) {
				channel = menu.title;
				break;
			}
		}
		((TextView) convertView.findViewById(R.id.feed_channel)).setText(channel);

		((NetworkImageView) convertView.findViewById(R.id.feed_thumb))
				.setImageUrl(item.thumbUrl, AppController.getInstance().getImageLoader());
		return convertView;
	}
}
