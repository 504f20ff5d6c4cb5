/*
 * Plain data holder for one download row, with a no-argument constructor, an id-only constructor
 * and a full constructor, plus a getter and setter per field. SongDaoHelper loads and saves these
 * rows. DLManagerFragment fills in the progress fields from the system DownloadManager and plays
 * the song from file_uri. DownloadListAdapter reads the fields to draw each list row.
 */
package mp3.downloader.model;

public class Song {
    private Long id;
    /**
     * Request id from the system DownloadManager; DLManagerFragment uses it to query progress,
     * resume the download and match progress messages to rows.
     */
    private Long download_request_id;
    private String FileName;
    /**
     * When null, DLManagerFragment.updateSongList refreshes size, status and file_uri from
     * DownloadManager on every reload; rows with any non-null value keep their stored values.
     */
    private Boolean is_completed;
    /**
     * Total size in bytes, stored as a double. A negative value makes the adapter show an
     * indeterminate bar with "0M/0M".
     */
    private Double file_size;
    private Double downloaded_size;
    /**
     * Holds a DownloadManager STATUS_* code; it picks play versus resume on click and which row
     * layout the adapter shows.
     */
    private Integer status;
    private String download_uri;
    /**
     * Local file path or URI from DownloadManagerPro.getFileName, passed to
     * MediaPlayer.setDataSource when the song is played.
     */
    private String file_uri;
    /**
     * Image location handed to ImageLoader for both the list row and the now-playing cover.
     */
    private String thumbnail;

    public Song() {
    }

    public Song(Long id) {
        this.id = id;
    }

    public Song(Long id, Long download_request_id, String FileName,
                Boolean is_completed, Double file_size, Double downloaded_size,
                Integer status, String download_uri, String file_uri,
                String thumbnail) {
        this.id = id;
        this.download_request_id = download_request_id;
        this.FileName = FileName;
        this.is_completed = is_completed;
        this.file_size = file_size;
        this.downloaded_size = downloaded_size;
        this.status = status;
        this.download_uri = download_uri;
        this.file_uri = file_uri;
        this.thumbnail = thumbnail;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDownload_request_id() {
        return download_request_id;
    }

    public void setDownload_request_id(Long download_request_id) {
        this.download_request_id = download_request_id;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String FileName) {
        this.FileName = FileName;
    }

    public Boolean getIs_completed() {
        return is_completed;
    }

    public void setIs_completed(Boolean is_completed) {
        this.is_completed = is_completed;
    }

    public Double getFile_size() {
        return file_size;
    }

    public void setFile_size(Double file_size) {
        this.file_size = file_size;
    }

    public Double getDownloaded_size() {
        return downloaded_size;
    }

    public void setDownloaded_size(Double downloaded_size) {
        this.downloaded_size = downloaded_size;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getDownload_uri() {
        return download_uri;
    }

    public void setDownload_uri(String download_uri) {
        this.download_uri = download_uri;
    }

    public String getFile_uri() {
        return file_uri;
    }

    public void setFile_uri(String file_uri) {
        this.file_uri = file_uri;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
