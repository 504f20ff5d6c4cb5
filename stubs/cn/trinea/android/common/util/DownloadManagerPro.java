package cn.trinea.android.common.util;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Small working replacement for the download helper library, which is not served here: it reads
 * a download's progress, status and file from the DownloadManager it is given.
 */
public class DownloadManagerPro {
    /** Where DownloadManager tells of changes to this app's downloads, one child uri per id. */
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    private final DownloadManager downloadManager;

    public DownloadManagerPro(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * {bytes so far, total bytes, status}; {-1, -1, 0} for an id DownloadManager does not know.
     */
    public int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = {-1, -1, 0};
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                bytesAndStatus[0] = (int) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = (int) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bytesAndStatus;
    }

    /**
     * The local path of the download's file, or null when there is none yet.
     */
    public String getFileName(long downloadId) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                return localUri == null ? null : Uri.parse(localUri).getPath();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs a failed download again. DownloadManager goes on with a pending, running or paused one
     * by itself, so those are left as they are.
     */
    public void resumeDownload(long downloadId) {
        if (getBytesAndStatus(downloadId)[2] == DownloadManager.STATUS_FAILED) {
            downloadManager.restartDownload(downloadId);
        }
    }
}
