/*
 * Robolectric tests that drive DashboardActivity through its real views and check what it shows,
 * which intents it starts and which rows the forum back end stores. Each test builds or fills the
 * dashboard, then reads tiles from the five RecyclerView grids and clicks tiles, menu items, popup
 * items and drawer entries. filled and loaded decide when loading is over. tiles forces a layout
 * so every tile exists as a child view, and texts reads one TextView per tile. menu, popup and
 * answer stand in for user taps. Grids refill asynchronously, so tests re-read them through these
 * helpers rather than keep old views.
 */
package com.galronia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galronia.Dashboard.DashboardActivity;
import com.galronia.Dashboard.OnlineFriendsGridAdapter;
import com.galronia.Forums.ForumActivity;
import com.galronia.Forums.PostActivity;
import com.galronia.Trophies.IndivTrophiesActivity;
import com.galronia.Trophies.TrophiesActivity;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.securepreferences.SecurePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The dashboard: the grids fill, the friend popup, the web view, tiles, background, drawer. */
public class DashboardTest extends AppTest {
    /**
     * adapters returns one adapter per entry, in this order, and the refresh check compares the
     * two arrays index by index.
     */
    static final int[] GRIDS = {R.id.onlinefriendsGridView, R.id.postsGridView, R.id.videosGridView, R.id.newsGridView, R.id.trophiesGridView};
    /**
     * loaded treats the dashboard as still loading while any of these views is VISIBLE.
     */
    static final int[] BARS = {R.id.fopb, R.id.rfppb, R.id.vppb, R.id.pnpb, R.id.tpb};

