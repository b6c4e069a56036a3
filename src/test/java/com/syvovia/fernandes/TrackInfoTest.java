/*
 * Runs each screen against a local HttpServer on port 8089 whose /7.html handler answers with the
 * static page and status, after waiting on gate. Each test calls open first, which also creates
 * the Device used by trackInfo and info. trackInfo picks the menu entry, and info waits for the
 * result dialog and joins its visible rows. Tag lookups are served by
 * ShadowMediaMetadataRetriever, keyed by DataSource. resetServer restores the server state before
 * each test, and openGate releases any held reply after it.
 */
package com.syvovia.fernandes;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a row's context menu ("Track info", group 6) on both screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** A screen, the titles of its asset and remote tracks, the remote track's tag source. */
    record Screen(Class<? extends Activity> type, String asset, String remote, DataSource remoteTags) {}

    /**
     * Each remote DataSource must equal the one the screen hands to the retriever, or the tags and
     * exceptions registered on it are never seen.
     */
    static final Screen[] SCREENS = {
        new Screen(Audio552786.class, "Tone", "Remote tone", remote("remote_tone.wav")),
        new Screen(Audio552788.class, "Chime", "Remote chime", remote("remote_chime.wav"))};
    /**
     * This is the URI a screen is expected to store in lastBadUri after it gets an unparsable
     * page.
     */
    static final String STREAM = "http://127.0.0.1:8089/stream";
    static final String NL = System.lineSeparator();

    private static HttpServer server;
    /**
     * Counts requests to /7.html, so a test can tell whether a lookup reached the server.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    /**
     * page and status are volatile because tests write them on the test thread while the handler
     * reads them on the server thread.
     */
    private static volatile String page;
    private static volatile int status;
    /**
     * The handler blocks on this future before it answers, so an incomplete future holds back the
     * reply.
     */
    private static volatile CompletableFuture<Void> gate;
    private Device device;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is fixed, so the class fails in startServer if 8089 is taken. A backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // With no executor set, HttpServer handles exchanges on one thread, so a held gate
            // also delays every later request.
            gate.join();
            // The byte length, not the character count, goes into Content-Length.
            byte[] body = page.getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void resetServer() {
        hits.set(0);
        // As the expected texts read the fields, this page gives listeners 3, online (1), peak 10,
        // max 100, unique 7 and bitrate 128. Everything after the sixth comma, commas included, is
        // the song "Song A, part 2".
        page = "<html><body>3,1,10,100,7,128,Song A, part 2</body></html>";
        status = 200;
        // A completed future lets join return at once, so replies are not held unless a test swaps
        // in an open gate.
        gate = CompletableFuture.completedFuture(null);
    }

    @After
    public void openGate() {
        gate.complete(null); // a lookup held by a failed test must not hold the server or the task queue
    }

    /**
     * The Device is created before the activity is built.
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        device = new Device();
        return Robolectric.buildActivity(type).setup();
    }

    /** Picks "Track info" from the context menu of the row with the title; gives its description. */
    private String trackInfo(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A one-element array lets the lambda hand back the row it found.
        View[] row = new View[1];
        // Retries until a row whose title matches is attached. If none shows up, the test fails
        // with the title in the message.
        assertTrue("no row " + title, device.settle(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                row[0] = list.getChildAt(i);
                // Every attached row is assumed to have an audio_item_title view.
                if (title.contentEquals(((TextView) row[0].findViewById(R.id.audio_item_title)).getText())) {
                    return true;
                }
            }
            return false;
        }));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row[0].createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        // Title and group id are joined into one string, so a single assert checks both.
        assertEquals("Track info 6", item.getTitle() + " " + item.getGroupId());
        activity.onContextItemSelected(item);
        // The row's description is returned because it is expected as the last visible dialog row.
        return ((TextView) row[0].findViewById(R.id.audio_item_description)).getText().toString();
    }

    /** Waits for dialog 2; its visible rows. */
    private String info() {
        // The progress dialog is an android.app.AlertDialog, not the support AlertDialog, so this
        // wait passes over it until the result dialog appears.
        assertTrue(device.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringJoiner rows = new StringJoiner(" | ");
        // Rows are joined in this fixed order, and hidden views are skipped. "Live radio | text"
        // therefore means only the title and description are visible.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                rows.add(view.getText());
            }
        }
        return rows.toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dismissal before the next step opens another dialog.
        ShadowLooper.idleMainLooper();
    }

    private static String lastBadUri(Activity activity) {
        // This private field is read by reflection and is null while nothing has been recorded.
        return ReflectionHelpers.getField(activity, "lastBadUri");
    }

    private static DataSource remote(String file) {
        // The header map is empty, so equality rests on the URL alone.
        return DataSource.toDataSource("http://127.0.0.1:8089/audio/" + file, new HashMap<>());
    }

    /**
     * For example, status("online", 3, 7, 10, 100, 128) gives "Stream is online", "Listeners: 3 of
     * 7 unique", "Peak listeners: 10", "Max listeners: 100" and "Bitrate: 128 kbps", joined by NL.
     */
    private static String status(String state, int listeners, int unique, int peak, int max, int bitrate) {
        return String.join(NL, "Stream is " + state, "Listeners: " + listeners + " of " + unique + " unique",
                "Peak listeners: " + peak, "Max listeners: " + max, "Bitrate: " + bitrate + " kbps");
    }

    @Test
    public void liveStreamShowsProgressThenSongTitleAndFiveStatusLines() {
        for (Screen screen : SCREENS) {
            String text = trackInfo(open(screen.type).get(), "Live radio");
            // This check runs before info waits, so the progress dialog must be the latest one
            // right after the item is selected.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // The title view holds the stream title, a blank line and the song. The status view
            // holds the five lines.
            assertEquals("Live radio" + NL + NL + "Song A, part 2 | " + status("online", 3, 7, 10, 100, 128)
                    + " | " + text, info());
        }
    }

    @Test
    public void badStatusPageIsRecordedAndTheNextRequestOpensEmptyInfoAtOnce() {
        page = "<html><body>no status here</body></html>"; // -1
        for (Screen screen : SCREENS) {
            hits.set(0);
            Activity activity = open(screen.type).get();
            String text = trackInfo(activity, "Live radio");
            assertEquals("Live radio | " + text, info());
            assertEquals(STREAM, lastBadUri(activity));
            ok();
            // Asking again after a bad page is recorded makes no request: hits stays 1, and the
            // result dialog is there after one idle, without settling.
            trackInfo(activity, "Live radio");
            ShadowLooper.idleMainLooper();
            assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Live radio | " + text, info());
            assertEquals(1, hits.get());
        }
    }

    @Test
    public void assetAndRemoteTracksShowTitleArtistAlbumYearAndDescription() {
        // Every asset opened by file descriptor maps to the "asset" source, so one set of tags
        // covers all assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags(DataSource.toDataSource("asset"), "Asset artist", "Asset album", "1999");
        for (Screen screen : SCREENS) {
            tags(screen.remoteTags, "Web artist", "Web album", "2001");
            Activity activity = open(screen.type).get();
            String text = trackInfo(activity, screen.asset);
            assertEquals(screen.asset + " | Asset artist | Asset album | 1999 | " + text, info());
            ok();
            text = trackInfo(activity, screen.remote);
            assertEquals(screen.remote + " | Web artist | Web album | 2001 | " + text, info());
        }
    }

    /**
     * Only these three keys are registered, and any other key stays absent.
     */
    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    @Test
    public void unopenableAssetShowsTheFallbackInfo() throws Exception {
        // Audio552788: its saved playlist lists an asset that is not there.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio552788_playlist.json", 0)) {
            // The file is written before the screen is built, so it is there when Audio552788
            // reads its saved playlist.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}\n{\"id\":\"p\",\"name\":\"\","
                    + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[{\"uri\":\"gone.wav\","
                    + "\"title\":\"Gone\",\"description\":\"No such asset\",\"type\":\"AUDIO\"}]}\n").getBytes());
        }
        trackInfo(open(Audio552788.class).get(), "Gone");
        assertEquals("Gone | No such asset", info());
        // Audio552786 (static list): restored while the info of an asset since removed was pending.
        Bundle saved = savedWhileFetching(SCREENS[0]);
        // The pending item is replaced with one whose asset is not present, so the restored screen
        // restarts the lookup for it.
        saved.putParcelable("GettingTrackInfo", new AudioItem("gone.wav", "Gone", "No such asset", AudioItem.ItemType.AUDIO));
        Robolectric.buildActivity(Audio552786.class).setup(saved);
        assertEquals("Gone | No such asset", info());
    }

    @Test
    public void noPendingItemRemovesProgressWithMessage() {
        for (Screen screen : SCREENS) {
            // State saved while dialog 3 showed but no item was pending any more.
            Bundle saved = savedWhileFetching(screen);
            // Without this key the restored state still records the progress dialog but has no
            // item to look up.
            saved.remove("GettingTrackInfo");
            ShadowToast.reset();
            Robolectric.buildActivity(screen.type).setup(saved);
            ShadowLooper.idleMainLooper();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The restored progress dialog exists but is dismissed.
            assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The state saved while dialog 3 shows for the remote track; the screen is then closed. */
    private Bundle savedWhileFetching(Screen screen) {
        ActivityController<? extends Activity> controller = open(screen.type);
        trackInfo(controller.get(), screen.remote);
        Bundle saved = new Bundle();
        // State is saved before pause, stop and destroy, while the progress dialog for the remote
        // lookup still shows.
        controller.saveInstanceState(saved).pause().stop().destroy();
        return saved;
    }

    @Test
    public void rotationRestartsPendingLookupAndKeepsOpenDialog() {
        for (Screen screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen.type);
            trackInfo(controller.get(), "Live radio");
            // Recreating while the lookup is pending makes the new instance run it again and show
            // the result.
            controller.recreate();
            String shown = info();
            assertTrue(shown.startsWith("Live radio" + NL + NL + "Song A, part 2"));
            Dialog before = ShadowDialog.getLatestDialog();
            controller.recreate();
            // Recreating with the result open gives a new dialog object with the same rows.
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertEquals(shown, info());
            ok();
            Dialog closed = ShadowDialog.getLatestDialog();
            controller.recreate();
            // Once the dialog is closed, recreating opens nothing new.
            assertSame(closed, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void onlyUnparsablePagesAreRecorded() {
        for (Screen screen : SCREENS) {
            hits.set(0);
            // Page text is not read on a 404.
            status = 404; // -2, not recorded
            Activity activity = open(screen.type).get();
            String text = trackInfo(activity, "Live radio");
            assertEquals("Live radio | " + text, info());
            assertNull(lastBadUri(activity));
            ok();
            // Asked again; a page without html tags, offline, naming no song.
            status = 200;
            page = "2,0,5,100,4,64,";
            trackInfo(activity, "Live radio");
            assertEquals("Live radio | " + status("offline", 2, 4, 5, 100, 64) + " | " + text, info());
            // The 404 left nothing recorded, so the second lookup reached the server.
            assertEquals(2, hits.get());
            ok();
            // The html tags are present, but the first field is not a number.
            page = "<body>x,1,2,3,4,5,Song</body>"; // -3
            trackInfo(activity, "Live radio");
            assertEquals("Live radio | " + text, info());
            assertEquals(STREAM, lastBadUri(activity));
        }
    }

    @Test
    public void cancelledLookupShowsNothingAndUnreadableTagsShowTheItemAlone() {
        for (Screen screen : SCREENS) {
            Activity activity = open(screen.type).get();
            // An open gate holds the reply, so the progress dialog can be cancelled before the
            // page arrives.
            gate = new CompletableFuture<>();
            trackInfo(activity, "Live radio");
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            ShadowLooper.idleMainLooper();
            gate.complete(null);
            device.settle();
            // After the page is released, no result dialog replaces the cancelled progress dialog.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());

            // The retriever now throws for the remote source, so the dialog shows only the title
            // and description.
            ShadowMediaMetadataRetriever.addException(screen.remoteTags, new IllegalArgumentException());
            String text = trackInfo(activity, screen.remote);
            assertEquals(screen.remote + " | " + text, info());
        }
    }
}
