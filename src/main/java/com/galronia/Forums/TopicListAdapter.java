/*
 * Fills rows of a forum topic list from topics objects, reusing convertView and inflating
 * list_items_forums only when none is given. Each call hides the lock and sticky icons, loads the
 * thread image and fills the subject, author, update time, reply count and last-reply text. It
 * then sets the row background in layers: stripes by position, then sticky, then locked, then the
 * topic's ttype digit, each later rule replacing the earlier one. Last, it changes the alpha of
 * whichever drawable ended up as the background.
 */
package com.galronia.Forums;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.galronia.EmojiTextView;
import com.galronia.R;

import java.util.ArrayList;

public class TopicListAdapter extends BaseAdapter {

	/**
	 * Used to get the layout inflater and to build the image loader's default configuration.
	 */
	Context _c;
	int tabnumber;
	int topicCount=0;
	// The ArrayList to be used by the custom list adapter
	private ArrayList<topics> _data;

	/**
	 * Keeps the caller's list reference itself rather than a copy.
	 */
	TopicListAdapter(ArrayList<topics> data, Context c, int tcount, int tabnum) {
		_data = data;
		_c = c;
		tabnumber=tabnum;
		topicCount=tcount;
	}

	/**
	 * Returns the same list instance the adapter draws from, so edits made through it show in the
	 * rows on the next redraw.
	 */
	public ArrayList<topics> getArray() {
		return _data;
	}

	public int getCount() {
		return _data.size();
	}

	public Object getItem(int position) {
		return _data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		topics topic = _data.get(position);
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_items_forums, null);
		}
		ImageView image = (ImageView) v.findViewById(R.id.threadimage);
		ImageView imagelock = (ImageView) v.findViewById(R.id.threadlock);
		// Reset on every call so a recycled row does not keep the previous topic's icon; INVISIBLE
		// still reserves the icon's space.
		imagelock.setVisibility(View.INVISIBLE);
		ImageView imagesticky = (ImageView) v.findViewById(R.id.threadsticky);
		imagesticky.setVisibility(View.INVISIBLE);
		EmojiTextView tvsubject = (EmojiTextView) v.findViewById(R.id.threadsubject);
		TextView tvname = (TextView) v.findViewById(R.id.threadname);
		TextView tvtime = (TextView) v.findViewById(R.id.threadtime);
		TextView tvreplies = (TextView) v.findViewById(R.id.threadreplies);
		TextView tvlastreply= (TextView) v.findViewById(R.id.threadlastreply);
		final RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.topicLayout);
		
		// Same singleton setup as in the post list: initialised with a default configuration
		// before images are displayed.
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.build();
	
		imageLoader.displayImage(topic.threadimage, image, options);
		tvsubject.setEmojiText(topic.threadsubject);
		// The time view shows threadupdate; threadtime is not displayed here.
		tvname.setText(topic.threadname);
		tvtime.setText(topic.threadupdate);
		// The int reply count is appended to the label, so 4 replies reads "Replies:4".
		tvreplies.setText("Replies:"+topic.threadreplies);
		tvlastreply.setText(topic.threadlastreply);
		// Alternating stripes: rows 0, 2, 4 get topicpatt1 and rows 1, 3, 5 get topicpatt2.
		if(position%2==0){
			layout.setBackgroundResource(R.drawable.topicpatt1);
		}else{
			layout.setBackgroundResource(R.drawable.topicpatt2);
		}
		// Only the value 1 marks a sticky topic; any other value leaves the stripe.
		if(topic.threadsticky==1){
			imagesticky.setVisibility(View.VISIBLE);
			layout.setBackgroundResource(R.drawable.topicpatt4);
		}
		// Checked after sticky, so a topic that is both sticky and locked shows both icons but
		// takes the locked background.
		if(topic.threadlock==1){
			imagelock.setVisibility(View.VISIBLE);
			layout.setBackgroundResource(R.drawable.topicpatt3);
		}
		// A digit 1, 2 or 3 in ttype replaces every earlier background choice; "1" is checked
		// first, so "31" gives patt7.
		if(topic.ttype.contains("1")){
			layout.setBackgroundResource(R.drawable.patt7);
		}else if(topic.ttype.contains("2")){
			layout.setBackgroundResource(R.drawable.patt8);
		}else if(topic.ttype.contains("3")){
			layout.setBackgroundResource(R.drawable.patt9);
		}
		// Alpha is set on the final background, after all the rules above have run.
		Drawable background = layout.getBackground();
		background.setAlpha(960);
		
		return v;
	}
}
