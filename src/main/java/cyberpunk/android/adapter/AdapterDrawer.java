/*
 * Feeds DrawerMenuItem entries to a list, rendering each as a row with its title and a thumbnail
 * fetched over the network through the app-wide Volley image loader. getView reuses recycled rows
 * when the list passes one in.
 */
package cyberpunk.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import cyberpunk.android.model.DrawerMenuItem;
import cyberpunk.android.techvideos.R;
import cyberpunk.android.tools.AppController;

public class AdapterDrawer extends ArrayAdapter<DrawerMenuItem> {

	private ImageLoader imageLoader;	
	private LayoutInflater inflater;
	private Context mContext;

	public AdapterDrawer(Context context) {
		// Resource id 0 is passed because getView inflates the row layout itself rather than
		// relying on ArrayAdapter's default text view.
		super(context, 0);
		mContext = context;
		imageLoader  = AppController.getInstance().getImageLoader();
	}

	public void addItem(DrawerMenuItem itemModel) {
		this.add(itemModel);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The inflater is obtained from the stored context on the first row drawn and kept for
		// later rows.
		if (inflater == null)
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null)
			convertView = inflater.inflate(R.layout.drawer_item, null);
		
		// Fetched again here in case the constructor received null from AppController.
		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();
		NetworkImageView MediaPic = (NetworkImageView) convertView.findViewById(R.id.menurow_icon);		
		DrawerMenuItem item = this.getItem(position);
		
		TextView text1 = (TextView) convertView.findViewById(R.id.menurow_title);
		text1.setText(item.title);
		
		// Handing the loader to the view lets it fetch and cache the thumbnail asynchronously
		// while the row is shown.
		MediaPic.setImageUrl(item.thumb, imageLoader);	
		return convertView;
	}
	
}
