/*
 * Lists the user's one-to-one message conversations and opens a chosen one in PSNMsgReadActivity.
 * onCreate reads the user's id and avatar from the intent extras and the stored token data. It
 * then either asks signin to refresh the OAuth token, after which onTaskCompleted fetches on
 * "RefreshComplete", or calls GetPSNMessages at once. GetPSNMessages turns the message-group
 * response into psnmsgs rows, binds them to the list and requests the first partner's avatar. Each
 * avatar response, success or failure, calls onTaskCompleted with "nextavatar", which requests the
 * next row still lacking one, so profiles are fetched one after another.
 */
package com.galronia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.galronia.PSNAPI.SignInAPI;
import com.securepreferences.SecurePreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.pretty.time.PrettyTime;
import org.ocpsoft.pretty.time.TimeUnit;
import org.ocpsoft.pretty.time.units.JustNow;

/**
 * Acts as its own OnTaskCompleted listener: signin is constructed with this activity, and the
 * avatar handlers call back through Completelistener.
 */
public class PSNMessagesActivity extends AppCompatActivity implements OnTaskCompleted {

    PSNMSGListAdapter psnmsgladapter;
    /**
     * Rows shown by the list adapter, in response order; it stays null until the first
     * conversation is kept, and an index in it is the list position passed to GoToPSNMSGREAD.
     */
    protected ArrayList<psnmsgs> psnmsgsarray;
    protected String PREFS = "PS3BuddiesPrefs";

    private ListView lv;
    private ProgressDialog progressDialog;
    protected String error;

    /**
     * Ticket, user id and the user's own avatar URL come from the launching intent; psnid fills
     * the request URL and picks the partner out of each group, and psnimage is passed on to the
     * reading screen.
     */
    protected String psnticket;
    protected String psnid;
    protected String psnimage;

    /**
     * Read from SecurePreferences in onCreate; tokentime is the save time in milliseconds, used
     * for the age check there, while requests take their Authorization value from signin.
     */
    protected String token;
    protected String refreshtoken;
    protected String tokentype;
    long tokentime;

    SignInAPI signin = new SignInAPI(this);

    /**
     * Set to this activity in onCreate, so the anonymous HTTP handlers in GetAvatars can re-enter
     * onTaskCompleted.
     */
    private OnTaskCompleted Completelistener;

    @Override
    public void onTaskCompleted(String type) {
        // After a token refresh, SetValuesForRefresh is called again before the fetch, because the
        // Authorization header in GetPSNMessages is built from signin.tokentype and signin.token.
        if(type == "RefreshComplete"){
            signin.SetValuesForRefresh(this);
            GetPSNMessages();
        }

        // Scans from the top and requests only the first qualifying row, then returns; the next
        // request starts when that response calls back here, so loop-driven profile requests run
        // one at a time, and the chain ends when no row qualifies.
        if(type == "nextavatar"){
            // Fetch the next avatar that has not been requested yet
            for(int b = 0; b < psnmsgsarray.size(); b++){
                psnmsgs psnmsg = psnmsgsarray.get(b);
                if(psnmsg.getSenderAvatar() == "" && psnmsg.getRetrieve() == 0 ){
                    GetAvatars(psnmsg.getMember());
                    // Marking the row before returning keeps the next scan from picking it again
                    // even if its avatar never arrives, so a failing profile cannot keep the chain
                    // looping.
                    psnmsg.setRetrieve(1);
                    return;
                }
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psnmessages);
        lv = (ListView) findViewById(R.id.psnmsglv);

        Completelistener = this;

        Bundle bundle = getIntent().getExtras();
        if(bundle.getString("psnid") != null) {
            psnid = bundle.getString("psnid");
        }
        if(bundle.getString("avatarurl") != null) {
            try{
                psnimage = bundle.getString("avatarurl");
            }catch (NullPointerException e){}
        }
        if(bundle.getString("psnticket") != null) {
            psnticket = bundle.getString("psnticket");
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                GoToPSNMSGREAD(position);
            }
        });

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        final SharedPreferences pref = new SecurePreferences(this);
        token = pref.getString("token", null);
        refreshtoken = pref.getString("refreshtoken", null);
        tokentype = pref.getString("tokentype", null);
        tokentime = pref.getLong("tokentime", 0);

        getSupportActionBar().setHomeButtonEnabled(true); // Enable navigate buttons
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("PSN Messages");

        Date date = new Date();
        long t = date.getTime();
        // Age of the stored token in seconds. For example, a token saved 3,600,000 ms ago gives
        // 3600, above 3500, so it is refreshed first; when no tokentime is stored the default 0
        // makes the age the whole epoch time, which forces a refresh.
        long diffSeconds = (t - tokentime) / 1000;