    /**
     * Checks that the views exist at start, that every grid and the profile fill from the seeded
     * data, and that Refresh gives every grid a new adapter.
     */
    @Test
    public void dashboardOpensWithItsViewsFillsAndRefreshes() throws JSONException {
        DashboardActivity dash = dashboard();
        // These profile and drawer views must exist right after start, before any data has
        // arrived.
        int[] views = {R.id.drawer_layout, R.id.left_drawer, R.id.iVpsnimage, R.id.tVpsnname, R.id.iVpsplus, R.id.iVstatusimage,
                R.id.tVstatustxt, R.id.arc_progress, R.id.tVtlevel, R.id.tVplat, R.id.tVgold, R.id.tVsilver, R.id.tVbronze, R.id.tVtotaltrophy};
        for (int id : views) assertNotNull(dash.findViewById(id));
        for (int id : GRIDS) assertNotNull(dash.findViewById(id));
        // The grids fill asynchronously, so nothing below can be checked until loaded holds.
        waitFor(() -> loaded(dash));

        assertEquals("Friends Online (2)", text(dash, R.id.tVFriendsOnlineTitle));
        assertEquals(asList("KratosFan", "NathanD"), texts(dash, R.id.onlinefriendsGridView, R.id.grid_item_friendname));
        Set<String> visible = new HashSet<>();
        // The expected post subjects are those of threads stored with hidden = 0. The check uses a
        // set rather than an order, because the test does not fix which threads are shown or in
        // what order.
        for (Map<String, String> t : forumRows("threads", "hidden", "0")) visible.add(t.get("subjecttext"));
        List<String> posts = texts(dash, R.id.postsGridView, R.id.grid_item_postsubject);
        // The grid shows at most ten threads. With 14 visible threads it holds 10 tiles, and with
        // 4 it holds 4.
        assertEquals(Math.min(10, visible.size()), posts.size());
        assertTrue(visible.containsAll(posts));
        assertEquals(asList("Launch trailer", "Gameplay walkthrough"), texts(dash, R.id.videosGridView, R.id.grid_item_title));
        assertEquals(asList("PlayStation News", "Gamer Link", "Trophy Talk"), texts(dash, R.id.newsGridView, R.id.grid_item_rssvendor));
        // Only three of the demo account's games have trophies, fewer than the 15 the dashboard asks for.
        assertEquals(asList("God of War III", "Uncharted 2: Among Thieves", "LittleBigPlanet 3"),
                texts(dash, R.id.trophiesGridView, R.id.grid_item_trophytext));

        // The list runs platinum, gold, silver, bronze, total, then level, and the total is the
        // sum of the first four: 0 + 1 + 2 + 3 = 6.
        assertEquals(asList("0", "1", "2", "3", "6", "12"), asList(text(dash, R.id.tVplat), text(dash, R.id.tVgold),
                text(dash, R.id.tVsilver), text(dash, R.id.tVbronze), text(dash, R.id.tVtotaltrophy), text(dash, R.id.tVtlevel)));
        assertEquals(34, ((ArcProgress) dash.findViewById(R.id.arc_progress)).getProgress());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.iVpsplus).getVisibility());
        // The status text puts a line break between the prefix and the game name.
        assertEquals("Currently playing: \nGod of War III", text(dash, R.id.tVstatustxt));
        // A friend's tile bound again for a friend who plays nothing shows no game.
        RecyclerView grid = dash.findViewById(R.id.onlinefriendsGridView);
        // A holder created and bound by hand checks the binding on a fresh view, not on a tile
        // from the layout. Position 0 is the first online friend.
        OnlineFriendsGridAdapter friends = (OnlineFriendsGridAdapter) grid.getAdapter();
        OnlineFriendsGridAdapter.SimpleViewHolder tile = friends.onCreateViewHolder(grid, 0);
        friends.onBindViewHolder(tile, 0);
        assertEquals("God of War III", tile.gametitleView.getText().toString());
        // A second adapter holds one friend whose presence has an empty primaryInfo. Binding it
        // into the same holder must overwrite the earlier game title with an empty string, not
        // leave it stale.
        new OnlineFriendsGridAdapter(dash, new JSONArray().put(new JSONObject().put("onlineId", "Idle").put("favorite", 0)
                .put("avatarUrl", "").put("presence", new JSONObject().put("primaryInfo", new JSONObject())))).onBindViewHolder(tile, 0);
        assertEquals("", tile.gametitleView.getText().toString());

        // The adapters are kept by identity, so the wait below can tell when each grid has been
        // given a new one.
        Object[] before = adapters(dash);
        menu(dash, "Refresh");
        // The friends bar is visible again as soon as Refresh returns, which shows the reload
        // begins synchronously.
        assertEquals(View.VISIBLE, dash.findViewById(R.id.fopb).getVisibility());
        waitFor(() -> {
            Object[] now = adapters(dash);
            // Loading counts as over only when all five adapters are new objects and loaded holds.
            // Testing loaded alone would pass at once on the data from before the refresh.
            for (int i = 0; i < now.length; i++) if (now[i] == before[i]) return false;
            return loaded(dash);
        });
    }

    /**
     * Popup item orders 2, 3 and 4 are the favourite toggle, the private message and the PSN
     * message, as the checks after each pick show.
     */
    @Test
    public void friendPopupTogglesFavouriteAndSendsBothMessages() {
        DashboardActivity dash = filled();
        // Making the friend a favourite moves their tile to the front. Toggling a second time
        // restores the earlier order.
        popup(dash, "NathanD", 2);
        waitFor(() -> texts(dash, R.id.onlinefriendsGridView, R.id.grid_item_friendname).equals(asList("NathanD", "KratosFan")));
        Drawable gold = tiles(dash, R.id.onlinefriendsGridView).get(0).getBackground();
        // The favourited tile, now first, gets this exact background colour.
        assertEquals(0xBBB49205, ((ColorDrawable) gold).getColor());
        popup(dash, "NathanD", 2);
        waitFor(() -> texts(dash, R.id.onlinefriendsGridView, R.id.grid_item_friendname).equals(asList("KratosFan", "NathanD")));

        // nanoTime makes the text unique, so the pms rows for this run's message can be found by
        // exact match.
        String pm = "Dashboard PM " + System.nanoTime();
        popup(dash, "NathanD", 3);
        answer(pm);
        waitFor(() -> alertSays("Your message was sent successfully"));
        // The stored row must come from ME and be addressed to the friend.
        assertTrue(forumRows("pms", "message", pm).stream().anyMatch(m -> m.get("frompsn").equals(ME) && m.get("touser").equals("NathanD")));

        // The text mixes accented, symbol and CJK characters, so the final equality checks that
        // they arrive unchanged.
        String psn = "Dashboard PSN Zoë ✓ 東京 " + System.nanoTime();
        popup(dash, "NathanD", 4);
        answer(psn);
        waitFor(() -> alertSays("Your message was sent to PSN"));
        // The group is looked up by this key string. Its last message must be this one, prefixed
        // with the sender and a colon.
        List<String> sent = psnGroupMessages("~NathanD,DemoPlayer");
        assertFalse("no message group with NathanD", sent.isEmpty());
        assertEquals(ME + ": " + psn, sent.get(sent.size() - 1));
    }

    @Test
    public void privateMessageToAUserWhoBlockedYouIsRefused() {
        DashboardActivity dash = filled();
        String pm = "Blocked PM " + System.nanoTime();
        // SendPrivateMessage is called directly, skipping the popup. The refusal must show as an
        // alert, and no pms row may hold the message.
        dash.SendPrivateMessage("Griefer42", pm);
        waitFor(() -> alertSays("You are not allowed to send a private message to this user"));
        assertTrue(forumRows("pms", "message", pm).isEmpty());
    }

    /**
     * Button 0 of webviewbuttons hides the overlay and blanks the web view. Button 1 starts an
     * external ACTION_VIEW for the current URL and also hides the overlay.
     */
    @Test
    public void videoAndNewsTilesOpenTheWebViewCloseAndOpenExternally() {
        DashboardActivity dash = filled();
        View layer = dash.findViewById(R.id.webviewlayout);
        ViewGroup buttons = dash.findViewById(R.id.webviewbuttons);
        WebView web = dash.findViewById(R.id.openURLWebView);
        String video = "https://m.youtube.com/watch?v=M7lc1UVf-VE";

        // Tapping the first video tile shows the overlay and loads that video's URL in the web
        // view.
        tiles(dash, R.id.videosGridView).get(0).performClick();
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(video, shadowOf(web).getLastLoadedUrl());
        buttons.getChildAt(0).performClick();
        assertEquals(View.INVISIBLE, layer.getVisibility());
        // Closing both hides the layer and loads about:blank into the web view.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        // The tile is opened again so that button 1 acts on an overlay that is showing.
        tiles(dash, R.id.videosGridView).get(0).performClick();
        buttons.getChildAt(1).performClick();
        // Robolectric records started intents instead of running them, so the intent is read back
        // from the shadow.
        Intent view = shadowOf(dash).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, video), asList(view.getAction(), view.getDataString()));
        assertEquals(View.INVISIBLE, layer.getVisibility());

        // The second news tile shows that the same overlay and external button work for news
        // links.
        tiles(dash, R.id.newsGridView).get(1).performClick();
        assertEquals("https://www.gamerlink.example/news/top-co-op", shadowOf(web).getLastLoadedUrl());
        buttons.getChildAt(1).performClick();
        assertEquals("https://www.gamerlink.example/news/top-co-op", shadowOf(dash).getNextStartedActivity().getDataString());
    }

    /**
     * Checks that a post tile starts PostActivity with its thread's extras and a trophy tile
     * starts IndivTrophiesActivity for its game.
     */
    @Test
    public void postTileOpensItsThreadAndTrophyTileItsGame() {
        DashboardActivity dash = filled();
        List<String> subjects = texts(dash, R.id.postsGridView, R.id.grid_item_postsubject);
        // A locked thread's tile when one is shown (the seed's thread 3 is locked), else any.
        List<Map<String, String>> shown = new ArrayList<>();
        // Only threads whose subject is on a tile are candidates, matched by subject text.
        for (Map<String, String> t : forumRows("threads")) if (subjects.contains(t.get("subjecttext"))) shown.add(t);
        // A locked thread is preferred so that postlocked is checked with the value 1. If none is
        // shown, the first candidate is used and its own lock value is expected.
        Map<String, String> thread = shown.stream().filter(t -> t.get("lock").equals("1")).findFirst().orElse(shown.get(0));
        // The tile index is the subject's index in texts, which reads tiles in the same order
        // tiles returns them.
        tiles(dash, R.id.postsGridView).get(subjects.indexOf(thread.get("subjecttext"))).performClick();
        Intent post = shadowOf(dash).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // The -1 defaults make a missing extra fail, because thread numbers and lock values in the
        // row are never -1 in these checks.
        assertEquals(Integer.parseInt(thread.get("threadnumber")), post.getIntExtra("postid", -1));
        assertEquals(Integer.parseInt(thread.get("lock")), post.getIntExtra("postlocked", -1));
        assertEquals(asList(thread.get("subjecttext"), thread.get("forum"), ME),
                asList(post.getStringExtra("postsubject"), post.getStringExtra("forum"), post.getStringExtra("psnid")));

        // Tile 1 is the second trophy game, so its id, name and psnid must match that game.
        tiles(dash, R.id.trophiesGridView).get(1).performClick();
        Intent game = shadowOf(dash).getNextStartedActivity();
        assertEquals(IndivTrophiesActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(asList("NPWR00002_00", "Uncharted 2: Among Thieves", ME),
                asList(game.getStringExtra("gameid"), game.getStringExtra("gamename"), game.getStringExtra("psnid")));
    }

    @Test
    public void changeBackgroundStoresThePickedImageAndShowsIt() {
        DashboardActivity dash = filled();
        menu(dash, "Change Background");
        // The menu item starts BackgroundImages for a result, with request code 0.
        ShadowActivity.IntentForResult request = shadowOf(dash).getNextStartedActivityForResult();
        assertEquals(BackgroundImages.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(0, request.requestCode);

        // The picker is opened as its own activity from a copy of the request intent, because the
        // started activity was only recorded, not run.
        BackgroundImages pick = open(BackgroundImages.class, new Intent(request.intent));
        GridView grid = pick.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null);
        // The second backgrounds row is taken to be the image at grid position 1, so its path is
        // what must be stored.
        String chosen = forumRows("backgrounds").get(1).get("imagepath");
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // The choice is read back from SecurePreferences under dashbackground, through a new
        // instance built on the dashboard.
        assertEquals(chosen, new SecurePreferences(dash).getString("dashbackground", null));
        assertTrue(pick.isFinishing());

        // The dashboard receives RESULT_CANCELED with no data, yet must still show the stored
        // image, so it takes the path from preferences rather than from the result.
        shadowOf(dash).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ImageView background = dash.findViewById(R.id.dashImageView);
        // The expected width comes from decoding the same file in the local stubs folder, found by
        // the name after the last slash. A path ending in /bg/x.jpg maps to stubs/data/img/x.jpg.
        int width = BitmapFactory.decodeFile("stubs/data/img/" + chosen.substring(chosen.lastIndexOf('/') + 1)).getWidth();
        // Comparing widths tells the newly chosen image apart from any drawable shown before.
        waitFor(() -> background.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth() == width);
    }

    @Test
    public void drawerEntriesOpenTheirScreensNewsAlertsAndBackFinishes() {
        DashboardActivity dash = filled();
        // Index i - 1 belongs to drawer entry i. A null entry starts nothing and must raise a new
        // "upcoming update" alert instead.
        Class<?>[] screens = {ForumActivity.class, FriendsListActivity.class, PSNMessagesActivity.class, null,
                ChatRoomActivity.class, null, TrophiesActivity.class, SettingsActivity.class};
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 1; i <= screens.length; i++) {
            Intent started = drawer(dash, i);
            if (screens[i - 1] == null) {
                assertNull(started);
                // The first argument is evaluated before the assignment, so this compares the
                // previous dialog with the latest one while storing the latest in last. A new
                // dialog must therefore have appeared.
                assertNotSame(last, last = ShadowAlertDialog.getLatestAlertDialog());
                assertTrue(alertSays("upcoming update"));
            } else {
                assertEquals(screens[i - 1].getName(), started.getComponent().getClassName());
                assertEquals(ME, started.getStringExtra("psnid"));
            }
        }
        assertFalse(dash.isFinishing());
        // Entry 9, one past the table, finishes the dashboard.
        drawer(dash, 9);
        assertTrue(dash.isFinishing());
    }

    /** The dashboard once every tile and the profile have arrived. */
    static DashboardActivity filled() {
        DashboardActivity dash = dashboard();
        waitFor(() -> loaded(dash));
        return dash;
    }

    /**
     * Loaded means no BARS view is visible and the level text is non-empty. The level text is the
     * check that the profile has arrived.
     */
    static boolean loaded(Activity dash) {
        for (int id : BARS) if (dash.findViewById(id).getVisibility() == View.VISIBLE) return false;
        return text(dash, R.id.tVtlevel).length() > 0;
    }

    static Object[] adapters(Activity dash) {
        Object[] out = new Object[GRIDS.length];
        // The cast holds because every GRIDS id is a RecyclerView.
        for (int i = 0; i < GRIDS.length; i++) out[i] = ((RecyclerView) dash.findViewById(GRIDS[i])).getAdapter();
        return out;
    }

    /** A grid's tiles, in order, laid out wide enough to hold them all. */
    static List<View> tiles(Activity a, int grid) {
        RecyclerView rv = a.findViewById(grid);
        // Measuring and laying out at an exact 8000 by 400 on each call makes the grid build a
        // child for every tile, including tiles of an adapter swapped in since the last pass.
        rv.measure(MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 8000, 400);
        List<View> out = new ArrayList<>();
        // Children come in layout order, which here is adapter order, since nothing has been
        // scrolled.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    static List<String> texts(Activity a, int grid, int textId) {
        List<String> out = new ArrayList<>();
        // One string per tile comes from the TextView with textId inside it. A tile without that
        // view fails with a NullPointerException.
        for (View v : tiles(a, grid)) out.add(((TextView) v.findViewById(textId)).getText().toString());
        return out;
    }

    /** Runs the dashboard menu's item of that title, as the action bar does. */
    static void menu(DashboardActivity dash, String title) {
        // A MenuBuilder stands in for the action bar menu, filled by the same onCreateOptionsMenu.
        // Every item with a matching title is selected. A title that is absent does nothing, so
        // callers check the effect afterwards.
        Menu menu = new MenuBuilder(dash);
        dash.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals(title)) dash.onOptionsItemSelected(menu.getItem(i));
    }

    /** Taps the friend's tile and picks the popup's item of that order. */
    static void popup(DashboardActivity dash, String friend, int order) {
        List<View> tiles = tiles(dash, R.id.onlinefriendsGridView);
        // The tile is found by name. A friend who is not shown gives index -1, and get then
        // throws.
        tiles.get(texts(dash, R.id.onlinefriendsGridView, R.id.grid_item_friendname).indexOf(friend)).performClick();
        // The popup is read as the latest popup window recorded for the application. Its content
        // is a ListView of MenuItems whose first item carries the friend's name.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(friend, ((MenuItem) list.getAdapter().getItem(0)).getTitle().toString());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by menu order, not by position, so the name row at the top does
            // not shift the numbering.
            if (((MenuItem) list.getAdapter().getItem(i)).getOrder() == order) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no popup item of order " + order);
    }

    /** Types the text into the latest dialog's field and presses Ok. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
