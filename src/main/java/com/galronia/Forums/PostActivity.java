/*
 * Shows one forum thread and lets the signed-in user reply to it, edit and delete posts, message
 * other users, upload pictures and, for admins, moderate the thread. onCreate copies the thread's
 * details from the intent extras and calls GetPost. GetPost puts the opening post in row 0 of
 * postslist, then posts to the server and appends one row per <entry> in the XML reply. A long
 * press runs onCreateContextMenu, which stores the row in lastPosition and picks a menu;
 * onContextItemSelected then acts on that same row. Every successful reply or edit calls GetPost
 * again, and the admin dialogs all reuse the single dialog field.
 */
package com.galronia.Forums;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galronia.Config;
import com.galronia.MyApp;
import com.galronia.OnTaskCompleted;
import com.galronia.PSNAPI.SignInAPI;
import com.galronia.R;
import com.galronia.Trophies.UserPageActivity;
import com.securepreferences.SecurePreferences;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;
import com.ximpleware.AutoPilot;
import com.ximpleware.EOFException;
import com.ximpleware.EncodingException;
import com.ximpleware.EntityException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implementing OnTaskCompleted lets the SignInAPI instance, which is built with this activity,
 * report back through onTaskCompleted.
 */
public class PostActivity extends AppCompatActivity implements OnTaskCompleted{
	
	/**
	 * Rows shown in the list. Index 0 is always the thread's opening post, built locally from the
	 * extras, and the replies parsed from the server follow it in order.
	 */
	protected ArrayList<posts> postslist;
	private ProgressDialog progressDialog;
	
	/**
	 * psnid is the signed-in user. It is sent as the sender on every request and compared with
	 * each row's name to decide whether a post is the user's own; forum and posttype choose the
	 * board and the thread kind.
	 */
	String forum, psnid, posttype, postimage;
	/**
	 * Details of the opening post, filled from the intent extras and copied into row 0 by GetPost.
	 */
	String postsubject, postpsnid, postpsnimage, postmessage;
	String posttime, posttag, psnimage;
	private ImageView imageView;
    private static final int SELECT_PICTURE = 0;
    /**
     * postid is the thread number sent with every thread request and stays 0 if no extra supplies
     * it; postlocked equal to 1 disables the reply box in onCreate.
     */
    int postid = 0;
    int postlocked = 0;
    
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;
    /**
     * Static, so the last picked image URI outlives this activity instance; onActivityResult sets
     * it before reading the bitmap.
     */
    private static Uri currImageURI;
    private ListView lvposts;
    /**
     * Sent as adminkey by DeleteMessage and AdminTools. It keeps its initial value until
     * onCreateContextMenu sees that the user is an admin and replaces it.
     */
    String AdminKey = "empty";
    
    PostListAdapter pladapter;
    /**
     * Index into postslist of the row whose context menu was opened last; it stays -1 until a menu
     * opens, and every menu action reads it.
     */
    int lastPosition = -1;
    
    /**
     * One dialog shared by the Admin Tools screens and the edit-reply screen; BlockUser,
     * MoveThread and StickThread rebuild whatever it holds, so it must already exist when they
     * run.
     */
    Dialog dialog = null;
    /**
     * Handles the token refresh and sending for PSN messages and is created once with this
     * activity.
     */
    SignInAPI signin = new SignInAPI(this);
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.context = this;
		setContentView(R.layout.activity_post);
		
		postslist = new ArrayList<posts>();
		
		lvposts = (ListView)findViewById(R.id.postlistview);
		registerForContextMenu(lvposts);
		
		// Each field is overwritten only when its extra is present; getInt returns 0 for a missing
		// key, so the zero checks leave postid and postlocked at their defaults.
		Bundle b = getIntent().getExtras();
		if(b.getString("postsubject") != null){postsubject = b.getString("postsubject");}
		if(b.getString("postpsnid") != null){postpsnid = b.getString("postpsnid");}
		if(b.getString("postpsnimage") != null){postpsnimage = b.getString("postpsnimage");}
		if(b.getString("postmessage") != null){postmessage = b.getString("postmessage");}
		if(b.getString("posttag") != null){posttag = b.getString("posttag");}
		if(b.getInt("postid") != 0){postid = b.getInt("postid");}
		if(b.getString("posttime") != null){posttime = b.getString("posttime");}
		if(b.getInt("postlocked") != 0){postlocked = b.getInt("postlocked");}
		if(b.getString("psnid") != null){psnid = b.getString("psnid");}
		if(b.getString("psnimage") != null){psnimage = b.getString("psnimage");}
		if(b.getString("forum") != null){forum = b.getString("forum");}
		if(b.getString("posttype") != null){posttype = b.getString("posttype");}
		if(b.getString("postimage") != null){postimage = b.getString("postimage");}

		// Look up the AdView as a resource and load a request.
	    AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
	    adView.loadAd(adRequest);
	    
