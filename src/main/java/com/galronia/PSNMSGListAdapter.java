/*
 * Renders psnmsgs entries as rows showing the member id, subject, body, received date, a direction
 * label and the sender's avatar. Like PMListAdapter, it gives every position its own view type.
 * Unlike it, it accepts a null list and a view type count of zero or less.
 */
package com.galronia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class PSNMSGListAdapter extends BaseAdapter {
	private ArrayList<psnmsgs> _data;
	Context _c;
	int pmCount;
	PSNMSGListAdapter (ArrayList<psnmsgs> data, Context c, int pmcount){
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
		// ListView rejects a view type count below 1, so any count of 0 or less becomes 1.
		return (pmCount >= 1) ? pmCount : 1 ;
	}
	@Override
	public int getCount(){
		// A null list reads as empty, so the list view shows no rows instead of failing.
		return (_data == null) ? 0 : _data.size();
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
		psnmsgs psnmsg = this._data.get(position);
        View v = convertView;
		if(v == null) {
			LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_items_psnmsg, null);
		}		
		TextView msgfromtv = (TextView) v.findViewById(R.id.messagefromtview);
		TextView datetv = (TextView) v.findViewById(R.id.datetview);
		TextView psnidtv = (TextView) v.findViewById(R.id.psnidtview);
		TextView subjecttv = (TextView) v.findViewById(R.id.subjecttview);
		TextView bodytv = (TextView) v.findViewById(R.id.bodytview);
		ImageView image = (ImageView) v.findViewById(R.id.avatariview);
		psnidtv.setText(psnmsg.member);
		subjecttv.setText(psnmsg.getSubject());
		bodytv.setText(psnmsg.getBody());
		datetv.setText("Sent: "+psnmsg.getReceivedDate());
		// Direction is decided by a substring test. When the sender text contains the member id,
		// the row reads "Message from"; otherwise it reads "You sent a message to". A sender
		// "ab12" with member "ab" counts as a message from the member.
		if(psnmsg.getSender().contains(psnmsg.getMember())){
			msgfromtv.setText("Message from");
		} else {
			msgfromtv.setText("You sent a message to");
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc()
			.build();		
		// Loads the sender's avatar URL into the row's ImageView with disk caching.
		imageLoader.displayImage(psnmsg.getSenderAvatar(), image, options);			
		return v;
	}
}
