/*
 * Shows one game's trophies. The game id, game name and user id arrive as intent extras, and
 * PSNAPI is asked for that game's trophies. onRequestComplete turns the returned JSON into atrophy
 * rows and sorts them so earned trophies come first, newest first, with each date group ordered
 * from platinum to bronze. It then inserts two header rows around the earned block and hands the
 * list to IndivTrophiesListAdapter. The counters have, need and tcount are filled while parsing
 * and give the adapter its header counts and view type count.
 */
package com.galronia.Trophies;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galronia.Config;
import com.galronia.PSNAPI.PSNAPI;
import com.galronia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndivTrophiesActivity  extends AppCompatActivity {
    protected PSNAPI psnapi;
    private ProgressDialog progressDialog;
    /**
     * Filled by onRequestComplete: tcount counts every parsed trophy, have counts the earned ones
     * and need counts the rest. have also decides where the second header goes.
     */
    int tcount=0;
    int have=0;
    int need=0;

    IndivTrophiesListAdapter tlistadapter;
    protected ArrayList<atrophy> trophylist;
    private ListView lv;
    String psnid;
    /**
     * Index into trophylist of the row whose context menu is open. It is read again when a menu
     * item is chosen.
     */
    int lastPosition = 0;
    String gamename="";
    String gameid="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Config.context = this;

        setContentView(R.layout.activity_indivtrophies);

        lv = (ListView) findViewById(R.id.tlistview);
        this.registerForContextMenu(lv);

        //Get Extras

        Bundle bundle = getIntent().getExtras();

        // Each extra is copied only when present, so a missing gamename keeps the empty default
        // and leads to the error alert below.
        if (bundle.getString("gamename")!=null)
            this.gamename=bundle.getString("gamename");

        if (bundle.getString("psnid")!=null)
            this.psnid=bundle.getString("psnid");

        if (bundle.getString("gameid")!=null)
            this.gameid=bundle.getString("gameid");

        if (psnapi==null) {
            psnapi = new PSNAPI(this, psnid);
        }


        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Set the Title on the ActionBar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(gamename);

        // Positions 0 and have+1 are the two header rows, so only real trophy rows open the
        // context menu. For example, with have = 3 the headers sit at 0 and 4.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

              //Header
                if (position != 0 && position != have+1) {
                    lastPosition = position;
                    lv.showContextMenuForChild(view);
                }
            }
        });

        // matches("") is true only for an empty name. In that case no request is made.
        if (gamename.matches("")) {
            ShowAlert("Error","Cannot get trophies");
        } else {
            //Call list build method
            GetSingleTrophies();
        }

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


    private void GetSingleTrophies() {
        psnapi.GetIndividualTrophies(this.gameid);
    }

    /**
     * Takes the trophies JSON for the game and appends one atrophy per entry to trophylist, then
     * sorts, adds the headers and sets a new adapter. A missing field throws JSONException and an
     * unparsable date throws ParseException; either one ends the loop, and the rows already added
     * are kept.
     */
    public void onRequestComplete(JSONObject aTrophy) {
        System.out.println("Trophy: " + aTrophy);

        if (trophylist==null) {
            trophylist = new ArrayList<atrophy>();
        }

        String time;

        try {
            JSONArray jArray = aTrophy.getJSONArray("trophies");
            for (int i=0; i < jArray.length(); i++){
                atrophy trophy = new atrophy();
                trophy.settrophyname(jArray.getJSONObject(i).getString("trophyName"));
                trophy.settrophydetails(jArray.getJSONObject(i).getString("trophyDetail"));
                trophy.settrophyicon(jArray.getJSONObject(i).getString("trophyIconUrl"));
                trophy.setishidden(jArray.getJSONObject(i).getString("trophyHidden"));
                trophy.setrare(jArray.getJSONObject(i).getString("trophyRare"));
                trophy.setearnrate(jArray.getJSONObject(i).getString("trophyEarnedRate"));
                String ttype=jArray.getJSONObject(i).getString("trophyType");
                // The type is stored as a rank string from platinum "3" down to bronze "0", so the
                // string sort below orders by value. A type that matches none of the four is left
                // unset.
                if (ttype.contains("platinum")) {
                    trophy.settrophytype("3");
                } else if (ttype.contains("gold")) {
                    trophy.settrophytype("2");
                } else if (ttype.contains("silver")) {
                    trophy.settrophytype("1");
                } else if (ttype.contains("bronze")) {
                    trophy.settrophytype("0");
                }

                // Earned rows get a readable date and add to have. Unearned rows get the stamp
                // "0", which both the comparator and the adapter treat as not earned.
                if ("true".equals(jArray.getJSONObject(i).getJSONObject("fromUser").getString("earned"))) {
                    time = jArray.getJSONObject(i).getJSONObject("fromUser").getString("earnedDate");
                    // A stamp such as 2014-03-15T10:00:00Z is parsed as GMT and reformatted as
                    // 03-15-2014. sdf1 keeps the device's default time zone, so the shown day can
                    // differ from the UTC day.
                    SimpleDateFormat sdf =
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    SimpleDateFormat sdf1 =
                            new SimpleDateFormat("MM-dd-yyyy");

                    //Time Zone
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
                    //Format Date
                    Date date = sdf.parse(time);
                    time = sdf1.format(date);
                    trophy.settrophystamp(time);
                    have++;
                }  else {
                    trophy.settrophystamp("0");
                    need++;
                }

                trophylist.add(trophy);
                tcount++;
            }
        }catch(JSONException ex) {
            System.out.println("Failed setting up list of trophies " + ex);
        } catch (ParseException e) {
        }

        //Sort by type
        Collections.sort(trophylist, new Comparator<atrophy>(){
            // s2 is compared against s1, so higher ranks come first: "3" sorts before "0".
            public int compare(atrophy s1, atrophy s2) {
                return s2.gettrophytype().compareToIgnoreCase(s1.gettrophytype());
            }
        });

        //Sort by earned
        Collections.sort(trophylist, new Comparator<atrophy>(){
            public int compare(atrophy s1, atrophy s2) {
                // Collections.sort is stable, so this second pass keeps the type order within
                // equal stamps. "0" sorts lowest, so earned rows come first. Dates are MM-dd-yyyy,
                // so the year is put in front to compare them by date, newest first.
                String a = s1.gettrophystamp(), b = s2.gettrophystamp();
                // For example, "03-15-2014" becomes the key "201403-15-2014" and "11-02-2013"
                // becomes "201311-02-2013", so the 2014 trophy sorts first. An unearned "0" stays
                // "0" and falls below every dated key.
                return (b.length() > 1 ? b.substring(6) + b : b).compareToIgnoreCase(a.length() > 1 ? a.substring(6) + a : a);
            }
        });

        //Add Header
        atrophy headerhave = new atrophy();
        // After sorting, indices 0 to have-1 hold the earned rows. Inserting headerhave at 0
        // shifts them to 1 to have, so headerneed lands at have+1, ahead of the first unearned
        // row. With have = 2 and need = 3, the list reads: header, 2 earned rows, header, 3
        // unearned rows.
        atrophy headerneed = new atrophy();
        headerhave.settrophyname("HeaderHave");
        trophylist.add(0,headerhave);
        headerneed.settrophyname("HeaderNeed");
        trophylist.add(have+1,headerneed);

        // tcount+2 counts the trophies plus both headers and becomes the adapter's view type
        // count. It must not be smaller than the row count, because the adapter uses each position
        // as its own view type.
        tlistadapter = new IndivTrophiesListAdapter(trophylist,this,tcount+2,have,need);
        lv.setAdapter(tlistadapter);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Get the info on which item was selected
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Retrieve the item that was clicked on
        lastPosition = info.position;

        // info.position is an adapter position that includes the header rows, so it indexes
        // trophylist directly.
        atrophy trophy = trophylist.get(lastPosition);

        // inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.indivtrophy_item_menu, menu);

        menu.setHeaderTitle(trophy.gettrophyname());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menu items are told apart by their titles. Each search URL-encodes the trophy name plus
        // a fixed suffix into a Google or YouTube search URL and opens it with ACTION_VIEW. The
        // method returns true for every item.
        if (item.getTitle().toString().matches("Google Search")) {
            atrophy trophy = trophylist.get(lastPosition);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=" + Uri.encode(trophy.gettrophyname() +" PS3 Trophies")));
            startActivity(browserIntent);
        } else if (item.getTitle().toString().contains("YouTube Search")) {
            atrophy trophy = trophylist.get(lastPosition);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/results?search_query=" + Uri.encode(trophy.gettrophyname() +" PS3 Trophies")));
            startActivity(browserIntent);
        }

        return true;
    }

    private void ShowAlert(String AlertTitle, String AlertMessage) {
        // Dismisses any progress dialog first, then shows a non-cancelable alert whose Close
        // button only cancels it.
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
