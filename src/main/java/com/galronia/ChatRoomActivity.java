/*
 * Shows one chat room's lines and posts the user's own. onCreate reads psnid and bgimage from the
 * starting intent and may draw the background. It then calls GetChats, which posts psnid to the
 * read endpoint, parses the XML answer into chats objects, sorts them by chatnum and fills the
 * list. SendChat posts the typed text with psnid, and an answer containing "Sent" clears the box
 * and reloads through GetChats. Every failure on either path ends in a non-cancelable alert from
 * ShowAlert.
 */
package com.galronia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The chat room: lists its lines, oldest first, and posts the user's own line.
 */
public class ChatRoomActivity extends AppCompatActivity {

    /**
     * Replaced by a new list on each GetChats answer, never cleared in place; after the sort it
     * holds the lines in chatnum order.
     */
    protected ArrayList<chats> chatlist;
    protected String psnid;
    protected String bgimage;
    private ListView lvchat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom);
        lvchat = (ListView) findViewById(R.id.chatlv);

        // The starting intent must carry extras, as getString is called on them with no null
        // check; a missing bgimage only skips the background.
        Bundle extras = getIntent().getExtras();
        psnid = extras.getString("psnid");
        bgimage = extras.getString("bgimage");

        // Shows the dashboard's background when it was passed on.
        if (bgimage != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc().build();
            // The loader singleton needs a configuration before displayImage can draw into the
            // view.
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            imageLoader.displayImage(bgimage, (ImageView) findViewById(R.id.imagebg), defaultOptions);
        }

        GetChats();
    }

    private void GetChats() {
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forums.example");
        // A failed request is retried up to two more times before onError reports it.
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams().add("psnid", psnid);
        httpClient.post("/bb_galronia51212/chatread.php", params, new AsyncCallback() {
            public void onError(Exception e) {
                ShowAlert("Error", "Cannot get the chat. Please check internet connection and try again.");
                e.printStackTrace();
            }

            public void onComplete(HttpResponse httpResponse) {
                chatlist = new ArrayList<chats>();
                try {
                    VTDGen vg = new VTDGen();
                    vg.setDoc(httpResponse.getBodyAsString().getBytes("UTF-8"));
                    vg.parse(true);
                    VTDNav vn = vg.getNav();
                    AutoPilot ap = new AutoPilot();
                    AutoPilot ap1 = new AutoPilot();
                    ap.bind(vn);
                    // Each match of "//chat" moves vn's cursor onto that element, so the relative
                    // paths below are read from that chat.
                    ap.selectXPath("//chat");
                    while (ap.evalXPath() != -1) {
                        chats chat = new chats();
                        ap1.bind(vn);
                        ap1.selectXPath("chatnum");
                        // Example: an element with chatnum "12" and chattext "hi" becomes a chats
                        // with 12 and "hi". A missing or non-numeric chatnum makes Integer.valueOf
                        // throw, which lands in the catch below.
                        chat.setchatnum(Integer.valueOf(ap1.evalXPathToString()));
                        ap1.selectXPath("chattext");
                        chat.setchattext(ap1.evalXPathToString());
                        vn.toElement(VTDNav.PARENT);
                        chatlist.add(chat);
                    }
                    ap.resetXPath();
                } catch (Exception e) {
                    ShowAlert("Error", "Error getting the chat. Please check internet connection and try again.");
                    e.printStackTrace();
                }
                // Oldest line first, so the newest is at the bottom.
                Collections.sort(chatlist, new Comparator<chats>() {
                    // The difference orders by chatnum ascending: for 5 and 3 it gives 2, so 3
                    // comes first.
                    public int compare(chats a, chats b) {
                        return a.getchatnum() - b.getchatnum();
                    }
                });
                ArrayList<String> lines = new ArrayList<String>();
                for (chats chat : chatlist) {
                    lines.add(chat.getchattext());
                }
                // Only the text of each line is shown, one simple_list_item_1 row per chat.
                lvchat.setAdapter(new ArrayAdapter<String>(ChatRoomActivity.this, android.R.layout.simple_list_item_1, lines));
                // Selecting the last index scrolls the newest line into view.
                lvchat.setSelection(lines.size() - 1);
            }
        });
    }

    public void SendChat(View v) {
        // Final so the callback can clear the box after a successful post.
        final EditText chattxt = (EditText) findViewById(R.id.chattxt);
        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forums.example");
        httpClient.setMaxRetries(2);
        ParameterMap params = httpClient.newParams().add("psnid", psnid).add("chattext", chattxt.getText().toString());
        httpClient.post("/bb_galronia51212/chatpost.php", params, new AsyncCallback() {
            public void onError(Exception e) {
                ShowAlert("Error", "Error sending your message. Please check internet connection and try again.");
                e.printStackTrace();
            }

            public void onComplete(HttpResponse httpResponse) {
                // Any body without "Sent" counts as a refusal, and that body is shown as the
                // alert's message.
                if (httpResponse.getBodyAsString().contains("Sent")) {
                    chattxt.setText("");
                    GetChats();
                } else {
                    ShowAlert("Error", httpResponse.getBodyAsString());
                }
            }
        });
    }

    /**
     * setCancelable(false) keeps the alert up until Close is pressed.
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
}
