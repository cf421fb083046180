/*
 * Renders the sorted trophy rows built by IndivTrophiesActivity, including two header rows named
 * "HeaderHave" and "HeaderNeed" that show the earned and unearned counts. Every position is its
 * own view type, so the ListView recycles a row's view only for that same row, and header and
 * trophy layouts are never swapped.
 */
package com.galronia.Trophies;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galronia.R;

import java.util.ArrayList;

public class IndivTrophiesListAdapter extends BaseAdapter{

    private ArrayList<atrophy> _data;
    Context _c;
    int TrophyCount=0;
    int TrophyHave=0;
    int TrophyNeed=0;

    /**
     * tcount is the total row count including headers. thave and tneed appear only in the header
     * titles.
     */
    IndivTrophiesListAdapter (ArrayList<atrophy> data, Context c, int tcount, int thave, int tneed){
        _data = data;
        _c = c;
        TrophyCount=tcount;
        TrophyHave=thave;
        TrophyNeed=tneed;
    }

    /**
     * Because the position is returned as the view type, getViewTypeCount must exceed every
     * position. This holds when TrophyCount equals the list size.
     */
    public int getItemViewType(int position){
        return position;
    }

    public int getViewTypeCount(){
        return TrophyCount;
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
        atrophy trophy = _data.get(position);

        View v = convertView;

        // A view is inflated only when none is recycled, and the header layout is chosen by the
        // row's name. Because of the per-position view types, a recycled view already has the
        // right layout.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (trophy.trophyname.matches("HeaderHave") || trophy.trophyname.matches("HeaderNeed")) {
                v = vi.inflate(R.layout.list_header_friends, null);
            } else {
                v = vi.inflate(R.layout.list_items_indivtrophies, null);
            }
        }

        if (trophy.trophyname.matches("HeaderHave")) {
            TextView titleView = (TextView) v.findViewById(R.id.list_header_title);
            titleView.setText("Trophies Achieved(" + TrophyHave + ")");
        } else if (trophy.trophyname.matches("HeaderNeed")) {
            TextView titleView = (TextView) v.findViewById(R.id.list_header_title);
            titleView.setText("Trophies Not Completed(" + TrophyNeed +")");
        } else {
            ImageView image = (ImageView) v.findViewById(R.id.timage);
            ImageView ttrophy = (ImageView) v.findViewById(R.id.ttype);
            TextView tname = (TextView) v.findViewById(R.id.tname);
            TextView tdetails = (TextView) v.findViewById(R.id.tdetails);
            TextView tstamp = (TextView) v.findViewById(R.id.tstamp);
            TextView terate = (TextView) v.findViewById(R.id.tearnrate);
            TextView trare = (TextView) v.findViewById(R.id.traretxt);

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisc()
                    .build();

            ImageLoader.getInstance().displayImage(trophy.trophyicon, image, options);

            // A stamp of "0" marks an unearned trophy, so the date field is hidden instead of
            // showing the zero.
            if (trophy.gettrophystamp().matches("0")) {
                tstamp.setVisibility(View.INVISIBLE);
            }

            // Only the exact text "true" adds the hidden suffix to the name.
            if (trophy.getishidden().matches("true")) {
                tname.setText(trophy.trophyname + " (hidden)");
            } else {
                tname.setText(trophy.trophyname);
            }

            tdetails.setText(trophy.trophydetails);
            tstamp.setText(trophy.trophystamp);
            terate.setText("Earn Rate: "+ trophy.getearnrate()+"%");

            // Maps the rank set by IndivTrophiesActivity back to an icon: "3" is platinum, "2"
            // gold, "1" silver and "0" bronze. Any other value leaves the image unchanged.
            if (trophy.gettrophytype().matches("3")) {
                ttrophy.setImageResource(R.drawable.plat);
            } else if (trophy.gettrophytype().matches("2")) {
                ttrophy.setImageResource(R.drawable.gold);
            } else if (trophy.gettrophytype().matches("1")) {
                ttrophy.setImageResource(R.drawable.silver);
            } else if (trophy.gettrophytype().matches("0")) {
                ttrophy.setImageResource(R.drawable.bronze);
            }

            // Rarity codes run the opposite way to the labels: "3" is Common and "0" is Very Rare,
            // each with its own text colour. Other values leave the text unchanged.
            if (trophy.getrare().matches("3")) {
                trare.setText("Common");
                trare.setTextColor(Color.rgb(154,219,100));
            } else if (trophy.getrare().matches("2")) {
                trare.setText("Uncommon");
                trare.setTextColor(Color.rgb(252,219,100));
            } else if (trophy.getrare().matches("1")) {
                trare.setText("Rare");
                trare.setTextColor(Color.rgb(15,179,187));
            } else if (trophy.getrare().matches("0")) {
                trare.setText("Very Rare");
                trare.setTextColor(Color.rgb(154,11,220));
            }
        }

        return v;
    }
}
