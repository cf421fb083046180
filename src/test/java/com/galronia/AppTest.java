/*
 * Base class for Robolectric tests that run the app against in-process server replacements. The
 * replacements are started before each test, and the static helpers drive screens and poll the
 * main looper until answers from the HTTP client threads land. Sign-in chains launcher to signIn
 * to dashboard, and list helpers take a fresh adapter as the sign that a load finished. The row
 * helpers copy replacement state while holding its monitor, so assertions see a stable snapshot.
 * Config registers shadows that keep response handlers reachable and use the real TabHost.
 */
package com.galronia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galronia.Dashboard.DashboardActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.securepreferences.SecurePreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Shared by the tests: the server replacements and their state, waiting for answers, the demo account's sign-in, screen helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.loopj.android.http",
        shadows = {AppTest.HeldResponder.class, AppTest.RealTabHost.class, AppTest.RealTabHost.RealTabSpec.class})
public abstract class AppTest {
    // The demo account's credentials; the sign-in helpers take the password as an argument so
    // other passwords can be tried.
    static final String EMAIL = "demo@example.com", PASSWORD = "demo-pass-1", ME = "DemoPlayer";

    @Before
    public void startServers() {
        // Runs before each test method, so every test starts with the replacements running.
        replacement.Servers.start();
    }

    /** Runs the main looper until done holds; answers arrive from the HTTP clients' threads. */
    static void waitFor(BooleanSupplier done) {
        // Gives up after 20 seconds. The 20 ms sleeps let the client threads post their answers
        // between idles.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs everything queued on the main looper, which is where the HTTP clients deliver
            // their callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper that long, for an answer nothing on screen waits for. */
    static void idleFor(long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        // Example: idleFor(500) idles the looper about 25 times, 20 ms apart, before returning.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The launcher with the demo account's email and this password typed in. */
    static SignInActivity launcher(String password) {
        // setup runs create, start and resume, so onCreate, including the push registration, has
        // already run.
        SignInActivity launcher = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.emailtxt)).setText(EMAIL);
        ((EditText) launcher.findViewById(R.id.passwordtxt)).setText(password);
        return launcher;
    }

