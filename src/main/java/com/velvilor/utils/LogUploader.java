/*
 * Captures the device's logcat output into rotating files and uploads them while a remote debug
 * list names this device's uid. One single-thread scheduler polls the BOX_DEBUG endpoint after 5 s
 * and then hourly. The same thread checks every minute whether the current file must roll over,
 * and every 6 s sweeps the finished files to start, retry or drop their uploads. All tasks share
 * one FtpTransferModel that holds the state, the running logcat process, the current file and the
 * queue of finished files. Uploads run on their own threads and report back only through each
 * entry's status, which the sweep reads on its next pass.
 */
package com.velvilor.utils;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvilor.AppDelegate;
import com.velvilor.HttpUtils;
import com.velvilor.R;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {
    /**
     * Retries allowed after a failed upload, counted in each entry's retryCount; once the count
     * reaches this value, the next failure deletes the file.
     */
    private final static int MAX_RETRIES = 3;
    private static LogUploader instance;
    private String TAG;
    private AppDelegate app;
    private FtpTransferModel model = new FtpTransferModel();

    /**
     * Builds the instance on the first call only; later calls do nothing, so the schedules in the
     * constructor start once.
     */
    public static void create(AppDelegate app) {
        if (instance == null) {
            instance = new LogUploader(app);
        }
    }

    private LogUploader(AppDelegate app) {

        this.app = app;
        TAG = app.tag();
        // With one worker thread, the poll, roll-over and sweep tasks never overlap each other;
        // only the uploads run elsewhere.
        ScheduledExecutorService schedulerService = new ScheduledThreadPoolExecutor(1);
        // The first poll comes after 5 seconds, because the hourly schedule below first fires only
        // after an hour.
        schedulerService.schedule(() -> {
            checkForUploadStart();
            return null;
        }, 5, TimeUnit.SECONDS);
        schedulerService.scheduleAtFixedRate(this::checkForUploadStart, 1, 1, TimeUnit.HOURS);
        // Starts at once and repeats every minute, but acts only in WORKING.
        schedulerService.scheduleAtFixedRate(new RollOverRunnable(), 0, 1, TimeUnit.MINUTES);
        schedulerService.scheduleAtFixedRate(new UploadCheckerRunnable(), 0, 6, TimeUnit.SECONDS);
    }

    /**
     * Writes a small temp file into the logs directory and uploads it on a separate thread to the
     * debug port, logging the outcome.
     */
    private void testUpload() {
        new Thread(() -> {
            try {
                File f = File.createTempFile("box_log_", ".log", logsDir());
                FileOutputStream fos = new FileOutputStream(f);
                fos.write("Test na patkata glavata!\n".getBytes());
                fos.close();
                AppUtils.doUpload(model, f.getAbsolutePath(),
                        app.getContext().getResources().getInteger(R.integer.ftpServerDebugPort));
                Log.i(TAG, "Test upload successful.");
            } catch (Exception e) {
                Log.e(TAG, "Error test upload.", e);
            }

        }).start();
    }

    /**
     * Fetches the debug list; its server value goes into the model and its uids decide the change.
     * A listed uid while IDLE cleans the directory and starts capture, and while STOPPING it opens
     * a new file without cleaning, so queued files survive. An unlisted uid while WORKING stops
     * capture.
     */
    private void checkForUploadStart() {
        RequestParams params = new RequestParams();
        HttpUtils.getFromRoot(Urls.BOX_DEBUG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray uids;
                Log.i(TAG, "Received: " + response.toString());
                try {
                    model.server = response.getString("server");
                    uids = response.getJSONArray("uids");
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing json.", e);
                    // Both fields are needed to decide, so the state stays as it was; model.server
                    // may already hold the new value if only uids was missing.
                    return;
                }
                Set<Integer> uidsForDebug = new HashSet<>();
                for (int i = 0; i < uids.length(); ++i) {
                    try {
                        // A bad entry is logged and skipped, so the remaining uids still count.
                        uidsForDebug.add(uids.getInt(i));
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading data for debug.", e);
                    }
                }
                if (uidsForDebug.contains(AppUtils.getUid())) {
                    if (model.state == State.IDLE) {
                        start();
                    } else if (model.state == State.STOPPING) {
                        startNewFile();
                    }
                } else if (model.state == State.WORKING) {
                    stop();
                }
            }
        }, app);
    }

    /**
     * Kills logcat and queues its file as a new upload entry; size and start time are zeroed so
     * the next file is measured from scratch. The state is left for the caller to set.
     */
    private void stopCurrentFile() {
        if (model.currentProcess != null) {
            model.currentProcess.destroy();
            model.currentProcess = null;
        }
        if (model.currentFileLog != null) {
            model.completeLogs.add(new FileUploadStatus(model.currentFileLog));
            model.currentFileLog = null;
        }
        model.currentFileSize = 0;
        model.logStartTime = 0;
    }

    /**
     * STOPPING keeps the state out of IDLE until the sweep drains the queue, so a new start cannot
     * clean the directory under files still waiting to upload.
     */
    private void stop() {
        stopCurrentFile();
        if (model.completeLogs.size() == 0) {
            model.state = State.IDLE;
        } else {
            model.state = State.STOPPING;
        }
    }

    /**
     * Returns without capturing only if the directory can't be made; a failed clean is logged and
     * capture still starts.
     */
    public void start() {
        try {
            File logsDir = logsDir();
            if (!logsDir.exists() && !logsDir.mkdirs()) {
                Log.e(TAG, "Unable to create logs dir.");
                return;
            }
            FileUtils.cleanDirectory(logsDir);
        } catch (IOException e) {
            Log.e(TAG, "Unable to clean directory.", e);
        }
        startNewFile();
    }

    /**
     * Names files box_log_<uid>_<random>.log; if creation fails, the model is left untouched.
     */
    private void startNewFile() {
        File logFile;
        try {
            logFile = File.createTempFile("box_log_" + AppUtils.getUid() + "_", ".log", logsDir());
            Log.i(TAG, "Starting new file [" + logFile.getAbsolutePath() + "]");
        } catch (IOException e) {
            Log.e(TAG, "Failed to create temporary log file.");
            return;
        }
        model.state = State.WORKING;
        model.currentFileLog = logFile.getAbsolutePath();
        model.currentProcess = logToFile(logFile);
        // Feeds the five-minute limit in RollOverRunnable.
        model.logStartTime = System.currentTimeMillis();
    }

    /**
     * Runs logcat as a child process writing to the file in threadtime format, keeping debug
     * priority and above from all tags; returns null if it can't be started.
     */
    private Process logToFile(File logFile) {
        try {
            Log.e(TAG, "Outputting log to: [" + logFile.getAbsolutePath() + "]");
            final Process process = Runtime.getRuntime().exec("logcat -v threadtime -f " + logFile.getAbsolutePath() + " *:D ");
            Log.i(TAG, "Log started [" + logFile.getAbsolutePath() + "]");
            return process;
        } catch (Exception e) {
            Log.e(TAG, "Error creating log process.", e);
            return null;
        }
    }


    /**
     * Logs subfolder of the app's external cache directory, shared by capture and test files.
     */
    private File logsDir() {
        return new File(app.getContext().getExternalCacheDir(), "/logs/");
    }

    /**
     * Example: at 301 s the integer division gives 301 > 300 and the file rolls over however
     * small; a file above 10,000,000 bytes rolls over at once.
     */
    private class RollOverRunnable implements Runnable {
        @Override
        public void run() {
            if (model.state == State.WORKING) {
                model.currentFileSize = new File(model.currentFileLog).length();
                long logTimeLength = (System.currentTimeMillis() - model.logStartTime) / 1000;
                // Roll over to a new file once the current one exceeds ~10 MB or 5 minutes.
                if (model.currentFileSize > 10000000 || logTimeLength > 5 * 60) {
                    // stop sets STOPPING because the queue now holds the old file, then
                    // startNewFile sets WORKING; if that fails, the next poll sees STOPPING and
                    // tries again.
                    stop();
                    startNewFile();
                } else {
                    Log.i(TAG, "Current file: " + model.currentFileLog
                            + " size: " + model.currentFileSize
                            + " logging for: " + logTimeLength + " sec.");
                }
                return;
            } else {
                Log.i(TAG, "Current state is: " + model.state);
            }
        }
    }

    /**
     * Walks the queue from the end, so removing index i leaves the lower indexes still to visit in
     * place. STARTING and UPLOADING entries wait for their thread.
     */
    private class UploadCheckerRunnable implements Runnable {
        @Override
        public void run() {
            List<FileUploadStatus> completeLogs = model.completeLogs;
            // Lets the next poll clean the directory and start fresh.
            if (completeLogs.size() == 0 && model.state == State.STOPPING) {
                model.state = State.IDLE;
            }
            for(int i = completeLogs.size() - 1; i >= 0; --i) {
                FileUploadStatus status = completeLogs.get(i);
                // The UploadRunnable constructor marks the entry STARTING before the thread runs,
                // so the next sweep won't launch it twice.
                if (status.status == UploadStatus.NOT_STARTED) {
                    new Thread(new UploadRunnable(status)).start();
                } else if (status.status == UploadStatus.FINISHED_OK) {
                    endAttempt(completeLogs, i, status);
                } else if (status.status == UploadStatus.FINISHED_ERROR) {
                    // Example with retryCount starting at 0: failures at counts 0, 1 and 2 retry,
                    // and the failure after the third retry finds 3 and gives up.
                    if (status.retryCount < MAX_RETRIES) {
                        Log.e(TAG, "Failed to upload [" + status.fileName + "]. Retrying...");
                        ++status.retryCount;
                        new Thread(new UploadRunnable(status)).start();
                    } else {
                        Log.e(TAG, "Failed to upload [" + status.fileName +
                                "] after " + MAX_RETRIES + " attempts. Giving. up.");
                        endAttempt(completeLogs, i, status);
                    }
                }
            }
        }

        /**
         * Drops the entry and deletes its file whether the upload succeeded or gave up; a failed
         * delete is only logged.
         */
        private void endAttempt(List<FileUploadStatus> completeLogs, int index, FileUploadStatus status) {
            completeLogs.remove(index);
            if (!new File(status.fileName).delete()) {
                Log.e(TAG, "Unable to delete [" + status.fileName + "]");
            } else {
                Log.i(TAG, "Deleted log file [" + status.fileName + "].");
            }
            Log.i(TAG, "Finished [" + status.fileName + "] with status [" + status.status + "].");
        }
    }

    /**
     * Carries out one upload and reports only through target.status, which the sweep reads.
     */
    private class UploadRunnable implements Runnable {

        private FileUploadStatus target;

        UploadRunnable(FileUploadStatus target) {
            this.target = target;
            this.target.status = UploadStatus.STARTING;
        }

        @Override
        public void run() {
            target.status = UploadStatus.UPLOADING;
            try {
                Log.i(TAG, "Starting upload for [" + target.fileName + "].");
                // Any exception marks the entry FINISHED_ERROR for the sweep to retry or give up
                // on.
                AppUtils.doUpload(model, target.fileName, app.getContext().getResources().getInteger(R.integer.ftpServerDebugPort));
                target.status = UploadStatus.FINISHED_OK;
                Log.i(TAG, "Uploaded [" + target.fileName + "] successfully.");
            } catch (Exception e) {
                target.status = UploadStatus.FINISHED_ERROR;
                Log.e(TAG, "Error uploading [" + target.fileName + "]", e);
            }
        }
    }
}
