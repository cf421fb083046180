/*
 * Checks the PSN message and trophy screens against the state held by replacement.Psn: the message
 * groups, one conversation with a send and a refresh, an empty conversation, the sorted game
 * titles and one game's earned and unearned trophies. Each screen is opened from the dashboard
 * drawer or from the intent its list's click starts. Each test waits for the list's adapter and
 * then compares its items with psnRows data. click and psnUser are static so that other tests can
 * use them.
 */
package com.galronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galronia.Trophies.IndivTrophiesActivity;
import com.galronia.Trophies.TrophiesActivity;
import com.galronia.Trophies.atrophy;
import com.galronia.Trophies.trophies;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** PSN messages and trophy lists. */
@SuppressWarnings("unchecked")
public class PsnTest extends AppTest {

    @Test
    public void messageGroupsThenConversationThenSendAndRefresh() {
        PSNMessagesActivity groups = open(PSNMessagesActivity.class, drawer(dashboard(), 3));
        ListView lv = groups.findViewById(R.id.psnmsglv);
        // One-to-one groups of the demo account as the PSN replacement holds them, with each partner's avatar.
        Map<String, String> partners = new HashMap<>();
        for (Map<String, Object> g : psnRows("groups")) {
            List<String> members = (List<String>) g.get("members");
            // Only two-member groups that include this account are listed; the partner is
            // whichever member is not ME.
            if (members.size() == 2 && members.contains(ME)) {
                partners.put((String) g.get("messageGroupId"), members.get(members.get(0).equals(ME) ? 1 : 0));
            }
        }
        // Avatars fill in after the list appears, so the wait lasts until no row's avatar is
        // empty.
        waitFor(() -> lv.getAdapter() != null && groups.psnmsgsarray.stream().noneMatch(m -> m.getSenderAvatar().isEmpty()));
        assertEquals(partners.size(), lv.getAdapter().getCount());
        assertRowsDrawn(lv);
        int kratos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            psnmsgs m = (psnmsgs) lv.getAdapter().getItem(i);
            assertEquals(partners.get(m.getMessageGroup()), m.getMember());
            assertEquals(psnUser(m.getMember()).get("avatarUrl"), m.getSenderAvatar());
            // The ~ClanNight group must never appear in this list.
            assertNotEquals("~ClanNight", m.getMessageGroup());
            // Remembers the row for the KratosFan conversation, which is opened below.
            if (m.getMessageGroup().equals("~KratosFan,DemoPlayer")) kratos = i;
        }

        click(lv, kratos);
        PSNMsgReadActivity read = open(PSNMsgReadActivity.class, shadowOf(groups).getNextStartedActivity());
        ListView msgs = read.findViewById(R.id.psnmsgView);
        waitFor(() -> msgs.getAdapter() != null);
        assertTrue(bodies(msgs).contains("Up for co-op tonight?"));
        assertRowsDrawn(msgs);

