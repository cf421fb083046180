package com.galronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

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
        assertEquals(ME, ((TextView) dash.findViewById(R.id.tVpsnname)).getText().toString());
        SecurePreferences prefs = new SecurePreferences(dash);
        assertNotNull(prefs.getString("token", null));
        assertNotNull(prefs.getString("refreshtoken", null));
        assertEquals(ME, prefs.getString("psnid", null));
    }
}
