/*
 * Covers SettingsActivity's Messages, Settings and Your Threads tabs and the private-message
 * conversation in IndivPriMsgActivity. Fixtures such as inbox messages are made through the app's
 * own send path in sendAs, and the tests then read the results back through forumRows. Most steps
 * wait with nextAdapter, which returns a list adapter that differs from the one given, so passing
 * the previous adapter waits until a list is rebuilt after an action. Helpers such as settings,
 * contextItem and assertThreadListed are static so that PushTest can reuse them.
 */
package com.galronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.galronia.Forums.PostActivity;
import com.galronia.Forums.posts;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** SettingsActivity's Messages, Settings and Your Threads tabs, and IndivPriMsgActivity. */
public class SettingsTest extends AppTest {
    /**
     * The demo account's image, passed as the psnimage extra.
     */
    static final String IMAGE = "http://www.image-host.example/img/avatar_blue.png";
    /**
     * The image given to every sender made by sendAs, checked again when the inbox opens a
     * conversation.
     */
    static final String PAL_IMAGE = "http://www.image-host.example/img/avatar_green.png";

    /** SettingsActivity with the extras the dashboard's GoToSettings gives it. */
    static SettingsActivity settings() {
        // The activity is opened as the demo account with its image.
        return open(SettingsActivity.class, new Intent().putExtra("psnid", ME).putExtra("psnimage", IMAGE));
    }

