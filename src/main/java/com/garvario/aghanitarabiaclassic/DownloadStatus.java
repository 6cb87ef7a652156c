package com.garvario.aghanitarabiaclassic;

/**
 * Download status of a cached URI. It travels in broadcasts by name() and is read back with
 * valueOf.
 */
public enum DownloadStatus
{
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
