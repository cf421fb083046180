/*
 * Shows forum threads from a remote board in four tabs, plus a fifth tab that opens settings. Tab
 * switches, the refresh menu item, search dialogs and onResume all lead to GetThreads, which first
 * posts the user's profile through UpdateUser and then posts a read or search request for one
 * forum. The async callback parses the XML reply into topics objects, copies them into that
 * forum's list and reloads the matching ListView while keeping its scroll position. The insearch
 * flag is shared state: search flows set it to 1 so that onResume keeps search results instead of
 * reloading the plain thread list. Tapping a row opens PostActivity with that topic's fields, and
 * the new-post context menu opens AddThreadActivity or AddVideoActivity for the current tab's
 * forum.
 */
package com.galronia.Forums;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.AddThreadActivity;
import com.galronia.ChatRoomActivity;
import com.galronia.Config;
import com.galronia.MyApp;
import com.galronia.R;
import com.galronia.SettingsActivity;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Tab index and tab tag line up as 0/tag1 PS3 Talk, 1/tag2 Clans, 2/tag3 Off Topic, 3/tag4 Add Me
 * and 4/tag5 Settings, and every branch in this class relies on that order.
 */
public class ForumActivity extends AppCompatActivity implements TabHost.OnTabChangeListener {
    private ListView lvps3talk;
    private ListView lvlatest;
    private ListView lvofftopic;
    private ListView lvaddme;

    private TabHost tabs;
    private ProgressDialog progressDialog;
    /**
     * Neither currenttabview nor tabId is read or written by any method in this class;
     * onTabChanged takes its own tabId parameter, which hides this field.
     */
    private View currenttabview;
    private String tabId;

    /**
     * These three are copied from the launching Intent's extras and passed on to the activities
     * this screen starts; psnid and psnimage are also sent to the server with each request.
     */
    protected String psnid;
    protected String psnimage;
    protected String bgimage;
    /**
     * Holds the short forum key of the last loaded tab ("ps3talk", "clan", "offtopic" or "addme"),
     * not the display name used for new posts.
     */
    protected String currentforum;

  /**
   * Backing lists for the four forum tabs, in tab order. Row clicks index into them, so each one
   * must stay in step with the adapter its ListView shows.
   */
  protected ArrayList<topics> ps3talklist;
  protected ArrayList<topics> latestlist;
  protected ArrayList<topics> offtopiclist;
  protected ArrayList<topics> addmelist;
    /**
     * Set to 1 while search results are on screen and reset to 0 by tab changes and refreshes;
     * onResume reloads only when this is 0.
     */
    protected int insearch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config.context is a static reference to this activity, so other code that reads it sees
        // the most recently created screen.
        Config.context = this;

        setContentView(R.layout.activity_forums);
        // Starts outside search mode, so the first onResume loads the default tab.
        insearch = 0;

        // Only non-null extras overwrite the fields, so any key the caller leaves out stays null.
        Bundle extras = getIntent().getExtras();
        if (extras.getString("psnid") != null) {
            this.psnid = extras.getString("psnid");
        }
        if (extras.getString("psnimage") != null) {
            this.psnimage = extras.getString("psnimage");
        }
        if (extras.getString("bgimage") != null) {
            this.bgimage = extras.getString("bgimage");
        }

        // The image loader is set up only when a background URL was passed. The options cache the
        // downloaded image on disc so later screens can reuse it.
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                        .build();

