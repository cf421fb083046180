/*
 * Runs the main dashboard screen: a navigation drawer, a transparent overlay action bar, the
 * user's avatar and background image, and horizontal grids of forum posts, videos, news, online
 * friends and trophies. refreshGrid shows one spinner per grid and fires requests through the
 * PSBDWebService and PSNAPI helpers. Results come back through onRequestComplete, keyed by an
 * action string, which fills the matching grid and hides its spinner. Public entry points such as
 * openVideo, openFriendsOptions, GoToPost and GoToSingleTrophy open an in-screen web overlay, a
 * friend popup menu or other activities. Online friends are stored in DBHelper so a favourite flag
 * can sort them first, and an interstitial ad is reloaded each time one closes.
 */
package com.galronia.Dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.BackgroundImages;
import com.galronia.ChatRoomActivity;
import com.galronia.Database.DBHelper;
import com.galronia.Forums.ForumActivity;
import com.galronia.Forums.PostActivity;
import com.galronia.FriendsListActivity;
import com.galronia.PSBDAPI.PSBDWebService;
import com.galronia.PSNAPI.PSNAPI;
import com.galronia.PSNMessagesActivity;
import com.galronia.R;
import com.galronia.SettingsActivity;
import com.galronia.ThirdParty.IconizedMenu;
import com.galronia.Trophies.IndivTrophiesActivity;
import com.galronia.Trophies.TrophiesActivity;
import com.securepreferences.SecurePreferences;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.pretty.time.PrettyTime;
import org.ocpsoft.pretty.time.TimeUnit;
import org.ocpsoft.pretty.time.units.JustNow;

public class DashboardActivity extends AppCompatActivity {
    /**
     * Created in onCreate only after psnid has been read from the extras, because its constructor
     * receives the id. It is used for the online-friends refresh and for sending PSN messages.
     */
    protected PSNAPI psnapi;
    /**
     * Issues the posts, videos and news dashboard requests, whose results return through
     * onRequestComplete under those same keys.
     */
    protected PSBDWebService psbdapi;
    /**
     * Signed-in user's id from the 'psnid' extra. It is shown under the avatar, forwarded to most
     * launched screens, and used as the sender in both message paths.
     */
    public String psnid;
    protected String PREFS = "PS3BuddiesPrefs";
    /**
     * Taken from the 'psnticket' extra and only forwarded to the PSN messages and friends list
     * screens.
     */
    public String ticket;
    private String[] mMenuTitles;
    public String psnimage;
    /**
     * Background image URI read from SecurePreferences under 'dashbackground'. Null means the
     * bundled dashboard drawable is used. It is forwarded to the forum and chat screens.
     */
    public String bgimage;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    public String token;
    public String refreshtoken;
    public String tokentype;
    long tokentime;
    InterstitialAd mInterstitialAd;
    /**
     * Set by openVideo so that openVideoWeb and openExternal can later build the same address.
     * vtype decides whether vid is treated as a video id or as a complete news URL.
     */
    private String vtype, vtitle, vid;
    private String action;
    /**
     * Local friend store. It must exist before any 'friends' result arrives, because that branch
     * inserts every friend and reads its favourite flag.
     */
    DBHelper mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before super.onCreate and setContentView, or the window feature cannot
        // be applied. In overlay mode the action bar floats over the content instead of pushing it
        // down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        mTitle = mDrawerTitle = getTitle();
        mMenuTitles = getResources().getStringArray(R.array.menu_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Drawer rows come from the menu_array resource, and the row index is what selectItem
        // switches on. Reordering that array therefore changes which screen each row opens.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, mMenuTitles));
        // A tap on a row goes through DrawerItemClickListener to selectItem with the row's index.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Reloading on every dismissal means a fresh ad can be ready for the next isLoaded check.
        // The first load is requested right after the listener is set.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        getSupportActionBar().setTitle(" ");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // setAlpha(0) overrides the parsed colour's alpha, so the bar background is fully
        // transparent and, with the overlay feature, the dashboard image shows through it.
        ColorDrawable newColor = new ColorDrawable(Color.parseColor("#330000ff"));
        newColor.setAlpha(0);
        getSupportActionBar().setBackgroundDrawable(newColor);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // The action bar is visible only while the drawer is closed; onDrawerOpened hides it
            // again.
            public void onDrawerClosed(View view) {
                getSupportActionBar().show();
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().hide();
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        // Registering the toggle as the drawer listener is what makes the onDrawerOpened and
        // onDrawerClosed overrides run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Only on a fresh start. selectItem(0) falls into its default branch, which just closes
        // the drawer and marks the first row checked, so no activity is launched.
        if (savedInstanceState == null) {
            selectItem(0);
        }

        // Each extra is copied only when present, so a missing key leaves the field null. The
        // intent must carry an extras bundle for these reads to work.
        Bundle bundle = getIntent().getExtras();
        if (bundle.getString("psnid") != null) {
            psnid = bundle.getString("psnid");
        }
        if (bundle.getString("psnimage") != null) {
            psnimage = bundle.getString("psnimage");
        }
        if(bundle.getString("psnticket") != null){
            ticket = bundle.getString("psnticket");
        }
        // psnid has to be read before this point, because the PSNAPI constructor receives it;
        // creating the helper earlier would pass null.
        if (psnapi == null) {
            psnapi = new PSNAPI(this, psnid);
        }

        if (psbdapi == null) {
            psbdapi = new PSBDWebService(this);
        }
        mydb = new DBHelper(this);
        mydb.getAllFriends();

        // The same encrypted preference store is read again in refreshbgimage, so both places see
        // the background chosen in the picker.
        SharedPreferences pref = new SecurePreferences(this);

        TextView psnNameTV = (TextView) this.findViewById(R.id.tVpsnname);
        psnNameTV.setText(psnid);
        ImageView iVpsnimage = (ImageView) this.findViewById(R.id.iVpsnimage);
        // The shared ImageLoader is configured before use. Disc caching lets the avatar and
        // background be reused from storage instead of downloaded again.
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();
        imageLoader.displayImage(psnimage, iVpsnimage, options);
        // The avatar view is forced to the friendimageview dimensions, whatever size the
        // downloaded image is.
        iVpsnimage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.friendimageview_height);
        iVpsnimage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.friendimageview_width);

