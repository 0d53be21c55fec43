/*
 * Gets the device logged in, checks for an app update, then opens PlayerActivity. onResume either
 * logs in at once with stored credentials or shows one of four panels. doLogin waits for network
 * on a one-thread executor and then calls performNetworkLogin on the UI thread. That call sends
 * the stored code, and either a JSON body or a 302 Location header ends in startCheckForUpdate.
 * The update check either downloads an APK and hands it to the installer, or calls startApp. The
 * showHelp field is set by showView and read by startApp.
 */
package com.velvilor.player.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvilor.player.PlayerApp;
import com.velvilor.player.R;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;
import com.velvilor.utils.AppUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends VelvilorBaseActivity {

    /**
     * One worker thread runs the network-wait loop in doLogin so the UI thread never sleeps.
     * onDestroy shuts it down so no new task is queued after the activity is gone.
     */
    private ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
    /**
     * True only when the last panel passed to showView was the login form. startApp forwards it to
     * PlayerActivity as the "showHelp" extra.
     */
    private boolean showHelp;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the back key, so the user cannot leave the login screen with it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new tasks, but a doLogin loop that is already running still finishes
        // its remaining checks and sleeps.
        timer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A caller can close this activity by launching it with the "EXIT" extra set to true.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        } else {
            // The layout is inflated again on every resume, so panel visibility and typed text
            // start fresh each time.
            setContentView(R.layout.login);
            AppUtils.showCenteredToast(this, R.string.tryingInternet);

            TextView pass = findViewById(R.id.pass);
            // TYPE_NULL keeps the soft keyboard from opening, so digits arrive as key events, for
            // example from a remote.
            pass.setInputType(InputType.TYPE_NULL);
            pass.requestFocus();
            pass.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // When the typed length reaches the configured code length, focus moves to the
                    // login button so one more press submits. For example, with a length of 6, the
                    // sixth digit moves focus.
                    if (s.length() == getResources().getInteger(R.integer.numberOfDigitsInCode)) {
                        Button button = findViewById(R.id.loginButton);
                        button.requestFocus();
                    }
                }
            });


            // When stored credentials are present, no panel is shown and login starts at once.
            if (AppUtils.checkStoredCredentials(this)) {
                doLogin();
            } else if (getIntent().hasExtra("showWarning") && getIntent().getBooleanExtra("showWarning", false)) {
                showView(R.id.duplicateSession);
            } else {
                showView(R.id.loginForm);
            }
        }
    }

    /**
     * The View parameter matches the signature used for layout click bindings. Blank (empty or
     * whitespace-only) fields only show a toast. Otherwise the credentials must be saved first,
     * because performNetworkLogin reads the code back through AppUtils.getCredentials, not from
     * the field.
     */
    public void login(View view) {
        String user = ((EditText) findViewById(R.id.user)).getText().toString();
        String pass = ((EditText) findViewById(R.id.pass)).getText().toString();

        if (StringUtils.isBlank(user) || StringUtils.isBlank(pass)) {
            String fillThemAll = getResources().getString(R.string.fillThemAll);
            showCenteredToast(fillThemAll);
        } else if (AppUtils.saveCredentials(this, user, pass)) {
            doLogin();
        } else {
            showCenteredToast(R.string.error);
        }
    }

    private void doLogin() {
        // This runs on the caller's thread, which is the UI thread for every caller in this class,
        // so all panels hide before the wait starts.
        hideAllViews();
        timer.execute(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                // count++ < 7 allows at most 7 failed checks, each followed by a 3 s sleep, so the
                // wait is about 21 s at worst. Login is attempted after the loop whether or not
                // the network came up, and onFailure reports an offline result.
                while (count++ < 7 && !PlayerApp.isNetworkAvailable(LoginActivity.this)) {

                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.showCenteredToast(R.string.tryingInternet);
                        }
                    });
                    // An interrupted sleep is ignored, and the loop simply goes on to the next
                    // check.
                    try {Thread.sleep(3 * 1000);} catch (Exception e) {}
                }

                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginActivity.this.showCenteredToast(R.string.loggingIn);
                        LoginActivity.this.performNetworkLogin();
                    }
                });
            }
        });
    }

    protected void performNetworkLogin() {
        HashMap<String, String> params = new HashMap<>();
        // Only the stored code is sent, as the "code" parameter. The user name is not part of the
        // request.
        params.put("code", AppUtils.getCredentials().pass);

        HttpUtils.get("user/login_box", new RequestParams(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    // A body that is not JSON, or that lacks "uid" or "email", throws here. The
                    // catch below then shows the error toast and the login form.
                    JSONObject user = new JSONObject(new String(responseBody));

                    AppUtils.setUid(user.getInt("uid"));
                    AppUtils.setEmail(user.getString("email"));
                    // The whole response object is kept. OptionsActivity later reads "sub_till"
                    // and "paying" from it.
                    AppUtils.setUser(user);

                    startCheckForUpdate();
                } catch (Exception e) {
                    showCenteredToast(getResources().getString(R.string.errorLoggingIn));
                    showView(R.id.loginForm);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A status of 0 means no HTTP response arrived at all.
                if (statusCode == 0) {  // offline
                    showCenteredToast(R.string.noNetTryAgain);
                    showView(R.id.tryAgain);
                } else if (statusCode == 403 || statusCode == 404) {
                    showView(R.id.noCoverage);
                } else if (statusCode != 302) {

                    if (PlayerApp.isNetworkAvailable(LoginActivity.this)) {
                        showCenteredToast(R.string.errorLoggingIn);
                        showView(R.id.loginForm);
                    } else {
                        showCenteredToast(R.string.noNetTryAgain);
                        showView(R.id.tryAgain);
                    }

                } else {
                    // the redirect carries "<uid> <email>" in its Location header
                    int uid = -1;
                    String email = "";

                    for (Header h : headers) {
                        if ("Location".equals(h.getName())) {
                            String[] uidAndEmail = h.getValue().split(" ");

                            if (uidAndEmail.length == 2) {
                                uid = NumberUtils.toInt(uidAndEmail[0], -1);
                                email = uidAndEmail[1];
                            }
                        }
                    }

                    AppUtils.setUid(uid);
                    AppUtils.setEmail(email);

                    startCheckForUpdate();
                }
            }
        }, getAppDelegate());
    }

    private void showView(int viewId) {
        // The flag is set on the calling thread, while the panel swap is posted to the UI thread
        // because HTTP callbacks also call this method. Hiding everything first leaves exactly one
        // of the four panels visible.
        showHelp = R.id.loginForm == viewId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAllViews();
                findViewById(viewId).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This touches views directly, so it must be called on the UI thread.
     */
    private void hideAllViews() {
        findViewById(R.id.loginForm).setVisibility(View.GONE);
        findViewById(R.id.duplicateSession).setVisibility(View.GONE);
        findViewById(R.id.tryAgain).setVisibility(View.GONE);
        findViewById(R.id.noCoverage).setVisibility(View.GONE);
    }

    private void startCheckForUpdate() {
        // Every branch below ends in either updateTo or startApp, so the user always leaves this
        // screen.
        showVersionToast();
        HttpUtils.getFromRoot("latestapk-version-2.json", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The key of the version object comes from a string resource, so each build can
                // read its own entry in the shared JSON file.
                String objectName = getResources().getString(R.string.appVersionInfoObjectName);
                try {
                    JSONObject versionData = response.getJSONObject(objectName);

                    String version = versionData.getString("version");
                    String appFileName = versionData.getString("name");
                    String currentVersion = getResources().getString(R.string.version);

                    // A non-null pair (file name, version) means an update applies. Null means the
                    // app starts as is.
                    Pair<String, String> updateData = isNewer(appFileName, version, currentVersion, versionData);

                    if (updateData != null) {
                        updateTo(updateData.first, updateData.second);
                    } else {
                        startApp();
                    }
                } catch (JSONException e) {
                    // A missing version object or missing keys are treated like a failed request.
                    Log.e("velvilor", "Unable to obtain update info");
                    showCenteredToast(R.string.noversionInformation);
                    startApp();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("velvilor", "Unable to obtain update info: " + throwable.getMessage());
                showCenteredToast(R.string.noversionInformation);
                startApp();
            }
        }, getAppDelegate());
    }

    private void showVersionToast() {
        String verStr = getResources().getText(R.string.versionLabel) + " " + getResources().getText(R.string.version);
        showCenteredToast(verStr);
    }

    private void startApp() {
        Intent intent = new Intent(this, PlayerActivity.class);
        // With NEW_TASK, CLEAR_TASK removes this activity and everything under it, so
        // PlayerActivity becomes the root of a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showHelp", showHelp);
        startActivity(intent);
    }

    private Pair<String, String> isNewer(String appFileName, String version, String currentVersion, JSONObject versionData) {
        Pair<String, String> ret;

        // matches() has to cover the whole string, so values such as "1.2" or "1.2.3-beta" fail
        // the test, and no update is offered.
        String verPattern = "\\d+\\.\\d+\\.\\d+";

        if (version.matches(verPattern) && currentVersion.matches(verPattern)) {

            if (isNewerVersion(version, currentVersion)) {
                ret = new Pair<>(appFileName, version);
            } else {
                // When the general version is not newer, a uid-targeted entry may still offer one.
                ret = checkForTargetedUpdate(versionData, currentVersion);
            }
        } else {
            ret = null; // not an update, since malformed string
            Log.e("velvilor", "Pattern: " + version + " and " + currentVersion);
        }

        return ret;
    }

    /**
     * The three dot-separated parts are compared as integers, and the first part that differs
     * decides. For example, "1.10.0" against "1.9.3": 1 equals 1, then 10 > 9 gives true, although
     * a string comparison would rank "1.10" lower. Equal versions give false. Fewer than three
     * parts, or non-numeric parts, throw.
     */
    private boolean isNewerVersion(String version, String currentVersion) {
        boolean ret = false;

        String[] versionParts = version.split("\\.");
        String[] currentParts = currentVersion.split("\\.");

        for (int i = 0; i < 3; i++) {
            int newPart = Integer.parseInt(versionParts[i]);
            int currentPart = Integer.parseInt(currentParts[i]);

            if (newPart != currentPart) {
                if (newPart > currentPart) ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * The "targeted" object maps uid-range keys to objects holding "version" and "name". The first
     * key, in iteration order, whose range contains the current uid decides the result, and later
     * keys are never checked. A missing object or missing keys throw, and the catch turns that
     * into null.
     */
    private Pair<String, String> checkForTargetedUpdate(JSONObject versionData, String currentVersion) {
        String targetedObjectName = "targeted";

        try {
            JSONObject targetedData = versionData.getJSONObject(targetedObjectName);
            if (targetedData == null) return null;

            Iterator<String> keys = targetedData.keys();
            int uid = AppUtils.getUid();

            while (keys.hasNext()) {
                String uidRange = keys.next();
                List<Pair<Integer, Integer>> fromTo = parseRange(uidRange);
                if (fromTo == null) continue;

                for (int i = 0; i < fromTo.size(); i++) {
                    Pair<Integer, Integer> range = fromTo.get(i);

                    // Both bounds are inclusive, so the key "5" (parsed as 5-5) matches only uid
                    // 5.
                    if (uid >= range.first && uid <= range.second) {
                        JSONObject valueForMyRange = targetedData.getJSONObject(uidRange);

                        String version = valueForMyRange.getString("version");
                        String name = valueForMyRange.getString("name");

                        // A targeted update also needs a name ending in ".apk", which the general
                        // update path does not require. A version string that cannot be parsed
                        // throws here, and the catch below returns null.
                        return isNewerVersion(version, currentVersion) && name != null && name.endsWith(".apk") ? new Pair<>(name, version) : null;
                    }
                }
            }

            return null;
        } catch (Exception e) {}

        return null;
    }

    /**
     * Parses keys such as "1-10,15" into [(1,10),(15,15)]. Pieces that do not parse are skipped,
     * including negative numbers: "-5" splits into "" and "5". A reversed range such as "10-1" is
     * kept but matches no uid. Null is returned when nothing parsed, and the caller skips that
     * key.
     */
    private List<Pair<Integer, Integer>> parseRange(String uidRange) {
        String[] ranges = uidRange.split(",");
        List<Pair<Integer, Integer>> res = new LinkedList<>();
        for (String s : ranges) {
            String[] fromTo = s.split("-");
            if (fromTo.length == 1) {
                try {
                    int first = Integer.parseInt(fromTo[0]);
                    res.add(new Pair<>(first, first));
                } catch (Exception e) {}
            } else if (fromTo.length == 2) {
                try {
                    int first = Integer.parseInt(fromTo[0]);
                    int second = Integer.parseInt(fromTo[1]);
                    res.add(new Pair<>(first, second));
                } catch (Exception e) {}
            }
        }
        if (res.size() == 0) res = null;
        return res;
    }

    private void updateTo(String appFileName, final String version) {
        showUpgradeToast(version);

        // The whole APK is downloaded into memory, and installing is posted to the UI thread. Any
        // failure, in the download or the install steps, shows a toast and continues into the app.
        HttpUtils.getFromRoot(appFileName, new RequestParams(), new NoopHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int sdkInt = Build.VERSION.SDK_INT;

                            if (sdkInt > Build.VERSION_CODES.M) {
                                doInstall_gt23(responseBody, version);
                            } else {
                                doInstall_lte23(responseBody, version);
                            }
                        } catch (Exception e) {
                            String msg = getResources().getString(R.string.faileToUpgradeTo, version);
                            showCenteredToast(msg);
                            startApp();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("velvilor", "Error downloading new version.");
                Log.e("velvilor", "Status: " + statusCode + " Message: " + error.getMessage());
                showCenteredToast(getResources().getString(R.string.faileToUpgradeTo, version));
                startApp();
            }
        }, getAppDelegate());
    }

    /**
     * The download is saved under the file name of the currently installed APK, taken from its
     * sourceDir. This throws NameNotFoundException when no package of that name is installed.
     */
    private String getApkName(String version) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = getPackageManager().getPackageInfo("com.velvilor.player", PackageManager.GET_META_DATA).applicationInfo;
        Log.i("velvilor", info.toString());
        File apkFile = new File(info.sourceDir);
        String apkName = apkFile.getName();
        showUpgradeToast(version);
        return apkName;
    }

    private void showUpgradeToast(String version) {
        String msg = getResources().getString(R.string.upgrading, version);
        showCenteredToast(msg);
    }

    private void doInstall_lte23(byte[] responseBody, String version) throws PackageManager.NameNotFoundException, IOException {
        String apkName = getApkName(version);

        // The external cache is used here because the installer must read the file through a plain
        // file URI.
        File parentDir = new File(getExternalCacheDir(), "apk");
        File output = writeFile(responseBody, parentDir, apkName);

        Intent i = new Intent();
        i.setDataAndType(Uri.fromFile(output), "application/vnd.android.package-archive");
        upgrade(i, version);
    }

    private void doInstall_gt23(byte[] responseBody, String version) throws PackageManager.NameNotFoundException, IOException {
        String apkName = getApkName(version);

        File parentDir = new File(getCacheDir(), "apk");
        final File output = writeFile(responseBody, parentDir, apkName);

        Intent i = new Intent();
        // This string must equal the authority the app registers for its FileProvider, or
        // getUriForFile throws.
        String domain = "com.velvilor.player.fileprovider";
        i.setData(FileProvider.getUriForFile(this, domain, output));
        upgrade(i, version);
    }

    private File writeFile(byte[] responseBody, File parentDir, String apkName) throws IOException {
        File ret = new File(parentDir, apkName);
        // commons-io creates the missing "apk" directory and overwrites any earlier download with
        // the same name.
        FileUtils.writeByteArrayToFile(ret, responseBody);
        return ret;
    }

    private void upgrade(Intent i, String version) {
        i.setAction(Intent.ACTION_INSTALL_PACKAGE);
        i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        // The read grant lets the installer open the content URI from the FileProvider path.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.d("velvilor", "About to install new .apk version: " + version);
        startActivity(i);
        // Finishing here stops the login flow, so the player is not started while the installer
        // runs.
        finish();
    }

    /**
     * Leaves the duplicate-session panel for the login form.
     */
    public void continueToLogin(View view) {
        showView(R.id.loginForm);
    }

    public void toTheSite(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.videoportal.example/"));
        startActivity(browserIntent);
    }

    public void doLoginRetry(View view) {
        doLogin();
    }

    public void gotoSettings(View view) {
        // A negative request code means no result is ever delivered, so this acts like
        // startActivity.
        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), -1);
    }
}