        // Accented letters, a symbol and CJK text check that the message comes back unchanged
        // after the send.
        String text = "See you at nine, Zoë ✓ 東京 " + System.nanoTime();
        ((EditText) read.findViewById(R.id.msgText)).setText(text);
        button(read, "Send").performClick();
        // Listed once the send is answered, without Refresh.
        waitFor(() -> msgs.getAdapter() != null && bodies(msgs).contains(text));
        // The group stores each message as "sender: text".
        assertTrue(psnGroupMessages("~KratosFan,DemoPlayer").contains(ME + ": " + text));
        // PopupMenu only supplies an empty Menu for the activity to fill; its first item is taken
        // as the refresh, and the sent line must still be listed after it.
        Menu menu = new PopupMenu(read, msgs).getMenu();
        read.onCreateOptionsMenu(menu);
        read.onOptionsItemSelected(menu.getItem(0));
        waitFor(() -> msgs.getAdapter() != null && bodies(msgs).contains(text));
    }

    @Test
    public void emptyConversationOpens() {
        signIn(PASSWORD);
        // The group list is changed while holding the lock of the state map.
        synchronized (replacement.Psn.state()) {
            ((List<Object>) replacement.Psn.state().get("groups")).add(new HashMap<>(Map.of("messageGroupId", "~Quiet", "members", List.of(), "messages", new ArrayList<>())));
        }
        PSNMsgReadActivity read = open(PSNMsgReadActivity.class, new Intent().putExtra("msggroupid", "~Quiet").putExtra("psnid", ME));
        ListView msgs = read.findViewById(R.id.psnmsgView);
        // An empty group must still get an adapter, and it must have no rows.
        assertEquals(0, nextAdapter(msgs, null).getCount());
    }

    @Test
    public void trophyTitlesSortedThenGameEarnedFirstUnderHeaders() {
        TrophiesActivity titles = open(TrophiesActivity.class, drawer(dashboard(), 7));
        ListView lv = titles.findViewById(R.id.trophylistview);
        waitFor(() -> lv.getAdapter() != null);
        assertRowsDrawn(lv);
        List<String> names = new ArrayList<>(), expected = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((trophies) lv.getAdapter().getItem(i)).getPSNgamename());
        Map<String, Object> earned = (Map<String, Object>) ((Map<String, Object>) replacement.Psn.state().get("earned")).get(ME);
        for (Map<String, Object> g : psnRows("games")) {
            // Only games that have earned data for this account are expected as titles.
            if (earned.containsKey(g.get("npCommunicationId"))) expected.add((String) g.get("name"));
        }
        // Titles are expected in case-insensitive order.
        expected.sort(String::compareToIgnoreCase);
        assertEquals(expected, names);

        click(lv, names.indexOf("God of War III"));
        IndivTrophiesActivity game = open(IndivTrophiesActivity.class, shadowOf(titles).getNextStartedActivity());
        ListView tl = game.findViewById(R.id.tlistview);
        waitFor(() -> tl.getAdapter() != null);
        assertRowsDrawn(tl);
        // Seed: Olympus Falls, Titan Slayer, First Blood earned (newest first); Ultimate Spartan, Secret Seeker not.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tl.getAdapter().getCount(); i++) {
            atrophy t = (atrophy) tl.getAdapter().getItem(i);
            // A "+" marks a trophy whose stamp is longer than one character, which is how earned
            // ones are told apart here.
            rows.add(t.gettrophyname() + (t.gettrophystamp().length() > 1 ? "+" : ""));
        }
        // HeaderHave and HeaderNeed are header rows, each placed before its group.
        assertEquals(List.of("HeaderHave", "Olympus Falls+", "Titan Slayer+", "First Blood+", "HeaderNeed", "Ultimate Spartan",
                "Secret Seeker"), rows);
        // Each header's count equals the number of rows under it.
        assertEquals("Trophies Achieved(3)", header(tl, 0));
        assertEquals("Trophies Not Completed(2)", header(tl, 4));

        // Row 2 is Titan Slayer; item 0 of the item menu is the search that follows.
        click(tl, 2);
        Menu menu = new PopupMenu(game, tl).getMenu();
        game.getMenuInflater().inflate(R.menu.indivtrophy_item_menu, menu);
        game.onContextItemSelected(menu.getItem(0));
        Intent search = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The search query is the trophy name followed by " PS3 Trophies".
        assertEquals("Titan Slayer PS3 Trophies", search.getData().getQueryParameter("q"));
    }

    static void click(ListView lv, int position) {
        // Running pending main-looper work first lets the rows be laid out before a child is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        // If the row has no laid-out child, a fresh view from the adapter is passed instead.
        lv.performItemClick(row != null ? row : lv.getAdapter().getView(position, null, lv), position, position);
    }

    static Map<String, Object> psnUser(String id) {
        for (Map<String, Object> u : psnRows("users")) if (u.get("onlineId").equals(id)) return u;
        // An unknown id fails the test, with the id as the message.
        throw new AssertionError(id);
    }

    private static List<String> bodies(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((PSNMsgGroup) lv.getAdapter().getItem(i)).getMsgbody());
        return out;
    }

    private static String header(ListView lv, int position) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.list_header_title)).getText().toString();
    }
}
