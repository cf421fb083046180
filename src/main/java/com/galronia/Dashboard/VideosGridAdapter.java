/*
 * Shows videos from a JSON array as grid cells, one object per video. Binding loads thumbnail
 * through the shared ImageLoader with disk caching, puts description in the title, and sizes the
 * image from dimension resources. A tap goes from the holder's onClick through the callback built
 * in onCreateViewHolder to DashboardActivity.openVideo, with the "video" kind, description and
 * link.
 */
package com.galronia.Dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.R;

import org.json.JSONArray;
import org.json.JSONException;

public class VideosGridAdapter extends RecyclerView.Adapter<VideosGridAdapter.SimpleViewHolder> {
    private Context mContext;
    private JSONArray jData;

    public VideosGridAdapter(Context c,JSONArray data) {
        this.mContext = c;
        this.jData=data;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_video, parent, false);
        SimpleViewHolder vh = new SimpleViewHolder(view, new SimpleViewHolder.IMyViewHolderClicks() {
            public void onItemClicked(int position){
                // Open video
                try {
                    // Requires the adapter's Context to be a DashboardActivity. A missing
                    // description or link key ends the tap in the catch below with nothing opened.
                    DashboardActivity d = (DashboardActivity) mContext;
                    d.openVideo("video",jData.getJSONObject(position).getString("description"),jData.getJSONObject(position).getString("link"));
                } catch (JSONException e) {}
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // A missing thumbnail key throws before the load and before the title is set, so a
        // recycled cell keeps its earlier image and title.
        try {
            // Download video image
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();// Cache picture on disk
            imageLoader.displayImage(jData.getJSONObject(position).getString("thumbnail"), holder.imageView, options);
            holder.titleView.setText(jData.getJSONObject(position).getString("description"));

            // The size is applied after the load starts; getDimension returns pixels as a float,
            // which the cast truncates.
            holder.imageView.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.videoimageview_height);
            holder.imageView.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.videoimageview_width);
        }catch(JSONException e){
            System.out.println("Expection: "+e.toString());
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes, so they change when rows are inserted or removed.
        return position;
    }

    @Override
    public int getItemCount(){
        return jData.length();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView imageView;
        public final TextView titleView;
        public IMyViewHolderClicks mListener;

        public SimpleViewHolder(View view, IMyViewHolderClicks listener) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.grid_item_image);
            titleView = (TextView) view.findViewById(R.id.grid_item_title);
            view.setOnClickListener(this);
            mListener=listener;
        }

        public interface IMyViewHolderClicks { void onItemClicked(int position); }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so the callback receives the row the holder
            // currently shows.
            mListener.onItemClicked(getAdapterPosition());
        }
    }
}
