/*
 * Shows the messages of one conversation and sends replies to it. onCreate reads the group id,
 * user id, user avatar, partner and partner avatar from the intent extras and opens a progress
 * dialog. It then either refreshes the OAuth token or asks signin for the group's messages. Every
 * result arrives through onTaskCompleted: "RefreshComplete" starts the group fetch, "Sent" shows
 * an alert and reloads, and any other string is treated as the group's JSON and handed to
 * ParsePSNMsgs, which fills PSNMsgGroupArray and the list adapter. RefreshMessages empties the
 * list and drops the adapter before repeating the token check and fetch.
 */
package com.galronia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galronia.PSNAPI.SignInAPI;
import com.securepreferences.SecurePreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.pretty.time.PrettyTime;
import org.ocpsoft.pretty.time.TimeUnit;
import org.ocpsoft.pretty.time.units.JustNow;

public class PSNMsgReadActivity extends AppCompatActivity implements OnTaskCompleted {

    private ListView lvpsnmsggroup;
    /**
     * These empty strings stand for any extra missing from the launching intent.
     */
    private String msggroupid = "";
    private String psnid = "";
    private String psnimage = "";
    private String member = "";
    private String avatar = "";
    PSNMsgReadListAdapter psnmsgladapter;
    protected String PREFS = "PS3BuddiesPrefs";

    /**
     * Filled by ParsePSNMsgs in response order and emptied by RefreshMessages; the adapter is
     * built on this same list.
     */
    protected ArrayList<PSNMsgGroup> PSNMsgGroupArray = new ArrayList<PSNMsgGroup>();
    private ProgressDialog progressDialog;


    protected Long tokentime;
    SignInAPI signin = new SignInAPI(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psnmsgread);

        lvpsnmsggroup = (ListView) findViewById(R.id.psnmsgView);


        Bundle bundle = getIntent().getExtras();
        if(bundle.getString("msggroupid") != null) {
            msggroupid = bundle.getString("msggroupid");
        }
        if(bundle.getString("psnid") != null) {
            psnid = bundle.getString("psnid");
        }
        if(bundle.getString("psnimage") != null) {
            psnimage = bundle.getString("psnimage");
        }
        if(bundle.getString("member") != null) {
            member = bundle.getString("member");
        }
        if(bundle.getString("avatar") != null) {
            avatar = bundle.getString("avatar");
        }


        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        SharedPreferences pref = new SecurePreferences(this);

        tokentime = pref.getLong("tokentime",0);

        Date date = new Date();
        long now =  date.getTime();

        // Same age check as the message list: above 3500 seconds, for example 3600, the token is
        // refreshed and the messages are fetched from onTaskCompleted on "RefreshComplete".
        long diffSeconds = (now - tokentime) / 1000;

        // Shown before either branch and closed at the end of ParsePSNMsgs, so it stays up across
        // a token refresh too.
        progressDialog = ProgressDialog.show(this, "Retrieving PSN Messages", "Please wait...");

        // Refresh the OAuth token when it is close to expiring
        if(diffSeconds > 3500){
            System.out.println("Token expired. " + diffSeconds);
            signin.SetValuesForRefresh(this);
            signin.RefreshOAuth(this);
        }else {
            signin.SetValuesForRefresh(this);
            signin.GetPSNGroupMsg(msggroupid);
        }

