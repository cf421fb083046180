/*
 * Lets the user write a new thread for one forum and optionally attach a picture before posting
 * it. onCreate takes the user and forum values from the launching intent. AddPicture checks
 * storage permission and opens an image picker, and onActivityResult uploads the chosen image
 * through HttpUploader. A successful upload sets image_name and posttype, which SendThread then
 * adds to the POST, so a thread sent before the upload finishes goes out without the picture. Both
 * network paths report failure through ShowAlert and close the screen with finish on success.
 */
package com.galronia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.Forums.HttpUploader;
import com.galronia.Forums.PicRealPath;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.IOException;

public class AddThreadActivity extends Activity {
    /**
     * posttype and image_name stay null until an upload succeeds; psnid, forum and psnimage come
     * from intent extras and stay null when their extra is absent.
     */
    protected String psnid, forum, posttype, image_name, psnimage;
    private ProgressDialog progressDialog;
    private static final int SELECT_PICTURE = 0;
    private ImageView imageView;
    private static Uri currImageURI;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.context    = this;
        setContentView(R.layout.activity_addthread);
        // Assumes the launching intent carries extras; each field is copied only when its key is
        // present, so a missing key leaves that field null.
        Bundle bundle = getIntent().getExtras();
        if(bundle.getString("psnid") != null) {
            this.psnid = bundle.getString("psnid");
        }
        if(bundle.getString("psnimage") != null) {
            this.psnimage = bundle.getString("psnimage");
        }
        if(bundle.getString("forum") != null) {
            this.forum = bundle.getString("forum");
        }
        TextView forumname = (TextView)findViewById(R.id.forumname);
        forumname.setText(forum);
    }
    /**
     * Click handler that reads subject and message at click time and sends them in one form POST,
     * together with the forum and user values held in the fields.
     */
    public void SendThread(View v) {
        final EditText messagemsg = (EditText)findViewById(R.id.messagetxt);
        final EditText subjectmsg = (EditText)findViewById(R.id.subjecttxt);

        AndroidHttpClient httpClient = new AndroidHttpClient("https://www.forum-host.example");
        // Allows a single retry before onError is called.
        httpClient.setMaxRetries(1);
        ParameterMap params = httpClient.newParams().add("message", messagemsg.getText().toString()).add("subject", subjectmsg.getText().toString()).add("forum",forum).add("image",psnimage).add("secretkey","YOUR_SECRET_KEY").add("psnid",psnid);

        // posttype is only set after a successful upload, so the picture fields are sent just when
        // a picture is attached; image_name then holds the full URL of the uploaded file.
        if(posttype != null) {
            params.add("posttype", posttype);
            params.add("postimage",image_name);
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields are asked to hide the keyboard, since either one may hold focus.
        imm.hideSoftInputFromWindow(messagemsg.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(subjectmsg.getWindowToken(), 0);
        httpClient.post("/bb_galronia51212/post.php", params, new AsyncCallback() {
            @Override
            public void onComplete(HttpResponse httpResponse) {
                // Success is judged from the body text only: any body containing "Error" is shown
                // verbatim, so a body such as "Error: subject missing" opens an alert with that
                // text and keeps the draft, while any other body closes the screen.
                if(httpResponse.getBodyAsString().contains("Error")){
                    ShowAlert("Reply Error", httpResponse.getBodyAsString());
                }
                else {
                    finish();
                }
            }
            @Override
            public void onError(Exception e) {
                // Transport failures land here after the retry, and the draft stays on screen so
                // the user can send again.
                ShowAlert("Reply Error", "Cannot post the thread. Please check internet connection and try again.");
                e.printStackTrace();
            }
        });

    }

    /**
     * Non-cancelable dialog with a single Close button; any progress dialog is dismissed first so
     * it does not stay over the alert.
     */
    private void ShowAlert(String AlertTitle, String AlertMessage) {

        if(progressDialog != null) {
            progressDialog.dismiss();
        }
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

    public void ExitActivity(View v) {
        finish();
    }

    /**
     * The picker opens at once when permission is already granted; otherwise the request is made
     * and onRequestPermissionsResult opens the picker after the user grants it.
     */
    public void AddPicture(View v) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
        else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, meaning any result other than RESULT_OK, does nothing and leaves any
        // earlier attachment in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                try {
                    // currImageURI holds the content:// URI of the chosen image
                    currImageURI = data.getData();
                    System.out.println("Current image Path is ------>>>" + PicRealPath.getPath(this, currImageURI));
                    // Decodes the full image into memory for upload; an unreadable URI throws
                    // IOException, which is handled below with an alert.
                    Bitmap selectedImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), currImageURI);
                    // The upload runs off the UI thread; the stored name comes back in onPostExecute.
                    HttpUploader loadImage = new HttpUploader(selectedImage, PicRealPath.getPath(this, currImageURI)) {
                        @Override
                        protected void onPostExecute(String name) {
                            // A null name means the upload failed; posttype keeps its previous
                            // value, so the thread can still be sent without this picture.
                            if (name == null) {
                                ShowAlert("Error", "Cannot upload the picture. Please try again.");
                                return;
                            }
                            // The returned name is appended to the uploads base URL, and this full
                            // URL is what SendThread posts as postimage.
                            image_name = "http://www.gamer-site.example/uploads/"+name;
                            System.out.println(image_name);
                            ImageView iVpsnimage = (ImageView)findViewById(R.id.PreviewIMG);
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
                            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();
                            imageLoader.displayImage(image_name, iVpsnimage, options);
                            ViewGroup.LayoutParams params = iVpsnimage.getLayoutParams();
                            // The preview area is fixed at 320 by 320 pixels once an image is
                            // attached.
                            params.height = 320;
                            params.width = 320;
                            TextView Preview = (TextView)findViewById(R.id.Preview);
                            Preview.setVisibility(View.VISIBLE);
                            // Marks the thread as carrying a picture, which makes SendThread add
                            // posttype and postimage.
                            posttype = "1";
                        }
                    };
                    loadImage.execute();
                } catch (IOException e) {
                    ShowAlert("Error", "Cannot read the picture. Please try again.");
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
            {
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated like a denial and shows the unavailable alert.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                }else{
                    ShowAlert("Unavailable", "The upload photo option is unavailable.");
                }
                return;
            }
        }
    }
}
