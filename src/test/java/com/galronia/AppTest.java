package com.galronia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galronia.Dashboard.DashboardActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the server replacements, waiting for answers, the demo account's sign-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String EMAIL = "demo@example.com", PASSWORD = "demo-pass-1", ME = "DemoPlayer";

    @Before
    public void startServers() {
        replacement.Servers.start();
    }

    /** Runs the main looper until done holds; answers arrive from the HTTP clients' threads. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in through the launcher and returns the intent it opens the dashboard with. */
    static Intent signIn(String password) {
        Activity launcher = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.emailtxt)).setText(EMAIL);
        ((EditText) launcher.findViewById(R.id.passwordtxt)).setText(password);
        launcher.findViewById(R.id.signinbutton).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    static DashboardActivity dashboard() {
        return open(DashboardActivity.class, signIn(PASSWORD));
    }
}
