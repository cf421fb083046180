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

/**
 * Adapter for one message conversation. Rows are laid out right-aligned for our own messages and
 * left-aligned for everyone else's.
 */
public class PSNMsgReadListAdapter extends BaseAdapter {
	private ArrayList<PSNMsgGroup> _data;
	Context _c;
	int pmCount;
	String psnid = "";
	String psnava = "";
	String psnimage = "";

	/**
	 * pmcount must be at least the number of messages, because getItemViewType returns the
	 * position itself as the type. With no messages there is still one view type.
	 */
	PSNMsgReadListAdapter(ArrayList<PSNMsgGroup> data, Context c, int pmcount, String psn, String avatar, String psnimg) {
		_data = data;
		_c = c;
		pmCount = pmcount;
		psnid = psn;
		psnava = avatar;
		psnimage = psnimg;

	}
	
	@Override
	public int getItemViewType(int position) {
			return position;//Every item gets its own view type so views are never reused across messages
	}
	@Override
	public int getViewTypeCount() {
		return (pmCount >= 1) ? pmCount : 1; //again see above
	}
	
	@Override
	public int getCount() {
		return _data.size();
	}
	
	@Override
	public Object getItem(int position) {
		return _data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because each position is its own view type, convertView can only be a view built earlier
		// for this same position. The layout chosen at inflate time therefore always matches the
		// sender.
		PSNMsgGroup psnmsggroup = _data.get(position); //Messages whose sender is our own PSN id use the right-aligned layout
		View v = convertView;
		
			if (v == null) {
				if(psnmsggroup.getSender().equals(psnid)){
				LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_items_psnmsgsingle_right, null);
				}
				else{
				LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_items_psnmsgsingle, null);
				}
			}
			
		TextView pvtime = (TextView)v.findViewById(R.id.psnmsgtime);	
		TextView pvmessage = (TextView)v.findViewById(R.id.psnmessage);
			
			// With sender "abc" and a received date of "d", this shows "abc - d".
			pvtime.setText(psnmsggroup.getSender()+" - "+psnmsggroup.getReceivedDate());
			ImageView avatar = (ImageView)v.findViewById(R.id.imageViewAvatar);
			// Writing "".equals with the literal first keeps a null subject from throwing here.
			if("".equals(psnmsggroup.getMsgsubject())){//Only prepend the subject when there is one
			pvmessage.setText(psnmsggroup.getMsgbody());
			}else{
			// With subject "Hi" and body "Yo", this shows "Hi", a line break, then " Yo".
			pvmessage.setText(psnmsggroup.getMsgsubject()+"\n "+psnmsggroup.getMsgbody());
			}
			
			// This is the same own-sender test used when choosing the layout, so the avatar always
			// matches the alignment.
			if(psnmsggroup.getSender().equals(psnid)){
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			    .cacheOnDisc()
			    .build();		
			imageLoader.displayImage(psnimage, avatar, options); //Your own image
			}
			else{
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			    .cacheOnDisc()
			    .build();		
			imageLoader.displayImage(psnava, avatar, options); //The other person's avatar
			}				
		return v;
	}

}
