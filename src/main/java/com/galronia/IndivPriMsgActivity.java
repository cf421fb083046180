/*
 * Shows one private conversation between two members and lets the user reply. onCreate reads the
 * two member ids and avatar URLs from the launching intent, shows the other member's id, loads an
 * ad and calls GetIndivPM. GetIndivPM posts both ids to the server, parses the XML reply into
 * PrivateMessages and binds them to the list view through a PMListAdapter. SendPMMessage posts the
 * typed text; when the reply holds no "Error" it calls GetIndivPM again, so the list is rebuilt
 * from the server's copy, and RefreshPM does the same on demand. The progressDialog field is
 * shared by the loader and ShowAlert, which closes it before showing any alert.
 */
package com.galronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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

public class IndivPriMsgActivity extends Activity  {
    /**
     * Ids and avatar URLs of the two members. Each starts empty and keeps that value when the
     * intent carries no matching extra.
     */
    String psnid = "";   
    String psnimage = "";
    String frompsnid = "";   
    String frompsnimage = "";
    /**
     * Messages from the current load. GetIndivPM swaps in a new list on every call, so each load
     * replaces the rows shown rather than adding to them.
     */
    protected ArrayList<PrivateMessages> indpmlist;
    private ProgressDialog progressDialog;
    private ListView lvindivprimsg;
    PMListAdapter indivpmladapter;
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this activity through the shared Config.context field.
        Config.context = this;        
        setContentView(R.layout.activity_indivprimsg);                
        indpmlist = new ArrayList<PrivateMessages>();                  
        lvindivprimsg = (ListView) findViewById(R.id.IndivPMView);

        Bundle bundle = getIntent().getExtras();

