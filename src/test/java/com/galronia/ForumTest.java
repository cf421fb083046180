/*
 * Robolectric tests for ForumActivity and the screens it opens. They compare the four tab lists
 * with the back end's threads table, drive the two-step search, and create threads with a picture
 * or a video, checking both the stored rows and the lists. Other members' actions are sent by
 * serverPost straight to the back-end scripts, so the app must pick up changes it did not make
 * itself. The helpers open the activity with its extras, switch tabs and wait for their lists,
 * read topics and marks, click menu and dialog items, feed a picture result, and check uploads
 * against the in-process Forum state.
 */
package com.galronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;

import com.galronia.Forums.AddVideoActivity;
import com.galronia.Forums.ForumActivity;
import com.galronia.Forums.PostActivity;
import com.galronia.Forums.YoutubeFragment;
import com.galronia.Forums.posts;
import com.galronia.Forums.topics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The forum tabs, search, new threads and video threads; helpers shared with PostTest. */
public class ForumTest extends AppTest {
    /**
     * The avatar URL passed as the psnimage extra.
     */
    static final String AVATAR = "http://www.image-host.example/img/avatar_blue.png";
    /**
     * Tab index i selects the list LISTS[i], which must show exactly the stored threads whose
     * forum is FORUMS[i].
     */
    static final int[] LISTS = {R.id.ps3talk, R.id.latest, R.id.offtopic, R.id.addme};
    static final String[] FORUMS = {"PS3 Talk Forum", "Clan Forum", "Off Topic Forum", "Add Me Please Forum"};

    /**
     * Checks each forum tab against the stored threads, and that Refresh shows a new stuck and
     * locked thread with its marks. Also checks that tab 4 opens the settings.
     */
    @Test
    public void tabsListTheirForumsWithMarksRefreshAndSettings() throws IOException {
        ForumActivity f = forums().get();
        for (int i = 0; i < LISTS.length; i++) {
            ListView lv = tab(f, i);
            assertRowsDrawn(lv);
            Set<String> listed = new HashSet<>(), stored = new HashSet<>();
            // Rows are compared as "threadnumber subject" strings, so two threads with the same
            // subject still count separately. Only rows with hidden = 0 are expected.
            for (topics t : topics(lv)) listed.add(t.getthreadnum() + " " + t.getthreadsubject());
            for (Map<String, String> t : forumRows("threads", "forum", FORUMS[i])) if (t.get("hidden").equals("0")) stored.add(t.get("threadnumber") + " " + t.get("subjecttext"));
            assertEquals(FORUMS[i], stored, listed);
            // The set equality above would hide a thread listed twice. Matching the adapter count
            // to the set size rules that out.
            assertEquals(stored.size(), lv.getAdapter().getCount());
            assertMarks(lv);
        }
        // Another member posts in Add Me (the tab on screen), an admin sticks and locks it; Refresh lists it, marked.
        String subject = "Add me too " + System.nanoTime();
        // The post names the forum by its short key, addme. The threads table holds the long forum
        // name.
        serverPost("post.php", "psnid", "KratosFan", "forum", "addme", "subject", subject, "message", "Co-op anyone?");
        String id = row("threads", "subjecttext", subject).get("threadnumber");
        // Each admin action is a separate request on the same thread id. After both, the row has
        // stick and lock set, which assertMarks checks.
        for (String action : new String[] {"SetSticky", "SetLocked"}) serverPost("admintools.php", "psnid", "ClanLeader", "adminaction", action, "threadid", id);
        // Refresh is chosen from the activity's own options menu, and the Add Me list is then read
        // again.
        ListView lv = reload(f.findViewById(R.id.addme), () -> f.onOptionsItemSelected(option(f, "Refresh")));
        find(lv, subject);
        assertMarks(lv);

        // Tab 4 is not a forum. Tapping it starts SettingsActivity with psnid set.
        tabs(f).getTabWidget().getChildTabViewAt(4).performClick();
        Intent settings = shadowOf(f).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(ME, settings.getStringExtra("psnid"));
    }

