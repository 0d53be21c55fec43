package com.velvilor.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What LogUploader knows of its recording and uploads: the FTP server, its state, the logcat
 * process and file being written, and the finished files waiting for upload.
 */
public class FtpTransferModel {
    public volatile String server;
    public volatile State state = State.IDLE;
    public volatile Process currentProcess;
    public volatile String currentFileLog;
    public final List<FileUploadStatus> completeLogs = new CopyOnWriteArrayList<>();
    public volatile long currentFileSize;
    public volatile long logStartTime;
}
