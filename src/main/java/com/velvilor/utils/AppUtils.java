/*
 * Static helpers shared across the app. Credentials live in a private SharedPreferences file and
 * are mirrored in a static field: checkStoredCredentials and saveCredentials fill it, and
 * clearStoredCredentialsAndLogin empties both before CheckIdleMode shows its warning. The uid,
 * email and user JSON are plain static fields that callers set. The rest stand alone: closing
 * quietly, hiding the system bars, a centered styled toast, device naming, sleeping, running a
 * command and an anonymous FTP upload of one file.
 */
package com.velvilor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvilor.CheckIdleMode;
import com.velvilor.R;
import com.velvilor.player.model.Credentials;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONObject;

/**
 * Shared helpers: toasts, the stored credentials and the logged-in account, commands and uploads.
 */
public class AppUtils {

    private static final String CREDENTIALS = "credentials";

    private static Credentials credentials;
    /**
     * Starts at -1 until setUid gives an id.
     */
    private static int uid = -1;
    private static String email;
    private static JSONObject user;

    /**
     * A null argument is skipped and a close failure is swallowed, so this can sit in a finally
     * block without throwing.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void hideSystemUi(Activity activity) {
        // With IMMERSIVE_STICKY a swipe shows the bars only briefly, after which they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showCenteredToast(Activity activity, int stringId) {
        // Uses the default toast background and text size resources.
        showCenteredToast(activity, activity.getString(stringId), R.drawable.toast, R.integer.toastTextSize);
    }

    public static void showCenteredToast(Activity activity, String text, int drawableId, int textSizeIntegerId) {
        // The view is built and shown on the UI thread, so callers on any thread can use this.
        activity.runOnUiThread(() -> {
            TextView view = new TextView(activity);
            view.setText(text);
            view.setTextColor(Color.WHITE);
            // setTextSize(float) takes the integer resource as sp.
            view.setTextSize(activity.getResources().getInteger(textSizeIntegerId));
            view.setBackgroundResource(drawableId);
            // setPadding is in pixels, not dp.
            view.setPadding(24, 16, 24, 16);
            Toast toast = new Toast(activity);
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    private static SharedPreferences preferences(Context ctx) {
        // One file for reading, saving and clearing; MODE_PRIVATE keeps it to this app.
        return ctx.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
    }

    /**
     * Loads the stored user and code, if both are there, as the current credentials.
     */
    public static boolean checkStoredCredentials(Context ctx) {
        SharedPreferences preferences = preferences(ctx);
        String storedUser = preferences.getString("user", null);
        String storedPass = preferences.getString("pass", null);
        // Both keys must be present; with one missing, nothing counts as stored and the current
        // credentials stay as they were.
        if (storedUser == null || storedPass == null) {
            return false;
        }
        credentials = new Credentials(storedUser, storedPass);
        return true;
    }

    public static boolean saveCredentials(Context ctx, String user, String pass) {
        // commit writes at once and reports success, so the static field changes only after the
        // values are on disk.
        boolean saved = preferences(ctx).edit().putString("user", user).putString("pass", pass).commit();
        if (saved) {
            credentials = new Credentials(user, pass);
        }
        return saved;
    }

    public static Credentials getCredentials() {
        return credentials;
    }

    public static void clearStoredCredentialsAndLogin(Context ctx, boolean showWarning, Class loginClass) {
        // clear empties the whole file, so both keys go together.
        preferences(ctx).edit().clear().commit();
        credentials = null;
        // In LoginActivityTest this leads to the login screen showing its duplicate-session view.
        CheckIdleMode.showWarning(ctx, showWarning, loginClass);
    }

    public static void setUid(int uid) {
        AppUtils.uid = uid;
    }

    public static int getUid() {
        return uid;
    }

    public static void setEmail(String email) {
        AppUtils.email = email;
    }

    public static String getEmail() {
        return email;
    }

    public static void setUser(JSONObject user) {
        AppUtils.user = user;
    }

    public static JSONObject getUser() {
        return user;
    }

    public static String getDeviceName() {
        // Manufacturer and model joined by a space; PlayerApp puts it in the user agent.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early, and no exception reaches the caller.
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Runs the command and waits for it: its standard output and its exit code.
     */
    public static Pair<String, Integer> exec(Context ctx, String command) throws IOException, InterruptedException {
        // Runtime.exec splits the string on whitespace, so quoted arguments are not kept together.
        Process process = Runtime.getRuntime().exec(command);
        // The output is read to its end before waitFor, so a process that fills its output pipe is
        // not left blocked.
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // The pair holds the output first and the exit code second.
        return new Pair<>(output, process.waitFor());
    }

    /**
     * Stores the file under its own name on the model's FTP server, logged in anonymously.
     */
    public static void doUpload(FtpTransferModel model, String fileName, int port) throws IOException {
        FTPClient ftp = new FTPClient();
        // A failed connect throws before the try, so disconnect runs only once a connection
        // exists.
        ftp.connect(model.server, port);
        try {
            if (!ftp.login("anonymous", "velvilor")) {
                throw new IOException("FTP login refused: " + ftp.getReplyString());
            }
            // In passive mode the client opens the data connection, which works when the device
            // can't accept incoming ones.
            ftp.enterLocalPassiveMode();
            // Binary mode keeps the log bytes unchanged; ASCII mode could rewrite line endings.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            File file = new File(fileName);
            try (InputStream in = new FileInputStream(file)) {
                // Only the bare file name is sent, so the local folders are dropped from the
                // remote path.
                if (!ftp.storeFile(file.getName(), in)) {
                    throw new IOException("FTP upload failed: " + ftp.getReplyString());
                }
            }
            ftp.logout();
        } finally {
            // Runs even when login or the upload throws, so the control connection always closes.
            ftp.disconnect();
        }
    }
}
