/*
 * Turns a list of PrivateMessages into the rows of the conversation list. Each row shows the
 * sender's avatar, loaded by URL through the shared ImageLoader with disk caching, along with the
 * name, time and text. The row background alternates by position. Every position is reported as
 * its own view type, so a recycled row is only handed back to the same position.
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

public class PMListAdapter extends BaseAdapter {
	private ArrayList<PrivateMessages> _data;
	Context _c;
	int pmCount;
	/**
	 * pmcount must be greater than the largest position, that is, at least the list size.
	 * IndivPriMsgActivity passes the message count plus one.
	 */
	PMListAdapter (ArrayList<PrivateMessages> data, Context c, int pmcount){
		_data = data;
		_c = c;
		pmCount = pmcount;
	}
	@Override
	public int getItemViewType(int position) {
		return position;
	}
	@Override
	public int getViewTypeCount() {
		return pmCount;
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
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PrivateMessages primsg = this._data.get(position);
        View v = convertView;
		// Inflates a row only when no recycled one is offered; the child views are looked up again
		// on every call.
		if(v == null) {
			LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_items_pm, null);
		}		
		ImageView image = (ImageView) v.findViewById(R.id.fromimage);
		TextView pvname = (TextView) v.findViewById(R.id.fromname);
		TextView pvtime = (TextView) v.findViewById(R.id.pmtime);
		TextView pvmessage = (TextView) v.findViewById(R.id.pmmessage);
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.pmRLayout);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.build();
		imageLoader.displayImage(primsg.fromimage, image, options);
		pvname.setText(primsg.frompsn);
		pvtime.setText(primsg.time);
		pvmessage.setText(primsg.message);
		// Even positions get topicpatt1 and odd positions get topicpatt2, so rows 0 and 1 always
		// differ.
		if (position%2 == 0){
			layout.setBackgroundResource(R.drawable.topicpatt1);			
		} else {
			layout.setBackgroundResource(R.drawable.topicpatt2);
		}	
		return v;
	}
}
