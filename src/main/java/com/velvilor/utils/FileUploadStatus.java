package com.velvilor.utils;

/**
 * One finished log file on its way to the FTP server.
 */
public class FileUploadStatus {
    public final String fileName;
    public volatile UploadStatus status = UploadStatus.NOT_STARTED;
    public volatile int retryCount;

    public FileUploadStatus(String fileName) {
        this.fileName = fileName;
    }
}