        ImageView forumBGImage = (ImageView)findViewById(R.id.imagebg);
        if (bgimage != null) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            imageLoader.displayImage(bgimage, forumBGImage, defaultOptions);
        }

        // Initialize Arrays
        ps3talklist = new ArrayList<>();
        latestlist = new ArrayList<>();
        offtopiclist = new ArrayList<>();
        addmelist = new ArrayList<>();


        lvps3talk = (ListView)findViewById(R.id.ps3talk);
        lvlatest = (ListView)findViewById(R.id.latest);
        lvofftopic = (ListView)findViewById(R.id.offtopic);
        lvaddme = (ListView)findViewById(R.id.addme);
        // Each listener captures its own forum list and display name. GoToThread reads the list
        // field at click time, so it sees the list as the last completed download left it.
        lvps3talk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                GoToThread(ps3talklist, position,"PS3 Talk Forum");
            }
        });
        lvlatest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                GoToThread(latestlist,position,"Clan Forum");
            }
        });
        lvofftopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                GoToThread(offtopiclist,position,"Off Topic Forum");
            }
        });
        lvaddme.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                GoToThread(addmelist, position,"Add Me Please Forum");
            }
        });

        AdView ad = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);


        // setup() must run before addTab because this TabHost comes from a layout and not from a
        // TabActivity.
        tabs = (TabHost)findViewById(android.R.id.tabhost);
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec("tag1");
        spec.setContent(R.id.tab1);
        spec.setIndicator("PS3 Talk", getResources().getDrawable(R.drawable.ps3talkandroid));
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tag2");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Clans", getResources().getDrawable(R.drawable.clanandroid));
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tag3");
        spec.setContent(R.id.tab3);
        spec.setIndicator("Off Topic", getResources().getDrawable(R.drawable.offtopicandroid));
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tag4");
        spec.setContent(R.id.tab4);
        spec.setIndicator("Add Me!", getResources().getDrawable(R.drawable.addmeandroid));
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tag5");
        spec.setContent(R.id.tab5);
        spec.setIndicator("Settings", getResources().getDrawable(R.drawable.settingsandroid));
        tabs.addTab(spec);

        //End Tabs init
        tabs.setOnTabChangedListener(this);
        setTabColor(tabs);


        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Forums");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forums_nav_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu items are matched by case-sensitive substrings of their titles, not by id. Any item
        // whose title contains none of "Refresh", "search" or "add" falls through to finish(), and
        // that is how the Up arrow closes the screen.
        if (menuItem.toString().contains("Refresh")) {
            RefreshList(tabs.getCurrentTab());
        }
        else if (menuItem.toString().contains("search")) {
            // Returning false here and in the other branches still lets the search dialog open,
            // because the work is already done before the method returns.
            SearchForum();
            return false;
        }
        else if (menuItem.toString().contains("add")) {
            System.out.println("New Post");
            // Opens the same new-post type menu as NewThread, anchored on the current tab's
            // content view.
            View mycurrentview = tabs.getCurrentView();
            registerForContextMenu(mycurrentview);
            mycurrentview.showContextMenu();
        }
        else {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Every forum tab resets search mode and reloads its threads. An empty list passes list=0,
     * which gives the "first time" wording; a non-empty list passes a nonzero value, which
     * GetThreads treats only as "not first load". Choosing tag5 does not load anything; it
     * launches SettingsActivity.
     */
    public void onTabChanged(String tabId) {
        insearch = 0;
        setTabColor(tabs);
        // String.matches compares against a regex here, but a plain tag such as "tag1" only
        // matches itself exactly.
        if (tabId.matches("tag1")) {
            if (ps3talklist.isEmpty()) {
                ps3talklist = new ArrayList<>();
                currentforum = "ps3talk";
                GetThreads("ps3talk", 0,0,"");
            }
            else {
                currentforum = "ps3talk";
                GetThreads("ps3talk", 1,0,"");
            }
        }
        else if (tabId.matches("tag2")) {
            if (latestlist.isEmpty()) {
                currentforum = "clan";
                latestlist = new ArrayList<>();
                GetThreads("clan", 0,0,"");
            }
            else {
                currentforum = "clan";
                GetThreads("clan", 1,0,"");
            }
        }
        else if (tabId.matches("tag3")) {
            if (offtopiclist.isEmpty()) {
                currentforum = "offtopic";
                offtopiclist = new ArrayList<>();
                GetThreads("offtopic", 0,0,"");
            }
            else {
                currentforum = "offtopic";
                GetThreads("offtopic", 2,0,"");
            }
        }
        else if (tabId.matches("tag4")) {

            if (addmelist.isEmpty()) {
                currentforum = "addme";
                addmelist = new ArrayList<>();
                GetThreads("addme", 0,0,"");
            }
            else {
                currentforum = "addme";
                GetThreads("addme", 3,0,"");
            }
        }
        else if (tabId.matches("tag5")) {
            Intent myIntent = new Intent();
            myIntent.setClass(this, SettingsActivity.class);
            myIntent.putExtra("psnid", psnid);
            myIntent.putExtra("psnimage", psnimage);
            startActivity(myIntent);
        }
    }

    /**
     * Paints every tab indicator black, then paints the current one light blue. The loop must run
     * first so that the previously selected tab loses its highlight.
     */
    public void setTabColor(TabHost tabhost) {
        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#000000")); //unselected
        }
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.parseColor("#66CCFF")); // selected
    }

    /**
     * The forum parameter becomes the q value in the URL, and the callback uses it to pick the
     * target list. If list is 0, the status text reads "Getting Threads..." and the first-time
     * toast is shown. The gettype value picks the endpoint: 0 plain read, 1 search posts, 2 search
     * replies. Only types 1 and 2 send searchtxt.
     */
    private void GetThreads(String forum,int list,int gettype, String searchtxt) {

        // The profile update is sent before every thread request but is not awaited; the two posts
        // run independently.
        UpdateUser();

        // All four tabs' progress bars and status labels are shown at once, whichever forum is
        // being loaded, because the one HideBars call in the callback hides them all together.
        ProgressBar pb = (ProgressBar)findViewById(R.id.forumprogress);
        TextView lastupdated = (TextView)findViewById(R.id.lastupdated);
        pb.setVisibility(View.VISIBLE);
        lastupdated.setVisibility(View.VISIBLE);
        lastupdated.setText("Updating...");

        ProgressBar pb1 = (ProgressBar)findViewById(R.id.ps3talkbar);
        TextView lastupdated1 = (TextView)findViewById(R.id.ps3talkupdated);
        pb1.setVisibility(View.VISIBLE);
        lastupdated1.setVisibility(View.VISIBLE);
        lastupdated1.setText("Updating...");

        ProgressBar pb2 = (ProgressBar)findViewById(R.id.offtopicbar);
        TextView lastupdated2 = (TextView)findViewById(R.id.offtopicupdated);
        pb2.setVisibility(View.VISIBLE);
        lastupdated2.setVisibility(View.VISIBLE);
        lastupdated2.setText("Updating...");

        ProgressBar pb3 = (ProgressBar)findViewById(R.id.addmebar);
        TextView lastupdated3 = (TextView)findViewById(R.id.addmeupdated);
        pb3.setVisibility(View.VISIBLE);
        lastupdated3.setVisibility(View.VISIBLE);
        lastupdated3.setText("Updating...");


        if (list == 0) {
            lastupdated.setText("Getting Threads...");
            lastupdated1.setText("Getting Threads...");
            lastupdated2.setText("Getting Threads...");
            lastupdated3.setText("Getting Threads...");
            Toast.makeText(getApplicationContext(), "Getting threads for first time. Please wait...", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "Updating threads - May pause for a second", Toast.LENGTH_SHORT).show();
        }




        // setMaxRetries(1) allows one retry. The admin flag from MyApp and the user's psnid go
        // with every read and search request.
        AndroidHttpClient httpclient = new AndroidHttpClient("https://www.forums.example");
        httpclient.setMaxRetries(1);
        ParameterMap params = httpclient.newParams()
                .add("forum", forum)
        .add("admin", Integer.toString(((MyApp)getApplication()).getIsAdmin())).add("psnid", psnid);
    // Example: forum "clan" with gettype 2 posts to searchreadthreads.php?q=clan with forum,
    // admin, psnid and search. With any other gettype urlpath stays empty.
    String urlpath = "";
    if (gettype == 0) {
        urlpath = "/bb_galronia51212/read.php?q=" + forum;
    }
    else if (gettype == 1) {
        params.add("search", searchtxt);
        urlpath = "/bb_galronia51212/searchread.php?q=" + forum;
    }
    else if (gettype == 2) {
        params.add("search", searchtxt);
        urlpath = "/bb_galronia51212/searchreadthreads.php?q=" + forum;
    }

        // The callback re-finds the same progress and label views into its own fields so that
        // HideBars can reach them when the response arrives.
        httpclient.post(urlpath, params, new AsyncCallback() {
        ProgressBar pb3 = (ProgressBar)findViewById(R.id.addmebar);
        TextView lastupdated3 = (TextView)findViewById(R.id.addmeupdated);
        ProgressBar pb2 = (ProgressBar)findViewById(R.id.offtopicbar);
        TextView lastupdated2 = (TextView)findViewById(R.id.offtopicupdated);
        ProgressBar pb1 = (ProgressBar)findViewById(R.id.ps3talkbar);
        TextView lastupdated1 = (TextView)findViewById(R.id.ps3talkupdated);
        ProgressBar pb = (ProgressBar)findViewById(R.id.forumprogress);
        TextView lastupdated = (TextView)findViewById(R.id.lastupdated);
        // lv is assigned in onComplete from the request URL and then used to reset the adapter and
        // restore scroll.
        ListView lv;

        // Number of topics parsed from the response
        int tcount = 0;

        @Override
        public void onError(Exception e) {
            HideBars();
            ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
            e.printStackTrace();
        }

        @Override
        public void onComplete(HttpResponse httpResponse) {
            // The target list is chosen from the request URL, which carries the forum key from
            // GetThreads. Example: ".../read.php?q=offtopic" contains "offtopic", so parsed topics
            // go to offtopiclist, tab 2 and lvofftopic. The checks run in the order ps3talk, clan,
            // offtopic, addme, and the first match wins.
            ArrayList<topics> topicslist = null;
            int tabnumber = 0;
            // Create new Lists to add topics before adding to main list
            ArrayList<topics> temptopicslist = new ArrayList<>();

            if (httpResponse.getUrl().contains("ps3talk")) {
                topicslist = ps3talklist;
                tabnumber = 0;
                lv = lvps3talk;
            }
            else if (httpResponse.getUrl().contains("clan")) {
                topicslist = latestlist;
                tabnumber = 1;
                lv = lvlatest;
            }
            else if (httpResponse.getUrl().contains("offtopic")) {
                topicslist = offtopiclist;
                tabnumber = 2;
                lv = lvofftopic;
            }
            else if (httpResponse.getUrl().contains("addme")) {
                topicslist = addmelist;
                tabnumber = 3;
                lv = lvaddme;
            }
            String str = httpResponse.getBodyAsString();
            try {

                // Encode as UTF-8 bytes for the parser
                byte[] inputXML = str.getBytes("UTF-8");

                VTDGen vg = new VTDGen();
                try {
                    // If setDoc rejects the bytes, the user sees "no posts found" and the method
                    // returns early. The forum list and its adapter are not touched in that case.
                    vg.setDoc(inputXML);
                }
                catch (java.lang.IllegalArgumentException e){
                    HideBars();
                    ShowAlert("Sorry","Cannot find any posts with the word/words.");
                    return;
                }
                // Passing true turns on namespace awareness.
                vg.parse(true);
                VTDNav vn = vg.getNav();
                AutoPilot ap = new AutoPilot();
                AutoPilot ap1 = new AutoPilot();
                ap.bind(vn);
                // ap walks every entry element. ap1 is re-bound inside the loop so that its
                // relative XPaths such as "psn" are read as children of the entry that ap has just
                // reached.
                ap.selectXPath("//entry");
                int i = -1;

                while ((i = ap.evalXPath()) != -1) {
                    topics newTopic = new topics();
                    ap1.bind(vn);
                    ap1.selectXPath("psn");
                    newTopic.setthreadname(ap1.evalXPathToString());

                    ap1.selectXPath("psnimage");
                    newTopic.setthreadimage(ap1.evalXPathToString());

                    ap1.selectXPath("subjecttext");
                    String data = ap1.evalXPathToString();
                    newTopic.setthreadsubject(data);

                    ap1.selectXPath("imagetag");
                    newTopic.setthreadtag(ap1.evalXPathToString());

                    ap1.selectXPath("messagetxt");
                    newTopic.setthreadmessage(ap1.evalXPathToString());

                    ap1.selectXPath("ttype");
                    newTopic.setthreadtype(ap1.evalXPathToString());

                    ap1.selectXPath("replycount");
                    data = ap1.evalXPathToString();
                    // An empty replycount, stick or lock is stored as 0. Any other value goes
                    // through Integer.valueOf, which throws NumberFormatException on non-numeric
                    // text.
                    if (data.matches("")) {
                        newTopic.setthreadreplies(0);
                    }
                    else {
                        newTopic.setthreadreplies(Integer.valueOf(data));
                    }

                    ap1.selectXPath("lastreply");
                    newTopic.setthreadlastreply(ap1.evalXPathToString());

                    ap1.selectXPath("time");
                    newTopic.setthreadtime(ap1.evalXPathToString());

                    ap1.selectXPath("updated");
                    newTopic.setthreadupdate(ap1.evalXPathToString());

                    ap1.selectXPath("posttype");
                    newTopic.setposttype(ap1.evalXPathToString());

                    ap1.selectXPath("postimage");
                    newTopic.setpostimage(ap1.evalXPathToString());

                    ap1.selectXPath("stick");
                    data = ap1.evalXPathToString();
                    if (data.matches("")) {
                        newTopic.setthreadsticky(0);
                    }
                    else {
                        newTopic.setthreadsticky(Integer.valueOf(data));
                    }


                    ap1.selectXPath("lock");
                    data = ap1.evalXPathToString();
                    if (data.matches("")) {
                        newTopic.setthreadlock(0);
                    }
                    else {
                        newTopic.setthreadlock(Integer.valueOf(data));
                    }

                    ap1.selectXPath("threadnumber");
                    data = ap1.evalXPathToString();
                    // The thread number is what PostActivity receives as "postid".
                    newTopic.setthreadnum(Integer.valueOf(data));

                    // Moves the shared VTDNav cursor up to the parent element before ap evaluates
                    // the next //entry match.
                    vn.toElement(VTDNav.PARENT);

                    // Add new topic to temporary list
                    temptopicslist.add(newTopic);

                    tcount++;
                }
                // Clears ap's XPath state after the loop ends so the AutoPilot can be evaluated
                // again.
                ap.resetXPath();
            } catch (EncodingException e) {
                HideBars();
                ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
                e.printStackTrace();
            } catch (EOFException e) {
                HideBars();
                ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
                e.printStackTrace();
            } catch (EntityException e) {
                HideBars();
                ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
                e.printStackTrace();
            } catch (ParseException e) {
                HideBars();
                ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
                e.printStackTrace();
            } catch (XPathEvalException e) {
                HideBars();
                ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
                e.printStackTrace();
            } catch (NavException e) {
                HideBars();
                ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
                e.printStackTrace();
            } catch (XPathParseException e) {
                HideBars();
                ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                HideBars();
                ShowAlert("Error","Cannot get threads. Please check internet connection and try again.");
                e.printStackTrace();
            }
            // Clear & Add New Topics To Topic List
            topicslist.clear();
            topicslist.addAll(temptopicslist);

            // The adapter receives the topics, this activity, the count of parsed entries and the
            // tab index, so it knows which tab it is drawing.
            TopicListAdapter tla = new TopicListAdapter(topicslist, ForumActivity.this, tcount, tabnumber);

            // Retain scroll position
            int iindex = lv.getFirstVisiblePosition();
            View v = lv.getChildAt(0);
            int itop = (v == null) ? 0 : v.getTop();
            // Set List
            lv.setAdapter(tla);
            // Set scroll position
            lv.setSelectionFromTop(iindex, itop);

            HideBars();

        }

        // Hides every bar and label, including those of tabs that were not loaded, because
        // GetThreads shows all of them at the start.
        private void HideBars() {
            pb.setVisibility(View.INVISIBLE);
            lastupdated.setVisibility(View.INVISIBLE);
            pb1.setVisibility(View.INVISIBLE);
            lastupdated1.setVisibility(View.INVISIBLE);
            pb2.setVisibility(View.INVISIBLE);
            lastupdated2.setVisibility(View.INVISIBLE);
            pb3.setVisibility(View.INVISIBLE);
            lastupdated3.setVisibility(View.INVISIBLE);
        }
    });

    }

  /**
   * Sends the user's image, psnid, device type, the registration id from MyApp and a fixed key to
   * updateuser.php, retrying up to twice. The response is ignored and errors are only printed.
   */
  private void UpdateUser() {

      AndroidHttpClient httpclient = new AndroidHttpClient("https://www.forums.example");
      httpclient.setMaxRetries(2);

      ParameterMap params = httpclient.newParams()
              .add("image", psnimage)
              .add("psnid", psnid)
              .add("typedev", "android")
              .add("appledevID", ((MyApp)getApplication()).getregid())
              .add("secretkey", "YOUR_SECRET_KEY");


        httpclient.post("/bb_galronia51212/updateuser.php", params, new AsyncCallback() {
          @Override
        public void onError(Exception e) {
            e.printStackTrace();
        }
        @Override
        public void onComplete(HttpResponse httpResponse) {
        }
    });
  }

  /**
   * Takes a View argument so it can be used as a click handler. It registers the current tab's
   * content for a context menu and opens it, leading to onCreateContextMenu.
   */
  public void NewThread(View v) {
      System.out.println("New Post");
      View mycurrentview = tabs.getCurrentView();
      registerForContextMenu(mycurrentview);
      mycurrentview.showContextMenu();
    }

    /**
     * Opens the chat room and passes along only the user's psnid.
     */
    public void GoChat(View v) {
      Intent myIntent = new Intent();
        myIntent.setClass(this, ChatRoomActivity.class);
        myIntent.putExtra("psnid", psnid);
        startActivity(myIntent);
    }

    /**
     * Uses tab positions 0 to 3; position 4 (Settings) and any other value load nothing. Like
     * onTabChanged, it leaves search mode, but it passes list=1 for every non-empty forum.
     */
    public void RefreshList(int position) {
        insearch = 0;
	    if (position == 0) {
            if (ps3talklist.isEmpty()) {
                currentforum = "ps3talk";
                ps3talklist = new ArrayList<>();
                GetThreads("ps3talk", 0, 0,"");
            }
            else {
                currentforum = "ps3talk";
                GetThreads("ps3talk", 1, 0,"");
            }
        }
        else if (position == 1) {
            if (latestlist.isEmpty()) {
                currentforum = "clan";
                latestlist = new ArrayList<>();
                GetThreads("clan", 0,0,"");
            }
            else {
                currentforum = "clan";
                GetThreads("clan", 1,0,"");
            }
        }
        else if (position == 2) {
            if (offtopiclist.isEmpty()) {
                currentforum = "offtopic";
                offtopiclist = new ArrayList<>();
                GetThreads("offtopic", 0,0,"");
            }
            else {
                currentforum = "offtopic";
                GetThreads("offtopic", 1,0,"");
            }
        }
        else if (position == 3) {

            if (addmelist.isEmpty()) {
                currentforum = "addme";
                addmelist = new ArrayList<>();
                GetThreads("addme", 0,0,"");
            }
            else {
                currentforum = "addme";
                GetThreads("addme", 1,0,"");
            }
        }
	}

  /**
   * position comes straight from the ListView click and indexes the list the listener captured.
   * The forum argument is the display name, not the short key used in requests.
   */
  private void GoToThread(ArrayList<topics> topicList, int position, String forum) {
      topics currentpost = topicList.get(position);

      Intent myIntent = new Intent();
      myIntent.setClass(this, PostActivity.class);
      myIntent.putExtra("postsubject", currentpost.threadsubject);
      myIntent.putExtra("postmessage", currentpost.threadmessage);
      myIntent.putExtra("postpsnid", currentpost.threadname);
      myIntent.putExtra("postpsnimage", currentpost.threadimage);
      myIntent.putExtra("postid", currentpost.threadnum);
      myIntent.putExtra("postlocked", currentpost.threadlock);
      myIntent.putExtra("posttag", currentpost.threadtag);
      myIntent.putExtra("posttime", currentpost.threadtime);
      myIntent.putExtra("psnid", psnid);
      myIntent.putExtra("postimage", currentpost.postimage);
      myIntent.putExtra("posttype", currentpost.posttype);
      myIntent.putExtra("psnimage", psnimage);
      myIntent.putExtra("forum", forum);
      startActivity(myIntent);
  }


    /**
     * Fills the new-post type menu. onContextItemSelected matches its items by their titles, so
     * the menu resource's titles must stay "Simple Post" and "YouTube Post".
     */
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.forum_item_menu_post, menu);
        menu.setHeaderTitle("New Post \n Select a Type:");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // matches() needs the whole title to equal the pattern, so a title with extra text selects
        // nothing and the menu just closes.
        if(item.getTitle().toString().matches("Simple Post")) {
            GotoNewThread();
        }
        else if (item.getTitle().toString().matches("YouTube Post")) {
            GotoNewVideoThread();
        }
        return true;
    }


    /**
     * Maps the current tab to the forum display name used by AddThreadActivity. On the Settings
     * tab no branch matches and forum stays "".
     */
    private void GotoNewThread() {
        String forum = "";
        if (tabs.getCurrentTab() == 0) {
            forum = "PS3 Talk Forum";
        }
        else if (tabs.getCurrentTab() == 1) {
            forum = "Clan Forum";
        }
        else if (tabs.getCurrentTab() == 2) {
            forum = "Off Topic Forum";
        }
        else if (tabs.getCurrentTab() == 3) {
            forum = "Add Me Please Forum";
        }
        System.out.print("Forum name  ->>>>>>"+forum);
        Intent myIntent = new Intent();
        myIntent.setClass(this, AddThreadActivity.class);
        myIntent.putExtra("forum", forum);
        myIntent.putExtra("psnid", psnid);
        myIntent.putExtra("psnimage", psnimage);
        startActivity(myIntent);
    }
    /**
     * Same tab-to-name mapping as GotoNewThread, but it opens AddVideoActivity for a YouTube post.
     */
    private void GotoNewVideoThread() {
        String forum = "";
        System.out.println(tabs.getCurrentTab());
        if (tabs.getCurrentTab() == 0) {
            forum = "PS3 Talk Forum";
        }
        else if (tabs.getCurrentTab() == 1) {
            forum = "Clan Forum";
        }
        else if (tabs.getCurrentTab() == 2) {
            forum = "Off Topic Forum";
        }
        else if (tabs.getCurrentTab() == 3) {
            forum = "Add Me Please Forum";
        }
        System.out.print("Forum name  ->>>>>>"+forum);
        Intent myIntent = new Intent();
        myIntent.setClass(this, AddVideoActivity.class);
        myIntent.putExtra("forum", forum);
        myIntent.putExtra("psnid", psnid);
        myIntent.putExtra("psnimage", psnimage);
        startActivity(myIntent);
    }

	@Override
	public void onResume() {
		super.onResume();
        if (insearch == 0) {
            if (tabs.getCurrentTab() == 0) {
                if (ps3talklist.isEmpty()) {
                    currentforum = "ps3talk";
                    ps3talklist = new ArrayList<>();
                    GetThreads("ps3talk", 0, 0, "");
                } else {
                    currentforum = "ps3talk";
                    GetThreads("ps3talk", 1, 0, "");
                }
            } else if (tabs.getCurrentTab() == 1) {
                if (latestlist.isEmpty()) {
                    currentforum = "clan";
                    latestlist = new ArrayList<>();
                    GetThreads("clan", 0, 0, "");
                } else {
                    currentforum = "clan";
                    GetThreads("clan", 1, 0, "");
                }
            } else if (tabs.getCurrentTab() == 2) {
                if (offtopiclist.isEmpty()) {
                    currentforum = "offtopic";
                    offtopiclist = new ArrayList<>();
                    GetThreads("offtopic", 0, 0, "");
                } else {
                    currentforum = "offtopic";
                    GetThreads("offtopic", 1, 0, "");
                }
            } else if (tabs.getCurrentTab() == 3) {
                if (addmelist.isEmpty()) {
                    currentforum = "addme";
                    addmelist = new ArrayList<>();
                    GetThreads("addme", 0, 0, "");
                } else {
                    currentforum = "addme";
                    GetThreads("addme", 1, 0, "");
                }
            } else if (tabs.getCurrentTab() == 4) {
                // Returning from Settings leaves tab 4 selected, so the screen jumps to the Off
                // Topic tab; the tab-change listener then loads that forum.
                tabs.setCurrentTab(2);
            }
        }
	}

    /**
     * Collects the search words, then passes them to PostOrReply to choose the search type.
     * insearch is set after that second dialog is built.
     */
    public void SearchForum() {
        final EditText input = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("What word/words would you like to search?")
                .setView(input);
        builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // PostOrReply only builds and shows the second dialog; no request has been sent
                // yet at this point.
                PostOrReply(value);

                insearch = 1;
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.show();
    }

    /**
     * Sets search mode before the dialog appears. "Post" uses gettype 1 (searchread.php) and
     * "Reply" uses gettype 2 (searchreadthreads.php) on the current tab's forum. On the Settings
     * tab neither button sends a request.
     */
    public void PostOrReply(final String searchtxt) {
        insearch = 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Would you like to search Post or Replies?");
        builder.setPositiveButton("Post", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (tabs.getCurrentTab() == 0) {
                    if (ps3talklist.isEmpty()) {
                        currentforum = "ps3talk";
                        ps3talklist = new ArrayList<>();
                        GetThreads("ps3talk", 0, 1, searchtxt);
                    } else {
                        currentforum = "ps3talk";
                        GetThreads("ps3talk", 1, 1, searchtxt);
                    }
                } else if (tabs.getCurrentTab() == 1) {
                    if (latestlist.isEmpty()) {
                        currentforum = "clan";
                        latestlist = new ArrayList<>();
                        GetThreads("clan", 0, 1, searchtxt);
                    } else {
                        currentforum = "clan";
                        GetThreads("clan", 1, 1, searchtxt);
                    }
                } else if (tabs.getCurrentTab() == 2) {
                    if (offtopiclist.isEmpty()) {
                        currentforum = "offtopic";
                        offtopiclist = new ArrayList<>();
                        GetThreads("offtopic", 0, 1, searchtxt);
                    } else {
                        currentforum = "offtopic";
                        GetThreads("offtopic", 1, 1, searchtxt);
                    }
                } else if (tabs.getCurrentTab() == 3) {
                    if (addmelist.isEmpty()) {
                        currentforum = "addme";
                        addmelist = new ArrayList<>();
                        GetThreads("addme", 0, 1, searchtxt);
                    } else {
                        currentforum = "addme";
                        GetThreads("addme", 1, 1, searchtxt);
                    }
                }
            }

        });

        builder.setNegativeButton("Reply", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (tabs.getCurrentTab() == 0) {
                    if (ps3talklist.isEmpty()) {
                        currentforum = "ps3talk";
                        ps3talklist = new ArrayList<>();
                        GetThreads("ps3talk", 0, 2, searchtxt);
                    } else {
                        currentforum = "ps3talk";
                        GetThreads("ps3talk", 1, 2, searchtxt);
                    }
                } else if (tabs.getCurrentTab() == 1) {
                    if (latestlist.isEmpty()) {
                        currentforum = "clan";
                        latestlist = new ArrayList<>();
                        GetThreads("clan", 0, 2, searchtxt);
                    } else {
                        currentforum = "clan";
                        GetThreads("clan", 1, 2, searchtxt);
                    }
                } else if (tabs.getCurrentTab() == 2) {
                    if (offtopiclist.isEmpty()) {
                        currentforum = "offtopic";
                        offtopiclist = new ArrayList<>();
                        GetThreads("offtopic", 0, 2, searchtxt);
                    } else {
                        currentforum = "offtopic";
                        GetThreads("offtopic", 1, 2, searchtxt);
                    }
                } else if (tabs.getCurrentTab() == 3) {
                    if (addmelist.isEmpty()) {
                        currentforum = "addme";
                        addmelist = new ArrayList<>();
                        GetThreads("addme", 0, 2, searchtxt);
                    } else {
                        currentforum = "addme";
                        GetThreads("addme", 1, 2, searchtxt);
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Dismisses progressDialog if one exists, then shows a modal alert that only its Close button
     * can dismiss.
     */
    private void ShowAlert(String AlertTitle, String AlertMessage) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AlertTitle)
                .setMessage(AlertMessage)
                .setCancelable(false)
                .setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
