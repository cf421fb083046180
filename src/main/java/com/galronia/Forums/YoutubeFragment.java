/*
 * Builds its view in code as a WebView with JavaScript on, which the embedded player page needs to
 * run. The fragment must be given arguments holding VideoID, since getArguments is read without a
 * null check.
 */
package com.galronia.Forums;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Plays the YouTube video whose id is the "VideoID" argument, in YouTube's embedded player.
 */
public class YoutubeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.youtube.com/embed/" + getArguments().getString("VideoID"));
        return webView;
    }
}
