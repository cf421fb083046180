/*
 * Drives a three-tab screen for one user, whose psnid and image come from the launching Intent.
 * The Messages tab lists private messages, the Settings tab shows and saves account flags and the
 * about-me text, and the Your Threads tab lists the user's threads grouped by forum. Each tab
 * change posts to a forum server endpoint with the turbomanage client. Each callback parses the
 * XML reply with VTD-XML, fills a list or widgets, and binds an adapter. The psnid field is shared
 * by every request, and the grouping counters written by GetMyThreads decide which rows of the
 * thread list count as headers.
 */
package com.galronia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.Forums.PostActivity;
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
import java.util.Collections;
import java.util.Comparator;

/**
 * Also acts as its own tab-change listener, so switching tabs is what triggers each network load
 * after the first one.
 */
public class SettingsActivity extends AppCompatActivity implements TabHost.OnTabChangeListener {

    /**
     * lvprimsg shows the message tab and lvyourtopics the thread tab; both are looked up once in
     * onCreate and reused by every later load.
     */
    private ListView lvprimsg, lvyourtopics;
    PMListAdapter pmladapter;
    /**
     * Replaced with a new list on every GetPrivateMessages call; GoToIndPM and the context menu
     * index into whatever list is current.
     */
    protected ArrayList<PrivateMessages> pmlist;
    /**
     * Holds the sorted threads with four header rows inserted, so an index from the ListView maps
     * directly to an entry here.
     */
    protected ArrayList<yourtopics> yourtopicslist;
    private ProgressDialog progressDialog;
    /**
     * Empty until onCreate copies it from the Intent extras, and it is sent as the user key in
     * every request.
     */
    String psnid = "";
    String psnimage = "";
    /**
     * Row index of the message whose context menu is open, written in onCreateContextMenu and read
     * in onContextItemSelected.
     */
    int lastPosition = -1;

    /**
     * Per-forum thread counts from the last GetMyThreads response; the thread list click handler
     * derives header positions from them, so they must match the current list.
     */
    int tcount = 0;
    int ps3talkcount = 0;
    int clancount = 0;
    int offtopiccount = 0;
    int addmecount = 0;