    /** Position of the first message from psn in a PMListAdapter, or -1. */
    static int row(ListView lv, String psn) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Returns on the first match, so a sender with several messages gives the earliest
            // row.
            if (((PrivateMessages) lv.getAdapter().getItem(i)).frompsn.equals(psn)) return i;
        }
        return -1;
    }

    static List<String> texts(Adapter a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) list.add(((PrivateMessages) a.getItem(i)).message);
        return list;
    }

    static void confirm() {
        // Presses the positive button of the newest alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static MenuItem contextItem(Activity a, ListView lv, int position, String title) {
        // The activity fills a real context menu for the given position; the item is then found by
        // title, and the test fails if none matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, lv, new AdapterView.AdapterContextMenuInfo(null, position, position));
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    /** Sends from's message to the demo account as from would: IndivPriMsgActivity's Send. Returns its list. */
    static ListView sendAs(String from, String text) {
        // Opening the conversation with psnid set to from and frompsnid set to ME makes from the
        // sender and the demo account the recipient.
        IndivPriMsgActivity a = open(IndivPriMsgActivity.class, new Intent()
                .putExtra("psnid", from).putExtra("psnimage", PAL_IMAGE).putExtra("frompsnid", ME));
        ListView lv = a.findViewById(R.id.IndivPMView);
        // The first adapter is kept so the wait after Send lasts until the list is rebuilt.
        Adapter first = nextAdapter(lv, null);
        ((EditText) a.findViewById(R.id.PMText)).setText(text);
        button(a, "Send").performClick();
        nextAdapter(lv, first);
        return lv;
    }

    static Map<String, String> me() {
        return forumRows("users", "psnid", ME).get(0);
    }

    @Test
    public void inboxOpensAConversationAndAReplyAppearsInIt() {
        // The unique name keeps this sender's inbox row apart from earlier runs.
        String pal = "Pal" + System.nanoTime(), hello = "Hello " + pal, reply = "Reply to " + pal;
        assertTrue(texts(sendAs(pal, hello).getAdapter()).contains(hello));

        SettingsActivity s = settings();
        ListView inbox = s.findViewById(R.id.MessageView);
        nextAdapter(inbox, null);
        int at = row(inbox, pal);
        assertTrue(at >= 0);
        View shown = inbox.getAdapter().getView(at, null, inbox);
        assertEquals(pal, ((TextView) shown.findViewById(R.id.fromname)).getText().toString());
        assertEquals(hello, ((TextView) shown.findViewById(R.id.pmmessage)).getText().toString());

        // Clicking the inbox row must start a conversation carrying the sender's image.
        inbox.performItemClick(shown, at, at);
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(IndivPriMsgActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PAL_IMAGE, intent.getStringExtra("frompsnimage"));
        IndivPriMsgActivity convo = open(IndivPriMsgActivity.class, intent);
        assertEquals(pal, text(convo, R.id.pmPerson));
        ListView lv = convo.findViewById(R.id.IndivPMView);
        Adapter first = nextAdapter(lv, null);
        assertEquals(List.of(hello), texts(first));
        assertRowsDrawn(lv);

        ((EditText) convo.findViewById(R.id.PMText)).setText(reply);
        button(convo, "Send").performClick();
        // The reply must be listed after the first message, sent from this account.
        assertEquals(List.of(hello, reply), texts(nextAdapter(lv, first)));
        assertEquals(ME, ((PrivateMessages) lv.getAdapter().getItem(1)).frompsn);

        // With the network down the reply is not lost: an alert, and the text is back in the box.
        System.setProperty("replacement.drop", "primessage.php");
        try {
            ((EditText) convo.findViewById(R.id.PMText)).setText("Unsent " + reply);
            button(convo, "Send").performClick();
            assertTrue(alert("Error").startsWith("Cannot send message"));
        } finally {
            System.clearProperty("replacement.drop");
        }
        // After a failed send, the typed text is back in the box.
        assertEquals("Unsent " + reply, text(convo, R.id.PMText));
    }

    @Test
    public void deletedConversationLeavesInboxAndBlockedUsersMessageIsRefused() {
        long n = System.nanoTime();
        String gone = "Gone" + n, bad = "Bad" + n, last = "Let me in " + n;
        sendAs(gone, "Bye " + n);
        sendAs(bad, "Spam " + n);
        SettingsActivity s = settings();
        ListView inbox = s.findViewById(R.id.MessageView);
        Adapter before = nextAdapter(inbox, null);

        s.onContextItemSelected(contextItem(s, inbox, row(inbox, gone), "Delete Conversation"));
        confirm();
        // Waiting for a new adapter after the confirm shows the delete finished before the rows
        // are checked.
        before = nextAdapter(inbox, before);
        assertEquals(-1, row(inbox, gone));
        assertTrue(row(inbox, bad) >= 0);
        // Deleting the conversation removes its stored pms rows, not just the inbox row.
        assertTrue(forumRows("pms", "frompsn", gone).isEmpty());

        s.onContextItemSelected(contextItem(s, inbox, row(inbox, bad), "Block User"));
        confirm();
        nextAdapter(inbox, before);
        assertEquals(-1, row(inbox, bad));

        // The blocked user, reading one of the demo account's threads, sends it a private message
        Map<String, String> t = forumRows("threads", "psn", ME).get(0);
        // The extras set up PostActivity as if the blocked user were reading the demo account's
        // thread; postid must be an int.
        PostActivity post = open(PostActivity.class, new Intent().putExtra("psnid", bad).putExtra("psnimage", PAL_IMAGE)
                .putExtra("postid", Integer.parseInt(t.get("threadnumber"))).putExtra("postpsnid", ME)
                .putExtra("postsubject", t.get("subjecttext")).putExtra("postmessage", t.get("messagetxt"))
                .putExtra("forum", t.get("forum")).putExtra("posttype", "0").putExtra("postimage", ""));
        ListView replies = post.findViewById(R.id.postlistview);
        nextAdapter(replies, null);
        // Row 0 is the opening post, written by the demo account, so its menu offers Private
        // Message.
        post.onContextItemSelected(contextItem(post, replies, 0, "Private Message"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(last);
        confirm();
        // Waits until a newer dialog replaces the message prompt.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("Blocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The refused message must not be stored.
        assertTrue(forumRows("pms", "message", last).isEmpty());
    }

    @Test
    public void settingsTabShowsStoredSettingsAndSavesAToggledAlert() {
        SettingsActivity s = settings();
        ((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        TextView threads = s.findViewById(R.id.threadview);
        // The tab's text fills in after a load, so it is read only once it is not empty.
        waitFor(() -> threads.getText().length() > 0);
        Map<String, String> u = me();
        assertEquals("Threads Created: " + forumRows("threads", "psn", ME).size(), threads.getText().toString());
        assertEquals(u.get("aboutme"), ((EditText) s.findViewById(R.id.AboutMe)).getText().toString());
        // ids and keys are matched by index; a switch must be checked exactly when its stored
        // value is "1".
        int[] ids = {R.id.pmswitch, R.id.replyswitch, R.id.mentionswitch, R.id.hideswitch};
        String[] keys = {"pmAlert", "threadAlert", "mentionAlert", "hideonline"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], u.get(keys[i]).equals("1"), ((Switch) s.findViewById(ids[i])).isChecked());
        }
        // The admin switch must be shown for this account.
        assertEquals(View.VISIBLE, s.findViewById(R.id.adminswitch).getVisibility());

        String was = u.get("pmAlert");
        s.findViewById(R.id.pmswitch).performClick();
        // Each click saves the toggled value, so the stored pmAlert changes and then returns to
        // what it was.
        waitFor(() -> !me().get("pmAlert").equals(was));
        s.findViewById(R.id.pmswitch).performClick();
        waitFor(() -> me().get("pmAlert").equals(was));
    }

    @Test
    public void switchesSetAppFlagsAndResetNotificationsNeedsADeviceId() {
        SettingsActivity s = settings();
        MyApp app = (MyApp) s.getApplication();
        s.findViewById(R.id.adminswitch).performClick();
        // The switches change MyApp's flags: admin becomes 1 and vibration, on by default, becomes
        // 0.
        assertEquals(1, app.getIsAdmin());
        assertTrue(((Switch) s.findViewById(R.id.vibrateswitch)).isChecked());
        s.findViewById(R.id.vibrateswitch).performClick();
        assertEquals(0, app.getvibr());

        String devid = me().get("devid");
        ((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        button(s, "Reset Notifications").performClick();
        // With no registration id stored in MyApp, Reset shows a "Device ID" alert and the stored
        // devid is left unchanged.
        assertEquals("Device ID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(devid, me().get("devid"));
    }

    @Test
    public void yourThreadsListsOwnThreadsUnderForumHeadersAndOpensOne() {
        SettingsActivity s = settings();
        ((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        ListView lv = s.findViewById(R.id.yourtopics);
        Adapter a = nextAdapter(lv, null);

        List<String> expected = new ArrayList<>();
        // The expected header order, each with the forum name that the threads table stores.
        String[][] forums = {{"HeaderPS3Talk", "PS3 Talk Forum"}, {"HeaderClan", "Clan Forum"},
                {"HeaderOfftopic", "Off Topic Forum"}, {"HeaderAddMe", "Add Me Please Forum"}};
        for (String[] f : forums) {
            expected.add(f[0]);
            // Each header is followed by this account's threads in that forum, in the order the
            // table returns them.
            for (Map<String, String> t : forumRows("threads", "psn", ME)) if (t.get("forum").equals(f[1])) expected.add(t.get("threadnumber"));
        }
        List<String> shown = new ArrayList<>();
        int pick = -1;
        for (int i = 0; i < a.getCount(); i++) {
            yourtopics t = (yourtopics) a.getItem(i);
            shown.add(t.threadname.startsWith("Header") ? t.threadname : "" + t.threadnum);
            // Picks the first real thread whose type does not contain "2".
            if (pick < 0 && !t.threadname.startsWith("Header") && !t.threadtype.contains("2")) pick = i;
        }
        assertEquals(expected, shown);
        // The PS3 Talk count is the number of entries between HeaderPS3Talk at index 0 and
        // HeaderClan; HeaderClan at index 4 gives 3.
        int ps3 = expected.indexOf("HeaderClan") - 1;
        assertEquals("PS3 Talk(" + ps3 + ")", ((TextView) a.getView(0, null, lv).findViewById(R.id.list_header_title)).getText().toString());

        yourtopics picked = (yourtopics) a.getItem(pick);
        assertEquals(picked.threadsubject, ((TextView) a.getView(pick, null, lv).findViewById(R.id.threadsubject)).getText().toString());
        // The click is made with a null view, so only the position selects the thread.
        lv.performItemClick(null, pick, pick);
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent must carry the thread number as the int postid extra.
        assertEquals(picked.threadnum, intent.getIntExtra("postid", 0));
        assertThreadListed(open(PostActivity.class, intent), "" + picked.threadnum);
    }

    /** A PostActivity lists the thread's main post, then its replies as the forum back end holds them. */
    static void assertThreadListed(PostActivity post, String threadnumber) {
        ListView lv = post.findViewById(R.id.postlistview);
        List<Map<String, String>> replies = forumRows("replies", "thread", threadnumber);
        // Waits until the list holds the opening post plus every stored reply.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == replies.size() + 1);
        for (int i = 0; i < replies.size(); i++) {
            // i + 1 skips the opening post in row 0.
            assertEquals(replies.get(i).get("messagetxt"), ((posts) lv.getAdapter().getItem(i + 1)).getpostmessage());
        }
    }
}
