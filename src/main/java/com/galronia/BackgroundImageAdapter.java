/*
 * Fills the background picker grid with one square thumbnail per bkimages entry. getCount and
 * getItem read the list given to the constructor. getView builds a 300 by 300 pixel ImageView for
 * each position and lets ImageLoader fetch that entry's thumbnail with disk caching.
 */
package com.galronia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

public class BackgroundImageAdapter extends BaseAdapter {

    Context _c;
    private ArrayList<bkimages> _data;
    int imageCount;
    BackgroundImageAdapter(ArrayList<bkimages> images,Context context, int icount) {
        _data = images;
        _c = context;
        imageCount = icount;
    }
    public BackgroundImageAdapter(Context c) {
        _c = c;
    }
    public int getCount() {
        return _data.size();
    }

    public Object getItem(int position) {
        return _data.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list is unchanged.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        bkimages bki = _data.get(position);
        ImageView imageView = new ImageView(_c);
        // Cells are center-cropped into a fixed square whatever the thumbnail's aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new AbsListView.LayoutParams(300, 300));
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(_c));
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();
        imageLoader.displayImage(bki.imagetbnail, imageView, options);
        return imageView;
    }
}
