/*
 * Capture phases: WORKING writes logs, STOPPING waits on queued uploads, IDLE neither.
 */
package com.velvilor.utils;

public enum State {
    IDLE, WORKING, STOPPING
}