    @Test
    public void postAndReplySearchListOnlyMatchingThreads() throws IOException {
        // word is in one thread's subject and in a reply to the other thread, and other is only in
        // that other thread's subject. Each search mode therefore has exactly one hit.
        String word = "zq" + System.nanoTime(), other = "xv" + System.nanoTime();
        serverPost("post.php", "psnid", "KratosFan", "forum", "clan", "subject", "Clan for " + word, "message", "Fridays");
        serverPost("post.php", "psnid", "NathanD", "forum", "clan", "subject", "Clan nights " + other, "message", "Saturdays");
        String id = row("threads", "subjecttext", "Clan nights " + other).get("threadnumber");
        serverPost("postthread.php", "psnid", "SackBoy77", "threadID", id, "message", "Count me in " + word);
        ForumActivity f = forums().get();
        ListView lv = tab(f, 1);
        // In the second dialog, BUTTON_POSITIVE searches thread subjects and BUTTON_NEGATIVE
        // searches replies.
        reload(lv, () -> search(f, word, DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Clan for " + word, topics(lv).get(0).getthreadsubject());
        // "Replies" finds the thread whose reply holds the word.
        reload(lv, () -> search(f, word, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Clan nights " + other, topics(lv).get(0).getthreadsubject());
    }

    @Test
    public void searchWithNoMatchShowsCannotFind() {
        ForumActivity f = forums().get();
        ListView lv = tab(f, 0);
        // The unique word matches nothing, so the result is an alert rather than a list.
        search(f, "nomatch" + System.nanoTime(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert("Sorry").startsWith("Cannot find any posts"));
    }

    @Test
    public void newThreadWithPictureAppearsInItsForum() throws IOException {
        ActivityController<ForumActivity> c = forums();
        ForumActivity f = c.get();
        // Off Topic is selected first, so the new-post screen names that forum.
        tab(f, 2);
        AddThreadActivity add = newPost(f, "Simple Post", AddThreadActivity.class);
        assertEquals("Off Topic Forum", text(add, R.id.forumname));
        String subject = "My new pad " + System.nanoTime();
        ((EditText) add.findViewById(R.id.subjecttxt)).setText(subject);
        ((EditText) add.findViewById(R.id.messagetxt)).setText("Finally done.");
        // The picture button's handler is called directly, and pickPicture answers the picker it
        // starts.
        pickPicture(add, () -> add.AddPicture(null));
        // The upload runs off the UI thread: the preview shows once its answer reaches the main looper.
        assertNotEquals(View.VISIBLE, add.findViewById(R.id.Preview).getVisibility());
        waitFor(() -> add.findViewById(R.id.Preview).getVisibility() == View.VISIBLE);
        add.SendThread(null);
        // SendThread finishes the screen only after its request completes, so the test waits for
        // isFinishing.
        waitFor(add::isFinishing);

        Map<String, String> thread = row("threads", "subjecttext", subject);
        assertEquals("Off Topic Forum", thread.get("forum"));
        // A picture thread stores posttype 1 with the image URL in postimage. A video thread
        // stores 2 with the video id there, as the next test shows.
        assertEquals("1", thread.get("posttype"));
        assertUploaded(thread.get("postimage"), "http://www.gamer-site.example/uploads/");
        // Pausing and resuming the forum reloads the Off Topic list, which must show the new
        // thread with its image and ME as author.
        ListView lv = reload(f.findViewById(R.id.offtopic), () -> c.pause().resume());
        topics listed = find(lv, subject);
        assertEquals(thread.get("postimage"), listed.getpostimage());
        assertEquals(ME, listed.getthreadname());
    }

    @Test
    public void newThreadWithoutSubjectIsRefused() {
        ForumActivity f = forums().get();
        tab(f, 0);
        AddThreadActivity add = newPost(f, "Simple Post", AddThreadActivity.class);
        String message = "No subject " + System.nanoTime();
        ((EditText) add.findViewById(R.id.messagetxt)).setText(message);
        // Without a subject, SendThread shows the error alert, leaves the screen open and stores
        // no row with this message.
        add.SendThread(null);
        assertTrue(alert("Reply Error").startsWith("Error: Please enter a subject"));
        assertFalse(add.isFinishing());
        assertNull(row("threads", "messagetxt", message));
    }

    @Test
    public void videoThreadOpensWithTheVideoAboveItsReplies() throws IOException {
        ActivityController<ForumActivity> c = forums();
        ForumActivity f = c.get();
        tab(f, 2);
        AddVideoActivity add = newPost(f, "YouTube Post", AddVideoActivity.class);
        String subject = "Watch this " + System.nanoTime(), video = "aqz-KE-bpKQ";
        ((EditText) add.findViewById(R.id.subjecttxt)).setText(subject);
        ((EditText) add.findViewById(R.id.messagetxt)).setText("Gameplay video");
        ((EditText) add.findViewById(R.id.videoidtxt)).setText(video);
        add.SendThread(null);
        waitFor(add::isFinishing);
        Map<String, String> thread = row("threads", "subjecttext", subject);
        assertEquals("2", thread.get("posttype"));
        assertEquals(video, thread.get("postimage"));
        // A reply from another member, so the thread holds the opening post plus one reply.
        serverPost("postthread.php", "psnid", "KratosFan", "threadID", thread.get("threadnumber"), "message", "Great video");

        ListView list = reload(f.findViewById(R.id.offtopic), () -> c.pause().resume());
        PostActivity p = openThread(f, list, subject);
        ListView lv = p.findViewById(R.id.postlistview);
        // The video is a YoutubeFragment in VideoLayout. Its VideoID argument is the id, and its
        // WebView loaded a URL containing it.
        Fragment fragment = p.getSupportFragmentManager().findFragmentById(R.id.VideoLayout);
        assertTrue(fragment instanceof YoutubeFragment);
        assertEquals(video, fragment.getArguments().getString("VideoID"));
        assertTrue(shadowOf((WebView) fragment.getView()).getLastLoadedUrl().contains(video));
        assertEquals(1, lv.getHeaderViewsCount());
        // The fragment's view sits inside the list's single header view. So the count of 3 is the
        // header, the opening post and the reply, and positions 1 and 2 are the two posts.
        assertSame(lv.getAdapter().getView(0, null, lv), fragment.getView().getParent());
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Gameplay video", ((posts) lv.getItemAtPosition(1)).getpostmessage());
        assertEquals("Great video", ((posts) lv.getItemAtPosition(2)).getpostmessage());
    }

    // ---- helpers, also used by PostTest ----

    /** ForumActivity with the extras DashboardActivity.GoToForums gives it (no background image chosen). */
    static ActivityController<ForumActivity> forums() {
        // The cast picks putExtra(String, String), since a bare null would match several
        // overloads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class)
                .putExtra("psnid", ME).putExtra("psnimage", AVATAR).putExtra("bgimage", (String) null);
        // setup takes the activity through create, start, resume and visible, so its first tab has
        // begun loading when this returns.
        return Robolectric.buildActivity(ForumActivity.class, intent).setup();
    }

    static TabHost tabs(Activity f) { return f.findViewById(android.R.id.tabhost); }

    /** Clicks tab i (or waits for the first load of the tab on screen) and returns its loaded list. */
    static ListView tab(ForumActivity f, int i) {
        ListView lv = f.findViewById(LISTS[i]);
        // Clicking another tab starts a load, so its list is returned through reload. The tab
        // already on screen only needs its first adapter.
        if (tabs(f).getCurrentTab() != i) return reload(lv, () -> tabs(f).getTabWidget().getChildTabViewAt(i).performClick());
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    static List<topics> topics(ListView lv) {
        List<topics> list = new ArrayList<>();
        // Every adapter item is expected to be a topics object, so the cast fails for anything
        // else.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) list.add((topics) lv.getItemAtPosition(i));
        return list;
    }

    static topics find(ListView lv, String subject) {
        for (topics t : topics(lv)) if (t.getthreadsubject().equals(subject)) return t;
        // The AssertionError names the missing subject, so a failed lookup shows which thread was
        // absent.
        throw new AssertionError("not listed: " + subject);
    }

    /** Each row shows the sticky and lock marks exactly as the server holds them. */
    static void assertMarks(ListView lv) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row's stored state is looked up by its thread number. A mark is VISIBLE for "1"
            // and INVISIBLE, not GONE, for any other value.
            Map<String, String> t = row("threads", "threadnumber", "" + ((topics) lv.getItemAtPosition(i)).getthreadnum());
            // A null convertView makes the adapter build a fresh row, so no recycled view can
            // carry marks over.
            View v = lv.getAdapter().getView(i, null, lv);
            assertEquals(t.get("stick").equals("1") ? View.VISIBLE : View.INVISIBLE, v.findViewById(R.id.threadsticky).getVisibility());
            assertEquals(t.get("lock").equals("1") ? View.VISIBLE : View.INVISIBLE, v.findViewById(R.id.threadlock).getVisibility());
        }
    }

    /** An item of the activity's own options menu. */
    static MenuItem option(Activity a, String title) {
        // A PopupMenu's Menu stands in for the options menu, filled by the activity's own
        // onCreateOptionsMenu. The decor view is there because the constructor needs an anchor.
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    /** Clicks the item with this title in the context menu on screen (the menu's dialog). */
    static void clickMenu(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The context menu is shown as a list dialog, so its items come from the dialog's adapter
        // and are compared by their toString.
        Adapter items = shadowOf(menu).getAdapter();
        int i = 0;
        while (!items.getItem(i).toString().equals(title)) i++; // past the end: no such item
        shadowOf(menu).clickOnItem(i);
    }

    static void search(ForumActivity f, String words, int postOrReply) {
        // Search takes two dialogs. The first takes the words and is confirmed with
        // BUTTON_POSITIVE, and the second picks what to search with the postOrReply button.
        f.onOptionsItemSelected(option(f, "search"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(words);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the second dialog appear before it is read. The second idle
        // runs the search's follow-up work before the caller checks the list or the alert.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(postOrReply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "add" menu, then the post type; opens the activity it starts. */
    static <T extends Activity> T newPost(ForumActivity f, String type, Class<T> screen) {
        // The add item shows the post types as a context-menu dialog, and clickMenu picks one by
        // title.
        f.onOptionsItemSelected(option(f, "add"));
        clickMenu(type);
        Intent next = shadowOf(f).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // open builds the recorded screen from the intent that ForumActivity started.
        return open(screen, next);
    }

    /** Clicks the thread in the forum list and opens it once its replies are listed. */
    static PostActivity openThread(ForumActivity f, ListView list, String subject) {
        // The click position is the thread's index among the listed topics. A subject that is not
        // listed fails in find first.
        int position = topics(list).indexOf(find(list, subject));
        list.performItemClick(null, position, position);
        Intent next = shadowOf(f).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), next.getComponent().getClassName());
        PostActivity p = open(PostActivity.class, next);
        ListView lv = p.findViewById(R.id.postlistview);
        waitFor(() -> lv.getAdapter() != null);
        return p;
    }

    /** The picker's answer: a small PNG in the app's cache dir, after the screen's own picture button. */
    static void pickPicture(Activity a, Runnable pictureButton) throws IOException {
        // The read permission is granted before the button runs, so the screen goes straight to
        // the picker.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pictureButton.run();
        // The picker must have been started for a result. Its answer is RESULT_OK with a file URI
        // for the PNG written below.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(asked);
        // nanoTime gives each call its own file name in the cache folder.
        File png = new File(a.getCacheDir(), "pic" + System.nanoTime() + ".png");
        Files.write(png.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /** url is prefix + a file name the server stored, and the server serves those bytes there. */
    @SuppressWarnings("unchecked")
    static void assertUploaded(String url, String prefix) throws IOException {
        // The URL must start with the prefix and end in .png. For example prefix + "a1.png" passes
        // and prefix + "a1.jpg" fails.
        assertTrue(url, url.startsWith(prefix) && url.endsWith(".png"));
        Map<String, Object> s = replacement.Forum.state();
        byte[] stored;
        // The lookup runs while holding the state map's monitor, so it is synchronized with any
        // other code that locks the same map.
        synchronized (s) {
            // Uploads are keyed by file name, which is the URL with the prefix removed.
            stored = ((Map<String, byte[]>) s.get("uploads")).get(url.substring(prefix.length()));
        }
        assertNotNull(url, stored);
        // The URL is fetched over HTTP to check that the server returns the same bytes it stored.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        assertTrue(java.util.Arrays.equals(stored, conn.getInputStream().readAllBytes()));
    }

    /** A request to the forum back end as another member would send it. */
    static void serverPost(String script, String... kv) throws IOException {
        StringBuilder body = new StringBuilder();
        // kv holds name, value pairs, so it must have an even length. Values are URL-encoded as
        // UTF-8 and names are not. For example "psnid", "A B", "forum", "clan" gives
        // psnid=A+B&forum=clan.
        for (int i = 0; i < kv.length; i += 2) body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.forums.example/bb_galronia51212/" + script).openConnection();
        // setDoOutput makes the request a POST carrying the form body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        String answer = new String(conn.getInputStream().readAllBytes(), "UTF-8");
        // Any answer starting with "Error" fails the test, and the answer becomes the failure
        // message.
        assertFalse(answer, answer.startsWith("Error"));
    }

    static Map<String, String> row(String table, String key, String value) {
        // Returns the first matching row, or null when none matches, which
        // newThreadWithoutSubjectIsRefused checks with assertNull.
        return forumRows(table, key, value).stream().findFirst().orElse(null);
    }
}