    /** Signs in through the launcher and returns the intent it opens the dashboard with. */
    static Intent signIn(String password) {
        Activity launcher = launcher(password);
        launcher.findViewById(R.id.signinbutton).performClick();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is stored on the same call
        // that finds it.
        waitFor(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass redirects the intent to type, so an intent started for another activity can
        // open the one under test.
        return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    static DashboardActivity dashboard() {
        // Each call signs in again through a new launcher.
        return open(DashboardActivity.class, signIn(PASSWORD));
    }

    /** Opens the dashboard's drawer (not animated: that never settles here), clicks the entry and returns the intent it starts. */
    static Intent drawer(DashboardActivity dash, int position) {
        DrawerLayout layout = dash.findViewById(R.id.drawer_layout);
        ListView list = dash.findViewById(R.id.left_drawer);
        layout.openDrawer(GravityCompat.START, false);
        assertTrue(layout.isDrawerOpen(list));
        // Clicks with a freshly built row view and the position as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Null when the entry starts no activity.
        return shadowOf(dash).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown button with this text (the layouts bind buttons with android:onClick). */
    static Button button(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the words, ignoring case, so the first
        // Button in the view tree order wins.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button) return (Button) v;
        throw new AssertionError("no button " + text);
    }

    /** Waits until the list holds an adapter other than old (each load sets a new one; null old: the first) and returns it. */
    static Adapter nextAdapter(ListView list, Adapter old) {
        // Compares by identity, so only a newly created adapter ends the wait.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != old);
        return list.getAdapter();
    }

    /** Runs action and waits until the list gets its next adapter. */
    static ListView reload(ListView list, Runnable action) {
        // Read before the action, so an adapter the action sets at once still counts as the next
        // one.
        Adapter before = list.getAdapter();
        action.run();
        nextAdapter(list, before);
        return list;
    }

    /** Lays the screen out and checks that the list draws rows: it is taller than 0 and has child views. */
    static void assertRowsDrawn(ListView list) {
        // Idling runs the pending layout pass, so the height and child count are current.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("list height " + list.getHeight(), list.getHeight() > 0);
        assertTrue(list.getChildCount() > 0);
    }

    /** Sets the saved token's time back an hour and returns the saved token. */
    static String expire(SecurePreferences prefs) {
        // Puts tokentime one hour in the past, so the saved token looks old when next used.
        prefs.edit().putLong("tokentime", System.currentTimeMillis() - 3600 * 1000L).commit();
        return prefs.getString("token", null);
    }

    /** Waits for an alert with this title on screen and returns its message. */
    static String alert(String title) {
        Supplier<AlertDialog> latest = ShadowAlertDialog::getLatestAlertDialog;
        // contentEquals is used because the shadow's title is a CharSequence.
        waitFor(() -> latest.get() != null && latest.get().isShowing() && title.contentEquals(shadowOf(latest.get()).getTitle()));
        return shadowOf(latest.get()).getMessage().toString();
    }

    /** Whether the alert on screen (if any) has words in its message. */
    static boolean alertSays(String words) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", so a missing message never throws here.
        return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(words);
    }

    /** A copy of a table of the forum back end (users, threads, replies, pms, ...), row by row. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> forumRows(String table) {
        List<Map<String, String>> out = new ArrayList<>();
        // Holds the state map's monitor while copying, and puts each row into its own
        // LinkedHashMap, so later server changes do not show in the result.
        synchronized (replacement.Forum.state()) {
            for (Map<String, String> row : (List<Map<String, String>>) replacement.Forum.state().get(table)) out.add(new LinkedHashMap<>(row));
        }
        return out;
    }

    /** A copy of the table's rows whose column holds value. */
    static List<Map<String, String>> forumRows(String table, String column, String value) {
        List<Map<String, String>> out = forumRows(table);
        // Filters the copy; value.equals drops rows where the column is null.
        out.removeIf(row -> !value.equals(row.get(column)));
        return out;
    }

    /** The PSN replacement's list of that name (users, groups, games), as a list copy. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> psnRows(String list) {
        synchronized (replacement.Psn.state()) {
            // Copies the list only; the maps inside are the replacement's own.
            return new ArrayList<>((List<Map<String, Object>>) replacement.Psn.state().get(list));
        }
    }

    /** Each message of the PSN message group, as "sender: body". */
    @SuppressWarnings("unchecked")
    static List<String> psnGroupMessages(String groupId) {
        List<String> out = new ArrayList<>();
        synchronized (replacement.Psn.state()) {
            for (Map<String, Object> g : (List<Map<String, Object>>) replacement.Psn.state().get("groups")) {
                // Skips other groups; the messages come out in the order the group stores them.
                if (!g.get("messageGroupId").equals(groupId)) continue;
                for (Map<String, Object> m : (List<Map<String, Object>>) g.get("messages")) out.add(m.get("senderOnlineId") + ": " + m.get("body"));
            }
        }
        return out;
    }

    /**
     * android-async-http 1.4.4 holds a response handler only weakly from the moment its request
     * ends until the main looper runs the answer (its issue #453), so a GC in between drops the
     * callback. This keeps the latest handlers reachable.
     */
    @Implements(value = AsyncHttpResponseHandler.class, isInAndroidSdk = false)
    public static class HeldResponder {
        /**
         * Bounded to the latest 100 handlers; the oldest is dropped once the deque grows past
         * that.
         */
        static final ArrayDeque<Object> HELD = new ArrayDeque<>();
        @RealObject AsyncHttpResponseHandler real;

        @Implementation
        protected void sendMessage(Message msg) {
            synchronized (HELD) {
                // Held before the message is sent, so the handler stays reachable while its answer
                // waits for the looper.
                HELD.add(real);
                if (HELD.size() > 100) HELD.remove();
            }
            // The reflector with @Direct calls the real sendMessage, not this shadow again.
            reflector(Send.class, real).sendMessage(msg);
        }

        @ForType(AsyncHttpResponseHandler.class)
        interface Send {
            @Direct void sendMessage(Message msg);
        }
    }

    /** Robolectric's TabHost shadow adds no tab labels; the real TabHost is used instead. */
    @Implements(TabHost.class) public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
        @Implements(TabHost.TabSpec.class) public static class RealTabSpec {} }
}
