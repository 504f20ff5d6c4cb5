/*
 * Drives the Downloads page of MainActivity against Robolectric's DownloadManager and MediaPlayer.
 * setUp enqueues four downloads with chosen progress, stores a Song for each plus one whose
 * request id was never enqueued, and opens the page. The tests bind rows by forcing a layout, send
 * change notifications and completion broadcasts, tap rows to play or restart, and work the player
 * controls and the activity lifecycle. A replacement shadow records restartDownload calls, and a
 * create listener collects every MediaPlayer so a test can inspect the player the page made.
 */
package mp3.downloader.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mp3.downloader.model.DaoMaster;
import mp3.downloader.model.Song;
import mp3.downloader.model.SongDaoHelper;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Downloads page from MainActivity, with Robolectric's DownloadManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsPageTest.RestartingDownloadManager.class)
public class DownloadsPageTest {
    /** Robolectric's DownloadManager, which can't restart a download itself, noting each restart. */
    @Implements(DownloadManager.class)
    public static class RestartingDownloadManager extends ShadowDownloadManager {
        /**
         * Static because Robolectric creates the shadow itself; setUp clears it so one test's
         * restarts don't carry into the next.
         */
        static final List<Long> restarted = new ArrayList<>();

        @Implementation
        protected void restartDownload(long... ids) {
            for (long id : ids) {
                restarted.add(id);
            }
        }
    }

    /**
     * Sizes below are in bytes; 3 * MB / 2 is 1572864, which the page shows as 1.5M.
     */
    static final int MB = 1024 * 1024;
    /**
     * Matches the destination store gives done.mp3, so it is the path the page should hand the
     * player.
     */
    static final String SONG_PATH = "/sdcard/MusicDownload/done.mp3";

    private MPApplication app;
    private DownloadManager downloadManager;
    /**
     * Request ids in the order stored, so ids.get(i) belongs to row i for the first four rows.
     */
    private final List<Long> ids = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every player created during the test, oldest first, filled by the create listener set in
     * setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** Rows in order: running, pending of unknown size, successful, failed, unknown to DownloadManager. */
    @Before
    public void setUp() {
        RestartingDownloadManager.restarted.clear();
        app = (MPApplication) RuntimeEnvironment.getApplication();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        store("running.mp3", DownloadManager.STATUS_RUNNING, 3 * MB / 2, 3 * MB);
        // A total of -1 stands for a size not yet known; the test expects this row to show an
        // indeterminate bar and 0M/0M.
        store("pending.mp3", DownloadManager.STATUS_PENDING, 0, -1);
        store("done.mp3", DownloadManager.STATUS_SUCCESSFUL, 3 * MB, 3 * MB);
        store("failed.mp3", DownloadManager.STATUS_FAILED, 0, 3 * MB);
        // Id 999 was never enqueued, so DownloadManagerPro reports {-1, -1, 0} for it and a tap
        // must not restart it.
        Song unknown = new Song();
        unknown.setDownload_request_id(999L);
        unknown.setFileName("unknown.mp3");
        SongDaoHelper.insert(app, unknown);
        // The song prepares in 50 ms; a call in the wrong state puts a player in ERROR, as on a device.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG_PATH), new ShadowMediaPlayer.MediaInfo(3725000, 50));
        // Set before the activity starts so every player the page makes is caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });

        // setup() takes the activity through create, start and resume before the pager moves to
        // the Downloads page.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
    }

