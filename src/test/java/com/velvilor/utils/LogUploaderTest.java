/*
 * Tests LogUploader, which records logcat output into files while the uid is on the debug list,
 * rolls each file over after five minutes and uploads finished files by FTP. setUp replaces the
 * singleton that PlayerApp created with a fresh one from LogUploader.create, first quieting the
 * old one, then takes its FtpTransferModel and builds its RollOverRunnable and
 * UploadCheckerRunnable by reflection. poll sets a uid, calls checkForUploadStart and waits for
 * the model's state; startFtp runs an Apache FtpServer whose anonymous user can or cannot write.
 * tearDown kills any logcat process, quiets the uploader, clears the singleton and stops the FTP
 * server.
 */
package com.velvilor.utils;

import static com.velvilor.player.TestSupport.server;
import static com.velvilor.player.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.velvilor.player.PlayerApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Remote debug logs: box_debug.json lists uid 1099 and the FTP server 127.0.0.1, which the test
 * runs itself on the app's port 2121. The uploader's own schedules keep running; every step they
 * take is the one the test drives, so the outcomes don't depend on who takes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PlayerApp app = (PlayerApp) RuntimeEnvironment.getApplication();
    private LogUploader created;
    private LogUploader uploader;
    private FtpTransferModel model;
    private Runnable rollOver;
    private Runnable checker;
    private FtpServer ftp;

    @Before
    public void setUp() throws Exception {
        server().reset();
        // setUp and tearDown both set uid -1, so only poll puts a listed (1099) or unlisted (1001)
        // uid in place.
        AppUtils.setUid(-1);
        Field instance = field("instance");
        created = (LogUploader) instance.get(null); // by the first PlayerApp since the last reset
        if (created != null) {
            quiet(created);
        }
        instance.set(null, null);
        LogUploader.create(app);
        // Clearing the field first makes create build a new instance, which is then read back.
        uploader = (LogUploader) instance.get(null);
        model = (FtpTransferModel) field("model").get(uploader);
        rollOver = inner("RollOverRunnable");
        checker = inner("UploadCheckerRunnable");
    }

    @After
    public void tearDown() throws Exception {
        AppUtils.setUid(-1);
        if (model.currentProcess != null) {
            // Kills the logcat process so it does not outlive the test.
            model.currentProcess.destroy();
        }
        quiet(uploader);
        field("instance").set(null, null); // the next test's PlayerApp creates its own
        if (ftp != null) {
            ftp.stop();
        }
    }

    private static Field field(String name) throws Exception {
        Field field = LogUploader.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Gives a replaced uploader a model its pending one-off poll can't start recording from. */
    private static void quiet(LogUploader old) throws Exception {
        FtpTransferModel busy = new FtpTransferModel();
        busy.state = State.WORKING;
        field("model").set(old, busy);
    }

    private Runnable inner(String name) throws Exception {
        // Both runnables are inner classes, so their constructor takes the LogUploader instance.
        Constructor<?> c = Class.forName(LogUploader.class.getName() + "$" + name).getDeclaredConstructor(LogUploader.class);
        c.setAccessible(true);
        return (Runnable) c.newInstance(uploader);
    }

    private void poll(int uid, State expected) throws Exception {
        AppUtils.setUid(uid);
        Method check = LogUploader.class.getDeclaredMethod("checkForUploadStart");
        check.setAccessible(true);
        check.invoke(uploader);
        // checkForUploadStart changes the state asynchronously, so poll waits for the expected
        // value.
        waitFor(() -> model.state == expected);
    }

    private File startFtp(boolean writable) throws Exception {
        File home = tmp.newFolder("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(2121);
        factory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission the anonymous user cannot store files, so every upload fails.
        anonymous.setAuthorities(writable ? List.of(new WritePermission()) : List.of());
        factory.getUserManager().save(anonymous);
        ftp = factory.createServer();
        ftp.start();
        return home;
    }

    @Test
    public void recordsTheLogRollsOverUploadsItByFtpAndDeletesIt() throws Exception {
        assertNotNull("PlayerApp creates the uploader", created);
        File home = startFtp(true);

        poll(1099, State.WORKING);
        File first = new File(model.currentFileLog);
        assertEquals(new File(app.getExternalCacheDir(), "logs"), first.getParentFile());
        String marker = "debug log line for " + first.getName();
        Log.i("velvilor", marker);
        // Polls until the marker appears; read returns "" while the file is missing.
        waitFor(() -> read(first).contains(marker)); // logcat copies the app's log into the file

        model.logStartTime -= 6 * 60 * 1000; // past the five-minute limit
        rollOver.run();
        assertEquals(State.WORKING, model.state);
        assertNotEquals(first.getAbsolutePath(), model.currentFileLog);
        FileUploadStatus upload = model.completeLogs.get(0);
        // The rollover moves the old file into completeLogs and starts recording into a new one.
        assertEquals(first.getAbsolutePath(), upload.fileName);

        checker.run();
        // The first check starts the upload, which finishes asynchronously.
        waitFor(() -> upload.status == UploadStatus.FINISHED_OK);
        checker.run();
        assertTrue(model.completeLogs.isEmpty());
        assertFalse(first.exists());
        // The next check drops the finished entry and deletes the local file; the FTP copy keeps
        // the marker.
        assertTrue(read(new File(home, first.getName())).contains(marker));

        // a rollover that can't create its next file stops recording, and the next check carries on
        model.logStartTime -= 6 * 60 * 1000;
        FileUtils.deleteDirectory(first.getParentFile());
        // A plain file now occupies the logs directory's path, so no new log file can be created
        // in it.
        assertTrue(first.getParentFile().createNewFile());
        rollOver.run();
        rollOver.run();
        assertEquals(State.STOPPING, model.state);
    }

    @Test
    public void stateFollowsTheDebugListAndFailedUploadsGiveUpAfterThreeRetries() throws Exception {
        startFtp(false); // refuses to store anything

        poll(1099, State.WORKING);
        String first = model.currentFileLog;
        Process logcat = model.currentProcess;
        poll(1001, State.STOPPING); // unlisted: logcat stops, the file waits for its upload
        // Stopping clears the model's process reference, and the logcat process itself exits
        // shortly after.
        assertNull(model.currentProcess);
        waitFor(() -> !logcat.isAlive());
        assertEquals(first, model.completeLogs.get(0).fileName);

        poll(1099, State.WORKING); // listed again: a new file, the pending upload kept
        assertNotEquals(first, model.currentFileLog);
        assertEquals(1, model.completeLogs.size());
        // The earlier file stays on disk while its upload is pending.
        assertTrue(new File(first).exists());

        poll(1001, State.STOPPING);
        List<FileUploadStatus> pending = new ArrayList<>(model.completeLogs);
        assertEquals(2, pending.size());
        waitFor(() -> {
            checker.run();
            // Each checker run retries the refused uploads; once every upload has given up, the
            // state becomes IDLE.
            return model.state == State.IDLE;
        });
        for (FileUploadStatus upload : pending) {
            assertEquals(UploadStatus.FINISHED_ERROR, upload.status);
            assertEquals(3, upload.retryCount);
            // An upload that gives up after three retries also deletes its local file.
            assertFalse(new File(upload.fileName).exists());
        }
    }

    private static String read(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException missing) {
            // A missing file reads as empty, so callers can keep polling until it exists.
            return "";
        }
    }
}
