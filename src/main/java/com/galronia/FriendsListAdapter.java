/*
 * Adapts a list of friends objects to list_items_friends rows. getView reuses convertView when one
 * is given, then fills the avatar through the image loader, the name, a status line and a trophy
 * line. It also alternates two background drawables by row position. The list is held by
 * reference, not copied.
 */
package com.galronia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class FriendsListAdapter extends BaseAdapter {
	private ArrayList<friends> _data;
	Context _c;
	FriendsListAdapter (ArrayList<friends> data, Context c){
		_data = data;
		_c = c;
	}
	@Override
	public int getCount(){
		return _data.size();
	}
	@Override
	public Object getItem(int position){
		return _data.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the list order rather than the friend.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		friends friend = this._data.get(position);
		View v = convertView;
		if(v == null) {
			LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent drops the layout parameters of the row layout's root.
			v = vi.inflate(R.layout.list_items_friends, null);
		}
		ImageView image = (ImageView) v.findViewById(R.id.friendimage);
		TextView tvname = (TextView) v.findViewById(R.id.friendname);
		TextView tvstatus = (TextView) v.findViewById(R.id.friendstatus);
		TextView tvtrophies = (TextView) v.findViewById(R.id.friendtrophies);
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.friendRLayout);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.build();
		imageLoader.displayImage(friend.getPSNimage(), image, options);
		tvname.setText(friend.getPSNname());
		// "online", "standby" or "offline", with the platform and the game being played
		String status = friend.getPSNonline().isEmpty() ? "offline" : friend.getPSNonline();
		if (!friend.getPlatform().isEmpty()) {
			status += " (" + friend.getPlatform() + ")";
		}
		if (!friend.getPSNcurrentgame().isEmpty()) {
			status += ": " + friend.getPSNcurrentgame();
		}
		tvstatus.setText(status);
		// Example: level 10, progress 45 and counts 1, 2, 3, 4 give "Level 10 (45%)  P 1  G 2  S 3
		// B 4".
		tvtrophies.setText("Level " + friend.getPSNlevel() + " (" + friend.getPSNprogress() + "%)  P " + friend.getPSNplatinum()
				+ "  G " + friend.getPSNgold() + "  S " + friend.getPSNsilver() + "  B " + friend.getPSNbronze());
		// Set on every call, because a recycled row keeps the background of the position it last
		// showed.
		if (position%2 == 0){
			layout.setBackgroundResource(R.drawable.topicpatt1);
		} else {
			layout.setBackgroundResource(R.drawable.topicpatt2);
		}
		return v;
	}
}