    private void store(String name, int status, long soFar, long total) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1/" + name))
                .setDestinationUri(Uri.parse("file:///sdcard/MusicDownload/" + name));
        // The shadow hands out the id; setProgress then sets what a query on that id returns.
        long id = downloadManager.enqueue(request);
        setProgress(id, status, soFar, total);
        Song song = new Song();
        song.setDownload_request_id(id);
        song.setFileName(name);
        SongDaoHelper.insert(app, song);
        ids.add(id);
    }

    private void setProgress(long id, int status, long soFar, long total) {
        // The shadow request is what DownloadManager.query reads back, so changing it changes what
        // the page's next query sees, without notifying the page by itself.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(soFar);
        request.setTotalSize(total);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.downloads_list_view);
        // A fixed 480 by 4000 pixel layout makes the list bind view holders for all five rows;
        // without a layout pass findViewHolderForAdapterPosition returns null. Calling this again
        // after a change also binds any pending updates.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View page() {
        return activity.findViewById(android.R.id.content);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachSongWithItsStatus() {
        // Five rows: the four downloads plus the unknown song, which still shows its file name.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.downloads_list_view)).getAdapter().getItemCount());
        View running = row(0);
        assertEquals("running.mp3", text(running, R.id.filename));
        // 1572864 of 3145728 bytes gives 1.5M/3M and 50%; the bar's progress is counted in bytes,
        // not percent.
        assertEquals("1.5M/3M", text(running, R.id.status));
        assertEquals("50%", text(running, R.id.percentage_text));
        ProgressBar bar = running.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(3 * MB / 2, bar.getProgress());
        View pending = row(1);
        assertTrue(((ProgressBar) pending.findViewById(R.id.progressBar)).isIndeterminate());
        // Total -1 with 0 bytes gives an indeterminate bar, 0M/0M and 0%.
        assertEquals("0M/0M", text(pending, R.id.status));
        assertEquals("0%", text(pending, R.id.percentage_text));
        assertEquals("Completed", text(row(2), R.id.status));
        assertEquals(View.GONE, row(2).findViewById(R.id.progressBar).getVisibility());
        assertEquals("Download Fail", text(row(3), R.id.status));
        assertEquals("unknown.mp3", text(row(4), R.id.filename));
    }

    @Test
    public void changeNotificationAndCompleteBroadcastUpdateOnlyTheirRow() {
        // Binds the rows before the notification arrives.
        row(0);
        setProgress(ids.get(0), DownloadManager.STATUS_RUNNING, 3 * MB / 4, 3 * MB);
        // Row 1 changes too but gets no notification; its text must stay 0M/0M, showing that only
        // the notified row is refreshed.
        setProgress(ids.get(1), DownloadManager.STATUS_RUNNING, MB, 2 * MB);
        // Notifies the child uri for row 0's id under the uri DownloadManagerPro exposes.
        activity.getContentResolver().notifyChange(Uri.withAppendedPath(cn.trinea.android.common.util.DownloadManagerPro.CONTENT_URI, "" + ids.get(0)), null);
        shadowOf(Looper.getMainLooper()).idle();
        // 3 * MB / 4 is 786432 bytes, shown as 768K, which is 25% of 3M.
        assertEquals("768K/3M", text(row(0), R.id.status));
        assertEquals("25%", text(row(0), R.id.percentage_text));
        assertEquals("0M/0M", text(row(1), R.id.status));

        setProgress(ids.get(3), DownloadManager.STATUS_SUCCESSFUL, 3 * MB, 3 * MB);
        // The completion broadcast carries the failed row's id as a long extra; row 3 turns to
        // Completed while row 1 again stays untouched.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) ids.get(3)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Completed", text(row(3), R.id.status));
        assertEquals("0M/0M", text(row(1), R.id.status));
    }

    /** Taps the completed row and lets the player prepare and play for five seconds. */
    private ShadowMediaPlayer playCompletedSong() {
        // Row 2 is the successful download.
        row(2).performClick();
        // 5100 ms covers the 50 ms prepare and five seconds of play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // The newest player is the one made for this tap.
        return shadowOf(players.get(players.size() - 1));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapPlaysCompletedSongOrRestartsFailedOne() {
        ShadowMediaPlayer player = playCompletedSong();
        assertEquals(DataSource.toDataSource(SONG_PATH), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("done.mp3", text(page(), R.id.now_playing_text));
        // 3725000 ms is 3725 s, or 62 min 5 s, shown as 01:02:05; five seconds of play shows as
        // 00:00:05.
        assertEquals("01:02:05", text(page(), R.id.totalTime));
        assertEquals("00:00:05", text(page(), R.id.currentTime));
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(3725000, seekBar.getMax());
        // A 20 ms tolerance allows for the bar lagging the player's position.
        assertEquals(players.get(0).getCurrentPosition(), seekBar.getProgress(), 20);
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.contains("PlayerView"));

        // Taps on the running, pending and unknown rows must not call restartDownload; only the
        // failed row does, and with its own id.
        row(0).performClick();
        row(1).performClick();
        row(4).performClick();
        assertTrue(RestartingDownloadManager.restarted.isEmpty());
        row(3).performClick();
        assertEquals(ids.subList(3, 4), RestartingDownloadManager.restarted);
    }

    private void drag(int progress, boolean fromUser) {
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Calls the listener directly so fromUser can be set; a real touch on the bar could not
        // pass false.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, fromUser);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlsPauseResumeAndSeekWithinTheSong() {
        ShadowMediaPlayer player = playCompletedSong();
        MediaPlayer mediaPlayer = players.get(0);
        int start = mediaPlayer.getCurrentPosition();
        // Forward adds 5000 ms, and backward takes it away again.
        click(R.id.forward);
        assertEquals(start + 5000, mediaPlayer.getCurrentPosition());
        click(R.id.backward);
        assertEquals(start, mediaPlayer.getCurrentPosition());
        // Two more steps back from about 5 s would go below zero; the position stops at 0.
        click(R.id.backward);
        click(R.id.backward);
        assertEquals(0, mediaPlayer.getCurrentPosition());

        // A user drag to 3723000 then forward asks for 3728000, which the page holds at the
        // 3725000 duration.
        drag(3723000, true);
        click(R.id.forward);
        assertEquals(3725000, mediaPlayer.getCurrentPosition());
        // A change not made by the user must not seek.
        drag(1000, false);
        assertEquals(3725000, mediaPlayer.getCurrentPosition());

        drag(1000, true);
        // Pause then play must resume from the 1000 ms that the last user drag set.
        click(R.id.pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        click(R.id.play);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(1000, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void pauseStoresRowsAndBackReleasesPlayer() {
        ShadowMediaPlayer player = playCompletedSong();
        controller.pause();
        // A session without an identity scope reads the rows back from the database instead of
        // returning cached entities, so the asserts see what pausing actually wrote.
        List<Song> stored = new DaoMaster(app.getDaoSession().getDatabase())
                .newSession(IdentityScopeType.None).getSongDao().loadAll();
        // Pausing wrote each row's status, downloaded size and total size, and the finished row's
        // file path.
        assertEquals(Integer.valueOf(DownloadManager.STATUS_RUNNING), stored.get(0).getStatus());
        assertEquals(3.0 * MB / 2, stored.get(0).getDownloaded_size(), 0);
        assertEquals(3.0 * MB, stored.get(0).getFile_size(), 0);
        assertEquals(SONG_PATH, stored.get(2).getFile_uri());

        // Back releases the player. Later taps on play and forward must leave it in END; under
        // EMULATE a call in the wrong state would put it in ERROR.
        activity.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        activity.findViewById(R.id.play).performClick();
        activity.findViewById(R.id.forward).performClick();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void nextSongReleasesTheLastPlayerAndDestroyReleasesItsOwn() {
        ShadowMediaPlayer first = playCompletedSong();
        row(2).performClick();
        // 30 ms falls before the 50 ms prepare ends, so the new player is caught while preparing,
        // after the first has already been released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        ShadowMediaPlayer second = shadowOf(players.get(1));
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(ShadowMediaPlayer.State.PREPARING, second.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, second.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After destroy, ten seconds of idling must leave no task on the main looper, so nothing
        // keeps working on the released player.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void failedPrepareClosesItsDialogAndTheNextTapPlays() {
        row(2).performClick();
        // Fires an I/O error on the first player before it has prepared. The progress dialog must
        // close, and a fresh tap must still reach STARTED.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowMediaPlayer.State.STARTED, playCompletedSong().getState());
    }

    @Test
    public void rowRulesForSizesPercentAndStatus() {
        // Zero gives "0M"; other sizes are given in bytes, K or M, e.g. 1536 as 1.5K and 1398101
        // bytes as 1.33M.
        assertEquals("0M", DownloadListAdapter.getAppSize(0));
        assertEquals("512B", DownloadListAdapter.getAppSize(512).toString());
        assertEquals("1.5K", DownloadListAdapter.getAppSize(1536).toString());
        assertEquals("1.33M", DownloadListAdapter.getAppSize(MB * 4 / 3).toString());
        // 1 of 3 gives 33%, bytes above the total cap at 100%, and an unknown total of -1 gives
        // 0%.
        assertEquals("33%", DownloadListAdapter.getNotiPercent(1, 3));
        assertEquals("100%", DownloadListAdapter.getNotiPercent(4, 3));
        assertEquals("0%", DownloadListAdapter.getNotiPercent(1, -1));
        // Paused and pending count as downloading; failed does not.
        assertTrue(DownloadListAdapter.isDownloading(DownloadManager.STATUS_PAUSED));
        assertTrue(DownloadListAdapter.isDownloading(DownloadManager.STATUS_PENDING));
        assertFalse(DownloadListAdapter.isDownloading(DownloadManager.STATUS_FAILED));
    }
}