    /**
     * Builds the tabs and switches, wires the listeners, then loads the message tab, which is
     * shown first.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this activity in a shared static, so code that reads Config.context gets this
        // screen while it is in front.
        Config.context = this;
        setContentView(R.layout.activity_settings);

        // Raw ArrayList constructors; the declared generic field types still give typed access
        // elsewhere.
        this.pmlist = new ArrayList();
        this.yourtopicslist = new ArrayList();
        this.lvprimsg = (ListView) findViewById(R.id.MessageView);
        this.lvyourtopics = (ListView) findViewById(R.id.yourtopics);

        TextView psnidsets = (TextView) findViewById(R.id.PSNIDTV);
        ImageView psnimagesets = (ImageView) findViewById(R.id.psnimageview);

        // Long-pressing a message row opens the pm_item_menu handled by onCreateContextMenu and
        // onContextItemSelected.
        registerForContextMenu(this.lvprimsg);

        // getExtras() is dereferenced directly, so this activity must be started with an Intent
        // carrying extras; a missing psnid key leaves the field empty rather than failing.
        Bundle extras = getIntent().getExtras();
        if (extras.getString("psnid") != null) {
            this.psnid = extras.getString("psnid");
            psnidsets.setText(psnid);
        }

        if (extras.getString("psnimage") != null) {
            this.psnimage = extras.getString("psnimage");
            // The ImageLoader singleton is initialised with the default configuration here, before
            // displayImage uses it, and the image is cached on disc.
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();
            imageLoader.displayImage(psnimage, psnimagesets, options);
        }

        // setup() must run before addTab because the TabHost is found by id instead of coming from
        // a TabActivity.
        TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec("tag1");

        spec.setContent( R.id.tab1);
        spec.setIndicator( "Messages");

        tabs.addTab(spec);

        spec = tabs.newTabSpec("tag2");
        spec.setContent( R.id.tab2 );
        spec.setIndicator( "Settings" );
        tabs.addTab( spec );


        // The third tab uses tag4, and onTabChanged branches on these tag strings, so renaming a
        // tag also means changing that method.
        spec = tabs.newTabSpec("tag4");
        spec.setContent( R.id.tab4 );
        spec.setIndicator( "Your Threads" );
        tabs.addTab( spec );

        // Registered after all tabs are added so that building the tabs does not start a load; the
        // first tab's data is fetched explicitly at the end of onCreate.
        tabs.setOnTabChangedListener(this);

        Switch adminmode = (Switch) findViewById(R.id.adminswitch);
        Switch vibrateswitch = (Switch) findViewById(R.id.vibrateswitch);

        // Both switches take their initial state from values held on the MyApp application object,
        // where 1 means on.
        if (((MyApp) getApplication()).getIsAdmin() == 1){
            adminmode.setChecked(true);
        }

        if (((MyApp) getApplication()).getvibr() == 1){
            vibrateswitch.setChecked(true);
        }

        // The listeners are attached after the initial setChecked calls, so showing the stored
        // state does not write it back.
        adminmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch adminmode = (Switch) findViewById(R.id.adminswitch);
                SetAdminMode(adminmode);
            }
        });

        vibrateswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch vibrateswitch = (Switch) findViewById(R.id.vibrateswitch);
                SetVibrateMode(vibrateswitch);
            }
        });

        // position indexes pmlist directly because this list has no header rows.
        this.lvprimsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                GoToIndPM(position);
            }
        });

        // Clicks are filtered using the counters from the last GetMyThreads, since the header rows
        // sit at fixed offsets within yourtopicslist.
        this.lvyourtopics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                // Header rows separating the forums are not clickable
                if (position != 0 && position != ps3talkcount+1 && position != clancount+ps3talkcount+2 && position != clancount+ps3talkcount+offtopiccount+3) {
                    GoToThread(yourtopicslist, position);
                }
            }
        });

        // Enabling home-as-up makes the action bar arrow send android.R.id.home, which
        // onOptionsItemSelected turns into finish().
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Messages & Settings");


        // Loads the Messages tab directly because onTabChanged is not called for the tab that is
        // already selected.
        GetPrivateMessages();

    }

    /**
     * Only the home arrow is handled here; it closes this screen. Every other item goes to the
     * default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Inflates the message menu and uses the sender's psnid as its title. It relies on the menu
     * info being an AdapterContextMenuInfo, which is true because lvprimsg is the only view
     * registered.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pm_item_menu, menu);
        // Saved because onContextItemSelected gets only the MenuItem and needs to know which row
        // was long-pressed.
        this.lastPosition = info.position;
        PrivateMessages primsg = this.pmlist.get(this.lastPosition);
        menu.setHeaderTitle(primsg.getfrompsn());
    }

    /**
     * Dispatches on the item title instead of the id, so the titles in pm_item_menu must be
     * exactly these strings. Both actions ask for confirmation before any request is sent. It
     * always returns true, so the item counts as consumed.
     */
    public boolean onContextItemSelected(MenuItem item) {
        PrivateMessages primsg = this.pmlist.get(this.lastPosition);
        // String.matches treats the argument as a regex; these titles have no special characters,
        // so it works as an exact match.
        if (item.getTitle().toString().matches("Delete Conversation")) {
            askDelConvo(primsg.getfrompsn());
        }
        if (item.getTitle().toString().matches("Block User")) {
            askBlockUser(primsg.getfrompsn());
        }
        return true;
    }

    /**
     * Every visit to a tab starts a new request, so switching back and forth fetches the data
     * again each time.
     */
    public void onTabChanged(String tabId) {
        if (tabId.matches("tag1")) {
            GetPrivateMessages();
        } else if (tabId.matches("tag2")) {
            GetUserSettings();
        } else if (tabId.matches("tag3")) {


        } else if (tabId.matches("tag4")) {
            GetMyThreads();
        }
    }

