/*
 * Drives the user page, the friends list and the chat room under Robolectric and checks what they
 * show against the forum and PSN back-end rows that AppTest's forumRows and psnRows return. Each
 * test opens its activity, waits until the list's adapter is set, and then reads the rows back.
 * Expected values are built from the same stored rows rather than fixed numbers, so they follow
 * the seed data. The friend request and the chat line also check what was stored or listed after
 * the send.
 */
package com.galronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galronia.Trophies.UserPageActivity;
import com.galronia.Trophies.trophies;
import com.securepreferences.SecurePreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The user page, the friends list and the chat room. */
public class PeopleTest extends AppTest {

    @Test
    public void userPageShowsStatsAndTrophiesThenSendsFriendRequest() {
        signIn(PASSWORD);
        expire(new SecurePreferences(RuntimeEnvironment.getApplication())); // the request waits for a token refresh
        UserPageActivity page = userPage("ClanLeader");
        ListView lv = page.findViewById(R.id.usertrophieslv);
        // The adapter is only set once the page's data has loaded, so every field below is read
        // after this wait.
        waitFor(() -> lv.getAdapter() != null);
        Map<String, String> u = forumRows("users", "psnid", "ClanLeader").get(0);
        // The expected counts come from the same threads and replies rows the page counts, so
        // adding seed data cannot break these checks.
        assertEquals("Last Online: " + u.get("lastonline"), text(page, R.id.lastonline));
        assertEquals("Threads Created: " + forumRows("threads", "psn", "ClanLeader").size(), text(page, R.id.threadcount));
        assertEquals("Replies made: " + forumRows("replies", "psn", "ClanLeader").size(), text(page, R.id.replycount));
        assertEquals("Page views: " + u.get("pageviews"), text(page, R.id.pageviews));
        assertEquals("Runs the clan nights.", text(page, R.id.useraboutme));
        // ClanLeader must have exactly one trophy title, and it must be this game.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("God of War III", ((trophies) lv.getAdapter().getItem(0)).getPSNgamename());

        button(page, "Send Friend Request").performClick();
        assertEquals("Friend request has been sent.", alert("Friend request"));
        // The alert alone does not show the request was stored; the PSN state must hold a request
        // with this account as sender and ClanLeader as recipient.
        assertTrue(replacement.Psn.friendRequests().stream().anyMatch(r -> r.get("from").equals(ME) && r.get("to").equals("ClanLeader")));
    }

    @Test
    public void friendRequestToAFriendEndsWithFailureAlert() {
        signIn(PASSWORD);
        UserPageActivity page = userPage("KratosFan");
        button(page, "Send Friend Request").performClick();
        // KratosFan is already a friend, so only the start of the failure text is fixed and
        // whatever follows it is ignored.
        assertTrue(alert("Friend request").startsWith("Friend request fail."));
    }

    @Test
    public void friendsListShowsEveryFriendWithPresenceAndGame() {
        // Drawer entry 2 of the dashboard leads to the friends list; open starts the activity from
        // the intent that entry fires.
        FriendsListActivity list = open(FriendsListActivity.class, drawer(dashboard(), 2));
        ListView lv = list.findViewById(R.id.friendslv);
        waitFor(() -> lv.getAdapter() != null);
        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        for (Map<String, Object> u : psnRows("users")) {
            // Only users flagged as friends are expected, and only online ones also show their
            // game, as "status (platform): game".
            if (Boolean.TRUE.equals(u.get("friend"))) {
                String status = u.get("onlineStatus") + " (" + u.get("platform") + ")";
                expected.add(u.get("onlineId") + " " + (u.get("onlineStatus").equals("online") ? status + ": " + u.get("game") : status));
            }
        }
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            shown.add(((TextView) row.findViewById(R.id.friendname)).getText() + " " + ((TextView) row.findViewById(R.id.friendstatus)).getText());
        }
        // Both lists are sorted so the check ignores the order the adapter lists friends in.
        expected.sort(null);
        shown.sort(null);
        assertEquals(expected, shown);
    }

    @Test
    public void chatLineIsListedAfterTheLinesBefore() {
        ChatRoomActivity chat = open(ChatRoomActivity.class, drawer(dashboard(), 5));
        ListView lv = chat.findViewById(R.id.chatlv);
        waitFor(() -> lv.getAdapter() != null);
        List<String> before = lines(lv);
        assertTrue(before.contains("KratosFan: Anyone online?"));
        // The nanoTime suffix makes the line unique, so the wait below cannot match an older
        // message.
        String text = "Anyone for co-op? " + System.nanoTime();
        ((EditText) chat.findViewById(R.id.chattxt)).setText(text);
        button(chat, "Send").performClick();
        waitFor(() -> lines(lv).contains(ME + ": " + text));
        List<String> after = lines(lv);
        // The new line must come after every line that was listed before the send.
        assertEquals(ME + ": " + text, after.get(after.size() - 1));
    }

    /** The user page as a post's "User Page" item opens it: the poster's forum name and image. */
    private static UserPageActivity userPage(String psnid) {
        // get(0) fails the test if psnid has no users row.
        Map<String, String> u = forumRows("users", "psnid", psnid).get(0);
        // The image extra is copied from the user's row, as a post's menu passes it.
        return open(UserPageActivity.class, new Intent().putExtra("userpsnid", psnid).putExtra("userpsnimage", u.get("image")));
    }

    private static List<String> lines(ListView lv) {
        List<String> out = new ArrayList<>();
        // The chat adapter holds plain strings already written as "name: text".
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add((String) lv.getAdapter().getItem(i));
        return out;
    }
}
