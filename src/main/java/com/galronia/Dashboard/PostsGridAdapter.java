/*
 * Shows posts from a JSON array as grid cells, one object per post. Binding loads the image URL
 * through the shared ImageLoader with disk caching, sets the psnid name, passes subject to the
 * EmojiTextView's setEmojiText, and tints the cell from the COLOR hex value. A tap goes from the
 * holder's onClick through the callback built in onCreateViewHolder to DashboardActivity.GoToPost,
 * which receives the row's whole JSON object.
 */
package com.galronia.Dashboard;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galronia.EmojiTextView;
import com.galronia.R;

import org.json.JSONArray;
import org.json.JSONException;

public class PostsGridAdapter extends RecyclerView.Adapter<PostsGridAdapter.SimpleViewHolder> {
    private Context mContext;
    private JSONArray jData;

    public PostsGridAdapter(Context c,JSONArray data) {
        this.mContext = c;
        this.jData=data;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_post, parent, false);
        SimpleViewHolder vh = new SimpleViewHolder(view, new SimpleViewHolder.IMyViewHolderClicks() {
            public void onItemClicked(int position){
                {
                    // Open New Post Activity with data of Post
                    try {
                        System.out.println(position);
                        // The cast requires the adapter's Context to be a DashboardActivity; a
                        // failure here is a ClassCastException, which the JSONException catch does
                        // not take.
                        DashboardActivity d = (DashboardActivity) mContext;
                        d.GoToPost(jData.getJSONObject(position));

                    } catch (JSONException e) {
                        System.out.println("Exception "+e);
                    }
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // The steps run in order inside one try, so a missing key stops binding at that step, and
        // the later fields of a recycled cell keep what they last showed.
        try {

            // Download with ImageLoader image of PSN user
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();// Cache picture on disk
            imageLoader.displayImage(jData.getJSONObject(position).getString("image"), holder.psnimageView, options);
            // The image view is sized from dimension resources in pixels, truncated to int by the
            // cast.
            holder.psnimageView.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.postimageview_height);
            holder.psnimageView.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.postimageview_width);


            holder.psnnameView.setText(jData.getJSONObject(position).getString("psnid"));
            holder.postsubjectView.setEmojiText(jData.getJSONObject(position).getString("subject"));

            // Set background color of post
            holder.rl.setBackgroundColor(Color.parseColor("#" + jData.getJSONObject(position).getString("COLOR")));

        }catch(JSONException | IllegalArgumentException e){
            // Reached for a missing key or for a COLOR value that Color.parseColor rejects. COLOR
            // must be hex digits without the '#', so "FFC107" is parsed as "#FFC107".
            System.out.println("Expection: "+e.toString());
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount(){
        return jData.length();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView psnimageView;
        public final TextView psnnameView;
        public final EmojiTextView postsubjectView;
        public IMyViewHolderClicks mListener;
        public final RelativeLayout rl;

        public SimpleViewHolder(View view, IMyViewHolderClicks listener) {
            super(view);
            // The click listener is set before mListener is assigned, which does no harm because
            // no click can arrive while the constructor runs.
            view.setOnClickListener(this);
            mListener=listener;
            psnimageView = (ImageView) view.findViewById(R.id.grid_item_psnimage);
            psnnameView = (TextView) view.findViewById(R.id.grid_item_psnname);
            postsubjectView = (EmojiTextView) view.findViewById(R.id.grid_item_postsubject);
            rl = (RelativeLayout) view.findViewById(R.id.grid_item_block);
        }

        public interface IMyViewHolderClicks { void onItemClicked(int position); }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so the callback gets the row the holder
            // shows now and not the row it was created for.
            mListener.onItemClicked(getAdapterPosition());
        }
    }
}