        // A null value selects the bundled drawable. refreshbgimage makes this same choice on
        // every resume and after the background picker returns.
        bgimage = pref.getString("dashbackground", null);
        if (bgimage != null) {
            ImageView dashBGImage = (ImageView) findViewById(R.id.dashImageView);
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            imageLoader.displayImage(bgimage, dashBGImage, options);
        } else {
            ((ImageView) this.findViewById(R.id.dashImageView)).setImageResource(R.drawable.dashboard);
        }

        // refreshGrid runs here only when no ad is loaded yet. Otherwise the ad is shown and
        // action is set to "refreshgrid".
        if (mInterstitialAd.isLoaded()) {
            action = "refreshgrid";
            mInterstitialAd.show();
        } else {
            refreshGrid();
        }
    }

    /**
     * Starts one full refresh: every spinner is tinted and shown, then four asynchronous requests
     * are fired. onRequestComplete hides each spinner when its key returns: posts hides rfppb,
     * videos hides vppb, news hides pnpb and friends hides fopb. tpb is hidden only by a
     * 'trophies' result, and that request is not issued here.
     */
    private void refreshGrid(){
        try
        {
            Thread.sleep(500);
        }
        catch(InterruptedException ex)
        {
        }
        ProgressBar fopb = (ProgressBar) this.findViewById(R.id.fopb);
        ProgressBar rfppb = (ProgressBar) this.findViewById(R.id.rfppb);
        ProgressBar vpb = (ProgressBar) this.findViewById(R.id.vppb);
        ProgressBar pnpb = (ProgressBar) this.findViewById(R.id.pnpb);
        ProgressBar tpb = (ProgressBar) this.findViewById(R.id.tpb);
        // All five spinners get the same tint. SRC_ATOP recolours only the drawable's painted
        // pixels and keeps its transparent areas.
        fopb.getIndeterminateDrawable().setColorFilter(0xFFD6A0D3, PorterDuff.Mode.SRC_ATOP);
        rfppb.getIndeterminateDrawable().setColorFilter(0xFFD6A0D3, PorterDuff.Mode.SRC_ATOP);
        vpb.getIndeterminateDrawable().setColorFilter(0xFFD6A0D3, PorterDuff.Mode.SRC_ATOP);
        pnpb.getIndeterminateDrawable().setColorFilter(0xFFD6A0D3, PorterDuff.Mode.SRC_ATOP);
        tpb.getIndeterminateDrawable().setColorFilter(0xFFD6A0D3, PorterDuff.Mode.SRC_ATOP);
        fopb.setVisibility(View.VISIBLE);
        rfppb.setVisibility(View.VISIBLE);
        vpb.setVisibility(View.VISIBLE);
        pnpb.setVisibility(View.VISIBLE);
        tpb.setVisibility(View.VISIBLE);
        // The first argument comes back as args[0] in onRequestComplete, so it must match a case
        // label there.
        psbdapi.GetDashRequest("posts", "https://www.gamerlink.example/bb_galronia51212/posts.json");
        psbdapi.GetDashRequest("videos", "https://www.gamerlink.example/bb_galronia51212/videolist.php");
        psbdapi.GetDashRequest("news", "https://www.gamerlink.example/bb_galronia51212/rsslist.php");
        psnapi.GetOnlineFriends();
    }

    /**
     * Rereads the stored background so a change made elsewhere appears without recreating the
     * activity. It falls back to the bundled image when nothing is stored.
     */
    private void refreshbgimage() {
        SharedPreferences pref = new SecurePreferences(this);
        bgimage = pref.getString("dashbackground", null);
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();
        if (bgimage != null) {
            ImageView dashBGImage = (ImageView) findViewById(R.id.dashImageView);
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            imageLoader.displayImage(bgimage, dashBGImage, options);
        } else {
            ((ImageView) this.findViewById(R.id.dashImageView)).setImageResource(R.drawable.dashboard);
        }
    }


    /**
     * onResume also runs right after onCreate, so on first start the background is loaded twice
     * with the same value.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshbgimage();
    }

    /**
     * Single result callback for every dashboard request: args[0] is the action key and args[1]
     * the parsed body. Most branches check the body's type before building an adapter and hide
     * their spinner after that check. A malformed or failed response still stops the spinner and
     * leaves the previous grid contents in place. Keys that match no case are ignored.
     */
    public void onRequestComplete(Object... args) {
        String action = (String) args[0];
        Object data = args[1];
        ProgressBar fopb = (ProgressBar) this.findViewById(R.id.fopb);
        ProgressBar rfppb = (ProgressBar) this.findViewById(R.id.rfppb);
        ProgressBar vpb = (ProgressBar) this.findViewById(R.id.vppb);
        ProgressBar pnpb = (ProgressBar) this.findViewById(R.id.pnpb);
        ProgressBar tpb = (ProgressBar) this.findViewById(R.id.tpb);

        switch (action) {
            case "posts":
                // posts arrives as a bare array. videos, news and trophies arrive as objects that
                // wrap an array under 'videos', 'feeds' or 'trophyTitles'.
                if (data instanceof JSONArray) {
                    HorizontalGridView gridview = (HorizontalGridView) findViewById(R.id.postsGridView);
                    PostsGridAdapter adapter = new PostsGridAdapter(this, (JSONArray) data);
                    gridview.setAdapter(adapter);
                }
                rfppb.setVisibility(View.INVISIBLE);
                break;
            case "videos":
                if (data instanceof JSONObject) {
                    JSONObject joData;
                    try {
                        joData = (JSONObject) data;
                        HorizontalGridView gridview = (HorizontalGridView) findViewById(R.id.videosGridView);
                        VideosGridAdapter adapter = new VideosGridAdapter(this, joData.getJSONArray("videos"));
                        gridview.setAdapter(adapter);

                    } catch (JSONException ignored) {
                    }
                }
                // This runs after the try, so the spinner hides even when the 'videos' array is
                // missing.
                vpb.setVisibility(View.INVISIBLE);
                break;
            case "news":
                if (data instanceof JSONObject) {
                    JSONObject joData;
                    try {
                        joData = (JSONObject) data;
                        HorizontalGridView gridview = (HorizontalGridView) findViewById(R.id.newsGridView);
                        NewsGridAdapter adapter = new NewsGridAdapter(this, joData.getJSONArray("feeds"));
                        gridview.setAdapter(adapter);

                    } catch (JSONException ignored) {
                    }
                }
                pnpb.setVisibility(View.INVISIBLE);
                break;
            case "friends":
                if (data instanceof JSONArray) {
                    try {
                        JSONArray jData = (JSONArray)data;
                        for (int i = 0; i < jData.length(); i++) {
                            // Each friend is written to the local store, then tagged in place with
                            // a 'favorite' value from getIsFav, which the comparator below reads.
                            mydb.insertFriend(jData.getJSONObject(i).getString("onlineId"), jData.getJSONObject(i).getString("avatarUrl"));
                            jData.getJSONObject(i).put("favorite", mydb.getIsFav(jData.getJSONObject(i).getString("onlineId")));
                        }

                        // JSONArray has no sort of its own, so the objects are copied into a list,
                        // sorted, and wrapped in a new array.
                        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
                        for (int i = 0; i < jData.length(); i++) {
                            jsonValues.add(jData.getJSONObject(i));
                        }
                        // Favorites first
                        Collections.sort( jsonValues, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                // Both values default to 0 when a key is missing. The cast expects
                                // getIsFav to have stored an Integer, as the favourite toggle also
                                // treats it.
                                Integer valA = 0;
                                Integer valB = 0;
                                try {
                                    valA = (Integer) a.get("favorite");
                                    valB = (Integer) b.get("favorite");
                                } catch (JSONException ignored) {
                                }

                                // Comparing b to a sorts in descending order, so favourite 1 comes
                                // before 0. Collections.sort is stable, so within each group
                                // friends keep the server's order. For example, flags [A0, B1, C0,
                                // D1] become [B1, D1, A0, C0].
                                return valB.compareTo(valA);
                            }
                        });
                        JSONArray sortedJsonArray = new JSONArray(jsonValues);

                        TextView tVfriendstitle = (TextView)this.findViewById(R.id.tVFriendsOnlineTitle);
                        // The count is taken from the unsorted array, which has the same length as
                        // the sorted one.
                        tVfriendstitle.setText("Friends Online (" + jData.length() + ")");
                        HorizontalGridView gridview = (HorizontalGridView) findViewById(R.id.onlinefriendsGridView);
                        OnlineFriendsGridAdapter adapter = new OnlineFriendsGridAdapter(this, sortedJsonArray);
                        gridview.setAdapter(adapter);
                    } catch (JSONException e) {
                        System.out.println("Expection: "+e.toString());
                    }
                }
                // The refresh time is updated whenever a friends result arrives, even one whose
                // body was not an array. It uses local time as month abbreviation, day, and
                // 12-hour time with seconds and AM/PM.
                TextView updatetime = (TextView)this.findViewById(R.id.tVLastRefreshTime);
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d h:mm:ss a");
                String currentDateTimeString = sdf.format(new Date());
                updatetime.setText(currentDateTimeString);
                fopb.setVisibility(View.INVISIBLE);
                break;
            case "trophies":
                if (data instanceof JSONObject) {
                    try {
                        HorizontalGridView gridview = (HorizontalGridView) findViewById(R.id.trophiesGridView);
                        TrophiesGridAdapter adapter = new TrophiesGridAdapter(this, ((JSONObject) data).getJSONArray("trophyTitles"));
                        gridview.setAdapter(adapter);
                    } catch (JSONException ignored) {
                    }
                }
                tpb.setVisibility(View.INVISIBLE);
                break;
            case "profile":
                // Fills the trophy summary and presence panel from one profile object.
                JSONObject jData = (JSONObject) data;
                TextView plattv = (TextView)this.findViewById(R.id.tVplat);
                TextView goldtv = (TextView)this.findViewById(R.id.tVgold);
                TextView silvertv = (TextView)this.findViewById(R.id.tVsilver);
                TextView bronzetv = (TextView)this.findViewById(R.id.tVbronze);
                TextView totaltv = (TextView)this.findViewById(R.id.tVtotaltrophy);
                TextView tleveltv = (TextView)this.findViewById(R.id.tVtlevel);
                ArcProgress arcprg = (ArcProgress)this.findViewById(R.id.arc_progress);
                ImageView psplusimg = (ImageView)this.findViewById(R.id.iVpsplus);
                ImageView iVstatusimage = (ImageView)this.findViewById(R.id.iVstatusimage);
                TextView statustxt = (TextView)this.findViewById(R.id.tVstatustxt);
                // On screens with density up to 2 (mdpi through xhdpi), the trophy count labels
                // get fixed left margins converted from dp to pixels. At density 1.5, for example,
                // platinum gets 48 * 1.5 = 72 px and the total gets 320 * 1.5 = 480 px. Denser
                // screens keep the layout's own margins.
                float density = getResources().getDisplayMetrics().density;
                if(density <= 2)
                {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) plattv.getLayoutParams();
                    lp.setMargins((int)(48*density), 0, 0, 0);
                    plattv.setLayoutParams(lp);
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) goldtv.getLayoutParams();
                    lp2.setMargins((int)(55*density), 0, 0, 0);
                    goldtv.setLayoutParams(lp2);
                    RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) silvertv.getLayoutParams();
                    lp3.setMargins((int)(185*density), 0, 0, 0);
                    silvertv.setLayoutParams(lp3);
                    RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) bronzetv.getLayoutParams();
                    lp4.setMargins((int)(248*density), 0, 0, 0);
                    bronzetv.setLayoutParams(lp4);
                    RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) totaltv.getLayoutParams();
                    lp5.setMargins((int)(320*density), 0, 0, 0);
                    totaltv.setLayoutParams(lp5);
                }
                try {
                    // All counts come from trophySummary.earnedTrophies. A missing key jumps to
                    // the outer catch and leaves the remaining views unchanged.
                    plattv.setText(jData.getJSONObject("trophySummary").getJSONObject("earnedTrophies").getString("platinum"));
                    goldtv.setText(jData.getJSONObject("trophySummary").getJSONObject("earnedTrophies").getString("gold"));
                    silvertv.setText(jData.getJSONObject("trophySummary").getJSONObject("earnedTrophies").getString("silver"));
                    bronzetv.setText(jData.getJSONObject("trophySummary").getJSONObject("earnedTrophies").getString("bronze"));
                    // The total is recomputed by parsing the four count strings and adding them,
                    // for example 2 + 15 + 40 + 120 = 177.
                    Integer total =  Integer.parseInt(jData.getJSONObject("trophySummary").getJSONObject("earnedTrophies").getString("platinum"))+Integer.parseInt(jData.getJSONObject("trophySummary").getJSONObject("earnedTrophies").getString("gold"))+Integer.parseInt(jData.getJSONObject("trophySummary").getJSONObject("earnedTrophies").getString("silver"))+Integer.parseInt(jData.getJSONObject("trophySummary").getJSONObject("earnedTrophies").getString("bronze"));
                    totaltv.setText(total.toString());
                    tleveltv.setText(jData.getJSONObject("trophySummary").getString("level"));
                    arcprg.setProgress(Integer.parseInt(jData.getJSONObject("trophySummary").getString("progress")));
                    // The PS Plus badge is revealed when the 'plus' value contains the character
                    // 1.
                    if(jData.getString("plus").contains("1"))
                    {
                        psplusimg.setVisibility(View.VISIBLE);
                    }
                    Drawable offline = ContextCompat.getDrawable(this, R.drawable.offlineicon);
                    Drawable online = ContextCompat.getDrawable(this, R.drawable.onlineicon);
                    Drawable standby = ContextCompat.getDrawable(this, R.drawable.standbyicon);
                    // Status is matched by substring, with 'online' tested first. Any value that
                    // is neither online nor standby is shown as offline with the last-online time.
                    String status = jData.getJSONObject("presence").getJSONObject("primaryInfo").getString("onlineStatus");
                    if(status.contains("online"))
                    {
                        iVstatusimage.setImageDrawable(online);
                        // optJSONObject returns null when no game title is present, which gives
                        // plain "Online" instead of the game name.
                        JSONObject currentgame = jData.getJSONObject("presence").getJSONObject("primaryInfo").optJSONObject("gameTitleInfo");
                        statustxt.setText(currentgame == null ? "Online" : "Currently playing: \n" + currentgame.getString("titleName"));
                    }
                    else if (status.contains("standby"))
                    {
                        iVstatusimage.setImageDrawable(standby);
                        statustxt.setText("Standby");
                    }
                    else {
                        iVstatusimage.setImageDrawable(offline);
                        // This PrettyTime instance drops its JustNow unit, so very recent times
                        // are expressed with the remaining units instead of the just-now wording.
                        try {
                            PrettyTime p = new PrettyTime();
                            List<TimeUnit> units = new ArrayList<TimeUnit>();
                            for (TimeUnit t : p.getUnits()) {
                                if (!(t instanceof JustNow)) {
                                    units.add(t);
                                }
                            }
                            String stamp = jData.getJSONObject("presence").getJSONObject("primaryInfo").getString("lastOnlineDate");
                            p.setUnits(units);
                            // The quoted 'Z' is matched as literal text, not as a zone, so the
                            // zone is set explicitly to GMT to read the stamp as UTC. An
                            // unparsable stamp leaves the status text as it was.
                            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                            Date date = sdf.parse(stamp);
                            String time = p.format(date);
                            statustxt.setText("Last online \n   " + time);
                        } catch (ParseException ignored) {
                        }
                    }
                }catch(JSONException ignored){
                }
                break;
            // Only shows a success alert; the body in args[1] is not inspected.
            case "sentpsnmsg":
                ShowAlert("Successful", "Your message was sent to PSN");
                break;
        }
    }

    /**
     * Stores the chosen item, then opens the in-screen web overlay. When an ad is ready it is
     * shown first in the same call, so both branches end in openVideoWeb.
     */
    public void openVideo(String type, String title, String id){
        vtype = type;
        vtitle = title;
        vid = id;
        if (mInterstitialAd.isLoaded()) {
            action = "openvideo";
            mInterstitialAd.show();
            openVideoWeb();
        }else {
            openVideoWeb();
        }

    }

    /**
     * Hides the action bar and reveals the web overlay. Cache and history are cleared on every
     * open, so each item starts with an empty back stack. JavaScript is enabled for the loaded
     * page. For 'video', vid is appended to the mobile YouTube watch address; for 'news', it is
     * loaded as a complete URL.
     */
    private void openVideoWeb(){
        getSupportActionBar().hide();
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.webviewlayout);
        WebView wv = (WebView)findViewById(R.id.openURLWebView);
        wv.setWebChromeClient(new WebChromeClient());
        wv.setWebViewClient(new WebViewClient());
        wv.clearCache(true);
        wv.clearHistory();
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if(vtype == "video"){
            wv.loadUrl("https://m.youtube.com/watch?v="+vid);

        }
        else if(vtype == "news"){
            wv.loadUrl(vid);
        }
        rl.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a popup menu for one friend from the inflated actions plus a title item holding the
     * friend's name. The listener reads the name back from the item at index 0, so the title item
     * (order 1) must sort ahead of the actions. Orders 2, 3 and 4 select the favourite toggle, the
     * private message and the PSN message.
     */
    public void openFriendsOptions(final String psnname, View v){
        registerForContextMenu(v);
        v.showContextMenu();
        final IconizedMenu popup = new IconizedMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.dash_friends_menu, popup.getMenu());
        popup.getMenu().add(1, R.id.title, 1, psnname);
        popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                final String psnname = popup.getMenu().getItem(0).getTitle().toString();
                // Flips the stored flag between 0 and 1, then re-requests online friends so the
                // 'friends' branch re-sorts the grid with the new flag.
                if(item.getOrder() == 2){
                    Integer fav = mydb.getIsFav(psnname);
                    if(fav == 1){
                        mydb.setFavorite(psnname,0);
                        Toast.makeText(DashboardActivity.this, "You removed "+ psnname + " as a favorite.", Toast.LENGTH_SHORT).show();
                        psnapi.GetOnlineFriends();
                    }
                    else
                    {
                        mydb.setFavorite(psnname,1);
                        Toast.makeText(DashboardActivity.this, "You added "+ psnname + " as a favorite. He/She will show up at the beginning of list when online. Click Set as Favorite again to remove them.", Toast.LENGTH_LONG).show();
                        psnapi.GetOnlineFriends();
                    }
                }
                else if(item.getOrder() == 3)
                {
                    // This path sends through SendPrivateMessage to the site's own message
                    // endpoint, not through PSN.
                    final EditText input = new EditText(DashboardActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                    builder.setTitle("Private Message to " + psnname).setView(input);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString();
                            SendPrivateMessage(psnname, value);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.show();
                }
                else if (item.getOrder() == 4)
                {
                    askPSNMessage(psnname);
                }
                return true;
            }
        });

        popup.show();

    }

    /**
     * Prompts for text and passes it to SendPSNMessage on Ok, even when the text is empty. Cancel
     * does nothing.
     */
    public void askPSNMessage(final String psn){
        final EditText input = new EditText(DashboardActivity.this);
        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
        builder.setTitle("Send a PSN Message to " + psn).setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                SendPSNMessage(psn, value);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    public void SendPSNMessage(String psnname, String message){
        // The group id is a tilde followed by the recipient's id and then the sender's, so
        // recipient friend1 and user me1 give "~friend1,me1".
        String msggroupid = String.format("~%s,%s", psnname, psnid);
        psnapi.sendPSNMessage(msggroupid, message);
    }

    /**
     * Posts the message to primessage.php with up to two retries and reports the outcome in an
     * alert. A toast is shown before the request starts, so the user gets feedback while it runs.
     */
    public void SendPrivateMessage(String psnname, String message) {
        Toast toast = Toast.makeText(DashboardActivity.this, "Sending Message...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.gamerlink.example");
        httpClient.setMaxRetries(2);
        String messagefix;
        // Single and double quotes get a backslash in front of them, so it's "ok" becomes it\'s
        // \"ok\". In the replacement string, the doubled backslash stands for one literal
        // backslash.
        messagefix = message.replaceAll("'", "\\\\\'");
        messagefix = messagefix.replaceAll("\"", "\\\\\"");

        ParameterMap params = httpClient.newParams()
                .add("touser", psnname)
                .add("message", messagefix)
                .add("fromimage", psnimage)
                .add("fromuser", psnid);
        httpClient.post("/bb_galronia51212/primessage.php", params, new AsyncCallback() {
            @Override
            public void onError(Exception e) {
                ShowAlert("Error", "Error sending message. Please check internet connection and try again.");
                e.printStackTrace();
            }

            @Override
            public void onComplete(HttpResponse httpResponse) {
                String out = httpResponse.getBodyAsString();
                // The reply is checked in this order, so a body containing "Error" is shown as-is
                // even if it also mentions blocking. Any reply matching none of the three phrases
                // counts as success.
                if(out.contains("Error")){
                    ShowAlert("Error", out);
                }
                else if(out.contains("blocked"))
                {
                    ShowAlert("Blocked", "You are not allowed to send a private message to this user");
                }
                else if(out.contains("must wait"))
                {
                    ShowAlert("Not Allowed", out);
                }
                else {
                    ShowAlert("Successful", "Your message was sent successfully");
                }
            }
        });
    }

    /**
     * Loading about:blank unloads the current page, which stops a playing video before the overlay
     * is hidden. The action bar is shown again at the same time.
     */
    public void closeWeb(View v){
        getSupportActionBar().show();
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.webviewlayout);
        WebView wv = (WebView)findViewById(R.id.openURLWebView);
        wv.loadUrl("about:blank");
        rl.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens, in an external app chosen by the system, the same address openVideoWeb loaded, then
     * closes the overlay.
     */
    public void openExternal(View v){
        if(vtype == "video"){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.youtube.com/watch?v="+vid));
            startActivity(browserIntent);
        }
        else if(vtype == "news"){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vid));
            startActivity(browserIntent);
        }
        closeWeb(v);
    }

    /**
     * Copies the post's fields into extras for PostActivity, along with the user's own id and
     * avatar. threadid must be a numeric string, because it is sent as an int. A missing field
     * throws JSONException, which is printed, and no screen opens.
     */
    public void GoToPost(JSONObject aPost){
        try {
            Intent intent = new Intent();
            intent.setClass(this, PostActivity.class);
            intent.putExtra("postsubject", aPost.getString("subject"));
            intent.putExtra("postmessage", aPost.getString("message"));
            intent.putExtra("postpsnid", aPost.getString("psnid"));
            intent.putExtra("postpsnimage", aPost.getString("image"));
            intent.putExtra("postid", Integer.parseInt(aPost.getString("threadid")));
            intent.putExtra("postlocked", aPost.getInt("locked"));
            intent.putExtra("posttime", aPost.getString("timestamp"));
            intent.putExtra("psnid", psnid);
            intent.putExtra("psnimage", psnimage);
            intent.putExtra("postimage", aPost.getString("postimage"));
            intent.putExtra("posttype", aPost.getString("posttype"));
            intent.putExtra("forum", aPost.getString("DB"));
            this.startActivity(intent);
        }catch(JSONException e){
            System.out.println("Exception "+e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items are matched by the text of their string form. Refresh reloads the grids and shows an
     * ad if one is ready. Any other item, including the home toggle, hides the action bar before
     * the event reaches the drawer toggle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.toString().contains("Refresh")){
            if (mInterstitialAd.isLoaded()) {
                refreshGrid();
                mInterstitialAd.show();
            }else {
                refreshGrid();
            }
        }
        else if (item.toString().contains("Change Background")){
            GoBGImage();
        }
        else {
            getSupportActionBar().hide();
        }

        // The drawer toggle decides the return value, so a home button press opens or closes the
        // drawer here.
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Maps drawer rows to screens: 1 forums, 2 friends list, 3 PSN messages, 4 and 6 the news
     * notice, 5 chat, 7 trophies, 8 settings, 9 finish. Row 0 and any other index only close the
     * drawer. Afterwards row 0 is checked again, so the dashboard row stays selected.
     */
    private void selectItem(int position) {
        mDrawerList.setItemChecked(position, true);
        switch(position){
            case 1:
                GoToForums(null);
                break;
            case 2:
                gotoFriendsList(null);
                break;
            case 3:
                GoToPSNMsg(null);
                break;
            case 4:
                GoToNews(null);
                break;
            case 5:
                GoChat(null);
                break;
            case 6:
                GoToNews(null);
                break;
            case 7:
                GoToTrophies(null);
                break;
            case 8:
                GoToSettings(null);
                break;
            case 9:
                GoBack(null);
                break;
            default:
                mDrawerLayout.closeDrawer(mDrawerList);
                break;
        }
        // reset the selected item to the first entry, then close the drawer
        mDrawerList.setItemChecked(0, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard, menu);
        return true;
    }

    /**
     * The unused View parameter gives these launchers the click-handler signature; selectItem
     * passes null.
     */
    public void GoToSettings(View v) {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        intent.putExtra("psnid", psnid);
        intent.putExtra("psnimage", psnimage);
        this.startActivity(intent);
    }

    public void GoToPSNMsg(View v) {
        Intent intent = new Intent();
        intent.setClass(this, PSNMessagesActivity.class);
        intent.putExtra("psnid", psnid);
        intent.putExtra("psnticket", ticket);
        intent.putExtra("avatarurl", psnimage);
        this.startActivity(intent);
    }

    public void GoToForums(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ForumActivity.class);
        intent.putExtra("psnid", psnid);
        intent.putExtra("psnimage", psnimage);
        intent.putExtra("bgimage", bgimage);
        this.startActivity(intent);
    }

    /**
     * Opens the per-game trophy list using the title name and npCommunicationId from a
     * trophyTitles entry. A missing key is printed, and nothing opens.
     */
    public void GoToSingleTrophy(JSONObject aTrophy) {
        try {
        Intent intent = new Intent();
        intent.setClass(this, IndivTrophiesActivity.class);
        intent.putExtra("gamename", aTrophy.getString("trophyTitleName"));
        intent.putExtra("gameid", aTrophy.getString("npCommunicationId"));
        intent.putExtra("psnid", psnid);
        this.startActivity(intent);
        }catch(JSONException e){
            System.out.println("Exception "+e);
        }
    }
    /**
     * IsYou is passed as the string "1". The avatar goes under the 'avatarurl' key, which the
     * messages and friends list launchers also use.
     */
    public void GoToTrophies(View v) {
        Intent intent = new Intent();
        intent.setClass(this, TrophiesActivity.class);
        intent.putExtra("psnid", psnid);
        intent.putExtra("avatarurl", psnimage);
        intent.putExtra("IsYou", "1");
        this.startActivity(intent);
    }

    /**
     * Request code 0 is not checked on return. onActivityResult refreshes the background for any
     * result, including a cancelled picker.
     */
    public void GoBGImage() {
        Intent intent = new Intent();
        intent.setClass(this, BackgroundImages.class);
        this.startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshbgimage();
    }

    /**
     * Unlike the other launchers, this one also forwards the ticket and all four token fields.
     */
    public void gotoFriendsList(View v) {
        Intent intent = new Intent();
        intent.setClass(this, FriendsListActivity.class);
        intent.putExtra("psnid", psnid);
        intent.putExtra("psnticket", ticket);
        intent.putExtra("avatarurl", psnimage);
        intent.putExtra("token", token);
        intent.putExtra("refreshtoken", refreshtoken);
        intent.putExtra("tokentype", tokentype);
        intent.putExtra("tokentime", tokentime);
        startActivity(intent);
    }

    /**
     * Only shows a notice. Drawer rows 4 and 6 both end here.
     */
    public void GoToNews(View v) {
        ShowAlert("Update", "This feature will be available in an upcoming update of PSN Buddies.");
    }

    public void GoChat(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ChatRoomActivity.class);
        intent.putExtra("psnid", psnid);
        intent.putExtra("psnimage", psnimage);
        intent.putExtra("bgimage", bgimage);
        this.startActivity(intent);
    }

    public void GoBack(View v) {
        finish();
    }

    /**
     * Non-cancelable dialog with a single Close button, so the back key does not dismiss it.
     * Network results and the message flows all report through it.
     */
    private void ShowAlert(String AlertTitle, String AlertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AlertTitle)
                .setMessage(AlertMessage)
                .setCancelable(false)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each call starts a new load on the shared ad. isLoaded checks elsewhere see true only once
     * that load has finished.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
