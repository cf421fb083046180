/*
 * Binds one row per game from TrophiesActivity's sorted list. Each row shows the cover image
 * through the image loader with disk caching, the title, the platinum to bronze counts as text,
 * and the completion progress both as a percentage label and on a progress bar.
 */
package com.galronia.Trophies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galronia.R;

import java.util.ArrayList;

public class TrophiesListAdapter extends BaseAdapter {
    private ArrayList<trophies> _data;
    Context _c;
    int TrophyCount=0;

    /**
     * The list is held by reference, so rows TrophiesActivity appends show up once it calls
     * notifyDataSetChanged.
     */
    TrophiesListAdapter (ArrayList<trophies> data, Context c, int tcount){
        _data = data;
        _c = c;
        TrophyCount=tcount;
    }

    public int getCount(){
        return _data.size();
    }

    public Object getItem(int position){
        return _data.get(position);
    }

    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        trophies trophy = _data.get(position);

        View v = convertView;

        // A recycled view is reused as it is, since every row uses the same layout and each field
        // is overwritten below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_items_trophies, null);
        }

        ImageView image = (ImageView) v.findViewById(R.id.psngameimage);
        TextView titleView = (TextView) v.findViewById(R.id.psngamename);
        TextView plat = (TextView) v.findViewById(R.id.psnplattext);
        TextView gold = (TextView) v.findViewById(R.id.psngoldtext);
        TextView silver = (TextView) v.findViewById(R.id.psnsilvertext);
        TextView bronze = (TextView) v.findViewById(R.id.psnbronzetext);
        TextView progresstxt = (TextView) v.findViewById(R.id.psngameprogress);
        ProgressBar pbar = (ProgressBar) v.findViewById(R.id.progressbar);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .build();

        ImageLoader.getInstance().displayImage(trophy.psngameimage, image, options);
        titleView.setText(trophy.psngamename);
        plat.setText(trophy.psngameplatinum);
        gold.setText(trophy.psngamegold);
        silver.setText(trophy.psngamesilver);
        bronze.setText(trophy.psngamebronze);
        progresstxt.setText(trophy.psngameprogress + "%");
        // progress must be a whole-number string: "45" shows "45%" and fills the bar to 45 of its
        // default maximum of 100. A non-numeric value throws NumberFormatException.
        pbar.setProgress(Integer.parseInt(trophy.psngameprogress));

        return v;
    }
}
