/*
 * Shows a user's list of games with trophy counts. The user id, avatar URL and an IsYou flag come
 * in as intent extras, and a progress dialog stays up while PSNAPI is asked for the titles.
 * onRequestComplete parses the JSON into trophies rows, sorts them by name and binds them to
 * TrophiesListAdapter. Tapping a game opens IndivTrophiesActivity for it, but only when the IsYou
 * extra contains "1". The image loader singleton is initialised here before the avatar is
 * displayed.
 */
package com.galronia.Trophies;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.Config;
import com.galronia.PSNAPI.PSNAPI;
import com.galronia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrophiesActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    protected PSNAPI psnapi;

    TrophiesListAdapter tlistadapter;
    protected ArrayList<trophies> trophieslist;
    int tcount=0;

    protected String psnimage;
    protected String psnid;
    /**
     * Defaults to "0", so without an IsYou extra, tapping a game does nothing.
     */
    protected String isyou="0";

    private ListView lv;

    //called when the activity is first created

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Config.context = this;

        setContentView(R.layout.activity_trophylist);

        //Images

        ImageView psnImageView = (ImageView)findViewById(R.id.psnImageView);
        TextView psnname = (TextView) findViewById(R.id.psnName);

        lv = (ListView) findViewById(R.id.trophylistview);

        //Get Extras

        Bundle bundle = getIntent().getExtras();

        if (bundle.getString("psnid")!=null)
            this.psnid=bundle.getString("psnid");

        if (bundle.getString("avatarurl")!=null)
            this.psnimage=bundle.getString("avatarurl");

        if (bundle.getString("IsYou")!=null)
            this.isyou=bundle.getString("IsYou");

        if (psnapi==null) {
            psnapi = new PSNAPI(this,psnid);
        }

        //Picture

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Universal Image Loader must be initialised before displayImage runs. Both list adapters
        // call ImageLoader.getInstance().displayImage, so they depend on this init having run
        // first.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        imageLoader.displayImage(psnimage, psnImageView);
        psnname.setText(psnid);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes trophieslist directly because this list has no header rows.
                trophies trophy = trophieslist.get(position);

                if (isyou.contains("1")) {
                    //only if the user is you
                    GoToIndivTrophies(trophy.getPSNgamename(), trophy.getPSNgameid());
                }

            }
        });

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Set the Title on the ActionBar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Trophies");

        GetTrophiesList();
    }

    //similar to onCreateOptionsMenu but for switch case options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's back button being clicked
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes the game name and id, plus this activity's psnid, as the extras IndivTrophiesActivity
     * reads. An empty name there shows an error instead of making a request.
     */
    public void GoToIndivTrophies(String gamename, String gameid){
        Intent intent = new Intent();
        intent.setClass(this, IndivTrophiesActivity.class);
        intent.putExtra("gamename",gamename);
        intent.putExtra("gameid",gameid);
        intent.putExtra("psnid",psnid);
        startActivity(intent);
    }

    //GetTrophiesList method
    private void GetTrophiesList() {
        // The dialog stays up until onRequestComplete dismisses it, either after binding the list
        // or on a JSON error.
        progressDialog = ProgressDialog.show(this, "Getting Trophies", "Please wait. This may take a few minutes...");

        psnapi.GetTrophies(100);
    }

    /**
     * Results arrive as varargs: params[0] is an action name and params[1] its payload. Only
     * "trophies" is handled, with the payload cast to JSONObject; any other action is ignored.
     * Rows are appended to the existing list, so a later call adds to the earlier rows and tcount
     * keeps growing.
     */
    public void onRequestComplete(Object... params) {
        String action = (String) params[0];
        Object data = params[1];
        System.out.println(data);

        switch(action) {
            case "trophies":
                if (trophieslist==null) {
                    trophieslist = new ArrayList<trophies>();
                }


                try{
                    JSONObject jObject = (JSONObject) data;
                    JSONArray jArray = jObject.getJSONArray("trophyTitles");
                    for (int i=0; i < jArray.length(); i++)
                    {
                        // Each title needs trophyTitleName, trophyTitleIconUrl, npCommunicationId
                        // and a fromUser object holding progress and earnedTrophies. A missing key
                        // throws and ends the loop, and the rows added so far are kept.
                        JSONObject oneObject = jArray.getJSONObject(i);

                        //Title
                        trophies trophy=new trophies();
                        trophy.setPSNgamename(oneObject.getString("trophyTitleName"));
                        trophy.setPSNgameimage(oneObject.getString("trophyTitleIconUrl"));
                        trophy.setPSNgameid(oneObject.getString("npCommunicationId"));
                        JSONObject fromUser = oneObject.getJSONObject("fromUser");
                        trophy.setPSNgameprogress(fromUser.getString("progress"));

                        //Earned Trophies
                        JSONObject earnedTrophies = fromUser.getJSONObject("earnedTrophies");
                        trophy.setPSNgameplatinum(earnedTrophies.getString("platinum"));
                        trophy.setPSNgamegold(earnedTrophies.getString("gold"));

                        trophy.setPSNgamesilver(earnedTrophies.getString("silver"));
                        trophy.setPSNgamebronze(earnedTrophies.getString("bronze"));

                        trophieslist.add(trophy);
                        tcount=tcount+1;
                    }
                }catch(JSONException e){
                    // On a parse error the dialog is dismissed here, and the code still sorts and
                    // binds whatever rows were read.
                    e.printStackTrace();
                    if (progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                }

                //Sort array

                Collections.sort(trophieslist, new Comparator<trophies>(){
                    // Orders games alphabetically by name, ignoring case, so "alpha" and "Alpha"
                    // tie and "Beta" follows them.
                    public int compare(trophies s1, trophies s2) {
                        return s1.getPSNgamename().compareToIgnoreCase(s2.getPSNgamename());
                    }
                });

                // The adapter holds this same list, so after the first call notifyDataSetChanged
                // is enough to show the added and re-sorted rows. tcount is passed only when the
                // adapter is first created.
                if (tlistadapter==null) {
                    tlistadapter = new TrophiesListAdapter(trophieslist,this,tcount);
                    lv.setAdapter(tlistadapter);
                } else {
                    tlistadapter.notifyDataSetChanged();
                }

                if (progressDialog!=null) {
                    progressDialog.dismiss();
                }

                break;
            default:
                break;
        }
    }


    /**
     * Dismisses the loading dialog before showing a non-cancelable alert with a Close button.
     */
    private void ShowAlert(String AlertTitle, String AlertMessage) {
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
    }

}
