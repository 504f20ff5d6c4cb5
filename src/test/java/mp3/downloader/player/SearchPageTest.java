/*
 * Runs the Search page of MainActivity against an HttpServer on a loopback port that serves as
 * both the track API and the file host, pointing the app at it through the api.endpoint property.
 * Each handler logs its request only after closing the response, so a grown log means the answer
 * has gone out; waitFor waits for that while idling the main looper. The tests search and check
 * the list, toasts and started intents, preview audio, and choose Download from a row's popup
 * menu, then check the HEAD request, the queued download and the stored song.
 */
package mp3.downloader.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hugomatilla.audioplayerview.AudioPlayerView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mp3.downloader.model.Song;
import mp3.downloader.model.SongDaoHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The Search page from MainActivity, against a track API and file host on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {
    /**
     * One server for the whole class; the system picks its port, so base is known only after the
     * server starts.
     */
    private static HttpServer server;
    private static String base;
    /**
     * Written on the server's thread and read on the test's thread, hence a concurrent list.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile because the test changes these while the server thread reads them on each request.
     */
    static volatile int searchStatus;
    static volatile String searchBody;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracks/", exchange -> {
            byte[] body = searchBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(searchStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Logged after close, so a reader that sees the entry knows the whole response was
            // sent.
            requests.add(exchange.getRequestURI().toString());
        });
        // HEAD /files/<content type, '_' for '/'>/<name>; "none" sends no Content-Type.
        server.createContext("/files/", exchange -> {
            // For /files/audio_mpeg/track1.mp3 the split gives "", "files", "audio_mpeg",
            // "track1.mp3"; parts[2] becomes audio/mpeg, and parts[3] is the file name offered in
            // Content-Disposition.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (!parts[2].equals("none")) {
                exchange.getResponseHeaders().set("Content-Type", parts[2].replace('_', '/'));
            }
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + parts[3] + "\"");
            // A length of -1 sends headers with no body, as suits a HEAD request.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // MPApplication reads this property in onCreate, and Robolectric creates a new application
        // for each test, so every test talks to this server.
        System.setProperty("api.endpoint", base);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        requests.clear();
        // Each test starts from these values and changes them before the search they should
        // affect.
        searchStatus = 200;
        searchBody = tracksJson("One", "Two");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static String tracksJson(String... names) {
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (String name : names) {
            // A comma goes before every entry but the first, which is detected by the builder
            // still ending in '['. The name also goes into each URL, so a name like
            // audio_mpeg/track1.mp3 decides the type the file host reports.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\":\"").append(name)
                    .append("\",\"album_name\":\"Album ").append(name).append("\",\"artist_name\":\"Artist ").append(name)
                    .append("\",\"album_image\":\"").append(base).append("/img/").append(name)
                    .append("\",\"audio\":\"").append(base).append("/audio/").append(name)
                    .append("\",\"audiodownload\":\"").append(base).append("/files/").append(name).append("\"}");
        }
        return json.append("]}").toString();
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten seconds from now; after that the loop fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever the app's background work has posted to the main thread
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep gives the server and app threads time to work between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private RecyclerView search(String query) {
        // Counts requests before the tap so the wait can tell this search's answer from earlier
        // ones.
        int before = requests.size();
        ((TextView) activity.findViewById(R.id.searchText)).setText(query);
        activity.findViewById(R.id.searchBtn).performClick();
        // The progress dialog shows as soon as the button is tapped, before any answer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The search is done once the server has logged a new request and the dialog has closed
        // again.
        waitFor(() -> requests.size() > before && !ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = activity.findViewById(R.id.track_list_view);
        // The fixed layout gives every row a bound view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsTracksUnderHeaderRow() {
        RecyclerView list = search(" blue ");
        // requests.get(0) is this search's /tracks/ request.
        Uri request = Uri.parse(requests.get(0));
        assertEquals("/tracks/", request.getPath());
        assertEquals("0", request.getQueryParameter("offset"));
        assertEquals("200", request.getQueryParameter("limit"));
        // The surrounding spaces are trimmed before sending, and the header row shows the trimmed
        // text.
        assertEquals("blue", request.getQueryParameter("search"));
        assertEquals("json", request.getQueryParameter("format"));
        // A header row at position 0, plus one row per track.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("blue", text(list, 0, R.id.filename));
        View headerImage = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.songThumbnail);
        assertEquals(R.drawable.toneshub_icon,
                shadowOf(((android.widget.ImageView) headerImage).getDrawable()).getCreatedFromResId());
        assertEquals("One", text(list, 1, R.id.filename));
        // The description joins album and artist with " | ".
        assertEquals("Album Two | Artist Two", text(list, 2, R.id.description));

        // A second search replaces the rows, leaving the header and the single new track.
        searchBody = tracksJson("Red");
        list = search("red");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("red", text(list, 0, R.id.filename));
        assertEquals("Red", text(list, 1, R.id.filename));
    }

    @Test
    public void searchFailureToastsAndKeepsList() {
        RecyclerView list = search("blue");
        // A 500 answer must show a toast containing the code and leave the earlier list as it was.
        searchStatus = 500;
        search("green");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("blue", text(list, 0, R.id.filename));
    }

    @Test
    public void headerRowOpensRingtoneSearch() {
        RecyclerView list = search("blue sky");
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The header tap starts a VIEW intent whose artist and song parameters both carry the
        // query, with its space encoded as %20.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://app.toneshub.com/?cid=YOUR_CID&artist=blue%20sky&song=blue%20sky",
                intent.getDataString());
    }

    @Test
    public void previewPlaysTrackAudioAndStopsOnSecondTap() {
        RecyclerView list = search("blue");
        String audio = base + "/audio/Two";
        // With no prepare delay, the player has started after one idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(30000, 0));
        List<android.media.MediaPlayer> players = new ArrayList<>();
        // Set after the search, so only players made for the preview are caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioPlayerView playerView = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.play);
        playerView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer shadow = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(audio), shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        // A second tap on the same row releases the player.
        playerView.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    /** Opens row 1's menu and chooses Download, leaves the page if asked, then waits for the HEAD request's answer. */
    private void downloadFirstRow(RecyclerView list, boolean leave) {
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_menu).performClick();
        // The popup menu lives in its own window; the last view added to the window manager is its
        // root.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        List<View> views = windowManager.getViews();
        ListView menu = findListView(views.get(views.size() - 1));
        assertEquals("Download", ((android.view.MenuItem) menu.getAdapter().getItem(0)).getTitle());
        int before = requests.size();
        // Position 0 is the Download item.
        menu.performItemClick(null, 0, 0);
        if (leave) {
            // Leaving right after choosing means the HEAD answer arrives after the activity is
            // gone.
            controller.pause().stop().destroy();
        }
        waitFor(() -> requests.size() > before);
        // The request log shows the answer was sent, not that the app has handled it; 300 more ms
        // of idling give the app time to act on it.
        long answered = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > answered);
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group, which then yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findListView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void downloadQueuesAudioAndStoresSong() {
        // This name makes the file host report audio/mpeg, with track1.mp3 as the file name.
        searchBody = tracksJson("audio_mpeg/track1.mp3");
        RecyclerView list = search("blue");
        downloadFirstRow(list, false);
        String url = base + "/files/audio_mpeg/track1.mp3";
        // requests.get(0) is the search; choosing Download sends a HEAD for the file URL.
        assertEquals("HEAD /files/audio_mpeg/track1.mp3", requests.get(1));
        assertEquals("track1.mp3\nDownload Started", ShadowToast.getTextOfLatestToast());
        // Expects a log under the tag "Answers" whose message mentions TracksView.
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.contains("TracksView"));

        // Exactly one Song is stored, holding the file name, the file URL as its download uri, and
        // the track's image as its thumbnail.
        List<Song> songs = SongDaoHelper.getAllDownloads(activity);
        assertEquals(1, songs.size());
        Song song = songs.get(0);
        assertEquals("track1.mp3", song.getFileName());
        assertEquals(url, song.getDownload_uri());
        assertEquals(base + "/img/audio_mpeg/track1.mp3", song.getThumbnail());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The queued request is looked up by the id stored on the song, which ties the database
        // row to DownloadManager.
        DownloadManager.Request request = shadowOf(dm).getRequest(song.getDownload_request_id());
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        // The file goes into MusicDownload under the external storage path.
        assertEquals(Uri.fromFile(new java.io.File(ExternalStorage.getSdCardPath() + "/MusicDownload/track1.mp3")),
                shadowOf(request).getDestination());
    }

    @Test
    public void downloadSkipsAnythingButAudioAndAnAnswerAfterLeaving() {
        // text/html and a missing Content-Type each get a HEAD request but must not start a
        // download.
        for (String type : new String[] {"text_html", "none"}) {
            searchBody = tracksJson(type + "/page.html");
            downloadFirstRow(search("blue"), false);
            assertEquals("HEAD /files/" + type + "/page.html", requests.get(requests.size() - 1));
        }
        searchBody = tracksJson("audio_mpeg/track1.mp3");
        // An audio answer that arrives after the activity is destroyed must not start a download
        // either.
        downloadFirstRow(search("blue"), true);
        assertEquals("HEAD /files/audio_mpeg/track1.mp3", requests.get(requests.size() - 1));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Across all three rounds, nothing was queued, no song was stored and no toast was shown.
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertTrue(SongDaoHelper.getAllDownloads(activity).isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
