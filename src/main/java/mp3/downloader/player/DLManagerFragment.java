/*
 * Shows stored download rows in a RecyclerView, keeps unfinished ones in step with the system
 * DownloadManager, and plays finished songs with a MediaPlayer. Progress reaches the screen in two
 * ways: a ContentObserver on the downloads URI and a completion broadcast. Both call updateView,
 * which posts a Message to DownloadProgressHandler. That handler finds the matching row in the
 * shared downloads list, updates it and rebinds that one item. The same list is saved back to the
 * database in onPause. For playback, playSong prepares the player asynchronously and then starts
 * mRunnable, which polls the player every 10 ms to move the seek bar and time labels.
 */
package mp3.downloader.player;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.DownloadManagerPro;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import mp3.downloader.model.Song;
import mp3.downloader.model.SongDaoHelper;

public class DLManagerFragment extends Fragment implements DownloadListAdapter.OnItemClick {
    public static final String DOWNLOAD_FOLDER_NAME = "Temp";


    /**
     * Binary multiples: 1024 bytes per K and 1048576 bytes per M, used by getAppSize.
     */
    public static final int KB_2_BYTE = 1024;
    public static final int MB_2_BYTE = KB_2_BYTE * 1024;
    /**
     * Prints at most two decimals and drops trailing zeros, so 1.50 prints as "1.5" and 2.00 as
     * "2".
     */
    static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat("0.##");

    /**
     * Set to the host activity in onViewCreated, before initView and updateSongList use it.
     */
    protected Context context;
    Toolbar mToolbar;
    private RecyclerView downloadListView;
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;

    private DownloadManager downloadManager;
    /**
     * Wraps the system DownloadManager to read bytes, totals, status and file names by request id,
     * and to resume downloads.
     */
    private DownloadManagerPro downloadManagerPro;

    /**
     * Passed to DownloadChangeObserver's super constructor, so observer callbacks are delivered
     * through this handler's thread.
     */
    private DownloadProgressHandler handler;
    private CompleteReceiver completeReceiver;
    private DownloadChangeObserver downloadObserver;




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //handler must be initialized before DownloadChangeObserver
        handler = new DownloadProgressHandler();
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManagerPro = new DownloadManagerPro(downloadManager);

        context = getActivity();

        // Shows any data URI the host activity was started with as a long toast.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                Toast.makeText(context, data.toString(), Toast.LENGTH_LONG).show();
            }
        }

        // getView() is already non-null here, because onCreateView has returned the inflated
        // layout.
        initView();

        downloadObserver = new DownloadChangeObserver();
        completeReceiver = new CompleteReceiver();

        // Registered here and unregistered in onDestroy; each completion broadcast is turned into
        // an updateView call.
        getActivity().registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only when resumed, because the view and context exist then; otherwise onResume
        // does the refresh.
        if(isVisibleToUser&&isResumed()){
            updateSongList();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_manager, container, false);
    }




    @Override
    public void onResume() {
        super.onResume();
        updateSongList();
        // The second argument true also reports changes to child URIs, whose last segment
        // DownloadChangeObserver reads as the download id.
        getActivity().getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI,
                true, downloadObserver);
    }


    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(downloadObserver);
        // Writes the in-memory progress and status back, so values the handler updated survive a
        // reload.
        SongDaoHelper.insertAll(getActivity(), downloads);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(completeReceiver);
        // Stops the seek bar polling loop, then releases the player through onBackPressed.
        mHandler.removeCallbacks(mRunnable);
        onBackPressed();
    }



    private void initView() {
        downloadListView = getView().findViewById(R.id.downloads_list_view);
        downloadListView.setLayoutManager(new LinearLayoutManager(context));
        downloadListView.setHasFixedSize(true);
        // Each of the four buttons forwards to its player method, and each of those does nothing
        // while mediaPlayer is null.
        downloadListView.setLongClickable(true);
        getView().findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBackward(v);
            }
        });
        getView().findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekForward(v);
            }
        });
        getView().findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(v);
            }
        });
        getView().findViewById(R.id.pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause(v);
            }
        });

    }

    /**
     * Reloads every row and builds a new adapter on that same list, so the positions
     * DownloadProgressHandler computes match what is on screen.
     */
    public void updateSongList() {
        downloads = SongDaoHelper.getAllDownloads(context);
        for (Song download : downloads) {

            // Only rows whose completion flag is null get fresh values; getBytesAndStatus is read
            // as [downloaded bytes, total bytes, status].
            if (download.getIs_completed() == null) {
                int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(download.getDownload_request_id());
                download.setDownloaded_size((double) bytesAndStatus[0]);
                download.setFile_size((double) bytesAndStatus[1]);
                download.setStatus(bytesAndStatus[2]);
                download.setFile_uri(this.downloadManagerPro.getFileName(download.getDownload_request_id()));
            }
        }

        DownloadListAdapter downloadsListAdapter = new DownloadListAdapter(getActivity(), downloads);
        downloadListView.setAdapter(downloadsListAdapter);
        // The listener is set after construction, so clicks reach OnItemClick once this line has
        // run.
        downloadsListAdapter.onItemClickListener = this;
    }

    /**
     * Shared by this fragment, its adapter and DownloadProgressHandler; it is null until the first
     * updateSongList call and is replaced on each reload.
     */
    List<Song> downloads;


    @Override
    public void OnItemClick(int position) {
        Song download = downloads.get(position);
        // A finished download is played from its file; any other status asks DownloadManager to
        // resume that request.
        if (download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
            playSong(download);
        }
        else {
            downloadManagerPro.resumeDownload(download.getDownload_request_id());
        }
    }


    /**
     * update the specific item's view
     */
    public void updateView(long id) {
        // Hands the values to handler instead of touching the list directly.
        // DownloadProgressHandler reads arg1 as downloaded bytes, arg2 as total bytes, obj as
        // status, and the request id from "Download_ID".
        int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(id);
        // what=0 is the only case DownloadProgressHandler handles; the int status is boxed into
        // obj.
        Message message = handler.obtainMessage(0, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]);
        Bundle data = new Bundle();
        data.putLong("Download_ID", id);
        message.setData(data);
        // Queued rather than handled inline, so the list change and adapter notify run on the
        // handler's thread.
        handler.sendMessage(message);
    }

    /**
     * Drives the repeating mRunnable; created when the fragment is constructed, so it uses that
     * thread's looper.
     */
    private Handler mHandler = new Handler();

