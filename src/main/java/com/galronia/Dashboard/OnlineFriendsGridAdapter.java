/*
 * Shows online friends from a JSON array as grid cells, one object per friend. Binding tints the
 * cell by the favorite flag, loads avatarUrl into the image through the shared ImageLoader with
 * disk caching, and shows onlineId and the nested presence game title. A tap goes from the
 * holder's onClick through the callback made in onCreateViewHolder to
 * DashboardActivity.openFriendsOptions, with the friend's onlineId and the tapped cell view.
 */
package com.galronia.Dashboard;

import android.content.Context;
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
import com.galronia.R;

import org.json.JSONArray;
import org.json.JSONException;

public class OnlineFriendsGridAdapter extends RecyclerView.Adapter<OnlineFriendsGridAdapter.SimpleViewHolder> {
    private Context mContext;
    private JSONArray jData;

    public OnlineFriendsGridAdapter(Context c,JSONArray data) {
        this.mContext = c;
        this.jData=data;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // view is final so the anonymous callback can pass this same cell to openFriendsOptions.
        // The holder is reused across rows, so the cell stays the tapped one while the position is
        // looked up at tap time.
        final View view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_onlinefriend, parent, false);
        SimpleViewHolder vh = new SimpleViewHolder(view, new SimpleViewHolder.IMyViewHolderClicks() {
            public void onItemClicked(int position){
                try {
                    // Requires the adapter's Context to be a DashboardActivity; any other Context
                    // fails this cast.
                    DashboardActivity d = (DashboardActivity) mContext;
                    d.openFriendsOptions(jData.getJSONObject(position).getString("onlineId"), view);

                } catch (JSONException e) {}
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        try {
            // Check if friend is a favorite
            Integer fav=jData.getJSONObject(position).getInt("favorite");
            // favorite is read as an int, and only 1 gets the first tint while any other number
            // gets the second. Both colors carry the same 0xBB alpha byte in Android's ARGB
            // layout, so only the RGB part differs.
            if(fav==1)
                holder.rllayout.setBackgroundColor(0xBBB49205);
            else
                holder.rllayout.setBackgroundColor(0xBB0E2F44);

            // Download avatar of friend
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();// Cache picture on disk
            imageLoader.displayImage(jData.getJSONObject(position).getString("avatarUrl"), holder.friendimageView, options);
            // getDimension returns pixels as a float and the cast truncates it, so 64.8 becomes
            // 64.
            holder.friendimageView.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.friendimageview_height);
            holder.friendimageView.getLayoutParams().width = (int) mContext.getResources().getDimension(R.dimen.friendimageview_width);

            // Name of friend
            holder.friendnameView.setText(jData.getJSONObject(position).getString("onlineId"));

            // Actual game of each online friend; none when the friend plays nothing
            holder.gametitleView.setText("");
            // The empty text set just before matters for recycled cells. When the friend has no
            // presence.primaryInfo.gameTitleInfo.titleName chain, this line throws and the catch
            // runs, so the cell shows no game instead of the title from the row it last showed.
            holder.gametitleView.setText(jData.getJSONObject(position).getJSONObject("presence").getJSONObject("primaryInfo").getJSONObject("gameTitleInfo").getString("titleName"));

        }catch(JSONException e){
            System.out.println("Expection: "+e.toString());
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are row indexes, so they change when the array is reordered or resized.
        return position;
    }

    @Override
    public int getItemCount(){
        return jData.length();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView friendimageView;
        public final TextView friendnameView;
        public final TextView gametitleView;
        public IMyViewHolderClicks mListener;
        public final RelativeLayout rllayout;

        public SimpleViewHolder(View view, IMyViewHolderClicks listener) {
            super(view);
            friendimageView = (ImageView) view.findViewById(R.id.grid_item_friendimage);
            friendnameView = (TextView) view.findViewById(R.id.grid_item_friendname);
            gametitleView = (TextView) view.findViewById(R.id.grid_item_friendgame);
            rllayout = (RelativeLayout) view.findViewById(R.id.grid_item_friendlayout);
            view.setOnClickListener(this);
            mListener=listener;
        }

        public interface IMyViewHolderClicks { void onItemClicked(int position); }

        @Override
        public void onClick(View v) {
            mListener.onItemClicked(getAdapterPosition());
            System.out.println("onClick："+getAdapterPosition());
        }
    }
}