		Bundle extras = getIntent().getExtras();
		// The "message" launch carries the same thread under t-prefixed keys and overrides every
		// value read above. "locked" and "tid" arrive as strings and must hold whole numbers for
		// Integer.valueOf, e.g. "1" becomes 1.
		if (extras != null && extras.getString("message") != null) {
			//When launched with a message, the thread details come from these extras
			psnid = extras.getString("psnid");
			psnimage = extras.getString("psnimage");
			postlocked = Integer.valueOf(extras.getString("locked"));
			posttime = extras.getString("ttimestamp");
			postid = Integer.valueOf(extras.getString("tid"));
			postmessage = extras.getString("tmessage");
			postsubject = extras.getString("tsubject");
			forum = extras.getString("forum");
			postpsnimage = extras.getString("tpsnimage");
			postpsnid = extras.getString("tpsnid");
			postsubject = extras.getString("tsubject");
			postimage = extras.getString("tpostimage");
			posttype = extras.getString("tposttype");
		}
		
		// A locked thread keeps the screen readable but blocks typing, and the hint tells the user
		// why.
		if(postlocked == 1)
		{
			EditText entertxt = (EditText) findViewById(R.id.replyText);
			entertxt.setEnabled(false);
			entertxt.setHint("This thread is locked from new replies.");
		}
			
		//Enable the Home / Back Button and show the subject as title.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		// The subject is wrapped in <small> and passed through Html.fromHtml, so the action bar
		// shows it in a reduced size.
		getSupportActionBar().setTitle(Html.fromHtml("<small>" + postsubject + "</small>"));

		// Called last because GetPost reads posttype, postimage and the post fields that the two
		// blocks above set.
		GetPost();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // The action bar's home arrow closes this screen and returns to the previous one; any
	    // other item goes to the default handling.
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
             finish();
	            return true;
	           
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	    // getIsAdmin's int is turned into text so it can be tested with matches("1") below.
	    String isadmin = Integer.toString(((MyApp) this.getApplication()).getIsAdmin());
	    
	    
	    //Video threads have a header view in the list, so positions are shifted by one
	    if(!posttype.contains("2")) { lastPosition = info.position;} 
	    else {lastPosition = info.position - 1;}
	    if (lastPosition < 0) { return; } // The video header row has no post menu
	    
	    // lastPosition has already been shifted past the video header, so it lines up with
	    // postslist, where 0 is the opening post.
	    posts m = postslist.get(lastPosition);
	    
	    MenuInflater inflater = getMenuInflater();

	    // Six menus can be chosen: the user's own opening post, own reply, or someone else's post,
	    // each in an admin or a normal variant. The admin variants also set AdminKey, which later
	    // requests send along.
	    if(m.getpostname().matches(psnid)){
	    	//Your own post
	    	if(lastPosition == 0){
	    	  //Main thread
	    		if(isadmin.matches("1")){AdminKey = "ADMIN_KEY_PLACEHOLDER";inflater.inflate(R.menu.forum_item_menu_main_admin, menu);}
	    		else{inflater.inflate(R.menu.forum_item_menu_main, menu);}	    		
	    	}
	    	else{
		    	if(isadmin.matches("1")){AdminKey = "ADMIN_KEY_PLACEHOLDER";inflater.inflate(R.menu.forum_item_menu_self_admin, menu);}
		    	else{inflater.inflate(R.menu.forum_item_menu_self, menu);}
	    	}
	    }
	    else{
	    	if(isadmin.matches("1")){AdminKey = "ADMIN_KEY_PLACEHOLDER";inflater.inflate(R.menu.forum_item_menu_admin, menu);}
	    	else{inflater.inflate(R.menu.forum_item_menu, menu);}
	    }
	    
