/*
 * Drives the two playlist managers through real intents and checks the local broadcasts they send
 * back, along with the rows the expandable screen Audio552788 shows. setUp registers one receiver
 * for every broadcast of both managers, and it appends a short form of each one to the shared
 * events list. Each helper clears that list before it acts, then compares the list with the exact
 * sequence it expects, so an extra or reordered broadcast fails the test. Saved playlists are two
 * lines, a JSON timestamp header and a body, which stamp rewrites to fake an age or a renamed
 * track. Most tests first open and close the screen so that a saved file exists before they
 * rewrite it.
 */
package com.syvovia.fernandes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** Playlists: LOAD, EXPAND, SAVE and CANCEL of both managers, and the expandable screen's list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Extra keys share this one prefix whichever manager receives the intent; send uses it for M86
     * and M88 alike.
     */
    private static final String EXTRA = "com.syvovia.fernandes.PlaylistManager.extra.";
    /**
     * The file the expandable screen saves to and loads from, which stamp and the truncation test
     * rewrite.
     */
    private static final String JSON = "Audio552788_playlist.json";
    private static final String M86 = "Audio552786", M88 = "Audio552788";
    /**
     * Row titles after an expansion from the resource arrays, before any saved title can replace
     * them.
     */
    private static final List<String> EXPANDED = Arrays.asList("Chime", "Remote chime", "Live radio");
    /**
     * Broadcasts of a first open with no saved file: the load fails with NOT_FOUND, so the screen
     * expands and then saves.
     */
    private static final String[] FIRST_START = {"PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

    /**
     * Filled by the receiver and cleared and compared by the helpers; entries look like
     * "PLAYLIST_NOT_LOADED:STALE".
     */
    private final List<String> events = new ArrayList<>();
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers the five broadcast kinds under both managers' prefixes, so a single
        // receiver hears either manager.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(M86) + "broadcast." + b);
            filter.addAction(prefix(M88) + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy pattern strips everything up to the last dot: the action
                // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
                // "PLAYLIST_NOT_LOADED:STALE", and without a status only "PLAYLIST_NOT_LOADED" is
                // kept.
                events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void expandablePlaylistLoadsFreshFileExpandsMissingOrStaleOneAndRefreshes() throws Exception {
        close(open(FIRST_START));
        // A header one hour old is loaded as it stands. The renamed first row ("Saved chime"
        // instead of "Chime") proves the rows came from the file, and no EXPANDED broadcast
        // appears.
        stamp(JSON, 3600000L, "Chime", "Saved chime");
        ActivityController<Audio552788> fresh = open("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Saved chime", "Remote chime", "Live radio"), rows(fresh.get()));
        close(fresh);
        // At 25 hours the header is refused as STALE, so the rows fall back to the resource titles
        // and "Old chime" never shows.
        stamp(JSON, 25 * 3600000L, "Saved chime", "Old chime");
        Audio552788 activity = open("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED").get();
        assertEquals(EXPANDED, rows(activity));

        events.clear();
        // The refresh item's action view expands when it is chosen and collapses once the
        // expansion has been broadcast; the save follows as a separate broadcast.
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(device.settle(() -> events.contains("PLAYLIST_EXPANDED")));
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(device.settle(() -> events.equals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"))));
    }

    @Test
    public void emptyOrCutShortFileIsExpandedAndSavedAgain() throws Exception {
        close(open(FIRST_START));
        File json = device.app.getFileStreamPath(JSON);
        // A valid header with the current time, so only the missing body can make the load fail.
        String header = "{\"timestamp\":" + System.currentTimeMillis() + "}\n";
        // An empty file has no header; a header alone has no playlist.
        for (String text : new String[] {"", header}) {
            Files.write(json.toPath(), text.getBytes("UTF-8"));
            // An empty file reports LOADING and a header-only file reports ERROR_LOADING; both
            // then expand and save.
            ActivityController<Audio552788> controller = open("PLAYLIST_NOT_LOADED:" + (text.isEmpty() ? "LOADING" : "ERROR_LOADING"),
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals(EXPANDED, rows(controller.get()));
            // After the save, the file again holds the two lines, header and body.
            assertEquals(2, Files.readAllLines(json.toPath()).size());
            close(controller);
        }
    }

    @Test
    public void cancelEndsAnExpansionOrALoadInCancelledStatusAndError() throws Exception {
        Audio552788 activity = open(FIRST_START).get();
        // The refresh job runs only after CANCEL is queued, so the expansion ends with a single
        // ERROR:CANCELLED_EXPANDING and no EXPANDED or SAVED broadcast.
        cancelBehind(M88, () -> activity.onOptionsItemSelected(refreshItem(activity)));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio552788_PlaylistManager.getStatus(device.app));
        // The rows still show the expansion from the first start, because the cancelled one
        // changed nothing visible.
        assertEquals(EXPANDED, rows(activity));

        // A base playlist is set so that this expansion could otherwise run, leaving the cancel as
        // the only reason it stops.
        Audio552786_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(device.app, "id", "name").build());
        cancelBehind(M86, () -> device.app.startService(
                new Intent(prefix(M86) + "action.EXPAND", null, device.app, Audio552786_PlaylistManager.class)));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio552786_PlaylistManager.readStatus(device.app));

        // A load of "a.json" is cancelled the same way and ends in CANCELLED_LOADING.
        cancelBehind(M86, () -> device.app.startService(Audio552786_PlaylistManager.createLoadIntent(device.app, "a.json")));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio552786_PlaylistManager.readStatus(device.app));
    }

    @Test
    public void managersReportEmptyFilenamesStaleHeadersAndMissingBase() throws Exception {
        // The same steps run against both managers; their static currentPlaylist field is set
        // through reflection.
        for (String screen : new String[] {M86, M88}) {
            Class<?> manager = manager(screen);
            Playlist base = new Playlist.Builder(device.app, "id", "name").build();
            // Without a current playlist, EXPAND fails with ERROR_EXPANDING.
            send(screen, "EXPAND", "x.json", 0L, "ERROR:ERROR_EXPANDING");
            ReflectionHelpers.setStaticField(manager, "currentPlaylist", base);
            // An empty filename fails both LOAD and SAVE.
            send(screen, "LOAD", "", 0L, "ERROR:ERROR_LOADING");
            send(screen, "SAVE", "", 0L, "ERROR:ERROR_SAVING");
            // The service playing the base playlist is handed the expanded one.
            device.service(AudioService.class).setPlaylist(base);
            // With an empty filename, the expansion broadcasts only EXPANDED, with no SAVED and no
            // ERROR, even though SAVE_AFTER_EXPANDING is set.
            send(screen, "EXPAND", "", 0L, "PLAYLIST_EXPANDED");
            // The order matches M88's arrays even for M86, because send always passes M88's
            // resource ids.
            assertTrue(device.service(AudioService.class).getPlaylist().hasSameOrder(builder(M88).build()));
            send(screen, "SAVE", "x.json", 0L, "PLAYLIST_SAVED");
            // A negative age puts the timestamp one hour in the future. Replacing "" with ""
            // leaves the body as it was.
            stamp("x.json", -3600000L, "", "");
            // A header from the future is stale, unless the max age is 0 (any age).
            send(screen, "LOAD", "x.json", null, "PLAYLIST_NOT_LOADED:STALE");
            send(screen, "LOAD", "x.json", 0L, "PLAYLIST_LOADED");
            // The loaded playlist keeps base's identity and has the expanded order.
            Playlist loaded = ReflectionHelpers.getStaticField(manager, "currentPlaylist");
            assertTrue(loaded.isSamePlaylist(base) && loaded.hasSameOrder(builder(M88).build()));
            // The field is static, so it is reset here; otherwise the next manager's first EXPAND
            // would not fail.
            ReflectionHelpers.setStaticField(manager, "currentPlaylist", null);
        }
    }

    private static String prefix(String screen) {
        // For example, prefix(M86) gives "com.syvovia.fernandes.Audio552786.PlaylistManager.";
        // actions and broadcasts follow it.
        return "com.syvovia.fernandes." + screen + ".PlaylistManager.";
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> manager(String screen) throws Exception {
        // Resolves, for example, com.syvovia.fernandes.Audio552788_PlaylistManager; the cast holds
        // only if that class extends Service.
        return (Class<? extends Service>) Class.forName("com.syvovia.fernandes." + screen + "_PlaylistManager");
    }

    private int array(String screen, String name) {
        // Looks up an array resource such as "Audio552788_track_files"; getIdentifier returns 0
        // when no such resource exists.
        return device.app.getResources().getIdentifier(screen + "_track_" + name, "array", device.app.getPackageName());
    }

    private Playlist.Builder builder(String screen) {
        // Builds from the same four arrays that send passes, so its order is what an expansion
        // should produce.
        return new Playlist.Builder(device.app).addTracks(device.app, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types"));
    }

    /** Opens the expandable screen; the manager's broadcasts must be these. */
    private ActivityController<Audio552788> open(String... expected) {
        events.clear();
        ActivityController<Audio552788> controller = Robolectric.buildActivity(Audio552788.class).setup();
        // Waits for at least as many broadcasts as expected, then demands exact equality, so a
        // surplus or a wrong order fails.
        assertTrue(device.settle(() -> events.size() >= expected.length));
        assertEquals(Arrays.asList(expected), events);
        return controller;
    }

    /** Closes the screen, which saves its playlist on the way. */
    private void close(ActivityController<Audio552788> controller) {
        events.clear();
        controller.pause().stop().destroy();
        // Closing must produce exactly one SAVED broadcast.
        assertTrue(device.settle(() -> events.equals(Arrays.asList("PLAYLIST_SAVED"))));
    }

    /** Rewrites a saved playlist as written ageMillis ago, with one title changed. */
    private void stamp(String name, long ageMillis, String from, String to) throws Exception {
        File json = device.app.getFileStreamPath(name);
        // The body is the second line; a file with fewer than two lines throws here, so a saved
        // file must already exist.
        String body = new String(Files.readAllBytes(json.toPath()), "UTF-8").split("\n")[1];
        // The new timestamp is now minus ageMillis. Only the exact quoted JSON string is replaced,
        // so titles that merely contain it stay unchanged.
        Files.write(json.toPath(), ("{\"timestamp\":" + (System.currentTimeMillis() - ageMillis) + "}\n"
                + body.replace("\"" + from + "\"", "\"" + to + "\"") + "\n").getBytes("UTF-8"));
    }

    /** Queues a job while the manager's worker is held, and CANCEL behind it. */
    private void cancelBehind(String screen, Runnable job) throws Exception {
        // Pausing the looper of the manager's worker thread keeps the queued job from running
        // until CANCEL has arrived behind it.
        Looper worker = ReflectionHelpers.getField(device.service(manager(screen)), "mServiceLooper");
        shadowOf(worker).pause();
        try {
            job.run();
            device.app.startService(new Intent(prefix(screen) + "action.CANCEL", null, device.app, manager(screen)));
            // Both start requests must be delivered before the worker resumes; events is cleared
            // so that only broadcasts after the release are compared.
            assertTrue(device.settle(() -> shadowOf(device.app).peekNextStartedService() == null));
            events.clear();
        } finally {
            // The pause is lifted even when an assertion fails, so the worker is never left held.
            shadowOf(worker).unPause();
        }
        assertTrue(device.settle(() -> !events.isEmpty()));
        // A second settle lets any further broadcast arrive, so the callers' exact comparison
        // catches extras.
        device.settle();
    }

    /** Sends a job to a manager; a null maxAge leaves the default. */
    private void send(String screen, String action, String filename, Long maxAge, String expected) throws Exception {
        events.clear();
        Intent intent = new Intent(prefix(screen) + "action." + action, null, device.app, manager(screen))
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String name : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Maps "FILES" to "files" and "TRACK_TYPES" to "types", always taking M88's arrays.
            intent.putExtra(EXTRA + name + "_RES_ID", array(M88, name.replace("TRACK_", "").toLowerCase()));
        }
        if (maxAge != null) {
            // The cast stores the extra as a primitive long rather than a boxed Long.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAge);
        }
        device.app.startService(intent);
        assertTrue(device.settle(() -> !events.isEmpty()));
        device.settle();
        // The message, such as "LOAD x.json", names the failing step.
        assertEquals(action + " " + filename, Arrays.asList(expected), events);
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Counts only the attached child views, that is, the rows that have been laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        }
        return rows;
    }

    private static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }
}
