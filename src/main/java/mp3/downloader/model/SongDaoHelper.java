/*
 * Static helpers that get the Song DAO from the application's DAO session and load all rows, or
 * insert-or-replace one row or a whole list. Every call takes a Context whose application object
 * must be an MPApplication.
 */
package mp3.downloader.model;

import android.content.Context;

import java.util.List;

import mp3.downloader.player.MPApplication;

public class SongDaoHelper {

    private static SongDao getDownloadDao(Context context) {
        // The cast throws ClassCastException if the application class is not MPApplication.
        MPApplication application = (MPApplication) context.getApplicationContext();
        return application.getDaoSession().getSongDao();
    }


    public static long insert(Context context, Song download) {
        return getDownloadDao(context).insertOrReplace(download);
    }

    public static List<Song> getAllDownloads(Context context){
        return getDownloadDao(context).loadAll();
    }

    public static void insertAll(Context context, List<Song> downloadList) {
        // Runs every insert-or-replace in one transaction, so rows with existing keys are
        // overwritten with the in-memory values.
        getDownloadDao(context).insertOrReplaceInTx(downloadList);
    }
}
