/*
 * Shows trophy titles from a JSON array as grid cells, one object per title. Binding loads
 * trophyTitleIconUrl through the shared ImageLoader with disk caching and sets trophyTitleName. It
 * reads the user's completion from the nested fromUser.progress string into both a ProgressBar and
 * a percentage label, and shows trophyTitlePlatfrom. A tap goes from the holder's onClick through
 * the callback built in onCreateViewHolder to DashboardActivity.GoToSingleTrophy, with the row's
 * whole JSON object.
 */
package com.galronia.Dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.R;

import org.json.JSONArray;
import org.json.JSONException;

public class TrophiesGridAdapter extends RecyclerView.Adapter<TrophiesGridAdapter.SimpleViewHolder> {
    private Context mContext;
    private JSONArray jData;

    public TrophiesGridAdapter(Context c,JSONArray data) {
        this.mContext = c;
        this.jData=data;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_trophy, parent, false);
        SimpleViewHolder vh = new SimpleViewHolder(view, new SimpleViewHolder.IMyViewHolderClicks() {
            public void onItemClicked(int position){
                // GO to specific Trophy data
                try {
                    System.out.println(position);
                    // Requires the adapter's Context to be a DashboardActivity; the catch below
                    // handles only JSONException.
                    DashboardActivity d = (DashboardActivity) mContext;
                    d.GoToSingleTrophy(jData.getJSONObject(position));

                } catch (JSONException e) {
                    System.out.println("Exception "+e);
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // All steps share one try, so a missing key ends binding at that step, and the later views
        // of a recycled cell keep their old content.
        try {
            // Download trophy image
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();// Cache picture on disk
            imageLoader.displayImage(jData.getJSONObject(position).getString("trophyTitleIconUrl"), holder.imageView, options);
            // The icon reuses the video image dimensions, read in pixels and truncated to int.
            holder.imageView.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.videoimageview_height);
            holder.imageView.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.videoimageview_width);

            holder.titleView.setText(jData.getJSONObject(position).getString("trophyTitleName"));

            // Progress of his completion
            holder.progbar.setProgress(Integer.parseInt(jData.getJSONObject(position).getJSONObject("fromUser").getString("progress")));
            // The same fromUser.progress string that the bar was just set from is shown here with
            // '%' appended, so "42" gives bar progress 42 and the label "42%".
            holder.prgtxtView.setText(jData.getJSONObject(position).getJSONObject("fromUser").getString("progress")+"%");

            // Platform
            holder.platformView.setText(jData.getJSONObject(position).getString("trophyTitlePlatfrom"));

        }catch(JSONException e){
            System.out.println("Expection: "+e.toString());
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes and shift whenever the array changes.
        return position;
    }

    @Override
    public int getItemCount(){
        // The count is read from the array each time, so it follows the array the adapter was
        // given, which the constructor stores without copying.
        return jData.length();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView imageView;
        public final TextView titleView;
        public final TextView prgtxtView;
        public final TextView platformView;
        public IMyViewHolderClicks mListener;
        public final ProgressBar progbar;

        public SimpleViewHolder(View view, IMyViewHolderClicks listener) {
            super(view);
            view.setOnClickListener(this);
            mListener=listener;
            imageView = (ImageView) view.findViewById(R.id.grid_item_trophyimage);
            titleView = (TextView) view.findViewById(R.id.grid_item_trophytext);
            progbar =(ProgressBar) view.findViewById(R.id.progressBar);
            prgtxtView = (TextView) view.findViewById(R.id.grid_item_trophyprogtext);
            platformView = (TextView) view.findViewById(R.id.grid_item_platform);
        }

        public interface IMyViewHolderClicks { void onItemClicked(int position); }

        @Override
        public void onClick(View v) {
            // The callback gets the adapter position looked up at tap time, so a recycled holder
            // reports the row it now shows.
            mListener.onItemClicked(getAdapterPosition());
        }
    }
}
