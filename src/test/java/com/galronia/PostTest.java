/*
 * Exercises a forum thread's PostActivity: the reply list, text and picture replies, the
 * long-press menus on posts, the admin lock, and video threads. Fixtures are created on the forum
 * back end with ForumTest.serverPost. Each thread is then opened from the PS3 Talk tab of
 * ForumActivity, so PostActivity gets the same extras the list gives it. Rows are read back
 * through messages and last. thread, open, messages, last and longPress are static so that other
 * tests can share them.
 */
package com.galronia;

import static com.galronia.ForumTest.assertUploaded;
import static com.galronia.ForumTest.clickMenu;
import static com.galronia.ForumTest.find;
import static com.galronia.ForumTest.forums;
import static com.galronia.ForumTest.openThread;
import static com.galronia.ForumTest.pickPicture;
import static com.galronia.ForumTest.row;
import static com.galronia.ForumTest.serverPost;
import static com.galronia.ForumTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galronia.Forums.ForumActivity;
import com.galronia.Forums.PostActivity;
import com.galronia.Forums.posts;
import com.galronia.Trophies.UserPageActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A thread's replies, the post menus and the admin tools, reached through ForumActivity. */
public class PostTest extends AppTest {

    @Test
    public void threadListsRepliesAndTakesTextAndPictureReplies() throws IOException {
        // thread adds a nanoTime suffix, so the lookup by subject finds only this run's thread.
        String id = thread("Co-op tonight? ");
        serverPost("postthread.php", "psnid", "NathanD", "threadID", id, "message", "I am in.");
        PostActivity p = open(id);
        ListView lv = p.findViewById(R.id.postlistview);
        assertRowsDrawn(lv);
        List<String> expected = new ArrayList<>();
        // The opening post is row 0 of the list; replies follow in the order the replies table
        // returns them.
        expected.add(row("threads", "threadnumber", id).get("messagetxt"));
        for (Map<String, String> r : forumRows("replies", "thread", id)) expected.add(r.get("messagetxt"));
        assertEquals(expected, messages(lv));

        String text = "Count me in " + System.nanoTime();
        ((EditText) p.findViewById(R.id.replyText)).setText(text);
        // The handler is called directly with a null view, as the Send button would call it.
        reload(lv, () -> p.SendMessage(null));
        posts mine = last(lv);
        assertEquals(text, mine.getpostmessage());
        assertEquals(ME, mine.getpostname());

        // Text typed in the reply box goes out with the picture and its comment.
        ((EditText) p.findViewById(R.id.replyText)).setText("Typed first");
        pickPicture(p, () -> p.AddPicture(null));
        // The upload runs off the UI thread: its answer waits for the main looper.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        alert("Add Message with Pic?(Optional)");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String comment = "My screenshot " + System.nanoTime();
        ((EditText) shadowOf(ask).getView()).setText(comment);
        reload(lv, () -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        posts pic = last(lv);
        // The typed text, a space, then the comment: with "Typed first" and "My screenshot 42" the
        // post reads "Typed first My screenshot 42".
        assertEquals("Typed first " + comment, pic.getpostmessage());
        // The picture reply's image URL must lie under the upload host's uploads path.
        assertUploaded(pic.getpostimageurl(), "http://www.image-host.example/uploads/");
        View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        // The newest row is the picture reply, and its image view must be shown.
        assertEquals(View.VISIBLE, row.findViewById(R.id.msgimage1).getVisibility());
    }

    @Test
    public void postMenusEditDeleteMentionUserPageAndReport() throws IOException {
        String id = thread("Rate my clan logo ");
        String reply = "Looks good " + System.nanoTime();
        serverPost("postthread.php", "psnid", ME, "threadID", id, "message", reply);
        // Each reply row has its own threadnumber; the unique text finds this reply's id.
        String replyId = row("replies", "messagetxt", reply).get("threadnumber");
        PostActivity p = open(id);
        ListView lv = p.findViewById(R.id.postlistview);

        // Row 1 is this account's own reply, so Edit Reply and Delete Reply are offered on it.
        longPress(lv, 1);
        clickMenu("Edit Reply");
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText box = edit.findViewById(R.id.editReplyTxt);
        // The edit dialog opens prefilled with the reply's current text.
        assertEquals(reply, box.getText().toString());
        box.setText(reply + " (edited)");
        reload(lv, () -> edit.findViewById(R.id.savereply).performClick());
        assertEquals(reply + " (edited)", ((posts) lv.getItemAtPosition(1)).getpostmessage());
        // Both the list row and the stored replies row must hold the edited text.
        assertEquals(reply + " (edited)", row("replies", "threadnumber", replyId).get("messagetxt"));

        longPress(lv, 1);
        clickMenu("Delete Reply");
        alert("Successful");
        // row returns null once the reply's row is gone.
        assertNull(row("replies", "threadnumber", replyId));

        // The opening post is KratosFan's: mention, user page, report.
        longPress(lv, 0);
        clickMenu("Mention @user");
        // Mention adds "@name " to the reply box, trailing space included.
        assertTrue(((EditText) p.findViewById(R.id.replyText)).getText().toString().contains("@KratosFan "));
        longPress(lv, 0);
        clickMenu("User Page");
        // User Page starts UserPageActivity instead of showing a dialog, so the started intent is
        // checked.
        Intent page = shadowOf(p).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("KratosFan", page.getStringExtra("userpsnid"));
        longPress(lv, 0);
        clickMenu("Report User");
        assertTrue(alert("Status").startsWith("KratosFan has been reported"));
        // The report is found by the thread number it was made from, and names both the reported
        // user and the reporter.
        Map<String, String> report = row("reports", "threadnum", id);
        assertEquals("KratosFan", report.get("baduser"));
        assertEquals(ME, report.get("psnid"));
    }

    @Test
    public void adminLockDisablesTheReplyBoxOnReopening() throws IOException {
        String id = thread("Heated debate ");
        ActivityController<ForumActivity> c = forums();
        // Tab 0 is the PS3 Talk list, where thread posts its threads.
        ListView list = tab(c.get(), 0);
        String subject = row("threads", "threadnumber", id).get("subjecttext");
        PostActivity p = openThread(c.get(), list, subject);
        ListView lv = p.findViewById(R.id.postlistview);
        longPress(lv, 0);
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        // Without admin rights the long-press menu must not offer Admin Tools.
        for (int i = 0; i < items.getCount(); i++) assertNotEquals("Admin Tools", items.getItem(i).toString());
        // Dismissing it means the next getLatestAlertDialog returns the new menu, not this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((MyApp) p.getApplication()).setIsAdmin(1); // as SettingsActivity's admin switch sets it
        longPress(lv, 0);
        clickMenu("Admin Tools");
        Dialog tools = ShadowDialog.getLatestDialog();
        tools.findViewById(R.id.diagsticky).performClick();
        tools.findViewById(R.id.diaglock).performClick();
        // The alert is titled "Error" even here; its message names the last action done, and the
        // stored lock becomes "1".
        assertEquals("Done: SetLocked", alert("Error"));
        assertEquals("1", row("threads", "threadnumber", id).get("lock"));

        p.finish();
        // Pausing and resuming the forum list reloads it, so its row carries the new lock flag
        // into the next PostActivity.
        reload(list, () -> c.pause().resume());
        assertEquals(1, find(list, subject).getthreadlock());
        PostActivity again = openThread(c.get(), list, subject);
        EditText box = again.findViewById(R.id.replyText);
        // The reopened page takes the lock from the list row and disables the reply box.
        assertFalse(box.isEnabled());
        assertEquals("This thread is locked from new replies.", box.getHint().toString());
    }

    @Test
    public void videoThreadKeepsOneVideoAndRightMenusAfterRefresh() throws IOException {
        String subject = "Trailer " + System.nanoTime();
        // posttype "2" with a postimage value makes this the video thread the test is named for.
        serverPost("post.php", "psnid", "KratosFan", "forum", "ps3talk", "subject", subject, "message", "New trailer",
                "posttype", "2", "postimage", "aqz-KE-bpKQ");
        String id = row("threads", "subjecttext", subject).get("threadnumber");
        serverPost("postthread.php", "psnid", "NathanD", "threadID", id, "message", "Nice");
        PostActivity p = open(id);
        ListView lv = p.findViewById(R.id.postlistview);
        // After a refresh there must still be exactly one header view and one fragment, not a
        // second copy of each.
        reload(lv, () -> p.RefreshPost(null));
        assertEquals(1, lv.getHeaderViewsCount());
        assertEquals(1, p.getSupportFragmentManager().getFragments().size());
        longPress(lv, 0);
        // Counting the one header view, position 2 is NathanD's reply; the newest menu must be
        // titled with that author, not left over from the earlier press at 0.
        longPress(lv, 2);
        assertEquals("NathanD", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A new PS3 Talk thread by KratosFan; returns its id. */
    static String thread(String subject) throws IOException {
        // The nanoTime suffix makes the subject unique, so row finds exactly this new thread.
        subject += System.nanoTime();
        serverPost("post.php", "psnid", "KratosFan", "forum", "ps3talk", "subject", subject, "message", "What do you think?");
        return row("threads", "subjecttext", subject).get("threadnumber");
    }

    /** Opens the PS3 Talk thread with this id from the forum list. */
    static PostActivity open(String id) {
        ForumActivity f = forums().get();
        return openThread(f, tab(f, 0), row("threads", "threadnumber", id).get("subjecttext"));
    }

    static List<String> messages(ListView lv) {
        List<String> list = new ArrayList<>();
        // Every row, opening post included, must be a posts item, or the cast fails.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) list.add(((posts) lv.getItemAtPosition(i)).getpostmessage());
        return list;
    }

    static posts last(ListView lv) {
        // The newest post is the last row, since replies are listed in the order they were posted.
        return (posts) lv.getItemAtPosition(lv.getAdapter().getCount() - 1);
    }

    /** A long press on the row, which opens the activity's context menu for it. */
    static void longPress(ListView lv, int position) {
        // populateItems lays out the child views; a list position becomes a child index by
        // subtracting the first visible position, so position 3 with row 1 first on screen is
        // child 2.
        shadowOf(lv).populateItems();
        lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick();
    }
}
