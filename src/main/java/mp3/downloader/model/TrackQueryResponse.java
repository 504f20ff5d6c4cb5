package mp3.downloader.model;

import java.util.List;

/**
 * Body of a track search; Gson fills "results".
 */
public class TrackQueryResponse {
    private List<Track> results;

    public List<Track> getResults() {
        return results;
    }
}
