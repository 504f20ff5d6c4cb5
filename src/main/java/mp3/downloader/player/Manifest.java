package mp3.downloader.player;

/**
 * Holds the app-scoped permission name string for cloud-to-device messages.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mp3.downloader.player.permission.C2D_MESSAGE";
    }
}
