/*
 * Starts push registration when created, then on the sign-in button hands the typed email and
 * password to a SignInAPI. SignInAPI reports back through onTaskCompleted. On success, the token,
 * refresh token, token type, the time of saving and the psnid go into SecurePreferences. The
 * dashboard is then opened with psnid, avatar and token, and any other response leaves the screen
 * unchanged.
 */
package com.galronia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galronia.Dashboard.DashboardActivity;
import com.galronia.PSNAPI.SignInAPI;
import com.securepreferences.SecurePreferences;

import java.util.Date;

public class SignInActivity extends Activity implements OnTaskCompleted {
    // Project number the push messages are sent from
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    SignInAPI signin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        // Ask the push service for a registration id; PushReceiver gets the answer
        Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Sends the request to the Google Play services package, the registration service this
        // action is meant for.
        register.setPackage("com.google.android.gms");
        // The "app" extra is a PendingIntent that tells the registration service which app is
        // asking.
        register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        register.putExtra("sender", SENDER_ID);
        startService(register);
    }

    public void SignIn(View v) {
        // A new SignInAPI on each click; onTaskCompleted reads the token and ids from this latest
        // instance.
        signin = new SignInAPI(this);
        signin.email = ((EditText) findViewById(R.id.emailtxt)).getText().toString();
        signin.password = ((EditText) findViewById(R.id.passwordtxt)).getText().toString();
        signin.execute();
    }

    @Override
    public void onTaskCompleted(String response) {
        if (response == "SignInComplete") {
            // tokentime, in milliseconds, lets the token's age be measured later. commit writes
            // synchronously, so the values are saved before the dashboard starts.
            new SecurePreferences(this).edit().putString("token", signin.GetToken()).putString("refreshtoken", signin.refreshtoken)
                    .putString("tokentype", signin.GetTokenType()).putLong("tokentime", new Date().getTime())
                    .putString("psnid", signin.GetPSNId()).commit();
            // The chain answers on its own threads
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(SignInActivity.this, DashboardActivity.class);
                    intent.putExtra("psnid", signin.GetPSNId());
                    intent.putExtra("psnimage", signin.GetPSNImage());
                    intent.putExtra("psnticket", signin.GetToken());
                    startActivity(intent);
                }
            });
        }
    }
}
