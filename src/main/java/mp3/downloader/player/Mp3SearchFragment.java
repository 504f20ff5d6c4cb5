/*
 * Searches tracks through the application's REST service and lets the user download them. The
 * search button shows a blocking progress dialog and queries with offset 0, limit 200 and the
 * trimmed text. The results go to updateAdapter, which builds the adapter on the first call and
 * swaps its list after that. Choosing download from a row menu sends a HEAD request to the track's
 * download URL. On a 200 audio reply it enqueues a DownloadManager request into a MusicDownload
 * folder and saves a Song record. initView, run from onViewCreated, must come first because it
 * creates the clients and finds the views.
 */
package mp3.downloader.player;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;

import mp3.downloader.model.Song;
import mp3.downloader.model.SongDaoHelper;
import mp3.downloader.model.Track;
import mp3.downloader.model.TrackQueryResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Mp3SearchFragment extends Fragment implements Mp3ListAdapter.OnItemClick {

    RecyclerView trackListView;
    /**
     * Used when the calling thread has a Looper, which the async handler needs to deliver its
     * callbacks.
     */
    private AsyncHttpClient httpClient;
    /**
     * Used instead when the calling thread has no Looper; it runs the request on the calling
     * thread.
     */
    public AsyncHttpClient syncHttpClient;
    Mp3ListAdapter tracksListAdapter;
    EditText searchQueryText;
    /**
     * A new dialog is created for each search and replaces the previous one.
     */
    ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        httpClient = new AsyncHttpClient();
        syncHttpClient = new SyncHttpClient();

        trackListView = getView().findViewById(R.id.track_list_view);
        trackListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        trackListView.setHasFixedSize(true);
        trackListView.setLongClickable(true);

        searchQueryText = getView().findViewById(R.id.searchText);
        getView().findViewById(R.id.searchBtn).setOnClickListener(onSearchClickListener);

    }

    View.OnClickListener onSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog cannot be cancelled, so it only goes away when the success or failure
            // callback dismisses it.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("Searching Songs");
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
            MPApplication application = (MPApplication) getActivity().getApplication();
            application.restService.searchTrack(0, 200, searchQueryText.getText().toString().trim(), new Callback<TrackQueryResponse>() {
                @Override
                public void success(TrackQueryResponse trackQueryResponse, Response response) {
                    // A null response or a null result list leaves the current rows as they are,
                    // but the dialog is still dismissed below.
                    if (trackQueryResponse != null) {
                        if (trackQueryResponse.getResults() != null) {
                            updateAdapter(trackQueryResponse.getResults());
                        }
                    }
                    // Any exception from dismissing, for example if the fragment has left its
                    // activity, is swallowed.
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {

                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        // A toast is shown only when the error carries a message, but the dialog
                        // is dismissed either way.
                        if (error.getLocalizedMessage() != null) {
                            Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                        mProgressDialog.dismiss();
                    } catch (Exception e) {

                    }

                }

            });
        }
    };

    /**
     * The first call creates the adapter, attaches it and registers this fragment as its listener.
     * Later calls replace the list reference and notify. searchText is set afterwards, which still
     * reaches the header because rebinding happens on a later layout pass.
     */
    public void updateAdapter(List<Track> tracks) {
        if (tracksListAdapter == null) {
            tracksListAdapter = new Mp3ListAdapter(getActivity(), tracks);
            trackListView.setAdapter(tracksListAdapter);
            tracksListAdapter.onItemClickListener = this;
        } else {
            tracksListAdapter.tracks = tracks;
            tracksListAdapter.notifyDataSetChanged();
        }
        tracksListAdapter.searchText = searchQueryText.getText().toString().trim();

    }

    /**
     * Tapping a row does nothing; all actions go through the row menu.
     */
    @Override
    public void OnItemClick(int position) {
    }

    @Override
    public void onMenuClick(View view, final int position) {
        // The popup is anchored to the tapped menu button.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.track_item_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.download:
                        // Records an analytics content-view event for each download choice before
                        // the request is made.
                        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("TracksView").putContentType("Download"));
                        // Adapter position 0 is the header row, so tracks are shifted by one
                        final Track track = tracksListAdapter.tracks.get(position - 1);
                        // The HEAD request reads only the headers, to check the content type and
                        // get a file name before the real download is queued.
                        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // called when response HTTP status is "200 OK"
                                if (statusCode == 200) {
                                    String contentType = null;
                                    String contentDisposition = null;
                                    // Header names are compared without regard to case, and if a
                                    // header appears more than once the last value wins.
                                    for (Header header : headers) {
                                        if (header.getName().equalsIgnoreCase("Content-Type")) {
                                            contentType = header.getValue();
                                        }
                                        if (header.getName().equalsIgnoreCase("Content-Disposition")) {
                                            contentDisposition = header.getValue();
                                        }
                                    }

                                    // A missing or non-audio content type ends the flow silently,
                                    // with no toast and no record.
                                    if (contentType != null && contentType.startsWith("audio")) {
                                        final String finalContentType = contentType;
                                        final String finalContentDisposition = contentDisposition;
                                        // The response may arrive off the main thread, so
                                        // DownloadManager and Toast work is posted to the UI
                                        // thread. Nothing is queued once the fragment has left
                                        // its activity.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                // The file name comes from the download URL, the
                                                // Content-Disposition header and the MIME type, in
                                                // that order of arguments.
                                                String fileName = URLUtil.guessFileName(track.getAudiodownload(),
                                                        finalContentDisposition,
                                                        finalContentType);

                                                // The file goes into a MusicDownload folder under
                                                // the SD card path, and its File is built from this
                                                // URI's path.
                                                Uri dst_uri = Uri.parse(ExternalStorage.getSdCardPath()
                                                        + "/MusicDownload/"+fileName);
                                                File downloadfile = new File(dst_uri.getPath());


                                                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(track.getAudiodownload()));
                                                req.setDestinationUri(Uri.fromFile(downloadfile));
                                                // The download is hidden from the system Downloads
                                                // list.
                                                req.setVisibleInDownloadsUi(false);

                                                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                                // The id returned by the enqueue call is saved in
                                                // the Song record, which ties the database row to
                                                // this download request.
                                                long id = dm.enqueue(req);
                                                Song download = new Song();
                                                download.setDownload_request_id(id);
                                                download.setFileName(fileName);
                                                download.setDownload_uri(track.getAudiodownload());
                                                download.setThumbnail(track.getAlbum_image());

                                                SongDaoHelper.insert(getActivity(), download);

                                                Toast.makeText(getActivity(), fileName + "\n" + "Download Started", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // The activity may already be gone when the failure arrives, so
                                // the toast is shown only while it exists.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Download Failed", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        // AsyncHttpClient needs a Looper on the calling thread to post results, so
                        // threads without one use the synchronous client.
                        if (Looper.myLooper() == null) {
                            syncHttpClient.head(track.getAudiodownload(), responseHandler);
                        } else {
                            httpClient.head(track.getAudiodownload(), responseHandler);
                        }
                        break;
                }
                // Returns false for every item, including download.
                return false;
            }
        });
        popupMenu.show();
    }
}
