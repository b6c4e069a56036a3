/*
 * Exercises the audio cache end to end on both screens. Each test starts a screen through Device,
 * picks entries from a row's long-press menu, and polls the cache service and its saved file until
 * the expected state appears. A local HttpServer answers every track request with 3000 bytes. The
 * last 2000 of these can be held back on a latch for one named file, so a download can be caught
 * mid-transfer. Volatile fields let a test change the server's status, content type and held file
 * between requests, and every requested name is recorded in order.
 */
package com.syvovia.fernandes;

import static com.syvovia.fernandes.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

/** The download cache, driven from a row's context menu; a local server serves the remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The looping tests run on both screens; row 1 of each is the remote track that name()
     * returns.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio552786.class, Audio552788.class);
    private static final String WEB = "http://127.0.0.1:8089/audio/";

    private HttpServer server;
    /**
     * Read on the server's threads, hence volatile; tests change it between requests.
     */
    private volatile String type = "audio/wav";
    private volatile int status = 200;
    /**
     * Name of the file whose body stalls after 1000 bytes; the initial "-" matches no name the
     * tests request.
     */
    private volatile String gated = "-";
    /**
     * Replaced by each test that holds a download; the after hook counts it down so that a stalled
     * handler ends.
     */
    private volatile CountDownLatch gate = new CountDownLatch(1);
    /**
     * Written on server threads and read by the test, so a copy-on-write list; it keeps arrival
     * order for the queue test.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private Device device;
    private ActivityController<? extends Activity> controller;
    private AudioCacheService cache;

    @Before
    public void serve() throws Exception {
        for (int i = 0; server == null; i++) { // other test runs on this host may hold the port a while
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                // 600 retries of 200 ms is about two minutes before the bind error is rethrown.
                if (i == 600) throw e;
                Thread.sleep(200);
            }
        }
        // A pool of threads means a handler waiting on the latch does not block later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio/", exchange -> {
            // substring(7) strips the leading "/audio/", leaving only the file name, such as
            // "first.wav".
            String name = exchange.getRequestURI().getPath().substring(7);
            requests.add(name);
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.getResponseHeaders().add("Connection", "close"); // no connection kept for the next test
            // Declares the full 3000-byte length up front, even when the last 2000 bytes are held
            // back.
            exchange.sendResponseHeaders(status, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed before any wait, so the transfer is under way
                // before the handler blocks.
                out.write(new byte[1000]);
                out.flush();
                if (name.equals(gated)) {
                    // Waits for at most 10 s; after a countdown or the timeout, the rest of the
                    // body is sent.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[2000]);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Releases any handler still waiting, so that stop(0) does not leave a thread blocked on
        // the latch.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void download() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            String uri = WEB + name(screen);
            menu(activity, 1, 12);
            // The two checks are polled together, because the state alone does not show that the
            // cache file was written.
            assertTrue(device.settle(() -> state(uri) == DOWNLOADED && savedAsCached(uri)));
            File file = music(name(screen));
            assertEquals(file.getPath(), cache.getCachedPath(uri));
            // 3000 is the whole body the server sends, so a truncated file fails here.
            assertEquals(3000, file.length());
        }
    }

    @Test
    public void aDownloadRefusedForWantOfNetworkLeavesTheNextToSaveTheCacheAndLeaveTheForeground() throws Exception {
        Activity activity = start(Audio552786.class);
        String uri = WEB + name(Audio552786.class);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the request must not reach the server, as the empty request list
        // then shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu(activity, 1, 12);
        device.settle();
        assertTrue(requests.isEmpty());
        // Restoring the saved network info lets the same entry go through. Afterwards the cache
        // must be saved and the service must have left the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        menu(activity, 1, 12);
        assertTrue(device.settle(() -> savedAsCached(uri)));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadFailsOnServerErrorOrHtmlAndCanBeCancelled() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            String uri = WEB + name(screen);
            // A 500 status, and then an HTML content type, must each end in ERROR with no file
            // left behind.
            status = 500;
            menu(activity, 1, 12);
            assertTrue(device.settle(() -> state(uri) == ERROR));
            status = 200;
            type = "text/html; charset=UTF-8";
            menu(activity, 1, 12);
            assertTrue(device.settle(() -> state(uri) == ERROR));
            assertFalse(new File(cache.getCachedPath(uri)).exists());

            type = "audio/wav";
            // Holds this screen's file after its first 1000 bytes, so the second menu choice
            // arrives while the track is DOWNLOADING.
            gated = name(screen);
            // A fresh latch is needed because an earlier iteration or test may already have
            // counted the old one down.
            gate = new CountDownLatch(1);
            menu(activity, 1, 12);
            assertTrue(device.settle(() -> state(uri) == DOWNLOADING));
            menu(activity, 1, 13);
            // The choice is processed before the server is released; only after the release does
            // the transfer end as CANCELLED.
            device.settle();
            gate.countDown();
            assertTrue(device.settle(() -> state(uri) == CANCELLED));
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void downloadAndPlay() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            // Registers the future local file with the player shadow, so the file can be prepared
            // once it is downloaded.
            addMedia(music(name(screen)));
            menu(activity, 1, 11);
            AudioService player = device.service(AudioService.class);
            assertTrue(device.settle(player::isPlaying));
            assertEquals(DOWNLOADED, state(WEB + name(screen)));
            assertEquals(WEB + name(screen), player.getCurrentItem().uri);
            // Played from the local copy, not as a stream.
            assertFalse(player.isStreaming());
        }
    }

    @Test
    public void resetProgressPlayFromCacheAndEmptyCache() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            String uri = WEB + name(screen);
            // Creates an empty file and a saved cache entry that points at it with progress 5000.
            // Both exist before the screen starts, so loading has to pick them up.
            File file = music("kept.wav");
            assertTrue(file.createNewFile());
            write("audio_cache.dat", uri, file.getName(), 5000);
            addMedia(file);
            Activity activity = start(screen);
            assertTrue(device.settle(() -> cache.isCached(uri)));
            menu(activity, 1, 18);
            assertEquals(0, cache.getItem(uri).progress);
            menu(activity, 1, 14);
            AudioService player = device.service(AudioService.class);
            assertTrue(device.settle(player::isPlaying));
            assertFalse(player.isStreaming());
            menu(activity, 1, 19);
            // Both the file and the cache entry must be gone, and the row returns to READY.
            assertTrue(device.settle(() -> !file.exists() && !cache.isCached(uri)));
            assertEquals(READY, state(uri));
        }
    }

    @Test
    public void loadsTheCacheAndMergesTheScreensOwnFileOnce() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // Each screen's own file is named after its class, for example Audio552786_cache.dat.
            String own = screen.getSimpleName() + "_cache.dat";
            // The shared file lists the screen's remote track. The screen's own file lists another
            // track with progress 7, which must be merged in and the own file then deleted.
            write("audio_cache.dat", WEB + name(screen), "a.wav", 0);
            write(own, WEB + "old.wav", "b.wav", 7);
            Activity activity = start(screen);
            assertTrue(device.settle(() -> cache.isCached(WEB + "old.wav") && !saved(own).exists()));
            assertTrue(cache.isCached(WEB + name(screen)));
            assertEquals(7, cache.getItem(WEB + "old.wav").progress);
            // A preference keyed with the own file's name must be true after the merge.
            assertTrue(activity.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + own, false));

            // A second own file written after the merge must be ignored and left in place, because
            // the flag is already set.
            write(own, WEB + "new.wav", "c.wav", 0);
            start(screen);
            assertTrue(device.settle(() -> cache.isCached(WEB + name(screen))));
            // An extra settle gives any late merge a chance to run before the test asserts that
            // none did.
            device.settle();
            assertFalse(cache.hasItem(WEB + "new.wav"));
            assertTrue(saved(own).exists());
        }
    }

    @Test
    public void syncResetsADownloadWhoseFileIsGoneAndRedrawsTheList() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = start(screen);
            String uri = WEB + name(screen);
            menu(activity, 1, 12);
            assertTrue(device.settle(() -> cache.isCached(uri)));
            // An array, so that the anonymous observer can increment the count.
            int[] redraws = {0};
            RecyclerView list = activity.findViewById(R.id.recycler);
            list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    redraws[0]++;
                }
            });
            // A restart with nothing deleted gives the baseline number of redraws.
            restart(null);
            // Example: if the first restart caused 2 redraws, the second must cause 3, so
            // redraws[0] ends at 5.
            int plain = redraws[0];
            // Deleting the downloaded file while the screen is stopped must make the restart reset
            // the entry.
            restart(music(name(screen)));
            assertFalse(cache.isCached(uri));
            assertEquals(plain + 1, redraws[0] - plain); // one redraw more than a restart with nothing to reset
        }
    }

    @Test
    public void downloadsRunInTurnAQueuedOneCanBeCancelledAndTheLastToEndSaves() throws Exception {
        Activity activity = start(Audio552788.class);
        String uri = WEB + name(Audio552788.class);
        // Holds second.wav, so the queue stops with that file DOWNLOADING after first.wav has
        // finished.
        gated = "second.wav";
        // Queued directly on the service; the menu then queues the screen's row track third.
        cache.download(WEB + "first.wav");
        cache.download(WEB + "second.wav");
        menu(activity, 1, 12);
        assertTrue(device.settle(() -> state(WEB + "first.wav") == DOWNLOADED && state(WEB + "second.wav") == DOWNLOADING));
        device.settle();
        // No cache file yet, since saving waits for the last download in the queue to end.
        assertFalse(saved("audio_cache.dat").exists());
        // This acts on the row track while it is still queued behind second.wav.
        menu(activity, 1, 13);
        device.settle();
        gate.countDown();
        assertTrue(device.settle(() -> state(uri) == CANCELLED && savedAsCached(WEB + "second.wav")));
        assertTrue(savedAsCached(WEB + "first.wav"));
        // The cancelled track never reaches the server, and the two requests came strictly one
        // after the other.
        assertEquals(List.of("first.wav", "second.wav"), requests);
    }

    private Activity start(Class<? extends Activity> screen) throws Exception {
        // A fresh Device comes first, because its constructor clears the static state left by
        // earlier screens.
        device = new Device();
        controller = Robolectric.buildActivity(screen).setup();
        cache = device.service(AudioCacheService.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(device.settle(() -> list.getChildCount() == 3));
        // A further settle lets startup work that is posted after the rows appear run before the
        // test acts.
        device.settle();
        return controller.get();
    }

    /** Chooses the entry of this group in a row's context menu, as a long press builds it. */
    private void menu(Activity activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exact specs at the list's current size keep the geometry unchanged while forcing a new
        // pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom()); // rows bound again after a redraw
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        int i = 0;
        // Picks the first item whose group matches.
        while (menu.getItem(i).getGroupId() != group) {
            i++;
        }
        activity.onContextItemSelected(menu.getItem(i));
    }

    /** Leaves the screen and comes back, with a file deleted while away. */
    private void restart(File gone) {
        controller.pause().stop();
        // Fails the test if a named file could not be deleted.
        assertTrue(gone == null || gone.delete());
        controller.restart().resume();
        device.settle();
        // Settled twice, so that work started in the first round also gets its 500 ms.
        device.settle();
    }

    private CacheItem.CacheState state(String uri) {
        return cache.getItem(uri).state;
    }

    /** The remote track's file name, row 1 of each screen. */
    private static String name(Class<? extends Activity> screen) {
        return screen == Audio552786.class ? "remote_tone.wav" : "remote_chime.wav";
    }

    private static File music(String name) {
        // Tracks live in the public Music directory, created if absent; the cache entries the
        // tests write point here too.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        return new File(dir, name);
    }

    private static void addMedia(File file) {
        // Gives this path a 5000 ms track with no preparation delay in the player shadow, so it
        // can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(5000, 0));
    }

    private static File saved(String name) {
        // The app's private file storage, where the cache files are written and read.
        return RuntimeEnvironment.getApplication().getFileStreamPath(name);
    }

    private static boolean savedAsCached(String uri) {
        // Any exception from reading counts as not cached, so settle keeps polling until the file
        // is readable.
        try {
            return AudioCacheMap.read(RuntimeEnvironment.getApplication(), "audio_cache.dat").isCached(uri);
        } catch (Exception e) {
            return false;
        }
    }

    private static void write(String file, String uri, String name, int progress) throws Exception {
        // Builds a single downloaded entry and writes it under the given file name, where the
        // service looks for it when it starts.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(uri, true);
        map.setState(uri, DOWNLOADED);
        map.setPath(uri, music(name).getPath());
        map.setProgress(uri, progress);
        map.write(RuntimeEnvironment.getApplication(), file);
    }
}
