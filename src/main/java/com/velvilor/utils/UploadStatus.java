/*
 * Stages of one file's upload, advanced by the sweep and upload threads.
 */
package com.velvilor.utils;

public enum UploadStatus {
    NOT_STARTED, STARTING, UPLOADING, FINISHED_OK, FINISHED_ERROR
}