        // Each of the four extras overwrites its field only when it is present; a missing one
        // leaves the empty default.
        if (bundle.getString("psnid") != null) {
        	psnid = bundle.getString("psnid");
        }
        if (bundle.getString("psnimage") != null) {
        	psnimage = bundle.getString("psnimage");
        }
        if (bundle.getString("frompsnid") != null) {
        	frompsnid = bundle.getString("frompsnid");
        }
        if (bundle.getString("frompsnimage") != null) {
        	frompsnimage = bundle.getString("frompsnimage");
        }
     	TextView frompsn = (TextView) findViewById(R.id.pmPerson);
 		AdView adView = (AdView) this.findViewById(R.id.adView);
 		AdRequest adRequest = new AdRequest.Builder().build();
 		adView.loadAd(adRequest);
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String msg = extras.getString("message");
            // When a "message" extra is present, the fromuser, touser and touserimage extras
            // replace the values read above. This happens even when one of them is absent and
            // yields null.
            if (msg != null) {
                extras.getString("subject");
                frompsnid = extras.getString("fromuser");
                psnid= extras.getString("touser");
                psnimage= extras.getString("touserimage");
            }
        }              
        // The header shows frompsnid, which is the member that SendPMMessage addresses replies to.
        frompsn.setText(frompsnid);
        GetIndivPM();
    }
    
   	private void GetIndivPM(){
		// Blocks the screen with a progress dialog. onError, the parse failures, the completion
		// path and ShowAlert all dismiss it.
		progressDialog = ProgressDialog.show(IndivPriMsgActivity.this, "Getting Private Messages", "Please wait...");  
		indpmlist = new ArrayList<PrivateMessages>();  
		AndroidHttpClient httpClient = new AndroidHttpClient("https://www.buddies-server.example");
        httpClient.setMaxRetries(2);     
        // The read sends psnid as topsnid and frompsnid as frompsnid. SendPMMessage uses the same
        // pair with the roles swapped.
        ParameterMap params = httpClient.newParams()
        		.add("admin","0")
        		.add("topsnid", psnid)
        		.add("frompsnid", frompsnid)
        		.add("secretkey", "YOUR_SECRET_KEY");
        httpClient.post("/bb_galronia51212/prichatread.php", params,
                new AsyncCallback() {
					PMListAdapter adapter = null;
					// tcount starts at 1 and rises by one per parsed message, so it ends one above
					// the message count. The adapter uses it as its view type count, which must
					// exceed every position it returns as a type. With 3 messages, tcount is 4 and
					// the positions are 0 to 2.
					int tcount = 1;
                    @Override
                    public void onError(Exception e) {
                    	progressDialog.dismiss();
                    	ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete(HttpResponse httpResponse) {
                    	String s = httpResponse.getBodyAsString();
                    	try {
							// The body is turned back into UTF-8 bytes because VTDGen parses a
							// byte array; parse(true) turns on namespace awareness.
							byte[] b = s.getBytes("UTF-8");
							VTDGen vg = new VTDGen();
							vg.setDoc(b);
							vg.parse(true);
							VTDNav vn = vg.getNav();
							AutoPilot ap = new AutoPilot();
							AutoPilot ap1 = new AutoPilot();
							ap.bind(vn);
							ap.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");                   
                            // Every primsg element anywhere in the document becomes one message.
                            // Each evalXPath call moves the shared navigator onto the next match
                            // and returns -1 when none are left.
                            ap.selectXPath("//primsg");
							while(ap.evalXPath() != -1){								
								PrivateMessages indprimsg = new PrivateMessages();							
								// ap1 is bound to the same navigator, so its relative paths such
								// as frompsn are read against the primsg element the outer loop is
								// currently on.
								ap1.bind(vn);
								ap1.declareXPathNameSpace("ns1", "http://www.w3.org/2003/05/soap-envelope");
								ap1.selectXPath("frompsn");
								indprimsg.setfrompsn(ap1.evalXPathToString());																
								ap1.selectXPath("fromimage");
								indprimsg.setfromimage(ap1.evalXPathToString());
								ap1.selectXPath("message");
								indprimsg.setmessage(ap1.evalXPathToString());								
								ap1.selectXPath("time");
								indprimsg.settime(ap1.evalXPathToString());
								ap1.selectXPath("pmid");
								indprimsg.setpmid(ap1.evalXPathToString());
								vn.toElement(VTDNav.PARENT);
								indpmlist.add(indprimsg);
								tcount++;
							}							
							ap.resetXPath();
						} catch (UnsupportedEncodingException e) {
							progressDialog.dismiss();
							ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
							e.printStackTrace();
						} catch (EncodingException e) {
							progressDialog.dismiss();
							ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
							e.printStackTrace();
						} catch (EOFException e) {
							progressDialog.dismiss();
							ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
							e.printStackTrace();
						} catch (EntityException e) {
							progressDialog.dismiss();
							ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
							e.printStackTrace();
						} catch (ParseException e) {
							progressDialog.dismiss();
							ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
							e.printStackTrace();
						} catch (XPathEvalException e) {
							progressDialog.dismiss();
							ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
							e.printStackTrace();
						} catch (NavException e) {
							progressDialog.dismiss();
							ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
							e.printStackTrace();
						} catch (XPathParseException e) {
							progressDialog.dismiss();
							ShowAlert("Error","Cannot get messages. Please check internet connection and try again.");
							e.printStackTrace();
						}                    	   						
                    	// Reached after parsing whether or not it failed; binds the collected
                    	// messages and tcount to the list view.
                    	if (adapter == null){							
                        	adapter = new PMListAdapter(indpmlist, IndivPriMsgActivity.this, tcount);
                        	IndivPriMsgActivity.this.lvindivprimsg.setAdapter(adapter);
                        	
                        } else {                        	
                            adapter.notifyDataSetChanged();
                        } 
                    	// Posted so it runs after the list has taken the new adapter. It selects
                    	// position indpmlist.size(), one past the last index, aiming the list at
                    	// its end.
                    	lvindivprimsg.post(new Runnable() {
                            @Override
                            public void run() {
                            	progressDialog.dismiss();
                                lvindivprimsg.setSelection(indpmlist.size());
                            }
                        });
                    	progressDialog.dismiss();
                    }
                });
	}
	
    /**
     * Button handler that reloads the whole conversation from the server.
     */
    public void RefreshPM(View v){
    	GetIndivPM();
    }
	
    /**
     * Button handler. The reply goes to frompsnid, is sent as psnid, and carries psnimage as its
     * avatar. The box is cleared and the keyboard hidden before the request starts, which is why
     * the error path restores the text.
     */
    public void SendPMMessage(View v){		
		EditText inputmsg = (EditText) findViewById(R.id.PMText);
		AndroidHttpClient httpClient = new AndroidHttpClient("https://www.buddies-server.example");
		httpClient.setMaxRetries(1);	    
	    ParameterMap params = httpClient.newParams()
	    		.add("message", inputmsg.getText().toString())
	    		.add("touser", frompsnid)
	    		.add("fromuser", psnid)
	    		.add("fromimage", psnimage);	    	    
	    inputmsg.setText("");
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(inputmsg.getWindowToken(), 0);
	    httpClient.post("/bb_galronia51212/primessage.php", params,
	            new AsyncCallback() {
					@Override
	                public void onError(Exception e) {
	                    // The box was cleared on sending; the unsent text goes back into it.
	                    inputmsg.setText(params.get("message"));
	                    ShowAlert("Error","Cannot send message. Please check internet connection and try again.");
	                    e.printStackTrace();
	                }
					@Override
	                public void onComplete(HttpResponse httpResponse) {
	                	// The server signals a refusal with a body containing "Error", which is
	                	// shown as is. Any other body counts as sent and reloads the conversation,
	                	// so the new message appears from the server's copy.
	                	if(httpResponse.getBodyAsString().contains("Error")){
	                		ShowAlert("Error", httpResponse.getBodyAsString());
	                	} else {
	                		GetIndivPM();
	                	}
	                }
	            });
	}
    /**
     * Closes any open progress dialog first. It then shows a dialog that only its Close button can
     * dismiss, because cancelling is turned off.
     */
    private void ShowAlert(String AlertTitle, String AlertMessage){
		if(progressDialog!= null) progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AlertTitle).setMessage(AlertMessage).setCancelable(false)
        .setNegativeButton("Close",new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
   
}