	    // The poster's name heads the menu, so the user can see whose post the actions will
	    // affect.
	    menu.setHeaderTitle(m.getpostname());
	    
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {	
	    // Actions are matched by the menu item's title text, not by item id, so a title in the
	    // menu XML must match these strings exactly. Every branch reads the row stored in
	    // lastPosition by the menu that was just opened.
	    if(item.getTitle().toString().matches("Mention @user")){
	   		 EditText inputmsg = (EditText) findViewById(R.id.replyText);
			 posts m = postslist.get(lastPosition);
			 // Appends a mention and moves the cursor to the end, e.g. text "hi" on a post by
			 // userA becomes "hi @userA ".
			 inputmsg.setText(inputmsg.getText().toString() + " @"+ m.getpostname() + " ");
			 inputmsg.setSelection(inputmsg.getText().length());
	    }
	    
	    
	   	else if(item.getTitle().toString().matches("Private Message")){
	   		posts m = postslist.get(lastPosition);
	   		askPrivateMessage(m.getpostname());
	   	}
	    
	    else if(item.getTitle().toString().matches("Copy Text")){
   			posts m = postslist.get(lastPosition);
	        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
	        // The post's raw message field goes to the clipboard as plain text.
	        ClipData clip = ClipData.newPlainText("text label",m.postmessage);
	        clipboard.setPrimaryClip(clip);
	    }
	   	
	    else if(item.getTitle().toString().matches("PSN Message")){
	   		posts m = postslist.get(lastPosition);
	   		askPSNMessage(m.getpostname());
	   	}
	    
	    else if(item.getTitle().toString().contains("User Page")){
		  	posts m = postslist.get(lastPosition);
			Intent intent = new Intent();
			// UserPageActivity receives the poster's name and avatar under the userpsnid and
			// userpsnimage keys.
			intent.putExtra("userpsnid", m.getpostname());
			intent.putExtra("userpsnimage", m.getpostimage());
			intent.setClass(this, UserPageActivity.class);
			startActivity(intent);
	    }
	   	else if(item.getTitle().toString().matches("Delete Reply")){
	   		posts m = postslist.get(lastPosition);
	   		String type = "reply";
	   		// The row's postnum identifies the reply, and DeleteMessage adds the thread's postid
	   		// to it.
	   		DeleteMessage(Integer.toString(m.getpostnum()), type);
	   	}
	   	
	   	else if(item.getTitle().toString().matches("Edit Reply")){
	   		posts m = postslist.get(lastPosition);
	   		// The current text is passed so the edit dialog opens with it already filled in.
	   		EditReply(Integer.toString(m.getpostnum()), m.getpostmessage());
	   	}
	   	
	   	
	   	else if(item.getTitle().toString().matches("Delete Thread")){
	   		posts m = postslist.get(lastPosition);
	   		String type = "thread";
	   		// Sends type "thread" and the row's postnum, which is 0 for the opening post built by
	   		// GetPost.
	   		DeleteMessage(Integer.toString(m.getpostnum()), type);
	   	}
	   	else if(item.getTitle().toString().matches("Report User")){
	   		posts m = postslist.get(lastPosition);
	   		ReportUser(m.getpostname());
	   	}
	   	
	   	else if(item.getTitle().toString().matches("Admin Tools")){
	   		System.out.println("Show Admin Tools");
			// Kept in the field so that BlockUser, MoveThread and StickThread can swap this
			// dialog's layout instead of opening a new dialog.
			dialog = new Dialog(PostActivity.this);
			dialog.setContentView(R.layout.dialog_admintools_main);
			dialog.setTitle("Admin Tools");
				

			Button cancel = (Button) dialog.findViewById(R.id.diagcancel);
			cancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// In this layout the R.id.savereply button is the delete-thread action.
			Button deletethread = (Button) dialog.findViewById(R.id.savereply);
			deletethread.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					AdminTools("DeleteThread");
					dialog.dismiss();
				}
			});

			Button hide = (Button) dialog.findViewById(R.id.diagunhide);
			hide.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					AdminTools("HideThread");
					dialog.dismiss();

				}
			});	

			Button block = (Button) dialog.findViewById(R.id.diagblock);
			block.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// BlockUser, MoveThread and StickThread do not dismiss before returning; each
					// one swaps the shared dialog's content and shows it again.
					BlockUser();
				}
			});	

			Button move = (Button) dialog.findViewById(R.id.diagmove);
			move.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					MoveThread();
				}
			});

			Button sticky = (Button) dialog.findViewById(R.id.diagsticky);
			sticky.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					StickThread();
				}
			});

			dialog.show(); 

	    }
	    
	   	return true;
	}

	@Override
	public void onTaskCompleted(String msg) {
		// Handles the three outcomes of the signin calls. "RefreshComplete" reopens the message
		// prompt for the user saved in askpsnid, so the refresh detour ends where the user
		// started.
		if(msg == "RefreshComplete"){
			askPSNMessage(askpsnid);
		}else if(msg == "Sent"){
			ShowAlert("Successful", "Your message was sent to PSN");
		}else if(msg == "Error"){
			ShowAlert("Error", "Error sending message to PSN. Please try again.");
		}
	}
	
	/**
	 * The recipient is saved here before a token refresh, so that onTaskCompleted can ask again
	 * once the refresh finishes.
	 */
	String askpsnid;
	
	/**
	 * A text field in an alert collects the message; only Ok sends it through SendPrivateMessage,
	 * and Cancel does nothing.
	 */
	public void askPrivateMessage(String psn){
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Private Message to " + psn).setView(input);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		String value = input.getText().toString();
		SendPrivateMessage(psn, value);
		}});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		// Canceled.
		}});

		builder.show();
	}
	
	public void askPSNMessage(String psn) {
		SecurePreferences sp = new SecurePreferences(this);
		// The stored stamp is in milliseconds and defaults to 0 when missing, so a user who never
		// stored one always takes the refresh path.
		Long tokentime = sp.getLong("tokentime", 0);  //Token time stamp; refreshed once older than 3500 seconds
		askpsnid = psn;
		
        Date now = new Date();
        long currentTimeMillis = now.getTime();
        long timeDiffSeconds = (currentTimeMillis - tokentime) /1000;
        // Example: a stamp saved 3,600,000 ms ago gives 3600 seconds, which is above 3500, so the
        // token is refreshed and this prompt reopens from onTaskCompleted; at 3000 seconds the
        // prompt shows at once.
        if(timeDiffSeconds > 3500){
			signin.SetValuesForRefresh(this);
			signin.RefreshOAuth(this);
		}
        else{
			final EditText input = new EditText(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Send a PSN Message to " + psn).setView(input);
		
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			String value = input.getText().toString();
			SendPSNMessage(psn, value);
			}});
		
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
			}});
		
			builder.show();
        }
	}

	public void SendPSNMessage(String psnname, String message){
		// The group id is a tilde followed by the recipient and then the sender, e.g. recipient
		// userA and sender userB give "~userA,userB".
		String msggroupid = String.format("~%s,%s", psnname, psnid);
		
		// The refresh values are set again before sending, so sending works even when
		// askPSNMessage skipped the refresh path.
		signin.SetValuesForRefresh(this);
		signin.sendPSNMessage(msggroupid, message);
		
	}
	
	/**
	 * Reached only after a picture has uploaded; the caption is optional, and Ok sends it with an
	 * empty caption if nothing was typed.
	 */
	public void askSettingPicComment(final String image_name){
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Message with Pic?(Optional)").setView(input);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		String value = input.getText().toString();
		SendPicMessage(image_name, value);
		}});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		// Canceled.
		}});
		
		builder.show();
	}
	

	
	public void SendPrivateMessage(String psnname, String message){
		Toast toast = Toast.makeText(this, "Sending Message...",Toast.LENGTH_SHORT);
      	toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
      	toast.show();
      	
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.api-server.example");
        httpClient.setMaxRetries(2);
        // Quotes are backslash-escaped before sending: in the replacement string, "\\\\'" produces
        // a literal \' so it's becomes it\'s, and a double quote becomes \".
        ParameterMap params = httpClient.newParams()
        		.add("touser", psnname).add("message", message.replaceAll("'", "\\\\'").replaceAll("\"", "\\\\\"")).add("fromimage", psnimage).add("fromuser", psnid);
        httpClient.post("/bb_galronia51212/primessage.php", params, new AsyncCallback() {
        public void onError(Exception e) {
        ShowAlert("Error", "Error sending message. Please check internet connection and try again.");
        e.printStackTrace();
        }
        @Override
        public void onComplete(HttpResponse httpResponse) {
    		// Tests run in order and the first match wins: a body containing "Error" is shown as
    		// is, then "blocked" and "must wait" get their own alerts, and any other body counts
    		// as success.
    		String out = httpResponse.getBodyAsString();
    		if(out.contains("Error")){ ShowAlert("Error", out); }
    		else if (out.contains("blocked")){ ShowAlert("Blocked","You are not allowed to send a private message to this user");}
    		else if (out.contains("must wait")){ ShowAlert("Not Allowed",out);}
    		else{ ShowAlert("Successful", "Your message was sent successfully");}
        }
        });
    }

	/**
	 * Back always closes the activity directly.
	 */
	public void onBackPressed() {
		System.out.println("Going back");
		finish();

	}  
	
	/**
	 * Rebuilds the whole thread each time: a fresh list holding the opening post, then every reply
	 * from the server. SendEdit, SendMessage, SendPicMessage and the refresh button all call it.
	 */
	private void GetPost(){
        Toast toast = Toast.makeText(this, "Getting replies. Please wait...",Toast.LENGTH_SHORT);
      	toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
      	toast.show();
      	
		// A new list replaces the old one, so repeated loads never duplicate rows; the old adapter
		// still refers to the old list until onComplete installs a new one.
		postslist = new ArrayList<posts>();
			
		//Populates the Title of the thread
		posts m = new posts();
		m.setpostimage(postpsnimage);
		m.setpostmessage(postmessage);
		m.setpostname(postpsnid);
		// postnum 0 marks the opening post; AdminTools treats lastPosition 0 as the main thread.
		m.setpostnum(0);
		m.setposttime(posttime);
		m.setposttag(posttag);
		m.setpostimageurl(postimage);
		// Only the opening post receives the type, and only when it contains "2".
		if(posttype.contains("2"))	{m.setposttype(posttype);}
		
		postslist.add(m); //First thread as main title!!
		
		//Only used for Youtube pinned
		System.out.println(posttype);
			// The header count check adds the video header only once, so calling GetPost again
			// does not stack more headers.
			if (posttype.contains("2") && lvposts.getHeaderViewsCount() == 0){
				
				// An empty id falls back to a fixed default before it is handed to the fragment.
				if(postimage.length() == 0){postimage = "hPIMzQZPYWI";}
	         	View header = getLayoutInflater().inflate(R.layout.fragment_youtube, null);
	         	lvposts.addHeaderView(header);
	            
				//Youtube vid at the top
				YoutubeFragment nextFrag= new YoutubeFragment();
				Bundle args = new Bundle();
				args.putString("VideoID", postimage);
				nextFrag.setArguments(args);
				FragmentManager mgr = getSupportFragmentManager();
				// The fragment is placed in R.id.VideoLayout, which the inflated header provides.
				mgr.beginTransaction().add(R.id.VideoLayout, nextFrag).addToBackStack(null).commit();
			}
		
	    AndroidHttpClient httpClient = new AndroidHttpClient("https://www.api-server.example");
        httpClient.setMaxRetries(2); 
        // The request sends the board, the thread number, the admin flag as "0" or "1", and the
        // user.
        ParameterMap params = httpClient.newParams().add("forum",forum).add("threadnum",Integer.toString(postid)).add("admin",Integer.toString(((MyApp) this.getApplication()).getIsAdmin())).add("psnid", psnid);      	        
      	httpClient.post("/bb_galronia51212/readthread.php", params, new AsyncCallback(){
         // Counts rows, starting at 1 for the opening post and adding one per parsed entry; three
         // replies give 4.
         int tcount = 1;
        @Override
      	public void onError(Exception e) {
        ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
        e.printStackTrace();
      	}
        @Override
        public void onComplete(HttpResponse httpResponse) {
        String bodyAsString = httpResponse.getBodyAsString();
      	String pname, pimage, pmessage, ptime, ptag, pimageurl, postnum;
        PostListAdapter pladapter = null;
        byte[] b;
        try {
	            	// VTD parses the body's UTF-8 bytes with namespaces on, hence parse(true).
	            	b = bodyAsString.getBytes("UTF-8");
	                VTDGen vg = new VTDGen();
	                vg.setDoc(b);
	                vg.parse(true);
	                VTDNav vn = vg.getNav(); 
	                
	                AutoPilot ap = new AutoPilot();
	                AutoPilot ap1 = new AutoPilot();
	                ap.bind(vn);
	                ap.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
	        
					// ap walks every <entry>; for each one, ap1 evaluates child paths such as
					// "psn" relative to the current entry, and each gives an empty string when the
					// child is absent.
					ap.selectXPath("//entry");
					while (ap.evalXPath() != -1){
						
						posts m = new posts();

						ap1.bind(vn);
						ap1.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
						
						ap1.selectXPath("psn");
						pname = ap1.evalXPathToString();
						m.setpostname(pname);
						
						ap1.selectXPath("psnimage");
						pimage = ap1.evalXPathToString();
						m.setpostimage(pimage);
						
						ap1.selectXPath("messagetxt");
						pmessage = ap1.evalXPathToString();
						m.setpostmessage(pmessage);
						
						ap1.selectXPath("time");
						ptime = ap1.evalXPathToString();
						m.setposttime(ptime);
										
						ap1.selectXPath("imagetag");
						ptag = ap1.evalXPathToString();
						m.setposttag(ptag);
						
						ap1.selectXPath("msgimage");
						pimageurl = ap1.evalXPathToString();
						m.setpostimageurl(pimageurl);
						
						ap1.selectXPath("replyimg");
						m.setreplyimage(ap1.evalXPathToString());
						
						
						ap1.selectXPath("threadnumber");
						postnum = ap1.evalXPathToString();
						// Integer.valueOf needs a whole number here; any other text throws
						// NumberFormatException, which none of the catches below handle.
						m.setpostnum(Integer.valueOf(postnum));
															
						vn.toElement(VTDNav.PARENT);

						// Rows are appended in document order after the opening post, so the list
						// order follows the server's order.
						postslist.add(m);
						tcount = tcount + 1;
	                }
					// Resets the //entry selection after the loop ends.
					ap.resetXPath();
		} catch (UnsupportedEncodingException e) {
			 ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
      	     e.printStackTrace();
		} catch (EncodingException e) {
			 ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
      	     e.printStackTrace();
		} catch (EOFException e) {
			 ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
      	     e.printStackTrace();
		} catch (EntityException e) {
			 ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
      	     e.printStackTrace();
		} catch (ParseException e) {
			 ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
      	     e.printStackTrace();
		} catch (XPathEvalException e) {
			 ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
      	     e.printStackTrace();
		} catch (NavException e) {
			 ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
      	     e.printStackTrace();
		} catch (XPathParseException e) {
			 ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
      	     e.printStackTrace();
		}

                // The local pladapter starts as null in this callback, so each completed load
                // installs a new PostListAdapter over the current postslist with tcount.
                if (pladapter == null){	                	
                	pladapter = new PostListAdapter(postslist, PostActivity.this, tcount);
                    lvposts.setAdapter(pladapter);
                }
                else{
                    pladapter.notifyDataSetChanged();
                }
               
                // Posted to the list so that the scroll runs after the new adapter's rows exist.
                lvposts.post(new Runnable() {
                   @Override
                   public void run() {
                	   // Only sends that set ALWAYS_SCROLL jump to row tcount-1, and nothing in
                	   // this class resets the mode; e.g. tcount 4 selects index 3.
                	   if(lvposts.getTranscriptMode() == ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL){
                		    lvposts.setSelection(tcount-1);
                    }
                  }
                });
                                 
             }
        	});
		}
	
	/**
	 * The server's reply text is shown unchanged under Status, whatever it says.
	 */
	public void ReportUser(String baduser){
		Toast toast = Toast.makeText(this, "Reporting user....",Toast.LENGTH_SHORT);
      	toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
      	toast.show();
      	
		AndroidHttpClient httpClient = new AndroidHttpClient("https://www.api-server.example");
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams().add("forumname", forum).add("threadnum", Integer.toString(postid)).add("baduser", baduser).add("psnid", psnid);
        httpClient.post("/bb_galronia51212/reportuser.php", params, new AsyncCallback() {
        public void onError(Exception e) {
        ShowAlert("Error", "Error reporting user. Please check internet connection and try again.");
        e.printStackTrace();
        }
        @Override
        public void onComplete(HttpResponse httpResponse) {
    		String out = httpResponse.getBodyAsString();
    		ShowAlert("Status", out);
        }
        });		
	}

	
	/**
	 * type is "reply" or "thread". The request carries the thread's postid, the row's id and
	 * AdminKey, and a body containing "Error" is shown as is.
	 */
	public void DeleteMessage(String tid, String type){
		Toast toast = Toast.makeText(this, "Deleting Message...",Toast.LENGTH_SHORT);
      	toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
      	toast.show();

        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.api-server.example");
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams().add("forumname",forum).add("threadid",Integer.toString(postid)).add("whattype", type).add("messageid", tid).add("secretkey", "ADMIN_SECRET_KEY_PLACEHOLDER").add("adminkey", AdminKey).add("psnid", psnid);
        httpClient.post("/bb_galronia51212/delthreadpost.php", params, new AsyncCallback() {
        public void onError(Exception e) {
        ShowAlert("Error", "Error deleting message. Please check internet connection and try again.");
        e.printStackTrace();
        }
        @Override
        public void onComplete(HttpResponse httpResponse) {
    		String out = httpResponse.getBodyAsString();
    		if(out.contains("Error")){ ShowAlert("Error", out); }
    		else{ ShowAlert("Successful", "Your message was deleted successfully");}
        }
        });
    }

	/**
	 * Replaces the shared dialog with the edit layout. Save reads the edited text back from that
	 * dialog's field and passes it, with the row's id, to SendEdit.
	 */
	public void EditReply(final String tid, String text2edit) {
	
		dialog = new Dialog(PostActivity.this);
		dialog.setContentView(R.layout.dialog_edit_reply);
		dialog.setTitle("Edit Your reply");
		
		EditText edittxt = (EditText) dialog.findViewById(R.id.editReplyTxt);
		edittxt.setText(text2edit);
		
		Button cancel = (Button) dialog.findViewById(R.id.cancelreply);
		cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button save = (Button) dialog.findViewById(R.id.savereply);
		save.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				EditText edit = (EditText) dialog.findViewById(R.id.editReplyTxt);
				String text = edit.getText().toString();
				SendEdit(tid, text);
				dialog.dismiss();
			}
		});
		dialog.show(); 
	}
	
	/**
	 * Sends the edited text as changedtxt and also the reply box's current text as message; only a
	 * response without "Error" reloads the thread.
	 */
	public void SendEdit(String tid, String txt){
		Toast toast = Toast.makeText(this, "Saving Message. Please wait...",Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
        // Makes the reload that follows scroll to the newest row.
        lvposts.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
   		EditText inputmsg = (EditText) findViewById(R.id.replyText);
		
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.api-server.example");
        // Only one retry for writes, against two for reads.
        httpClient.setMaxRetries(1);
        ParameterMap params = httpClient.newParams()
        		.add("message", inputmsg.getText().toString()).add("forumname", forum).add("messageid", tid)
        		.add("changedtxt", txt).add("whattype", "reply").add("secretkey", "POST_SECRET_KEY_PLACEHOLDER").add("psnid", psnid);
        
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(inputmsg.getWindowToken(),0);
        
        httpClient.post("/bb_galronia51212/saveEdit.php", params, new AsyncCallback() {
        public void onError(Exception e) {
        ShowAlert("Uh oh", "Error saving reply. Please try again.");
        e.printStackTrace();
        }
        
        @Override
        public void onComplete(HttpResponse httpResponse) {
   	     if(httpResponse.getBodyAsString().contains("Error"))
 	   	        {
 						ShowAlert("Reply Error", httpResponse.getBodyAsString());  
        		}
        		else{
        			GetPost();
        		}
       }
        
       });
	}
	
	/**
	 * Sends the reply box as a new post to postid, then reloads the thread on success.
	 */
	public void SendMessage(View v){
		Toast toast = Toast.makeText(this, "Sending Message. Please wait...",Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
        lvposts.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		EditText inputmsg = (EditText) findViewById(R.id.replyText);
			
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.api-server.example");
        httpClient.setMaxRetries(1);
        // The params read the box's text before the next lines clear it; clearing first would send
        // an empty message.
        ParameterMap params = httpClient.newParams()
        		.add("message", inputmsg.getText().toString()).add("forum", forum).add("image", psnimage)
        		.add("threadID", Integer.toString(postid)).add("secretkey", "POST_SECRET_KEY_PLACEHOLDER").add("psnid", psnid);
        
        inputmsg.setText("");
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(inputmsg.getWindowToken(),0);
        
        httpClient.post("/bb_galronia51212/postthread.php", params, new AsyncCallback() {
        public void onError(Exception e) {
        ShowAlert("Uh oh", "Error sending reply. Please try again.");
        e.printStackTrace();
        }
        
        @Override
        public void onComplete(HttpResponse httpResponse) {
   	     if(httpResponse.getBodyAsString().contains("Error"))
 	   	        {
ShowAlert("Reply Error", httpResponse.getBodyAsString());  
        		}
        		else{
        			GetPost();
        		}
       }
        
       });
		
	}

	/**
	 * Sends an uploaded picture as a reply, combining any text in the reply box with the caption
	 * from askSettingPicComment.
	 */
	public void SendPicMessage(String imagename, String Message){
		Toast toast = Toast.makeText(this, "Sending Message. Please wait...",Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
        lvposts.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		EditText inputmsg = (EditText) findViewById(R.id.replyText);
			
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.api-server.example");
        httpClient.setMaxRetries(1);
        System.out.println(imagename);
        // imageurl is the host's uploads path plus the stored name; the combined message is
        // trimmed, so an empty box with caption "nice" sends "nice".
        ParameterMap params = httpClient.newParams()
        		.add("message", inputmsg.getText().toString()).add("forum", forum).add("image", psnimage)
        		.add("imageurl", "http://www.image-host.example/uploads/"+imagename).add("threadID", Integer.toString(postid)).add("message", (inputmsg.getText() + " " + Message).trim()).add("secretkey", "POST_SECRET_KEY_PLACEHOLDER").add("psnid", psnid);
        
        inputmsg.setText("");
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(inputmsg.getWindowToken(),0);
        
        httpClient.post("/bb_galronia51212/postthread.php", params, new AsyncCallback() {
        public void onError(Exception e) {
        ShowAlert("Uh oh", "Error sending reply. Please try again.");
        e.printStackTrace();
        }
        
        @Override
        public void onComplete(HttpResponse httpResponse) {
   	     if(httpResponse.getBodyAsString().contains("Error"))
 	   	        {
ShowAlert("Reply Error", httpResponse.getBodyAsString());  
        		}
        		else{
        			GetPost();
        		}
       }
        
       });
		
	}


	/**
	 * Jumps to the first row; with a video header, that row is the header.
	 */
	public void PostUp(View v){
		lvposts.setSelection(0);
	}
	
	public void PostDown(View v){
		// Uses the list size as the index, pointing at or past the last row.
		lvposts.setSelection(postslist.size());
	}

	/**
	 * Refresh button handler; reloads the thread with no other state change.
	 */
	public void RefreshPost(View v){
		GetPost();
	}


    
    /**
     * Without storage permission, the user is asked for it first and the picker opens later from
     * onRequestPermissionsResult; with permission, it opens now. Request code 1 is the one
     * onActivityResult checks.
     */
    public void AddPicture(View v){
    	
    	int permissionCheck = ContextCompat.checkSelfPermission(PostActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
    	if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
		  ActivityCompat.requestPermissions(PostActivity.this,
		         new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
		         MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    	}
    	else{
	 	    Intent intent = new Intent();
	    	// Show only images, no videos or anything else
	    	intent.setType("image/*");

	    	intent.setAction(Intent.ACTION_GET_CONTENT);
	    	// Always show the chooser (if there are multiple options available)
	    	startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1); 
    	}  	
    }
    
    /**
     * Only a successful pick with request code 1 is handled, and canceling the picker does
     * nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
               try {
            	   	currImageURI = data.getData();
    			   	System.out.println("Current image Path is ------>>>"+PicRealPath.getPath(PostActivity.this, currImageURI));
    			   	
    			   	
    			   	// Loading the bitmap can throw IOException, which shows the read-error alert
    			   	// below.
    			   	Bitmap selectedImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), currImageURI);
    				// The upload runs off the UI thread; the stored name comes back in onPostExecute.
    				HttpUploader uploader = new HttpUploader(selectedImage, PicRealPath.getPath(PostActivity.this, currImageURI)) {
    					// onPostExecute runs on the UI thread, so it can open dialogs; a null name
    					// means the upload failed.
    					@Override
    					protected void onPostExecute(String image_name) {
    						System.out.println("Image Online URL: "+image_name);
    						if (image_name == null) { ShowAlert("Uh oh", "Error uploading the picture. Please try again."); }
    						else { askSettingPicComment(image_name); }
    					}
    				};
    				// Starts the upload; the flow continues in askSettingPicComment and then
    				// SendPicMessage.
    				uploader.execute();
    			   	
                } catch (IOException e) {
                   ShowAlert("Uh oh", "Error reading the picture. Please try again.");
                   e.printStackTrace();
                }
            }
        }
    }
    /**
     * Repeats the picker launch from AddPicture once storage access is granted; a denied or empty
     * result disables picture upload for this attempt.
     */
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						 Intent intent = new Intent();
					 	    intent.setType("image/*");
					    	intent.setAction(Intent.ACTION_GET_CONTENT);
					    	// Always show the chooser (if there are multiple options available)
					    	startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

                } else {
                	ShowAlert("Unavailable","The upload photo option is unavailable.");
                }
                return;
            }
        }
    }
    
    /**
     * Shared alert. It cannot be canceled with back or an outside tap, so only Close dismisses it.
     */
    private void ShowAlert(String AlertTitle, String AlertMessage) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(AlertTitle)
		   .setMessage(AlertMessage)
		   .setCancelable(false)
		   .setNegativeButton("Close",new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int id) {
		      dialog.cancel();
		    }
		   });
		  AlertDialog alert = builder.create();

		  alert.show();

	}
    
    
    //Admintools
    
    public void AdminTools(String adminaction){
    	// Sends one moderation action for the row in lastPosition: row 0 sends "MainThread" and
    	// the thread's author, and any other row sends that reply's postnum and poster.
    	String replyID, theuser;
    	
    	if(lastPosition == 0)
    		{ 
    		replyID = "MainThread";
    		theuser = postpsnid;
    		}
    	else{
    		posts m = postslist.get(lastPosition);
    		replyID = Integer.toString(m.getpostnum());
    		theuser = m.getpostname();
    		}
    		
 	    AndroidHttpClient httpClient = new AndroidHttpClient("https://www.api-server.example");
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams()
        		.add("psnid",psnid).add("adminaction",adminaction).add("forumname",forum).add("threadid",Integer.toString(postid))
        		.add("replyid",replyID).add("theuser",theuser).add("secretkey", "ADMIN_SECRET_KEY_PLACEHOLDER").add("adminkey",AdminKey);
        
        // Uses a different path from the other requests, and whatever the server returns is shown
        // under the title Error.
        httpClient.post("/123ax34fda3rd/admintools.php", params, new AsyncCallback() {
        public void onError(Exception e) {
        ShowAlert("Error", "Error sending message. Please check internet connection and try again.");
        e.printStackTrace();
        }
        public void onComplete(HttpResponse httpResponse) {
    		String out = httpResponse.getBodyAsString();
    		ShowAlert("Error", out);
        }
        });          	
    }
    
    

	/**
	 * Turns the open Admin Tools dialog into the block screen; both actions target the poster of
	 * the row in lastPosition.
	 */
	public void BlockUser(){
		dialog.dismiss();
		dialog.setTitle("Admin Tools:Block/Unblock User");
		dialog.setContentView(R.layout.dialog_admintools_user);
	 	
		Button cancel = (Button) dialog.findViewById(R.id.diagusercancel);
		cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button blockuser = (Button) dialog.findViewById(R.id.diagblockuser);
		blockuser.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("Block");
				dialog.dismiss();
			}
		});
		

		Button unblockuser = (Button) dialog.findViewById(R.id.diagunblockuser);
		unblockuser.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("Unblock");
				dialog.dismiss();
			}
		});

		dialog.show(); 
	}
	
	/**
	 * Offers moving the thread: each button sends its own action name, "PS3Talk", "Clan",
	 * "Offtopic" or "AddMe", through AdminTools, and the server decides where it goes.
	 */
	public void MoveThread(){
		dialog.dismiss();
		dialog.setTitle("Admin Tools: Move Thread");
		dialog.setContentView(R.layout.dialog_admintools_move);
	 	
		Button cancel = (Button) dialog.findViewById(R.id.diagmovecancel);
		cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button moveps3talk = (Button) dialog.findViewById(R.id.diagmoveps3talk);
		moveps3talk.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("PS3Talk");
				dialog.dismiss();
			}
		});
		

		Button movelatest = (Button) dialog.findViewById(R.id.diagmovelatest);
		movelatest.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("Clan");
				dialog.dismiss();
			}
		});
		
		Button moveofftopic = (Button) dialog.findViewById(R.id.diagmoveofftopic);
		moveofftopic.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("Offtopic");
				dialog.dismiss();
			}
		});
		
		Button moveaddme = (Button) dialog.findViewById(R.id.diagmoveaddme);
		moveaddme.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("AddMe");
				dialog.dismiss();
			}
		});

		dialog.show(); 
	}
	
	/**
	 * Sticky and lock controls: four separate actions, each sent as is through AdminTools and then
	 * closing the dialog.
	 */
	public void StickThread(){
		
		dialog.dismiss();
		dialog.setTitle("Admin Tools: Sticky/Lock");
		dialog.setContentView(R.layout.dialog_admintools_sticky);
	 	
		Button cancel = (Button) dialog.findViewById(R.id.diagstickcancel);
		cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button setsticky = (Button) dialog.findViewById(R.id.diagstick);
		setsticky.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("SetSticky");
				dialog.dismiss();
			}
		});
		

		Button removesticky = (Button) dialog.findViewById(R.id.diagunstick);
		removesticky.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("RemoveSticky");
				dialog.dismiss();
			}
		});

		Button setlocked = (Button) dialog.findViewById(R.id.diaglock);
		setlocked.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("SetLocked");
				dialog.dismiss();
			}
		});
		
		Button removelock = (Button) dialog.findViewById(R.id.diagunlock);
		removelock.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AdminTools("RemoveLock");
				dialog.dismiss();

			}
		});

		dialog.show(); 
	}

}
