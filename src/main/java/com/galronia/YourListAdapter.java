/*
 * Feeds a ListView with forum topics mixed with section header rows, choosing a header or topic
 * layout for each row from its threadname. Header rows show a section title with a count handed to
 * the constructor. Topic rows show the subject, poster, times, replies, lock and sticky icons, a
 * thread image loaded through Universal Image Loader, and an alternating background. Each row
 * position is its own view type, so the topic count given at construction must cover every row,
 * headers included.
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

public class YourListAdapter extends BaseAdapter {
	private ArrayList<yourtopics> _data;
	Context _c;
	/**
	 * The last four are the counts shown in brackets on the four header rows, while topicCount
	 * sets the number of view types.
	 */
	int topicCount, ps3count, clancount, offcount, addcount;
	
	YourListAdapter(ArrayList<yourtopics> data, Context c, int tcount, int pcount, int lcount, int ocount, int acount) {
		_data = data;
		_c = c;
		topicCount = tcount;
		ps3count = pcount;
		clancount = lcount;
		offcount = ocount;
		addcount = acount;
		
	}
	
	/**
	 * Returning the position means a recycled view only comes back to the row that built it, so a
	 * header view never lands on a topic row.
	 */
	@Override
	public int getItemViewType(int position) {
			return position;
	}
	@Override
	public int getViewTypeCount() {
		return topicCount;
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
		yourtopics yourtopic = _data.get(position);
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// String.matches takes a regex, but these names hold no special characters, so each
			// test is an exact whole-string compare, and a topic whose name is exactly a header
			// name is drawn as a header.
			if(yourtopic.threadname.matches("HeaderPS3Talk") || yourtopic.threadname.matches("HeaderClan") || yourtopic.threadname.matches("HeaderOfftopic") || yourtopic.threadname.matches("HeaderAddMe")){
				v = vi.inflate(R.layout.list_header_friends, null);
			}
			
			else{
				v = vi.inflate(R.layout.list_items_forums, null);
			}
		}
		
		if(yourtopic.threadname.matches("HeaderPS3Talk")){
			TextView titleView = (TextView)v.findViewById(R.id.list_header_title);
			titleView.setText("PS3 Talk("+ps3count+")");
		}
		else if(yourtopic.threadname.matches("HeaderClan")){
			TextView titleView = (TextView)v.findViewById(R.id.list_header_title);
			titleView.setText("Clan("+clancount+")");
		}
		else if(yourtopic.threadname.matches("HeaderOfftopic")){
			TextView titleView = (TextView)v.findViewById(R.id.list_header_title);
			titleView.setText("Off Topic("+offcount+")");
		}
		else if(yourtopic.threadname.matches("HeaderAddMe")){
			TextView titleView = (TextView)v.findViewById(R.id.list_header_title);
			titleView.setText("Add Me("+addcount+")");
		}
		else{

			ImageView image = (ImageView)v.findViewById(R.id.threadimage);
			ImageView imagelock = (ImageView)v.findViewById(R.id.threadlock);
			ImageView imagesticky = (ImageView)v.findViewById(R.id.threadsticky);
			TextView tvsubject = (TextView)v.findViewById(R.id.threadsubject);
			TextView tvname = (TextView)v.findViewById(R.id.threadname);
			TextView tvtime = (TextView)v.findViewById(R.id.threadtime);
			TextView tvreplies = (TextView)v.findViewById(R.id.threadreplies);
			TextView tvlastreply = (TextView)v.findViewById(R.id.threadlastreply);
			RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.topicLayout);
			
			// The shared loader is initialised from the adapter's context before use, and disc
			// caching keeps fetched thread images on storage.
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			    .cacheOnDisc()
			    .build();		
			imageLoader.displayImage(yourtopic.threadimage, image, options);
	
			tvsubject.setText(yourtopic.threadsubject);
			tvname.setText(yourtopic.threadname);
			tvtime.setText(yourtopic.threadupdate);//Shows the last update time; threadtime holds the posted time
			
			tvreplies.setText("Replies:"+yourtopic.threadreplies); //Converted int back to a string can just throw it in this way.
			tvlastreply.setText(yourtopic.threadlastreply);

			// The lock and sticky icons are only switched on here, when the flag is 1; otherwise
			// they keep the visibility the layout or an earlier bind gave them.
			if(yourtopic.threadlock==1){
				imagelock.setVisibility(View.VISIBLE);
			}
			if(yourtopic.threadsticky==1){
				imagesticky.setVisibility(View.VISIBLE);
			}

			// Parity counts header rows too, so position 0 gets topicpatt1 and position 3 gets
			// topicpatt2, wherever the sections start.
			if(position%2==0){
				layout.setBackgroundResource(R.drawable.topicpatt1);
			}else{
				layout.setBackgroundResource(R.drawable.topicpatt2);
			}
		}
				
		return v;
	}

}
