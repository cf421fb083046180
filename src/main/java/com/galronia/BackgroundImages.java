/*
 * Lets the user pick a dashboard background from a list the server provides. GetImages posts to
 * the image list endpoint and parses each image element of the XML reply with VTD-XML into a
 * bkimages entry holding the full path and the thumbnail. It then binds the entries to the grid
 * through BackgroundImageAdapter. Tapping a cell saves that entry's full image path in
 * SecurePreferences under dashbackground and closes the activity. imagelists is shared between the
 * callback that fills it and the click handler that reads it by position.
 */
package com.galronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BackgroundImages extends Activity {
    private GridView gridView;
    protected ArrayList<bkimages> imagelists;
    BackgroundImageAdapter pladapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backgroundimage);
        gridView = (GridView) findViewById(R.id.grid_view);
        // The request is asynchronous, so the click listener below is attached before any images
        // arrive, and the grid stays empty until onComplete sets its adapter.
        GetImages();
        final SharedPreferences pref;
        pref = new SecurePreferences(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes imagelists directly, matching the adapter, which renders
                // the same list in the same order.
                bkimages pl = imagelists.get(position);
                // commit writes synchronously, so the saved path is stored before finish returns
                // to the previous screen.
                pref.edit().putString("dashbackground",pl.getimagepath()).commit();
                finish();
            }
        });
    }
    private void GetImages() {

        Toast toast = Toast.makeText(this, "Getting replies. Please wait...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        // A fresh list is created on each call, replacing any earlier results.
        imagelists = new ArrayList<bkimages>();

        AndroidHttpClient httpClient = new AndroidHttpClient("http://www.gamer-site.example");
        httpClient.setMaxRetries(2);

        // The endpoint takes no parameters, so an empty map is sent.
        ParameterMap params = httpClient.newParams();
        httpClient.post("/psnimage/bg/images.php", params, new AsyncCallback() {
            // tcount counts parsed image elements and equals the number of entries added to
            // imagelists.
            int i = 0;
            int tcount = 0;
            @Override
            public void onComplete(HttpResponse httpResponse) {
                BackgroundImageAdapter pladapter;
                pladapter = null;
                String content = httpResponse.getBodyAsString();
                try {
                    // VTD-XML parses raw bytes, so the body is encoded as UTF-8 first.
                    byte[] b = content.getBytes("UTF-8");
                    VTDGen vg = new VTDGen();
                    vg.setDoc(b);
                    vg.parse(true);
                    VTDNav vn = vg.getNav();
                    AutoPilot ap = new AutoPilot();
                    AutoPilot ap1 = new AutoPilot();

                    ap.bind(vn);
                    ap.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
                    // Matches every image element at any depth; for each match the cursor sits on
                    // that element, so the relative paths below read its child elements.
                    ap.selectXPath("//image");
                    while(ap.evalXPath() != -1) {
                        bkimages bk = new bkimages();
                        ap1.bind(vn);
                        ap1.declareXPathNameSpace("ns1","http://www.w3.org/2003/05/soap-envelope");

                        ap1.selectXPath("imagepath");
                        // evalXPathToString returns the text of the first matching child element.
                        bk.setimagepath(ap1.evalXPathToString());
                        ap1.selectXPath("imagethumb");
                        bk.setimagetbnail(ap1.evalXPathToString());
                        // Moves the navigator up to the parent element before evalXPath continues
                        // to the next match.
                        vn.toElement(VTDNav.P);
                        imagelists.add(bk);
                        tcount++;
                    }
                    ap.resetXPath();
                } catch (UnsupportedEncodingException e) {
                    // Every parse or navigation failure shows the same alert, and entries
                    // collected before the failure stay in imagelists.
                    ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (EncodingException e) {
                    ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (EOFException e) {
                    ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (EntityException e) {
                    ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (ParseException e) {
                    ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (XPathEvalException e) {
                    ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (NavException e) {
                    ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                    e.printStackTrace();
                } catch (XPathParseException e) {
                    ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                    e.printStackTrace();
                }
                // This runs after the try even when parsing failed, so the grid is then bound to
                // whatever was collected, possibly nothing.
                if(i == 0) {
                    pladapter = new BackgroundImageAdapter(imagelists,BackgroundImages.this, tcount);
                    gridView.setAdapter(pladapter);
                    System.out.println("Here");
                } else {
                    System.out.println("Here");
                    pladapter.notifyDataSetChanged();
                }
                // Posted so it runs after the grid has taken the new adapter; it jumps to the last
                // cell only in always-scroll transcript mode, for example selecting position 11
                // when there are 12 images.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(gridView.getTranscriptMode() == GridView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                            gridView.setSelection(tcount-1);
                        }
                    }
                });
            }

            /**
             * This method is executed if the HTTP request fails
             * @param e
             */
            @Override
            public void onError(Exception e) {
                // Reached when the request fails after up to two retries; imagelists stays empty
                // and no adapter is set.
                ShowAlert("Error","Cannot get replies. Please check internet connection and try again.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Non-cancelable alert with only a Close button, so the user has to dismiss it explicitly.
     */
    private void ShowAlert(String AlertTitle, String AlertMessage) {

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
