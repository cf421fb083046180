/*
 * Builds one row per forum post from a list of posts objects, inflating list_items_post only when
 * no recycled view is passed in and otherwise refilling that view's children. getView loads the
 * avatar and tag images through the shared ImageLoader with disk caching. It then shows the post's
 * attached media in one of three ways: nothing, an animated GIF drawn inside a WebView, or a still
 * image that opens in a browser when tapped. Row 0 gets a "first said" header and a blue
 * background, and the post's replyimg digit may then replace any row's background.
 */
package com.galronia.Forums;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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

public class PostListAdapter extends BaseAdapter {
	
	/**
	 * Used to get the layout inflater, to build the image loader's default configuration and to
	 * start the browser activity.
	 */
	Context _c;
	/**
	 * Value handed back by getViewTypeCount, taken from the constructor's pcount.
	 */
	int postCount=0;
	// The ArrayList to be used by the custom list adapter
	private ArrayList<posts> _data;
	 
	/**
	 * Keeps the caller's list reference itself, so items added to it later appear on the next
	 * getCount and getView.
	 */
	PostListAdapter(ArrayList<posts> data, Context c, int pcount) {
	  _data = data;
	  _c = c;
	  postCount=pcount;
	}
	
	/**
	 * Gives each position its own view type; ListView passes a recycled view only to rows of the
	 * same type, so a convertView here was last used for this same position.
	 */
	public int getItemViewType(int position)
	{
	 return position;

	}
	/**
	 * Pairs with getItemViewType: the count of distinct types is the pcount the caller supplied.
	 */
	public int getViewTypeCount()
	{
	 return postCount;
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
	  // The row's id is its position in the list.
	  return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	  // Final because the image click listener reads it after this method returns.
	  final posts post = _data.get(position);

	  // A null convertView means nothing can be recycled, so a new row is inflated; otherwise the
	  // old row's views are overwritten below.
	  if (convertView == null) {
	    LayoutInflater vi = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    convertView = vi.inflate(R.layout.list_items_post, null);
	  }

	  ImageView image = (ImageView) convertView.findViewById(R.id.postimage);
	  final ImageView msgimage = (ImageView) convertView.findViewById(R.id.msgimage1);
	  final WebView gifview = (WebView) convertView.findViewById(R.id.gifView);
	  ImageView tag = (ImageView) convertView.findViewById(R.id.posttag);
	  TextView pvname = (TextView) convertView.findViewById(R.id.postname);
	  TextView pvtime = (TextView) convertView.findViewById(R.id.posttime);
	  EmojiTextView pvmessage = (EmojiTextView) convertView.findViewById(R.id.postmessage);
	  final RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.postLayout);
	

	  // Takes the library's singleton and initialises it with a default configuration from the
	  // context before any display call.
	  ImageLoader imageLoader = ImageLoader.getInstance();
      imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
	  
	  // cacheOnDisc keeps downloaded images on disk, so rows scrolled back into view can reload
	  // without a new download.
	  DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.build();
	  
	  // Both loads run asynchronously and replace whatever image the recycled views held.
	  imageLoader.displayImage(post.postimage, image, options);
      imageLoader.displayImage(post.posttag, tag, options);
      
      // Hidden first so a recycled row never keeps the previous post's image or GIF.
      msgimage.setVisibility(View.GONE);
      gifview.setVisibility(View.GONE);
      // Any "2" in posttype, such as "2" or "12", takes this branch, so both media views stay
      // hidden and only a log line is written.
      if(post.posttype.contains("2")){
    	  msgimage.setVisibility(View.GONE);
    	  System.out.println("Its a video!!!!!"+post.posttype);
    	  System.out.println("Its a video!!!!!"+post.posttype);
    	  System.out.println("Its a video!!!!!"+post.posttype);
    	  System.out.println("Its a video!!!!!"+post.posttype);
      }else{
      	// A URL shorter than 5 characters, for example "" of length 0, counts as no image; the
      	// non-null test comes first so a null URL falls through to the next branch.
      	if(post.postimageurl!=null&&post.postimageurl.length() < 5 ){
      		msgimage.setVisibility(View.GONE);
      	}else if(post.postimageurl==null){
      		msgimage.setVisibility(View.GONE);
      	}else if(post.postimageurl.contains(".gif")){
      		String html = "<html><body><center><img src=\""+TextUtils.htmlEncode(post.postimageurl)+"\" height=\"150\" width=\"200\" /><center></body></html>";
      		gifview.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
      		gifview.setVisibility(View.VISIBLE);
      		// A transparent WebView lets the row background show around the GIF.
      		gifview.setBackgroundColor(Color.TRANSPARENT);
      		msgimage.setVisibility(View.GONE);
          }else{
      		// Every other URL of 5 or more characters loads as a still image.
      		msgimage.setVisibility(View.VISIBLE);
      		imageLoader.displayImage(post.postimageurl, msgimage, options);
      	}
      }
      // Stores the row position on the view as a boxed Integer.
      msgimage.setTag(new Integer(position));
      // Attached on every call, even when the image is hidden; a tap sends postimageurl to
      // whatever app handles ACTION_VIEW. The GIF WebView gets no such listener.
      msgimage.setOnClickListener(new View.OnClickListener() {
	        
    	     public void onClick(View v){
    	    	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(post.postimageurl));
		    	 _c.startActivity(browserIntent);
    	     }
    	   });
	  // Default header for replies; row 0 overwrites it just below.
	  pvname.setText(post.postname+" replies...");
	  pvtime.setText(post.posttime);
	  pvmessage.setEmojiText(post.postmessage);
	  // Row 0 is the thread's opening post: its header text and colour change and it gets the blue
	  // background, while later rows get the plain one.
	  if(position==0){
		  pvname.setText(post.postname+" first said...");
		  pvname.setTextColor(Color.parseColor("#585858"));
		  layout.setBackgroundResource(R.drawable.threadbgblue);
	  }else{
		  layout.setBackgroundResource(R.drawable.threadbg);
	  }
	  
	  // A digit from 1 to 7 in replyimg replaces the background chosen above, row 0 included.
	  // Digits are checked in order from 1, so "37" gives green because "3" is found before "7";
	  // with no such digit the position-based background stays.
	  if(post.replyimg.contains("1")){
		  layout.setBackgroundResource(R.drawable.threadbg);
	  }else if(post.replyimg.contains("2")){
		  layout.setBackgroundResource(R.drawable.threadbgblue);
	  }else if(post.replyimg.contains("3")){
		  layout.setBackgroundResource(R.drawable.threadbggreen);
	  }else if(post.replyimg.contains("4")){
		  layout.setBackgroundResource(R.drawable.threadbgorange);
	  }else if(post.replyimg.contains("5")){
		  layout.setBackgroundResource(R.drawable.threadbgpink);
	  }else if(post.replyimg.contains("6")){
		  layout.setBackgroundResource(R.drawable.threadbgpurple);
	  }else if(post.replyimg.contains("7")){
		  layout.setBackgroundResource(R.drawable.threadbgyellow);
	  }

	  return convertView;
	}
}
