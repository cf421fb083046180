/*
 * Plays the push service against the app's manifest receiver and checks what the app does with
 * each broadcast. A registration broadcast must store its id in MyApp, and Reset Notifications
 * must send that id on to the user's row. A message broadcast must post a notification, vibrate
 * only while the vibrate switch is on, and open the thread when the notification is tapped. push
 * runs every broadcast and waits for the receiver to finish.
 */
package com.galronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TabHost;

import com.galronia.Forums.PostActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The push service's broadcasts, as the manifest's receiver gets them. */
public class PushTest extends AppTest {

    /** Plays the push service: a broadcast to this app, which holds the service's SEND permission. */
    static void push(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the SEND permission to the app lets its own broadcast pass a receiver that
        // requires the sender to hold it.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        // Running the main looper makes the receiver finish before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationIdIsWhatResetNotificationsStores() {
        // The nanoTime suffix makes the id unique, so the stored value must come from this
        // broadcast.
        String id = "APA91-" + System.nanoTime();
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
        SettingsActivity s = SettingsTest.settings();
        assertEquals(id, ((MyApp) s.getApplication()).getregid());
        ((TabHost) s.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        button(s, "Reset Notifications").performClick();
        // Reset Notifications writes the stored id to the user's devid column.
        waitFor(() -> id.equals(SettingsTest.me().get("devid")));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void threadNotificationOpensTheThreadAndVibratesOnlyWithTheSwitchOn() {
        Map<String, String> t = null;
        for (Map<String, String> x : forumRows("threads", "lock", "0")) {
            // Picks an unlocked thread whose posttype is not "2" and that has replies; a later
            // match replaces an earlier one.
            if (!x.get("posttype").equals("2") && !forumRows("replies", "thread", x.get("threadnumber")).isEmpty()) t = x;
        }
        assertNotNull("a thread with replies", t);
        // The extras carry the thread's own fields, as a reply push sends them.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New reply")
                .putExtra("psnid", ME).putExtra("psnimage", SettingsTest.IMAGE).putExtra("locked", "0")
                .putExtra("tid", t.get("threadnumber")).putExtra("ttimestamp", t.get("time"))
                .putExtra("tmessage", t.get("messagetxt")).putExtra("tsubject", t.get("subjecttext"))
                .putExtra("forum", t.get("forum")).putExtra("tpsnimage", t.get("psnimage")).putExtra("tpsnid", t.get("psn"))
                .putExtra("tpostimage", t.get("postimage")).putExtra("tposttype", t.get("posttype"));

        Context app = RuntimeEnvironment.getApplication();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        SettingsActivity s = SettingsTest.settings();
        // The switch starts on, so this first click turns vibration off.
        s.findViewById(R.id.vibrateswitch).performClick();
        push(message);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // With the switch off, the notification is posted but nothing vibrates.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        s.findViewById(R.id.vibrateswitch).performClick();
        push(message);
        // With the switch back on, the same push must vibrate.
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's content intent must start PostActivity for the pushed thread.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PostActivity.class.getName(), tapped.getComponent().getClassName());
        // The thread opened from the notification must list its opening post and replies.
        SettingsTest.assertThreadListed(open(PostActivity.class, tapped), t.get("threadnumber"));
    }
}
