/*
 * onCreate reads psnid, builds a PSNAPI for it and asks for the friend list. PSNAPI calls back
 * onRequestComplete, whose second argument holds the friends as a JSON array. Each entry becomes a
 * friends object, and the action bar shows the count. A FriendsListAdapter then draws the list.
 */
package com.galronia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.galronia.PSNAPI.PSNAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's whole PSN friend list, online and offline friends alike. The saved token is
 * used, and refreshed first when it is too old, by PSNAPI.
 */
public class FriendsListActivity extends AppCompatActivity {

    protected ArrayList<friends> friendslist;
    protected String psnid;
    private ListView lv;
    PSNAPI psnapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendslist);
        lv = (ListView) findViewById(R.id.friendslv);

        Bundle bundle = getIntent().getExtras();
        // Without a psnid extra the field stays null and PSNAPI is built with null; the extras
        // themselves must exist.
        if (bundle.getString("psnid") != null) {
            psnid = bundle.getString("psnid");
        }

        psnapi = new PSNAPI(this, psnid);
        psnapi.GetFriendList(false);
    }

    public void onRequestComplete(Object... args) {
        // args[1] must be the JSONArray of friends, or the cast throws.
        JSONArray jData = (JSONArray) args[1];
        friendslist = new ArrayList<friends>();
        for (int i = 0; i < jData.length(); i++) {
            friends friend = new friends();
            try {
                JSONObject jFriend = jData.getJSONObject(i);
                friend.setPSNname(jFriend.getString("onlineId"));
                friend.setPSNimage(jFriend.getString("avatarUrl"));
                // The friend is added before the trophy and presence parts are read, so an entry
                // with only onlineId and avatarUrl is still listed. If either of those two is
                // missing, the exception comes before the add and the entry is skipped.
                friendslist.add(friend);
                // The rest is set in order; a missing part leaves the defaults from there on.
                JSONObject trophySummary = jFriend.getJSONObject("trophySummary");
                friend.setPSNlevel(trophySummary.getString("level"));
                friend.setPSNprogress(trophySummary.getString("progress"));
                JSONObject earned = trophySummary.getJSONObject("earnedTrophies");
                friend.setPSNplatinum(earned.getString("platinum"));
                friend.setPSNgold(earned.getString("gold"));
                friend.setPSNsilver(earned.getString("silver"));
                friend.setPSNbronze(earned.getString("bronze"));
                JSONObject primaryInfo = jFriend.getJSONObject("presence").getJSONObject("primaryInfo");
                friend.setPSNonline(primaryInfo.getString("onlineStatus"));
                // optString gives "" when platform is absent, so reading carries on to the game
                // title.
                friend.setPlatform(primaryInfo.optString("platform"));
                // A friend with no gameTitleInfo throws here, leaving the current game as friends
                // sets it.
                friend.setPSNcurrentgame(primaryInfo.getJSONObject("gameTitleInfo").getString("titleName"));
            } catch (JSONException ignored) {
            }
        }
        // Counts every friend that got past the add, including those with partial data.
        getSupportActionBar().setTitle("Friends (" + friendslist.size() + ")");
        lv.setAdapter(new FriendsListAdapter(friendslist, this));
    }
}
