package mp3.downloader.player;

import android.os.Environment;

public class ExternalStorage {

    /**
     * The external storage directory's path, with no trailing slash.
     */
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
