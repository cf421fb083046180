package com.galronia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TabHost;

import com.galronia.Dashboard.DashboardActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the server replacements, waiting for answers, the demo account's sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.loopj.android.http",
        shadows = {AppTest.HeldResponder.class, AppTest.RealTabHost.class, AppTest.RealTabHost.RealTabSpec.class})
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

    /**
     * android-async-http 1.4.4 holds a response handler only weakly from the moment its request
     * ends until the main looper runs the answer (its issue #453), so a GC in between drops the
     * callback. This keeps the latest handlers reachable.
     */
    @Implements(value = AsyncHttpResponseHandler.class, isInAndroidSdk = false)
    public static class HeldResponder {
        static final ArrayDeque<Object> HELD = new ArrayDeque<>();
        @RealObject AsyncHttpResponseHandler real;

        @Implementation
        protected void sendMessage(Message msg) {
            synchronized (HELD) {
                HELD.add(real);
                if (HELD.size() > 100) HELD.remove();
            }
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
