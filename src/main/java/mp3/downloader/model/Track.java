package mp3.downloader.model;

/**
 * One track of the API's "results"; Gson fills the fields by their JSON names.
 */
public class Track {
    private String name;
    private String album_name;
    private String artist_name;
    private String album_image;
    private String audio;
    private String audiodownload;

    public String getName() {
        return name;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public String getAlbum_image() {
        return album_image;
    }

    public String getAudio() {
        return audio;
    }

    public String getAudiodownload() {
        return audiodownload;
    }
}