//Make sure you update Seekbar on UI thread




    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Duration and position are in milliseconds, so one seek bar step equals 1 ms of
            // audio.
            if (mediaPlayer != null) {
                int duration = mediaPlayer.getDuration();
                seekBar.setMax(duration);
                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                // The view can be gone while the loop is still posted, so the labels are updated
                // only when it exists.
                if (getView() != null) {
                    TextView totalTime = getView().findViewById(R.id.totalTime);
                    totalTime.setText(getTimeString(duration));
                    TextView currentTime = getView().findViewById(R.id.currentTime);
                    currentTime.setText(getTimeString(currentPosition));
                }
                // The listener is attached again on every tick; it only ever refers to the current
                // mediaPlayer field.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls this loop makes, which would
                        // otherwise seek the player to where it already is.
                        if (mediaPlayer != null && fromUser) {
                            mediaPlayer.seekTo(progress);
                        }
                    }
                });


            }
            // Reposts itself even while mediaPlayer is null, until removeCallbacks runs in
            // playSong or onDestroy.
            mHandler.postDelayed(this, 10);
        }
    };

    /**
     * Stops and releases any previous player, stops the seek bar updates, and builds a new player.
     * Playback and the updates begin only in onPrepared, once prepareAsync has finished.
     */
    public void playSong(Song song) {
        String audioFile = song.getFile_uri();
        String coverImage = song.getThumbnail();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Stops polling before the player is swapped, so the loop is not running while the new
        // player is unprepared.
        mHandler.removeCallbacks(mRunnable);
        mediaPlayer = new MediaPlayer();
        // Logs a content-view analytics event for each play request.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("PlayerView").putContentType("Play"));

        try {
            // An unreadable data source throws IOException, which lands in the catch below.
            mediaPlayer.setDataSource(audioFile);
            mediaPlayer.prepareAsync();
            // The dialog is not cancelable, so the user waits until onPrepared or onError dismisses
            // it.
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("preparing song");
            dialog.setCancelable(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();


            ImageView coverImageView = getView().findViewById(R.id.coverImage);
            ImageLoader.getInstance().displayImage(coverImage, coverImageView);
            TextView now_playing_text = getView().findViewById(R.id.now_playing_text);
            now_playing_text.setText(song.getFileName());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    // seekBar is first assigned here, which is why the polling loop is only
                    // started from this callback.
                    seekBar = getView().findViewById(R.id.seekBar);
                    mRunnable.run();
                    dialog.dismiss();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    dialog.dismiss();
                    // Returning true marks the error as handled, so the player does not go on to
                    // call an OnCompletionListener.
                    return true;
                }
            });

        } catch (IOException e) {
            // Releases and nulls the half-built player so the control buttons do nothing
            // afterwards.
            onBackPressed();
            Toast.makeText(getActivity(), "Can't play " + song.getFileName(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void play(View view) {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause(View view) {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void stop(View view) {
        if (mediaPlayer != null) {
            // Rewinds to the start and pauses, keeping the player prepared so play resumes from 0.
            mediaPlayer.seekTo(0);
            mediaPlayer.pause();
        }
    }

    public void seekForward(View view) {
        if (mediaPlayer != null) {
            //set seek time
            int seekForwardTime = 5000;
            // get current song position
            int currentPosition = mediaPlayer.getCurrentPosition();
            // check if seekForward time is lesser than song duration
            if (currentPosition + seekForwardTime <= mediaPlayer.getDuration()) {
                // forward song
                mediaPlayer.seekTo(currentPosition + seekForwardTime);
            } else {
                // forward to end position
                mediaPlayer.seekTo(mediaPlayer.getDuration());
            }
        }
    }

    public void seekBackward(View view) {
        if (mediaPlayer != null) {
            //set seek time
            int seekBackwardTime = 5000;
            // get current song position
            int currentPosition = mediaPlayer.getCurrentPosition();
            // check if seekBackward time is greater than 0 sec
            if (currentPosition - seekBackwardTime >= 0) {
                // rewind song
                mediaPlayer.seekTo(currentPosition - seekBackwardTime);
            } else {
                // backward to starting position
                mediaPlayer.seekTo(0);
            }
        }
    }

    public void onBackPressed() {
        if (mediaPlayer != null) {
            // Resets and then releases the player, and nulls the field so every player method
            // becomes a no-op.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        // Example: 3725000 ms gives 1 hour, 125000 % ... / 60000 = 2 minutes and 5 seconds,
        // printed as "01:02:05"; hours above 99 print with more digits.
        long hours = millis / (1000 * 60 * 60);
        long minutes = millis % (1000 * 60 * 60) / (1000 * 60);
        long seconds = millis % (1000 * 60 ) % 60000 / 1000;

        buf
                .append(String.format("%02d", hours))
                .append(":")
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    /**
     * Example: 1572864 gives "1.5M", 2048 gives "2K", 500 gives "500B", and any size of 0 or less
     * gives "0M".
     */
    public static CharSequence getAppSize(long size) {
        if (size <= 0) {
            return "0M";
        }
        if (size >= MB_2_BYTE) {
            return new StringBuilder(16).append(
                    DOUBLE_DECIMAL_FORMAT.format((double) size / MB_2_BYTE))
                    .append("M");
        } else if (size >= KB_2_BYTE) {
            return new StringBuilder(16).append(
                    DOUBLE_DECIMAL_FORMAT.format((double) size / KB_2_BYTE))
                    .append("K");
        } else {
            return String.valueOf(size).concat("B");
        }
    }

    /**
     * Truncates toward zero: 511 of 1024 gives "49%". It is capped at "100%" when the bytes so far
     * exceed the total, and is "0%" if either value is 0 or less.
     */
    public static String getNotiPercent(long soFarBytes, long totalBytes) {
        int percent = 0;
        if (soFarBytes > 0 && totalBytes > 0) {
            if (soFarBytes > totalBytes) {
                percent = 100;
            } else {
                percent = (int) (((double) soFarBytes / (double) totalBytes) * 100);
            }
        }
        return new StringBuilder(16).append(percent).append("%")
                .toString();
    }

    public static boolean isDownloading(int status) {
        // Running, paused and pending count as in progress; the adapter shows a progress bar only
        // for these.
        return status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED
                || status == DownloadManager.STATUS_PENDING;
    }

    /**
     * Receives change notices for the downloads URI while the fragment is resumed and turns each
     * one into an updateView call.
     */
    class DownloadChangeObserver extends ContentObserver {


        public DownloadChangeObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            try {
                // If the last path segment cannot be parsed as a number, or anything else in the
                // update throws, that change is dropped.
                long id = Long.valueOf(uri.getLastPathSegment());
                updateView(id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * receive the broadcast when download is completed
     */
    class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1. DownloadProgressHandler drops any id that matches no row.
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            updateView(completeDownloadId);
        }
    }

    /**
     * Applies a progress message to the matching row in downloads, in place, so the adapter built
     * on that same list shows it.
     */
    private class DownloadProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //get the download item position in list
            int position = 0;
            for (Song download : downloads) {
                // Compares the row's request id by value with the id carried in the message's
                // Bundle.
                if (download.getDownload_request_id() == msg.getData().getLong("Download_ID")) {
                    break;
                }
                position++;
            }

            // position ends equal to downloads.size() when the loop found no match, so this also
            // covers an empty list.
            if (position >= downloads.size()) {
                //there is no such downloadID in download list
                return;
            }
            //get the download item
            Song download = downloads.get(position);
            switch (msg.what) {
                case 0:
                    int status = (int) msg.obj;
                    download.setStatus(status);
                    download.setFile_size((double) msg.arg2);
                    download.setDownloaded_size((double) msg.arg1);

                    if (download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                        // The local file name is recorded once the download succeeds; OnItemClick
                        // then plays from it.
                        download.setFile_uri(downloadManagerPro.getFileName(download.getDownload_request_id()));
                    }

                    // Rebinds only this row; the position matches because the adapter holds this
                    // same list in the same order.
                    downloadListView.getAdapter().notifyItemChanged(position);
                    break;
            }
        }

    }
}
