/*
 * Robolectric tests of the sign-in and PSN message flows, all driven through helpers from AppTest.
 * A correct password starts the dashboard with the psnid extra and stores token, refreshtoken and
 * psnid in SecurePreferences. A wrong password starts nothing, leaves the launcher open and stores
 * no token. The message screens are opened after the saved token has been passed through expire,
 * and each screen that loads must leave a different token behind.
 */
package com.galronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.galronia.Dashboard.DashboardActivity;
import com.securepreferences.SecurePreferences;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void signInOpensDashboardWithTokensSaved() {
        Intent intent = signIn(PASSWORD);
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ME, intent.getStringExtra("psnid"));
        DashboardActivity dash = open(DashboardActivity.class, intent);
        assertEquals(ME, text(dash, R.id.tVpsnname));
        SecurePreferences prefs = new SecurePreferences(dash);
        assertNotNull(prefs.getString("token", null));
        assertNotNull(prefs.getString("refreshtoken", null));
        assertEquals(ME, prefs.getString("psnid", null));
    }

    @Test
    public void wrongPasswordStaysOnLauncher() {
        SignInActivity launcher = launcher("not-" + PASSWORD);
        launcher.findViewById(R.id.signinbutton).performClick();
        // The sign-in page has been answered once csrfToken is set; the login post follows at once.
        waitFor(() -> launcher.signin.csrfToken != null);
        // A failed login gives no condition to wait on, so the test idles for a fixed time to let
        // the login reply be handled before it checks that nothing was started.
        idleFor(2000);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
        assertNull(new SecurePreferences(launcher).getString("token", null));
    }

    @Test
    public void expiredTokenIsRefreshedForPsnMessages() {
        DashboardActivity dash = dashboard();
        dash.GoToPSNMsg(null);
        Intent toList = shadowOf(dash).getNextStartedActivity();
        SecurePreferences prefs = new SecurePreferences(dash);
        // The intent is taken before expire runs and the list screen is opened after, so the list
        // screen is created with the expired token.
        String first = expire(prefs);
        PSNMessagesActivity groups = open(PSNMessagesActivity.class, toList);
        ListView lv = groups.findViewById(R.id.psnmsglv);
        waitFor(() -> lv.getAdapter() != null);
        assertTrue(lv.getAdapter().getCount() > 0);
        // Two values from expire, taken before and after the list loaded, must differ; so the list
        // screen stored a new token.
        String second = expire(prefs);
        assertNotEquals(first, second);

        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        PSNMsgReadActivity read = open(PSNMsgReadActivity.class, shadowOf(groups).getNextStartedActivity());
        ListView msgs = read.findViewById(R.id.psnmsgView);
        waitFor(() -> msgs.getAdapter() != null);
        assertTrue(msgs.getAdapter().getCount() > 0);
        // Opening a conversation must also replace the token stored after the second expire.
        assertNotEquals(second, prefs.getString("token", null));
    }
}
