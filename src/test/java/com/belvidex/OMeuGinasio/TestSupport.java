package com.belvidex.OMeuGinasio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belvidex.OMeuGinasio.library.Constants;
import com.belvidex.OMeuGinasio.login.VirtualGymMainLoginActivity;
import com.belvidex.OMeuGinasio.navigationdrawer.MainActivity;

import gymserver.GymServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the stand-in server, logs in through the launcher and waits for replies. */
public class TestSupport {

    public static GymServer startServer() {
        // Port 0 picks a free port. BASE_URL is pointed at it, so this must run before any login
        // or request.
        GymServer server = GymServer.start(0);
        Constants.BASE_URL = "http://127.0.0.1:" + server.port() + "/";
        return server;
    }

    /** Logs in on the launcher screen as a person would and returns the MainActivity it opens. */
    public static MainActivity login(String numSocio, String password) {
        VirtualGymMainLoginActivity login = Robolectric.setupActivity(VirtualGymMainLoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // The login reply arrives asynchronously. The launcher only starts MainActivity once the
        // reply is handled.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Built from the launcher's own intent, so whatever the login put in it carries over.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the callbacks that the HTTP replies posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The condition is checked once more after the deadline before the test fails.
            if (System.currentTimeMillis() > end)
                fail("condition not met in 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
