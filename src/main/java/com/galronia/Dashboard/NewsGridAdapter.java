/*
 * Shows news entries from a JSON array as grid cells, one object per cell. onCreateViewHolder
 * inflates a cell and hands its holder a click callback. onBindViewHolder copies rssvendor,
 * rsstitle and rsscolor into the cell. A tap runs from the holder's onClick through that callback
 * to DashboardActivity.openVideo with rssvendor and rsslink.
 */
package com.galronia.Dashboard;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronia.R;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsGridAdapter extends RecyclerView.Adapter<NewsGridAdapter.SimpleViewHolder> {
    private Context mContext;
    private JSONArray jData;

    public NewsGridAdapter(Context c,JSONArray data) {
        this.mContext = c;
        this.jData=data;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_news, parent, false);
        SimpleViewHolder vh = new SimpleViewHolder(view, new SimpleViewHolder.IMyViewHolderClicks() {
            public void onItemClicked(int position){
                // Click on a News
                try {
                    // The adapter's Context must be a DashboardActivity; any other Context makes
                    // this cast throw ClassCastException, which the catch below does not take.
                    DashboardActivity d = (DashboardActivity) mContext;
                    d.openVideo("news", jData.getJSONObject(position).getString("rssvendor"), jData.getJSONObject(position).getString("rsslink"));
                } catch (JSONException e) {}
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        // rsscolor holds hex digits without the '#', so "1E88E5" is parsed as "#1E88E5". A value
        // Color.parseColor rejects throws IllegalArgumentException, and the catch takes it along
        // with a missing key. A recycled cell then keeps whatever it showed before in the fields
        // not yet set.
        try {
            holder.vendorView.setText(jData.getJSONObject(position).getString("rssvendor"));
            holder.newssubjectView.setText(jData.getJSONObject(position).getString("rsstitle"));

            // Set background color of News
            holder.rl.setBackgroundColor(Color.parseColor("#" + jData.getJSONObject(position).getString("rsscolor")));

        }catch(JSONException | IllegalArgumentException e){
            System.out.println("Expection: "+e.toString());
        }
    }

    @Override
    public long getItemId(int position) {
        // The item id is the row index, so ids move with the rows whenever the array changes.
        return position;
    }

    @Override
    public int getItemCount(){
        return jData.length();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView vendorView;
        public final TextView newssubjectView;
        public IMyViewHolderClicks mListener;
        public final RelativeLayout rl;

        public SimpleViewHolder(View view, IMyViewHolderClicks listener) {
            super(view);
            mListener=listener;
            vendorView = (TextView) view.findViewById(R.id.grid_item_rssvendor);
            newssubjectView = (TextView) view.findViewById(R.id.grid_item_newssubject);
            rl = (RelativeLayout) view.findViewById(R.id.grid_item_block);
            view.setOnClickListener(this);
        }

        public interface IMyViewHolderClicks { void onItemClicked(int position); }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index in the adapter, which the callback
            // uses to look up the tapped object.
            mListener.onItemClicked(getAdapterPosition());
        }
    }
}
