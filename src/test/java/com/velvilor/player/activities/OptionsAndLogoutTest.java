/*
 * Robolectric tests for the options screen and the logout screen, run against the shared test
 * server from TestSupport, whose recorded requests are cleared before each test. A test logs in by
 * saving credentials and building LoginActivity, then keeps the session id HttpUtils holds, so
 * that it can check the logout request carries it as PHPSESSID. The options test checks the
 * account fields, logout and the back button; the subscription test sets the user object directly;
 * the logout screen test waits for its logout request, which arrives asynchronously.
 */
package com.velvilor.player.activities;

import static com.velvilor.player.TestSupport.nextStartedActivity;
import static com.velvilor.player.TestSupport.server;
import static com.velvilor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.velvilor.HttpUtils;
import com.velvilor.player.R;
import com.velvilor.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsAndLogoutTest {

    /**
     * Application context used for credential storage and for building intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears what the server recorded, so received(...).get(0) is this test's own request.
        server().reset();
    }

    /** Logs in through the login screen with the stored code, as the app does at start. */
    private void logIn(String user, String code) {
        AppUtils.saveCredentials(context, user, code);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Takes the activity that the login screen starts, so that the later call in the test
        // returns the intent that logout starts.
        nextStartedActivity();
    }

    private static String text(OptionsActivity activity, int id) {
        // Casts to TextView, so the id must name a text view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void optionsShowTheAccountAndLogoutEndsTheSession() {
        logIn("demo", "1234");
        String sid = HttpUtils.getSid();
        // The login must have set a session id, because the logout assertion compares against it.
        assertNotNull(sid);

        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertEquals("demo@example.com", text(options, R.id.username));
        assertEquals("1234", text(options, R.id.pass));
        // The expiry line is the R.string.expires label, a space and the date.
        assertEquals(options.getString(R.string.expires) + " 2030-12-31", text(options, R.id.subscriptionExpires));

        options.findViewById(R.id.logoutButton).performClick();
        Intent started = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(started.getBooleanExtra("showWarning", true));
        assertEquals(sid, server().received("user/logout").get(0).get("PHPSESSID"));
        // Logout also removes the stored credentials.
        assertFalse(AppUtils.checkStoredCredentials(context));

        options.findViewById(R.id.backButton).performClick();
        assertTrue(options.isFinishing());
    }

    @Test
    public void subscriptionLine() throws Exception {
        AppUtils.saveCredentials(context, "expired", "5678");
        // No login here: a user object with a past sub_till and paying false selects the
        // R.string.expired label.
        AppUtils.setUser(new JSONObject().put("sub_till", "2020-01-01").put("paying", false));
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertEquals(options.getString(R.string.expired) + " 2020-01-01", text(options, R.id.subscriptionExpires));

        AppUtils.setUser(null);
        // With the user cleared, calling getSubscription again redraws the line without rebuilding
        // the activity.
        options.getSubscription();
        assertEquals(options.getString(R.string.noSubscription), text(options, R.id.subscriptionExpires));
    }

    @Test
    public void logoutScreenEndsTheSessionAndItsButtonOpensTheLogin() {
        logIn("demo", "1234");
        String sid = HttpUtils.getSid();

        Intent intent = new Intent(context, LogoutActivity.class).putExtra("LOGOUT", true);
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, intent).setup().get();
        // The logout screen sends its request in the background, so the test polls until the
        // server has recorded it.
        waitFor(() -> !server().received("user/logout").isEmpty());
        assertEquals(sid, server().received("user/logout").get(0).get("PHPSESSID"));

        logout.findViewById(R.id.loginButton).performClick();
        // The login button's intent is read straight from the application shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }
}