    /**
     * Opens BackgroundImages with request code 0; onActivityResult receives its result.
     */
    public void GoBGImage(View v) {
        Intent myIntent = new Intent();
        myIntent.setClass(this, BackgroundImages.class);
        startActivityForResult(myIntent, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * position counts the header rows, so it indexes the list with headers inserted. The filter in
     * the click listener keeps header entries, whose fields were never filled, from reaching here.
     */
    private void GoToThread(ArrayList<yourtopics> yourtopicslist, int position){
        final yourtopics yourtopic = yourtopicslist.get(position);

        Intent myIntent = new Intent();
        myIntent.setClass(this, PostActivity.class);
        myIntent.putExtra("postsubject", yourtopic.threadsubject);
        myIntent.putExtra("postmessage", yourtopic.threadmessage);
        myIntent.putExtra("postpsnid", yourtopic.threadname);
        myIntent.putExtra("postpsnimage", yourtopic.threadimage);
        myIntent.putExtra("postid", yourtopic.threadnum);
        myIntent.putExtra("postlocked", yourtopic.threadlock);
        myIntent.putExtra("posttime", yourtopic.threadtime);
        myIntent.putExtra("psnid", psnid);
        myIntent.putExtra("psnimage", psnimage);
        myIntent.putExtra("postimage", yourtopic.threadimgurl);
        myIntent.putExtra("posttype", yourtopic.threadtype);
        myIntent.putExtra("forum", yourtopic.forum);

        startActivity(myIntent);
    }

    /**
     * Posts the user's psnid to readconvo.php and rebuilds the message list from each primsg
     * element in the reply. Any failure shows an alert and leaves the list as parsed so far.
     */
    private void GetPrivateMessages() {

        Toast toast = Toast.makeText(this, "Getting Private Messages. Please wait...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();

        // A new list rather than clear(), so the adapter built on the previous response keeps its
        // own list until a new adapter replaces it.
        pmlist = new ArrayList();
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forum-server.example");
        String loginServlet = "/bb_galronia51212/readconvo.php";

        // Each request gets up to two retries before onError runs.
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams();
        params.add("admin", "0").add("psnid", psnid).add("secretkey", "YOUR_SECRET_KEY_1");
        httpClient.post(loginServlet, params, new AsyncCallback() {
            // This counter belongs to the callback, not the activity's tcount field. It starts at
            // 1, so the count passed to PMListAdapter is the number of messages plus one; for
            // example, three primsg elements give 4.
            int tcount = 1;

            public void onError(Exception e) {
                ShowAlert("Error", "Cannot get replies. Please check internet connection and try again.");
                e.printStackTrace();
            }

            // The reply is turned back into UTF-8 bytes because VTDGen parses a byte array, not a
            // String.
            public void onComplete(HttpResponse httpResponse) {
                // A local that starts as null, so every response builds a new PMListAdapter and
                // sets it on lvprimsg.
                PMListAdapter pmladapter = null;
                String body = httpResponse.getBodyAsString();

                try {
                    byte[] byteArray = body.getBytes("UTF-8");
                    VTDGen vg = new VTDGen();
                    vg.setDoc(byteArray);
                    // true turns on namespace-aware parsing; an XML parse error goes to the
                    // ParseException handler below.
                    vg.parse(true);
                    VTDNav vn = vg.getNav();
                    AutoPilot ap = new AutoPilot();
                    AutoPilot ap1 = new AutoPilot();
                    ap.bind(vn);
                    ap.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
                    ap.selectXPath("//primsg");
                    // evalXPath moves the cursor to each matching primsg element in turn and
                    // returns -1 when none are left, so an empty reply gives an empty list.
                    while (ap.evalXPath() != -1) {
                        PrivateMessages primsg = new PrivateMessages();
                        // ap1 is bound to the same navigator, so the relative paths below such as
                        // frompsn are read against the primsg element ap has just selected.
                        ap1.bind(vn);
                        ap1.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
                        ap1.selectXPath("frompsn");
                        primsg.setfrompsn(ap1.evalXPathToString());
                        ap1.selectXPath("fromimage");
                        primsg.setfromimage(ap1.evalXPathToString());
                        ap1.selectXPath("message");
                        primsg.setmessage(ap1.evalXPathToString());
                        ap1.selectXPath("time");
                        primsg.settime(ap1.evalXPathToString());
                        ap1.selectXPath("pmid");
                        primsg.setpmid(ap1.evalXPathToString());
                        vn.toElement(VTDNav.PARENT);
                        pmlist.add(primsg);
                        // Counts every parsed message, starting from the initial value of 1 set
                        // above.
                        tcount += 1;
                    }
                    ap.resetXPath();
                } catch (UnsupportedEncodingException e2) {
                    ShowAlert("Error", "Error Geting PMs. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (EncodingException e2) {
                    ShowAlert("Error", "Error Geting PMs. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (EOFException e2) {
                    ShowAlert("Error", "Error Geting PMs. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (EntityException e2) {
                    ShowAlert("Error", "Error Geting PMs. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (ParseException e2) {
                    ShowAlert("Error", "Error Geting PMs. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (XPathEvalException e2) {
                    ShowAlert("Error", "Error Geting PMs. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (NavException e2) {
                    ShowAlert("Error", "Error Geting PMs. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (XPathParseException e2) {
                    ShowAlert("Error", "Error Geting PMs. Please check internet connection and try again.");
                    e2.printStackTrace();
                }
                // Runs even after a parse error, so the list shows whatever messages were added
                // before the exception.
                if (pmladapter == null) {
                    pmladapter = new PMListAdapter(pmlist, SettingsActivity.this, tcount);
                    lvprimsg.setAdapter(pmladapter);
                } else {
                    pmladapter.notifyDataSetChanged();
                }
                lvprimsg.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Fetches the user's settings from usersets.php and copies them into the Settings tab widgets.
     * After that it attaches the listeners that save changes.
     */
    private void GetUserSettings() {
        Toast toast = Toast.makeText(this, "Getting Settings. Please wait...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();

        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forum-server.example");

        String loginServlet = "/bb_galronia51212/usersets.php";
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams();
        // Only the psnid and a fixed password field are sent; there is no per-user secret.
        params.add("psnid", psnid).add("password", "YOUR_SETTINGS_PASSWORD");
        httpClient.post(loginServlet, params, new AsyncCallback() {
            public void onError(Exception e) {
                ShowAlert("Error", "Cannot get user settings. Please check internet connection and try again.");
                e.printStackTrace();
            }

            // All widgets are looked up again by id because this callback runs after onCreate has
            // finished.
            public void onComplete(HttpResponse httpResponse) {
                Switch mentionalert = (Switch) findViewById(R.id.mentionswitch);
                Switch pmalert = (Switch) findViewById(R.id.pmswitch);
                Switch replyalert = (Switch) findViewById(R.id.replyswitch);
                Switch hideonline = (Switch) findViewById(R.id.hideswitch);
                Switch adminswitch = (Switch) findViewById(R.id.adminswitch);
                EditText aboutme = (EditText) findViewById(R.id.AboutMe);
                TextView threadcount = (TextView) findViewById(R.id.threadview);
                TextView replycount = (TextView) findViewById(R.id.replyview);

                String body = httpResponse.getBodyAsString();
                try {
                    byte[] byteArray = body.getBytes("UTF-8");
                    VTDGen vg = new VTDGen();
                    vg.setDoc(byteArray);
                    vg.parse(true);
                    VTDNav vn = vg.getNav();
                    AutoPilot ap = new AutoPilot();
                    AutoPilot ap1 = new AutoPilot();

                    ap.bind(vn);
                    ap.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
                    ap.selectXPath("//entry");
                    while (ap.evalXPath() != -1) {
                        ap1.bind(vn);
                        ap1.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
                        ap1.selectXPath("threadAlert");
                        // A flag turns a switch on only when its value is exactly "1"; any other
                        // value leaves the switch as it was, so a switch already on stays on.
                        if (ap1.evalXPathToString().matches("1")){
                            replyalert.setChecked (true);
                        }
                        ap1.selectXPath("mentionAlert");
                        if (ap1.evalXPathToString().matches("1")){
                            mentionalert.setChecked (true);
                        }
                        ap1.selectXPath("hideonline");
                        if (ap1.evalXPathToString().matches("1")){
                            hideonline.setChecked (true);
                        }
                        ap1.selectXPath("pmAlert");
                        if (ap1.evalXPathToString().matches("1")){
                            pmalert.setChecked (true);
                        }
                        ap1.selectXPath("threadcount");
                        threadcount.setText("Threads Created: "+ap1.evalXPathToString());
                        ap1.selectXPath("replycount");
                        replycount.setText("Reply Count: "+ap1.evalXPathToString());
                        ap1.selectXPath("aboutme");
                        aboutme.setText(ap1.evalXPathToString());
                        // The admin switch is shown only when the reply sets enabled to 1;
                        // otherwise its visibility stays as the layout sets it.
                        ap1.selectXPath("enabled");
                        if (ap1.evalXPathToString().matches("1")) {
                            adminswitch.setVisibility(View.VISIBLE);
                        }
                        // Moves the cursor up one level before ap looks for the next entry.
                        vn.toElement(VTDNav.PARENT);
                    }
                    ap.resetXPath();
                } catch (UnsupportedEncodingException e) {
                    ShowAlert("Error","Cannot get user settings. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (EncodingException e) {
                    ShowAlert("Error", "Cannot get user settings. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (EOFException e) {
                    ShowAlert("Error", "Cannot get user settings. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (EntityException e) {
                    ShowAlert("Error", "Cannot get user settings. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (ParseException e) {
                    ShowAlert("Error", "Cannot get user settings. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (XPathEvalException e) {
                    ShowAlert("Error", "Cannot get user settings. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (NavException e) {
                    ShowAlert("Error", "Cannot get user settings. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (XPathParseException e) {
                    ShowAlert("Error", "Cannot get user settings. Please check internet connection and try again.");
                    e.printStackTrace();
                }

                // Attached only after the loaded values are applied, so the setChecked calls above
                // do not fire SaveUserSettings on the first load. On later loads the listeners are
                // already attached.
                mentionalert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Switch mentionalert = (Switch) findViewById(R.id.mentionswitch);
                        SaveUserSettings(mentionalert);
                    }
                });

                pmalert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Switch pmalert = (Switch) findViewById(R.id.pmswitch);
                        SaveUserSettings(pmalert);
                    }
                });

                replyalert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Switch replyalert = (Switch) findViewById(R.id.replyswitch);
                        SaveUserSettings(replyalert);
                    }
                });

                hideonline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Switch hideonline = (Switch) findViewById(R.id.hideswitch);
                        SaveUserSettings(hideonline);
                    }
                });

            }
        });
    }

    /**
     * Asks for confirmation before deleting. Only the positive button calls DelConvo: it then
     * falls through to default, and every other button just returns.
     */
    public void askDelConvo(final String frompsn) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DelConvo(frompsn);
                    default:
                        return;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure want to delete all messages from " + frompsn + "?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
    }

    public void askBlockUser(final String badpsn) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        BlockUser(badpsn);
                    default:
                        return;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to block " + badpsn + "? This cannot be undone.").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Deletes the conversation between the sender and this user, then reloads the message list so
     * the deleted thread disappears. The reload happens whatever the server returned, because
     * onComplete does not look at the body.
     */
    public void DelConvo(String frompsn) {
        Toast toast = Toast.makeText(this, "Deleting Conversation. Please wait...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forum-server.example");

        String loginServlet = "/bb_galronia51212/delconvo.php";
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams();
        // fromuser is the other party and touser is this user's psnid.
        params.add("fromuser", frompsn).add("touser", this.psnid).add("secretkey", "YOUR_SECRET_KEY_2");
        httpClient.post(loginServlet, params, new AsyncCallback() {
            public void onError(Exception e) {
                ShowAlert("Error", "Error saving settings. Please check internet connection and try again.");
                e.printStackTrace();
            }

            // The list is reloaded even if the server refused the delete, since the reply body is
            // not checked.
            public void onComplete(HttpResponse httpResponse) {
                GetPrivateMessages();
            }
        });
    }

    /**
     * Sends the user to block together with this user's psnid. When the call completes it reloads
     * the messages, the same way DelConvo does.
     */
    public void BlockUser(String blockpsn) {
        Toast toast = Toast.makeText(this, "Blocking User. Please wait...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forum-server.example");

        String loginServlet = "/bb_galronia51212/blockpriuser.php";
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams();
        params.add("baduser", blockpsn).add("psnid", this.psnid);
        httpClient.post(loginServlet, params, new AsyncCallback() {
            public void onError(Exception e) {
                ShowAlert("Error", "Error saving settings. Please check internet connection and try again.");
                e.printStackTrace();
            }

            public void onComplete(HttpResponse httpResponse) {
                GetPrivateMessages();
            }
        });
    }

    /**
     * Called with a View argument, so it can be bound as a button's onClick handler.
     */
    public void RefreshPM(View v) {
        GetPrivateMessages();
    }

    /**
     * Loads the user's threads, sorts them by forum order and inserts one header row before each
     * of the four forum groups. It then binds YourListAdapter with the total row count and the
     * group sizes.
     */
    private void GetMyThreads() {
        // The counters are fields, not callback locals, so they must be reset here; otherwise each
        // tab visit would add to the previous totals and push the header positions out of place.
        this.tcount = 0;
        this.ps3talkcount = 0;
        this.clancount = 0;
        this.offtopiccount = 0;
        this.addmecount = 0;

        Toast toast = Toast.makeText(this, "Getting your threads. Please wait...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();

        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forum-server.example");
        String loginServlet = "/bb_galronia51212/readyourthreads.php";

        // This endpoint gets one retry, where the others get two.
        httpClient.setMaxRetries(1);
        ParameterMap params = httpClient.newParams();
        params.add("user", psnid);
        httpClient.post(loginServlet, params , new AsyncCallback() {
            ListView lv;
            public void onError(Exception e){
                ShowAlert("Error","Cannot get your threads. Please check internet connection and try again.");
                e.printStackTrace();
            }

            public void onComplete(HttpResponse httpResponse) {
                YourListAdapter tladapter = null;

                // Clears the shared list in place, so the adapter currently bound to lvyourtopics
                // also sees it emptied until the new adapter is set.
                yourtopicslist.clear();
                ArrayList<yourtopics> yourtlist = yourtopicslist;
                lv = lvyourtopics;

                String body = httpResponse.getBodyAsString();
                System.out.println(body);
                try {
                    byte[] byteArray = body.getBytes("UTF-8");
                    VTDGen vg = new VTDGen();
                    vg.setDoc(byteArray);
                    vg.parse(true);
                    VTDNav vn = vg.getNav();
                    AutoPilot ap = new AutoPilot();
                    AutoPilot ap1 = new AutoPilot();
                    ap.bind(vn);
                    ap.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
                    ap.selectXPath("//entry");
                    while (ap.evalXPath() != -1) {
                        yourtopics yourtopic = new yourtopics();

                        ap1.bind(vn);
                        ap1.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
                        ap1.selectXPath("psn");
                        yourtopic.setthreadname(ap1.evalXPathToString());
                        ap1.selectXPath("psnimage");
                        yourtopic.setthreadimage(ap1.evalXPathToString());
                        ap1.selectXPath("subjecttext");
                        yourtopic.setthreadsubject(ap1.evalXPathToString());
                        ap1.selectXPath("posttype");
                        yourtopic.setthreadtype(ap1.evalXPathToString());
                        ap1.selectXPath("postimage");
                        yourtopic.setthreadimgurl(ap1.evalXPathToString());
                        ap1.selectXPath("forum");
                        yourtopic.setforum(ap1.evalXPathToString());

                        // Maps the forum title to a sort key from 0 to 3 and counts each group.
                        // Any title that matches none of the first three falls into group 3, whose
                        // count is addmecount.
                        if(yourtopic.getforum().matches("PS3 Talk Forum")){
                            yourtopic.setforumorder(0);
                            ps3talkcount++;
                        } else if (yourtopic.getforum().matches("Clan Forum")){
                            yourtopic.setforumorder(1);
                            clancount++;
                        } else if (yourtopic.getforum().matches("Off Topic Forum")){
                            yourtopic.setforumorder(2);
                            offtopiccount++;
                        } else{
                            yourtopic.setforumorder(3);
                            addmecount++;
                        }

                        ap1.selectXPath("messagetxt");
                        yourtopic.setthreadmessage(ap1.evalXPathToString());
                        ap1.selectXPath("replycount");
                        String threadreplies = ap1.evalXPathToString();
                        // An empty string means no reply count was read, and it is stored as 0;
                        // otherwise the text is parsed as an integer.
                        if (threadreplies.matches("")) {
                            yourtopic.setthreadreplies(0);
                        } else {
                            yourtopic.setthreadreplies(Integer.valueOf(threadreplies));
                        }
                        ap1.selectXPath("lastreply");
                        yourtopic.setthreadlastreply(ap1.evalXPathToString());
                        ap1.selectXPath("time");
                        yourtopic.setthreadtime(ap1.evalXPathToString());
                        ap1.selectXPath("updated");
                        yourtopic.setthreadupdate(ap1.evalXPathToString());
                        ap1.selectXPath("stick");
                        String sticky = ap1.evalXPathToString();
                        if (sticky.matches("")) {
                            yourtopic.setthreadsticky(0);
                        } else {
                            yourtopic.setthreadsticky(Integer.valueOf(sticky));
                        }
                        ap1.selectXPath("lock");
                        String locked = ap1.evalXPathToString();
                        if (locked.matches("")) {
                            yourtopic.setthreadlock(0);
                        } else {
                            yourtopic.setthreadlock(Integer.valueOf(locked));
                        }
                        // Unlike replycount, stick and lock, the thread number has no empty-string
                        // guard; it is always passed to Integer.valueOf.
                        ap1.selectXPath("threadnumber");
                        String threadnum = ap1.evalXPathToString();
                        yourtopic.setthreadnum(Integer.valueOf(threadnum));
                        vn.toElement(VTDNav.PARENT);
                        yourtlist.add(yourtopic);
                        tcount += 1;
                    }
                    ap.resetXPath();
                } catch (UnsupportedEncodingException e2) {
                    ShowAlert("Error", "Cannot get threads. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (EncodingException e2) {
                    ShowAlert("Error", "Cannot get threads. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (EOFException e2) {
                    ShowAlert("Error", "Cannot get threads. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (EntityException e2) {
                    ShowAlert("Error", "Cannot get threads. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (ParseException e2) {
                    ShowAlert("Error", "Cannot get threads. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (XPathEvalException e2) {
                    ShowAlert("Error", "Cannot get threads. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (NavException e2) {
                    ShowAlert("Error", "Cannot get threads. Please check internet connection and try again.");
                    e2.printStackTrace();
                } catch (XPathParseException e2) {
                    ShowAlert("Error", "Cannot get threads. Please check internet connection and try again.");
                    e2.printStackTrace();
                }

                // Collections.sort is stable, so threads within one forum keep the order the
                // server sent them in.
                Collections.sort(yourtlist, new Comparator<yourtopics>() {
                    @Override
                    public int compare(yourtopics s1, yourtopics s2) {
                        return s1.getforumorder().compareTo(s2.getforumorder());
                    }
                });

                // Insert a header row in front of each forum's group
                yourtopics header0 = new yourtopics();
                // Header rows are told apart only by threadname, and their other fields stay
                // unset.
                yourtopics header1 = new yourtopics();
                yourtopics header2 = new yourtopics();
                yourtopics header3 = new yourtopics();

                header0.setthreadname("HeaderPS3Talk");
                // Each insert shifts the rows after it, so each later position adds one for every
                // header already placed. For example, with counts 2, 1, 3 and 1 the headers go at
                // 0, 3, 5 and 9 in an 11-row list. These are the same positions the click listener
                // skips.
                yourtlist.add(0, header0);
                header1.setthreadname("HeaderClan");
                yourtlist.add(ps3talkcount+1, header1);
                header2.setthreadname("HeaderOfftopic");
                yourtlist.add(ps3talkcount+clancount+2, header2);
                header3.setthreadname("HeaderAddMe");
                yourtlist.add(ps3talkcount+clancount+offtopiccount+3, header3);

                // tladapter is a local that starts as null, so a new adapter is built for every
                // response.
                if (tladapter == null) {
                    // tcount+4 is the row count including the four headers; the 7 threads in the
                    // example above give 11.
                    tladapter = new YourListAdapter(yourtopicslist, SettingsActivity.this, tcount+4, ps3talkcount, clancount, offtopiccount, addmecount);
                    lv.setAdapter(tladapter);
                } else {
                    tladapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * Copies the switch state into MyApp as 1 or 0. Nothing is sent to the server.
     */
    public void SetAdminMode (View v){
        Switch adminmode = (Switch) v;
        if (adminmode.isChecked()) {
            ((MyApp) getApplication()).setIsAdmin(1);
        } else {
            ((MyApp) getApplication()).setIsAdmin(0);
        }
    }

    /**
     * Stores the vibrate preference on MyApp as 1 or 0, in the same way as SetAdminMode.
     */
    public void SetVibrateMode (View v){
        Switch vibrateswitch = (Switch) v;
        if (vibrateswitch.isChecked()) {
            ((MyApp) getApplication()).setvibr(1);
        } else {
            ((MyApp) getApplication()).setvibr(0);
        }
    }

    /**
     * Sends this device's registration id, with the user's psnid and image, to
     * userdeviceupdate.php so that notifications go to this device.
     */
    public void ResetNotifications (View v){
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forum-server.example");
        String loginServlet = "/bb_galronia51212/userdeviceupdate.php";


        httpClient.setMaxRetries(2);
        String deviceid = ((MyApp) getApplication()).getregid();

        // Ids shorter than five characters are taken as not yet registered; the user gets an alert
        // instead and no request is sent.
        if (deviceid.length() < 5) {
            ShowAlert("Device ID", "Please check your device notification settings under phone settings.Also try closing and reopening the app.");
        } else {
            ParameterMap params = httpClient.newParams();

            params.add("image", psnimage).add("psnid", psnid).add("typedev", "android").add("appledevID", deviceid).add("secretkey", "YOUR_SECRET_KEY_2");
            httpClient.post(loginServlet, params, new AsyncCallback() {
                public void onError(Exception e) {
                    ShowAlert("Error", "Cannot reset notifications. Please check internet connection and try again.");
                    e.printStackTrace();
                }

                public void onComplete(HttpResponse httpResponse) {
                    ShowAlert("Updated", "Your notifications have been reset. Sending a test.");
                }
            });
        }
    }


    /**
     * Every change sends all four flags and the about-me text together, whichever switch triggered
     * it, so the server always gets the full current state of the widgets.
     */
    public void SaveUserSettings (View v){

        Toast toast = Toast.makeText(this, "Saving Changes. Please wait...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();

        Switch mentionalert = (Switch) findViewById(R.id.mentionswitch);
        Switch pmalert = (Switch) findViewById(R.id.pmswitch);
        Switch replyalert = (Switch) findViewById(R.id.replyswitch);
        Switch hideonline = (Switch) findViewById(R.id.hideswitch);
        EditText aboutme = (EditText) findViewById(R.id.AboutMe);

        // Each flag defaults to "0" and becomes "1" only when its switch is checked, the same
        // encoding that GetUserSettings reads back.
        String alertpm = "0";
        String alertreply = "0";
        String onlinehide = "0";
        String alertmention = "0";


        if (pmalert.isChecked()) {
            alertpm = "1";
        }

        if (replyalert.isChecked()) {
            alertreply = "1";
        }

        if (hideonline.isChecked()) {
            onlinehide = "1";
        }

        if (mentionalert.isChecked()) {
            alertmention = "1";
        }

        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forum-server.example");
        String loginServlet = "/bb_galronia51212/savesettings.php";


        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams();

        // The admin switch is left out because it is stored only on the local MyApp object.
        params.add("pmAlert", alertpm).add("hideonline", onlinehide).add("mentionAlert", alertmention).add( "aboutme", aboutme.getText().toString()).add("threadAlert", alertreply).add("psnid", psnid);
        httpClient.post(loginServlet, params, new AsyncCallback() {
            public void onError(Exception e) {
                ShowAlert("Error", "Error saving settings. Please check internet connection and try again.");
                e.printStackTrace();
            }

            public void onComplete(HttpResponse httpResponse) {

            }
        });
    }

    /**
     * position indexes pmlist directly, since the message list has no header rows. The opened
     * conversation gets both this user's identity and the sender's.
     */
    public void GoToIndPM(int position) {
        PrivateMessages primsg = this.pmlist.get(position);
        Intent myIntent = new Intent();
        myIntent.setClass(this, IndivPriMsgActivity.class);
        myIntent.putExtra("psnid", this.psnid);
        myIntent.putExtra("psnimage", this.psnimage);
        myIntent.putExtra("frompsnid", primsg.getfrompsn());
        myIntent.putExtra("frompsnimage", primsg.getfromimage());
        startActivity(myIntent);
    }

    /**
     * Shows a modal alert that cannot be cancelled, so it closes only through the Close button.
     * All network and parse errors on this screen are reported here.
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
        // show alert
        alert.show();
    }
}
