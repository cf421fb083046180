/*
 * Shows another user's profile page: the name and avatar from the intent extras, board statistics
 * from an XML POST, then that user's game trophy list from a JSON endpoint, sorted by title into a
 * ListView. Requests run in a chain: onCreate reads the extras and stored sign-in values and calls
 * GetUserInfo, whose completion callback fills the statistic views and only then calls
 * GetTrophies. A network error on the first request therefore shows an alert and loads no
 * trophies. GetSecrets sends a friend request through SignInAPI, refreshing the stored token first
 * when it is old, and onTaskCompleted acts on the result types passed back to this activity. Every
 * message is shown through ShowAlert.
 */
package com.galronia.Trophies;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.Config;
import com.galronia.OnTaskCompleted;
import com.galronia.PSNAPI.SignInAPI;
import com.galronia.R;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPageActivity extends AppCompatActivity implements OnTaskCompleted {


    Context context;
    private ListView lv;
    private ProgressDialog progressDialog;
    TrophiesListAdapter tlistadapter;
    /**
     * Created on the first successful trophy response and handed to the adapter by reference, so
     * later responses append to the same list the adapter shows.
     */
    protected ArrayList<trophies> trophieslist;
    /**
     * Counts entries added over all trophy responses and is never reset; the adapter receives its
     * value only when the adapter is first built.
     */
    int tcount=0;
    protected String userpsnid, userpsnimage;
    /**
     * Sign-in values loaded from SecurePreferences in onCreate; psnid is the signed-in user, while
     * userpsnid is the user whose page is shown.
     */
    protected String psnid, psnticket, token, refreshtoken, tokentype;
    protected String PREFS = "PS3BuddiesPrefs";
    /**
     * This activity, which implements OnTaskCompleted, is passed to each SignInAPI call made
     * below.
     */
    SignInAPI signin = new SignInAPI(UserPageActivity.this);
    /**
     * Milliseconds since the epoch when the token was saved; it is 0 when nothing was stored.
     */
    long tokentime;

    @Override
    public void onTaskCompleted(String type) {
        // The two friend-request outcomes raise an alert; a refresh result sends the request with
        // the renewed token, and any other type is ignored here.
        if (type != "RefreshComplete"){
            if(type == "FriendRequestSent"){
                ShowAlert("Friend request", "Friend request has been sent.");
            }else if(type == "FriendRequestFailed"){
                ShowAlert("Friend request", "Friend request fail. Either one was already sent, you cannot send one to this PSN name, or an error occured.");
            }
        }else{
            signin.SendFriendRequest(userpsnid, psnid, UserPageActivity.this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this activity as the shared Config.context before the layout or any request is
        // set up.
        Config.context=UserPageActivity.this;
        setContentView(R.layout.activity_userpage);
        lv=(ListView)findViewById(R.id.usertrophieslv);
        Bundle bundle = getIntent().getExtras();

        // A missing extra leaves the field null, so the name view and avatar load are given null.
        if (bundle.getString("userpsnimage") !=null){
            userpsnimage=bundle.getString("userpsnimage");
        }
        if (bundle.getString("userpsnid") !=null){
            userpsnid=bundle.getString("userpsnid");
        }
        // Missing keys give null strings and a tokentime of 0, and a 0 time makes GetSecrets
        // refresh before sending.
        SharedPreferences pref = new SecurePreferences(UserPageActivity.this);
        token=pref.getString("token", null);
        refreshtoken=pref.getString("refreshtoken", null);
        tokentype=pref.getString("tokentype", null);
        tokentime=pref.getLong("tokentime", 0);
        psnid=pref.getString("psnid", null);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                trophies selTro=trophieslist.get(position);
            }
        });

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("User Page");
        // Starts the request chain; the trophy request is issued from this call's completion
        // callback.
        GetUserInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing returns to whichever activity opened this page rather than to a
                // declared parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void GetUserInfo(){
        final TextView user = (TextView) findViewById(R.id.username);
        user.setText(userpsnid);
        final ImageView avatar = (ImageView) findViewById(R.id.useravatar);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .build();
        imageLoader.displayImage(userpsnimage, avatar, options);


        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.buddyboard.example");
        ParameterMap params = httpClient.newParams()
                .add("psnid", userpsnid);
        // A 20000 ms connection timeout; when it expires onError runs.
        httpClient.setConnectionTimeout(20000);
        httpClient.post("/bb_galronia51212/aboutuser.php", params ,new AsyncCallback() {
            @Override
            public void onError(Exception e) {
                // On this path GetTrophies is never called, so neither the statistics nor the
                // trophy list appear.
                if (progressDialog != null) progressDialog.dismiss();
                ShowAlert("Error", "Error sending message. Please check internet connection and try again.");
                e.printStackTrace();
            }
            @Override
            public void onComplete(HttpResponse httpResponse) {
                System.out.println("HERE :"+httpResponse.getBodyAsString());
                TextView userlast = (TextView) findViewById(R.id.lastonline);
                TextView userthread = (TextView) findViewById(R.id.threadcount);
                TextView userreply = (TextView) findViewById(R.id.replycount);
                TextView useraboutme = (TextView) findViewById(R.id.useraboutme);
                TextView pageviews = (TextView) findViewById(R.id.pageviews);
                byte[] xmldata = httpResponse.getBody();

                VTDGen vg;
                VTDNav vn;
                try {
                    vg = new VTDGen();
                vg.setDoc(xmldata);
                // Namespace-aware parsing of the raw body bytes; malformed XML raises one of the
                // exceptions caught below.
                vg.parse(true);
                vn = vg.getNav();
                AutoPilot ap = new AutoPilot();
                AutoPilot ap1 = new AutoPilot();
                ap.bind(vn);
                ap.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");

                // Matches entry elements at any depth; each successful evalXPath moves the shared
                // navigator's cursor onto the next match.
                ap.selectXPath("//entry");
                while (ap.evalXPath() != -1) {
                    // ap1 is rebound on each pass so its relative paths such as lastonline resolve
                    // from the entry under the cursor. With several entries each pass overwrites
                    // the same views, so the last entry's values stay; with none the views keep
                    // their layout text.
                    ap1.bind(vn);
                    ap1.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");

                    ap1.selectXPath("lastonline");

                    userlast.setText("Last Online: " + ap1.evalXPathToString());
                    ap1.selectXPath("threadcount");
                    userthread.setText("Threads Created: " + ap1.evalXPathToString());
                    ap1.selectXPath("replycount");
                    userreply.setText("Replies made: " + ap1.evalXPathToString());
                    ap1.selectXPath("pageviews");
                    pageviews.setText("Page views: " + ap1.evalXPathToString());
                    ap1.selectXPath("aboutme");
                    useraboutme.setText(ap1.evalXPathToString());

                }
                    // Clears ap's evaluation state once the loop has run out of matches.
                    ap.resetXPath();
                } catch (EncodingException e) {
                    if (progressDialog != null) progressDialog.dismiss();
                    ShowAlert("Error", "Error Geting Trophies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (EOFException e) {
                    if (progressDialog != null) progressDialog.dismiss();
                    ShowAlert("Error", "Error Geting Trophies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (EntityException e) {
                    if (progressDialog != null) progressDialog.dismiss();
                    ShowAlert("Error", "Error Geting Trophies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (ParseException e) {
                    if (progressDialog != null) progressDialog.dismiss();
                    ShowAlert("Error", "Error Geting Trophies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (XPathEvalException e) {
                    if (progressDialog != null) progressDialog.dismiss();
                    ShowAlert("Error", "Error Geting Trophies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (NavException e) {
                    if (progressDialog != null) progressDialog.dismiss();
                    ShowAlert("Error", "Error Geting Trophies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (XPathParseException e) {
                    if (progressDialog != null) progressDialog.dismiss();
                    ShowAlert("Error", "Error Geting Trophies. Please check internet connection and try again.");
                    e.printStackTrace();
                }
                // Reached after a full parse or any caught parse exception.
                GetTrophies();
            }
        });
    }



    public void GetTrophies(){
        final ProgressBar pb = (ProgressBar) findViewById(R.id.userprogressbar);
        final TextView tv = (TextView) findViewById(R.id.gettrophies);
        // The progress bar and its label stay visible until onSuccess hides them.
        pb.setVisibility(View.VISIBLE);
        tv.setVisibility(View.VISIBLE);

        // false leaves the library's NoHttpResponse workaround off; 80 and 443 are the plain HTTP
        // and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        String url = "https://secure.us.playstation.com/playstation/psn/public/trophies/?onlineId="+userpsnid;
        // Browser-style AJAX headers asking for a JSON reply.
        client.addHeader("Accept-Encoding", "gzip, deflate");
        client.addHeader("Accept-Language", "en-US,en;q=0.5");
        client.addHeader("X-Requested-With", "XMLHttpRequest");
        client.addHeader("Accept","application/json, text/javascript, */*; q=0.01");
        client.get(url,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if(trophieslist==null) {
                    trophieslist =new ArrayList<trophies>();
                }
                try {
                    JSONObject jObject = new JSONObject(response);
                    // Each list element needs title, imgUrl and progress plus a nested trophies
                    // object with platinum, gold, silver and bronze; any missing key throws
                    // JSONException.
                    JSONArray jArray = jObject.getJSONArray("list");
                    for (int i=0; i < jArray.length(); i++)
                    {
                        JSONObject oneObject = jArray.getJSONObject(i);
                        trophies trophy =new trophies();
                        trophy.setPSNgamename(oneObject.getString("title"));
                        trophy.setPSNgameimage("http:"+oneObject.getString("imgUrl"));
                        trophy.setPSNgameprogress(oneObject.getString("progress"));
                        JSONObject newJSON = oneObject.getJSONObject("trophies");
                        trophy.setPSNgameplatinum(newJSON.getString("platinum"));
                        trophy.setPSNgamegold(newJSON.getString("gold"));
                        trophy.setPSNgamesilver(newJSON.getString("silver"));
                        trophy.setPSNgamebronze(newJSON.getString("bronze"));
                        trophieslist.add(trophy);
                        tcount++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ShowAlert("Error", "Cannot get all trophies. Please try again.");
                }Collections.sort(trophieslist, new Comparator<trophies>() {
                    @Override
                    public int compare(trophies s1, trophies s2) {
                        return s1.getPSNgamename().compareToIgnoreCase(s2.getPSNgamename());
                    }
                });
                // The adapter is built once; later responses only notify it, because it already
                // holds this list.
                if(tlistadapter==null){
                    tlistadapter=new TrophiesListAdapter(trophieslist, UserPageActivity.this, tcount);
                    lv.setAdapter(tlistadapter);
                }else{
                    tlistadapter.notifyDataSetChanged();
                }
                final ProgressBar pb = (ProgressBar) findViewById(R.id.userprogressbar);
                final TextView tv = (TextView) findViewById(R.id.gettrophies);
                pb.setVisibility(View.INVISIBLE);
                tv.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Response failed :(
                ShowAlert("Error Signing In", "Failed getting trophies");
            }
        });
    }

    /**
     * Token age in seconds. Over 3500 (just under an hour) it refreshes instead of sending, e.g. a
     * token saved 4000 s ago refreshes and one saved 3000 s ago sends. The request is sent once the
     * refresh is complete.
     */
    public void GetSecrets(View v) {
        java.util.Date now= new java.util.Date();
        // Token age in whole seconds; with tokentime 0 it equals the current epoch time in
        // seconds, far past the limit.
        long diffSeconds=((now.getTime() - tokentime)/1000);
        if(diffSeconds>3500) {
            // Prepares SignInAPI's refresh values before RefreshOAuth is called; the request is
            // sent from onTaskCompleted when RefreshComplete arrives.
            signin.SetValuesForRefresh(UserPageActivity.this);
            signin.RefreshOAuth(UserPageActivity.this);
        } else{
            signin.SendFriendRequest(userpsnid, psnid, UserPageActivity.this);        }
    }

    /**
     * Opens the per-game trophy page for the viewed user, passing userpsnid rather than the
     * signed-in psnid along with the game name.
     */
    public void GoToIndivTrophies(String gamename){
        Intent i = new Intent();
        i.setClass(UserPageActivity.this, IndivTrophiesActivity.class);
        i.putExtra("gamename", gamename);
        i.putExtra("psnid", userpsnid);
        startActivity(i);
    }

    private void ShowAlert(String AlertTitle, String AlertMessage){
        try{
            // Closes any progress dialog first so the alert is not left beneath it.
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(UserPageActivity.this);
            builder.setTitle(AlertTitle)
                    .setMessage(AlertMessage)
                    .setCancelable(false)
                    .setNegativeButton("Close",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }catch (Exception e){

        }
    }
}
