/*
 * Handles the push service's broadcasts. A REGISTRATION answer stores the new registration id in
 * MyApp and stops; any other intent is treated as a message and becomes a notification. The
 * notification opens PostActivity when tid is present and IndivPriMsgActivity otherwise, and shows
 * the message extra as its text. The device also vibrates when MyApp's setting is 1, and the
 * receiver keeps no state between broadcasts.
 */
package com.galronia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.galronia.Forums.PostActivity;

public class PushReceiver extends BroadcastReceiver {
    /**
     * On Android O and up, channel creation runs on every message; creating a channel that already
     * exists leaves it in place.
     */
    static final String CHANNEL = "messages";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyApp app = (MyApp) context.getApplicationContext();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            // An error answer carries no registration_id
            if (intent.getStringExtra("registration_id") != null) {
                app.setregid(intent.getStringExtra("registration_id"));
            }
            return;
        }
        // A thread notification carries tid, a private message fromuser; both activities read the extras as sent
        Bundle extras = intent.getExtras();
        Intent open = new Intent(context, extras.getString("tid") != null ? PostActivity.class : IndivPriMsgActivity.class);
        open.putExtras(extras);
        // NEW_TASK is required because the activity is started from a receiver's context rather
        // than from an activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // whose extras are replaced by the latest message's.
        PendingIntent pi = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(extras.getString("message"))
                .setContentIntent(pi)
                .setAutoCancel(true);
        // The fixed id 0 makes each message replace the previous notification, so only the latest
        // one is shown.
        nm.notify(0, builder.build());

        // 1 turns on a 500 ms vibration; any other value leaves the device still.
        if (app.getvibr() == 1) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }
    }
}