        // Refresh the OAuth token when it is close to expiring
        if (diffSeconds > 3500) {
            // Both branches call SetValuesForRefresh; on this one the list is fetched later, from
            // onTaskCompleted.
            signin.SetValuesForRefresh(this);
            signin.RefreshOAuth(this);
        } else {
            signin.SetValuesForRefresh(this);
            GetPSNMessages();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void GetPSNMessages(){
        // The dialog is dismissed in both the success and failure handlers, including after a
        // parse error.
        progressDialog = ProgressDialog.show(this, "Retrieving PSN Messages", "Please wait...");

        // Passing false keeps SSL certificate checks on. Ports 80 and 443 are used for http and
        // https.
        final AsyncHttpClient client = new AsyncHttpClient(false,80,443);

        final PersistentCookieStore myCookieStore = new PersistentCookieStore(this);

        client.setCookieStore(myCookieStore);

        // In String.format, %% produces a single %, so the query carries the percent-encoded
        // separators of the fields list while %s takes the user's psnid.
        String url = String.format("https://us-gmsg.np.community.playstation.net/groupMessaging/v1/users/%s/messageGroups?fields=%%40default%%2CmessageGroupId%%2CmessageGroupDetail%%2CtotalUnseenMessages%%2CtotalMessages%%2ClatestMessage&npLanguage=en", psnid);

        // The same eleven headers are built in GetAvatars; Authorization joins signin.tokentype
        // and signin.token with one space.
        Header[] headers = new Header[11];
        headers[0] = new BasicHeader("Accept", "*/*");
        headers[1] = new BasicHeader("Connection", "keep-alive");
        headers[2] = new BasicHeader("Cache-Control", "no-cache");
        headers[3] = new BasicHeader("User-Agent", signin.authuseragent);
        headers[4] = new BasicHeader("Accept-Encoding", "gzip, deflate");
        headers[5] = new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW");
        headers[6] = new BasicHeader("Proxy-Connection", "keep-alive");
        headers[7] = new BasicHeader("Authorization", signin.tokentype + " " + signin.token);
        headers[8] = new BasicHeader("Content-Type", "application/json; charset=utf-8");
        headers[9] = new BasicHeader("Origin", "http://psapp.dl.playstation.net");
        headers[10] = new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html");

        client.get(PSNMessagesActivity.this, url, headers, null, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        // i lives outside the loop because it is passed to the adapter
                        // constructor: after a full pass it equals the number of groups in the
                        // response, not the number kept, so 5 groups of which 2 are group chats
                        // give 3 rows but i = 5; after an exception it holds the index that
                        // failed.
                        int i = 0;
                        psnmsgs psnmsg;
                        try {
                            JSONObject jObject = new JSONObject(response);
                            JSONArray jArray = jObject.getJSONArray("messageGroups");
                            for (i = 0; i < jArray.length(); i++) {
                                JSONObject oneObject = jArray.getJSONObject(i);
                                JSONObject msgdetails = oneObject.getJSONObject("messageGroupDetail");

                                String totalmembers = msgdetails.getString("totalMembers");
                                // A conversation with 2 members, the user and one partner, is
                                // kept, while 3 or more is skipped; the partner lookup below reads
                                // only indexes 0 and 1.
                                int membercount = Integer.parseInt(totalmembers);

                                // Only one-to-one conversations are listed
                                if(membercount < 3) {
                                    // Created lazily, so it stays null when no group qualifies;
                                    // the check further down tests for null before starting avatar
                                    // fetches.
                                    if (psnmsgsarray == null) {
                                        psnmsgsarray = new ArrayList<psnmsgs>();
                                    }
                                    psnmsg = new psnmsgs();

                                    JSONObject lastmsg = oneObject.getJSONObject("latestMessage");

                                    psnmsg.setTotalMessages(oneObject.getString("totalMessages"));

                                    // A group whose latest message has no subject gets an empty
                                    // string rather than ending the whole parse.
                                    try {
                                        psnmsg.setSubject(lastmsg.getString("messageSubject"));
                                    } catch (JSONException e) {
                                        psnmsg.setSubject("");
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }


                                    // Dropping the JustNow unit makes PrettyTime describe even
                                    // very recent messages with the remaining units.
                                    PrettyTime p = new PrettyTime();
                                    List<TimeUnit> units = new ArrayList<org.ocpsoft.pretty.time.TimeUnit>();

                                    for (org.ocpsoft.pretty.time.TimeUnit t:p.getUnits()) {
                                        if (!(t instanceof JustNow)) {
                                            units.add(t);
                                        }
                                    }

                                    String stamp = lastmsg.getString("receivedDate");
                                    p.setUnits(units);

                                    // The 'T' and 'Z' are matched as literal characters, so the
                                    // zone is set explicitly; without it the stamp would be read
                                    // in the device's zone and the relative time shifted by that
                                    // offset. A stamp in any other shape throws ParseException.
                                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                                    Date date = sdf.parse(stamp);
                                    String time = p.format(date);

                                    psnmsg.setSender(lastmsg.getString("senderOnlineId"));
                                    psnmsg.setReceivedDate(time);
                                    psnmsg.setMessageUid(lastmsg.getString("messageUid"));
                                    psnmsg.setBody(lastmsg.getString("body"));
                                    psnmsg.setMessageGroup(oneObject.getString("messageGroupId"));

                                        JSONArray onlineids = msgdetails.getJSONArray("members");
                                        // Of the two members, the one whose onlineId is not the
                                        // user's psnid is taken as the partner.
                                        if (onlineids.getJSONObject(0).getString("onlineId").equals(psnid)) {
                                            // If members holds only one entry and it is the user,
                                            // index 1 throws JSONException, which ends the loop
                                            // like any other parse error.
                                            psnmsg.setMember(onlineids.getJSONObject(1).getString("onlineId"));
                                        } else {
                                            psnmsg.setMember(onlineids.getJSONObject(0).getString("onlineId"));
                                        }

                                    psnmsgsarray.add(psnmsg);
                                }
                            }

                        } catch (JSONException e) {
                            // Any JSON or date error stops the loop at the current group; rows
                            // added before it stay in the list and are still shown below.
                            e.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (ParseException e) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }

                        // The adapter is created once per activity; later responses only notify
                        // it, and it receives the counter i described above.
                        if (psnmsgladapter == null) {
                            psnmsgladapter = new PSNMSGListAdapter(psnmsgsarray, PSNMessagesActivity.this, i);
                            lv.setAdapter(psnmsgladapter);
                        } else {
                            (psnmsgladapter).notifyDataSetChanged();
                        }

                        // Starts the avatar chain with the first row; each response then advances
                        // it through onTaskCompleted.
                        if (psnmsgsarray != null && !psnmsgsarray.isEmpty()) {
                            psnmsg = psnmsgsarray.get(0);

                            GetAvatars(psnmsg.getMember());
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        return;
                    }

                    @Override
                    public void onFailure(Throwable e, String errorResponse) {
                        // On failure the list is left as it was; only the error body is logged and
                        // the dialog closed.
                        System.out.println("Failed getting messages: " + errorResponse);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
        );
    }

    /**
     * Fetches the profile of psnname and copies its avatar URL to that partner's rows, then
     * advances the avatar chain whether or not the request succeeded.
     */
    public void GetAvatars(String psnname){
        final AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        final PersistentCookieStore myCookieStore = new PersistentCookieStore(this);

        client.setCookieStore(myCookieStore);
        Header[] headers = new Header[11];
        headers[0] = new BasicHeader("Accept", "*/*");
        headers[1] = new BasicHeader("Connection", "keep-alive");
        headers[2] = new BasicHeader("Cache-Control", "no-cache");
        headers[3] = new BasicHeader("User-Agent", signin.authuseragent);
        headers[4] = new BasicHeader("Accept-Encoding", "gzip, deflate");
        headers[5] = new BasicHeader("Accept-Language", "en,ja,en,en-GB,fr,es,es-MX,de,it,nl,pt,pt-BR,ru,pl,fi,da,no,sv,tr,ko,zh-CN,zh-TW");
        headers[6] = new BasicHeader("Proxy-Connection", "keep-alive");
        headers[7] = new BasicHeader("Authorization", signin.tokentype + " " + signin.token);
        headers[8] = new BasicHeader("Content-Type", "application/json; charset=utf-8");
        headers[9] = new BasicHeader("Origin", "http://psapp.dl.playstation.net");
        headers[10] = new BasicHeader("Referer", "http://psapp.dl.playstation.net/psapp/6228351b09c436f44f1c53955c0a51ca/index.html");

        // Requests only onlineId, avatarUrl and personalDetail; as in GetPSNMessages, %% yields
        // the literal percent of each encoded comma.
        String url = String.format("https://us-prof.np.community.playstation.net/userProfile/v1/users/%s/profile?fields=onlineId%%2CavatarUrl%%2CpersonalDetail", psnname);
        client.get(PSNMessagesActivity.this, url, headers, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                psnmsgs psnmsg;
                try{
                    JSONObject jObject = new JSONObject(response);

                        for (int b = 0; b < psnmsgsarray.size(); b++) {
                            psnmsg = psnmsgsarray.get(b);
                            // Matches on the onlineId in the response rather than psnname and sets
                            // every row with that partner, so repeated partners share one request.
                            if(psnmsg.getMember().equals(jObject.getString("onlineId"))){
                                psnmsg.setSenderAvatar(jObject.getString("avatarUrl"));
                            }
                        }

                }catch (JSONException e){
                    e.printStackTrace();
                }
                // psnmsgladapter is already set here because GetAvatars is first called only after
                // GetPSNMessages has bound it.
                psnmsgladapter.notifyDataSetChanged();
                Completelistener.onTaskCompleted("nextavatar");
                return;
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // A failed profile does not stop the remaining avatars either.
                Completelistener.onTaskCompleted("nextavatar");
            }
        });
    }



    /**
     * The extra keys here must match those read in PSNMsgReadActivity.onCreate: msggroupid, psnid,
     * psnimage, member and avatar.
     */
    public void GoToPSNMSGREAD(int position) {
        psnmsgs psnmsg = psnmsgsarray.get(position);
        Intent intent=new Intent();
        intent.setClass(this,PSNMsgReadActivity.class);
        intent.putExtra("msggroupid", psnmsg.getMessageGroup());
        intent.putExtra("psnid", psnid);
        intent.putExtra("psnimage", psnimage);
        intent.putExtra("member", psnmsg.getMember());
        intent.putExtra("avatar", psnmsg.getSenderAvatar());
        startActivity(intent);
    }
}
