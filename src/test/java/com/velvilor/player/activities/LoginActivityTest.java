/*
 * Drives LoginActivity against the server that StreamSiteServer runs. The tests check the form's
 * answers, logging in by itself with stored credentials, targeted updates that download and
 * install an APK, and update failures that still open the player. The private version and range
 * helpers are reached by reflection. setUp clears the server's recorded requests and answers and
 * puts uid back to -1, so each test starts from no login.
 */
package com.velvilor.player.activities;

import static com.velvilor.player.TestSupport.latestToast;
import static com.velvilor.player.TestSupport.nextStartedActivity;
import static com.velvilor.player.TestSupport.server;
import static com.velvilor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.core.util.Pair;
import org.robolectric.RuntimeEnvironment;

import com.velvilor.player.R;
import com.velvilor.utils.AppUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server().reset();
        // uid is static in AppUtils and would otherwise carry over from an earlier test.
        AppUtils.setUid(-1);
    }

    private LoginActivity launch(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private LoginActivity launchFromLauncher() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must be LoginActivity.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return launch(launcher);
    }

    private void submit(LoginActivity activity, String user, String code) {
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.pass)).setText(code);
        activity.findViewById(R.id.loginButton).performClick();
    }

    private static boolean visible(LoginActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherShowsTheFormAndRefusesBlankFields() throws Exception {
        LoginActivity activity = launchFromLauncher();
        assertTrue(visible(activity, R.id.loginForm));

        // A code of one space counts as blank, so the form is refused with a toast and nothing is
        // stored.
        submit(activity, "demo", " ");
        assertEquals(activity.getString(R.string.fillThemAll), latestToast());
        assertFalse(AppUtils.checkStoredCredentials(context));
    }

    @Test
    public void knownCodeLogsInStoresItAndOpensThePlayerWithHelp() throws Exception {
        LoginActivity activity = launchFromLauncher();
        submit(activity, "demo", "1234");

        // The login answer comes from the server, so this waits for the started intent rather than
        // checking at once.
        Intent started = nextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("showHelp", false));
        // The uid and email come from the server's login answer for this code.
        assertEquals(1001, AppUtils.getUid());
        assertEquals("demo@example.com", AppUtils.getEmail());
        // The typed code went out as the code parameter of the first login_box request, and the
        // update check ran once.
        assertEquals("1234", server().received("user/login_box").get(0).get("code"));
        assertEquals(1, server().received("latestapk-version-2.json").size());

        // the next start logs in by itself with what was stored, and shows no help
        AppUtils.setUid(-1);
        LoginActivity again = launch(new Intent(context, LoginActivity.class));
        Intent second = nextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), second.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(second.getBooleanExtra("showHelp", true));
        assertEquals(1001, AppUtils.getUid());
    }

    @Test
    public void loginAnswersShowTheirViews() throws Exception {
        LoginActivity activity = launchFromLauncher();
        // This code is refused: the error toast comes first and the form is shown again.
        submit(activity, "demo", "9999");
        waitFor(() -> activity.getString(R.string.errorLoggingIn).equals(latestToast()));
        waitFor(() -> visible(activity, R.id.loginForm));

        // This user and code get the no-coverage answer, which replaces the form with a view whose
        // button opens the site.
        submit(activity, "nocover", "4030");
        waitFor(() -> visible(activity, R.id.noCoverage));
        assertFalse(visible(activity, R.id.loginForm));
        activity.findViewById(R.id.siteButton).performClick();
        // The site button starts an ACTION_VIEW intent for the site's address.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://www.videoportal.example/"), site.getData());

        // a duplicate session clears what was stored and opens the login screen with the warning
        AppUtils.clearStoredCredentialsAndLogin(activity, true, LoginActivity.class);
        // The warning's start is only recorded, so it is launched here to see the resulting
        // screen.
        LoginActivity warned = launch(shadowOf(activity).getNextStartedActivity());
        assertTrue(visible(warned, R.id.duplicateSession));
        // Continuing from the warning brings the form back.
        warned.findViewById(R.id.continueToLogin).performClick();
        waitFor(() -> visible(warned, R.id.loginForm));
    }

    @Test
    public void tryAgainViewRetriesAndOpensSettings() throws Exception {
        LoginActivity activity = launchFromLauncher();
        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Credentials are saved only now, so the retry finds them and logs in.
        AppUtils.saveCredentials(context, "demo", "1234");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(PlayerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void targetedUpdateDownloadsAndInstallsThroughTheFileProvider() throws Exception {
        // the 302 answer carries "uid email"; uid 1004 is in the targeted range of version 1.0.1
        LoginActivity activity = launchFromLauncher();
        submit(activity, "moved", "3020");

        // The first intent started is the install, not the player.
        Intent install = nextStartedActivity();
        assertEquals(1004, AppUtils.getUid());
        assertEquals("moved@example.com", AppUtils.getEmail());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // A content URI through the app's FileProvider authority, since newer Android versions
        // refuse to share file URIs with another app.
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.velvilor.player.fileprovider", uri.getAuthority());
        assertEquals(1, server().received("velvilor-player-1.0.1.apk").size());
        // The APK is written under the cache's apk folder, and exactly one non-empty file is there
        // afterwards.
        File[] written = new File(context.getCacheDir(), "apk").listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].length() > 0);
        // The login screen finishes itself after starting the install.
        assertTrue(activity.isFinishing());
    }

    /**
     * Credentials are saved first, so the launch logs in by itself and the next intent must open
     * the player.
     */
    private void assertStoredLoginOpensThePlayer(String user, String code) {
        AppUtils.saveCredentials(context, user, code);
        launch(new Intent(context, LoginActivity.class));
        assertEquals(PlayerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateFailuresStillOpenThePlayer() throws Exception {
        server().answer("latestapk-version-2.json", 200, "{}"); // no entry for the app
        assertStoredLoginOpensThePlayer("demo", "1234");

        // reset drops the previous answer override and the recorded requests between cases.
        server().reset();
        server().answer("velvilor-player-1.0.1.apk", 404, "gone"); // the targeted update can't be downloaded
        assertStoredLoginOpensThePlayer("moved", "3020");
        // The download was tried once, and its 404 did not stop the player from opening.
        assertEquals(1, server().received("velvilor-player-1.0.1.apk").size());

        server().reset();
        assertTrue(new File(context.getCacheDir(), "apk").createNewFile()); // nor written: a file takes the folder's place
        assertStoredLoginOpensThePlayer("moved", "3020");
        // The request still goes out; only the write fails.
        assertEquals(1, server().received("velvilor-player-1.0.1.apk").size());
    }

    @Test
    public void versionRules() throws Exception {
        LoginActivity activity = launch(new Intent(context, LoginActivity.class));
        Method newer = LoginActivity.class.getDeclaredMethod("isNewerVersion", String.class, String.class);
        newer.setAccessible(true);
        // Parts compare as numbers, so 10 beats 9 in the third part.
        assertTrue((Boolean) newer.invoke(activity, "1.0.10", "1.0.9"));
        assertTrue((Boolean) newer.invoke(activity, "2.0.0", "1.9.9"));
        assertFalse((Boolean) newer.invoke(activity, "1.0.0", "1.0.0"));
        // 1.2.0 is older than 1.10.0 because 2 is less than 10 in the second part.
        assertFalse((Boolean) newer.invoke(activity, "1.2.0", "1.10.0"));

        Method isNewer = LoginActivity.class.getDeclaredMethod("isNewer", String.class, String.class, String.class, org.json.JSONObject.class);
        isNewer.setAccessible(true);
        // An empty JSON object yields null even though 1.1 is newer than 1.0.0.
        assertNull(isNewer.invoke(activity, "a.apk", "1.1", "1.0.0", new org.json.JSONObject()));

        Method parse = LoginActivity.class.getDeclaredMethod("parseRange", String.class);
        parse.setAccessible(true);
        // Comma-separated parts are single ids or low-high pairs; a single id becomes a pair with
        // itself, as 1003 gives (1003, 1003), and the non-numeric x is dropped.
        List<?> ranges = (List<?>) parse.invoke(activity, "1003,1010-1020,x");
        assertEquals(Arrays.asList(new Pair<>(1003, 1003), new Pair<>(1010, 1020)), ranges);
        // A dash part whose bounds aren't numbers, like a-b, makes the whole answer null instead.
        assertNull(parse.invoke(activity, "a-b,c"));
    }
}