        getSupportActionBar().setHomeButtonEnabled(true); // Enable navigate buttons
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The partner's online id becomes the screen title.
        getSupportActionBar().setTitle(member);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Refresh item is recognised by its title text rather than its id, and its click still
        // falls through to the default handling.
        if(item.toString().contains("Refresh")){
            RefreshMessages();
            result = super.onOptionsItemSelected(item);
        }else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Respond to the action bar's Up/Home button
                    finish();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.psnmsgread_nav_menu, menu);
        return true;
    }


    @Override
    public void onTaskCompleted(String type) {

        if(type=="RefreshComplete"){
            signin.SetValuesForRefresh(this);
            signin.GetPSNGroupMsg(msggroupid);
        }else if(type == "Sent"){
            ShowAlert("Sent", "Message was sent to PSN. It may take a few minutes to show up. Please refresh.");
            RefreshMessages();
        }else{
            // Any other value is the JSON response of the message group
            ParsePSNMsgs(type);
        }
    }

    /**
     * Appends one PSNMsgGroup per element of "messages" and formats each receivedDate as relative
     * time; i ends as the number of messages read, or as the failing index after an error, and is
     * passed to a newly built adapter.
     */
    private void ParsePSNMsgs(String json){
        JSONArray jArray = null;
        PSNMsgGroup psnmsggroup;
        int i = 0;
        try {
            JSONObject jObject = new JSONObject(json);
            jArray = jObject.getJSONArray("messages");
            for (i = 0; i < jArray.length(); i++) {
                if (PSNMsgGroupArray == null) {
                    PSNMsgGroupArray = new ArrayList<PSNMsgGroup>();
                }

                psnmsggroup = new PSNMsgGroup();
                JSONObject oneObject = jArray.getJSONObject(i);

                psnmsggroup.setSender(oneObject.getString("senderOnlineId"));

                psnmsggroup.setMsgbody(oneObject.getString("body"));

                // A message without a subject gets an empty one instead of ending the parse.
                try {
                    psnmsggroup.setMsgsubject(oneObject.getString("messageSubject"));
                }catch (JSONException e){
                    psnmsggroup.setMsgsubject("");
                }

                // As in the conversation list, JustNow is removed and the stamp is parsed as GMT
                // with a literal 'T' and 'Z', so relative times match that screen.
                PrettyTime p = new PrettyTime();
                List<TimeUnit> units = new ArrayList<org.ocpsoft.pretty.time.TimeUnit>();

                for (org.ocpsoft.pretty.time.TimeUnit t:p.getUnits()) {
                    if (!(t instanceof JustNow)) {
                        units.add(t);
                    }
                }

                String stamp = oneObject.getString("receivedDate");
                p.setUnits(units);

                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                Date date = sdf.parse(stamp);
                String time = p.format(date);

                psnmsggroup.setReceivedDate(time);

                PSNMsgGroupArray.add(psnmsggroup);

            }
        }catch(JSONException e){
            // The first bad message or stamp ends the loop; messages parsed before it are still
            // shown.
            e.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (ParseException e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        // A new adapter is built on the first parse and after each RefreshMessages, which nulls
        // it; otherwise the existing one is only notified.
        if (psnmsgladapter == null) {
            psnmsgladapter = new PSNMsgReadListAdapter(PSNMsgGroupArray, PSNMsgReadActivity.this, i, psnid, avatar, psnimage);
            lvpsnmsggroup.setAdapter(psnmsgladapter);
        } else {
            (psnmsgladapter).notifyDataSetChanged();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the text from msgText to this group through signin, then empties the field and hides
     * the keyboard.
     */
    public void SendPSNMessage(View v){
        EditText inputmsg = (EditText) findViewById(R.id.msgText);
        signin.sendPSNMessage(msggroupid,inputmsg.getText().toString());
        inputmsg.setText("");

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputmsg.getWindowToken(), 0);
    }

    public void RefreshMessages(){
        progressDialog = ProgressDialog.show(this, "Refreshing PSN Messages", "Please wait...");
        try{
            // Clearing the list and dropping the adapter makes the next ParsePSNMsgs build a fresh
            // adapter over only the new messages instead of appending duplicates.
            PSNMsgGroupArray.clear();

            psnmsgladapter = null;

            SharedPreferences pref = new SecurePreferences(this);

            tokentime = pref.getLong("tokentime",0);

            Date date = new Date();
            long now =  date.getTime();

            long diffSeconds = (now - tokentime) / 1000;

            if (diffSeconds > 3500) {
                signin.SetValuesForRefresh(this);
                signin.RefreshOAuth(this);
            } else {
                signin.SetValuesForRefresh(this);
                signin.GetPSNGroupMsg(msggroupid);
            }
        }catch(NullPointerException e){
            // Any NullPointerException during the refresh ends it with this alert.
            ShowAlert("Refresh", "Cannot refresh. Please go back to message list and try again.");
        }
    }

    /**
     * Shows a dialog that the back key cannot dismiss; its only button, Close, cancels it.
     */
    private void ShowAlert(String AlertTitle, String AlertMessage){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AlertTitle)
                .setMessage(AlertMessage)
                .setCancelable(false)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
