/*
 * Reuses AddThreadActivity's posting flow with its own screen. onCreate lets the parent set up
 * first, then swaps in the video layout and shows the inherited forum field. SendThread writes
 * posttype and image_name from the typed video id before the parent sends, so the parent's request
 * carries them.
 */
package com.galronia.Forums;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galronia.AddThreadActivity;
import com.galronia.R;

/**
 * A new YouTube thread: AddThreadActivity's post with posttype 2 and the video id as postimage,
 * which PostActivity shows in a YoutubeFragment.
 */
public class AddVideoActivity extends AddThreadActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addvideo);
        TextView forumname = (TextView)findViewById(R.id.forumname);
        forumname.setText(forum);
    }

    @Override
    public void SendThread(View v) {
        EditText videoid = (EditText)findViewById(R.id.videoidtxt);
        posttype = "2";
        image_name = videoid.getText().toString();
        super.SendThread(v);
    }
}
