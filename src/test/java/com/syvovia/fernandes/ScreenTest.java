package com.syvovia.fernandes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The screen base and the track list on both screens: toolbar, up arrow, rows with their state
 * icon, a tap on a row, and the row's context menu with each entry reaching its handler.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audio552786.class, "Audio", new String[] { "Tone", "Remote tone", "Live radio" }, false },
                { Audio552788.class, "Radio", new String[] { "Chime", "Remote chime", "Live radio" }, true },
        });
    }

    private final Class<? extends AndromoActivity> screen;
    private final String title;
    private final String[] rows;
    private final boolean hasParent;
    private Device device;
    private AndromoActivity activity;
    private RecyclerView list;

    public ScreenTest(Class<? extends AndromoActivity> screen, String title, String[] rows, boolean hasParent) {
        this.screen = screen;
        this.title = title;
        this.rows = rows;
        this.hasParent = hasParent;
    }

    @Before
    public void open() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        device = new Device();
        activity = Robolectric.buildActivity(screen).setup().get();
        list = activity.findViewById(R.id.recycler);
        assertTrue(device.settle(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == rows.length)));
    }

    @Test
    public void opensWithToolbarColoursRowsAndTheUpArrowOfItsParent() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        int primary = ThemeHelper.resolveColor(activity, R.attr.colorPrimary);
        assertEquals(primary, ((ColorDrawable) toolbar.getBackground()).getColor());
        // onToolbarSwatchReady gives the music controls the toolbar's colour.
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        for (int i = 0; i < rows.length; i++) {
            View row = row(i);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.audio_item_title)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.audio_item_description)).getText().length() > 0);
            assertTrue(row.findViewById(R.id.audio_item_state) instanceof AspectRatioImageView);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.audio_item_state).getVisibility());
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] { R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode }) {
            assertTrue(menu.findItem(id) != null);
        }

        // The only name in activity_000_classes is Audio552786: its own screen has no parent.
        String parent = activity.getParentClassNamesArray()[0];
        assertEquals(Audio552786.class.getName(), parent);
        assertEquals(hasParent, toolbar.getNavigationIcon() != null);
        if (hasParent) {
            navigationButton(toolbar).performClick();
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(parent, up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aTapPlaysTheRowAndItsIconFollowsThePlayer() {
        row(0).performClick();
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(0, device.service(AudioService.class).getPlaylist().getCurrentIndex());
        assertStateIcons(android.R.drawable.ic_media_play);

        activity.findViewById(R.id.pause).performClick();
        awaitState(AudioService.PlayerState.Paused);
        assertStateIcons(android.R.drawable.ic_media_pause);

        activity.findViewById(R.id.play).performClick();
        awaitState(AudioService.PlayerState.Playing);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        awaitState(AudioService.PlayerState.Stopped);
        assertStateIcons(0);
    }

    @Test
    public void aLongPressShowsTheContextMenuAndEachEntryReachesItsHandler() {
        AlertDialog menu = longPress(1);
        assertEquals(rows[1], shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Download and play", "Download", "Cancel download", "Play",
                "Pause or resume", "Stop", "Reset progress", "Empty cache"), entries(menu));
        menu.dismiss();

        // The screen's own entries; the sound entries ask for storage with their type as code.
        String[] sounds = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
        for (int type = 1; type <= 3; type++) {
            choose(1, sounds[type - 1]);
            assertEquals(type, shadowOf(activity).getLastRequestedPermission().requestCode);
        }
        choose(1, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // The playback entries act on the service's current track.
        AudioService player = device.service(AudioService.class);
        String uri = ((AudioListAdapter) list.getAdapter()).getItem(1).uri;
        choose(1, "Play");
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(uri, player.getCurrentItem().uri);
        choose(1, "Pause or resume");
        awaitState(AudioService.PlayerState.Paused);
        choose(1, "Stop");
        awaitState(AudioService.PlayerState.Stopped);

        // The cache entries reach the bound cache service.
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.setProgress2(uri, 5000);
        assertEquals(5000, cache.getItem(uri).progress);
        choose(1, "Reset progress");
        assertEquals(0, cache.getItem(uri).progress);

        choose(1, "Download");
        Intent download = lastStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(uri, download.getStringExtra("com.syvovia.fernandes.extra.FROM_URI"));
        assertFalse(download.getBooleanExtra("com.syvovia.fernandes.extra.AUTOPLAY", true));
        choose(1, "Cancel download");
        assertEquals("com.syvovia.fernandes.FileDownloader.action.CANCEL", lastStartedService().getAction());
        // The downloader answers the cancel (or fails to connect) and the cache forgets the request.
        assertTrue(device.settle(() -> (cache.getItem(uri).state != CacheItem.CacheState.QUEUED)
                && (cache.getItem(uri).state != CacheItem.CacheState.DOWNLOADING)));

        choose(1, "Download and play");
        Intent downloadAndPlay = lastStartedService();
        assertEquals(uri, downloadAndPlay.getStringExtra("com.syvovia.fernandes.extra.FROM_URI"));
        assertTrue(downloadAndPlay.getBooleanExtra("com.syvovia.fernandes.extra.AUTOPLAY", false));
        assertTrue(downloadAndPlay.hasExtra("com.syvovia.fernandes.extra.AUTOPLAY_INTENT"));
        shadowOf(device.app).clearStartedServices();

        cache.setDownloaded(uri, true);
        assertTrue(cache.isCached(uri));
        choose(1, "Empty cache");
        assertFalse(cache.isCached(uri));

        choose(1, "Track info");
        // Dialog 3 shows while the info is fetched.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
    }

    @Test
    public void entriesForOtherRowsOrTracksThatCannotBeCachedChangeNothing() {
        row(0).performClick();
        awaitState(AudioService.PlayerState.Playing);
        shadowOf(device.app).clearStartedServices();
        // The menu offers every entry; the handlers pass over rows they do not fit.
        for (String entry : new String[] { "Pause or resume", "Stop", "Download", "Download and play" }) {
            choose(2, entry);
        }
        choose(0, "Download");
        assertTrue(shadowOf(device.app).getAllStartedServices().isEmpty());
        assertEquals(AudioService.PlayerState.Playing, device.service(AudioService.class).getState());
    }

    private View row(int position) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void awaitState(AudioService.PlayerState state) {
        assertTrue(state.name(), device.settle(() -> device.service(AudioService.class).getState() == state));
    }

    /** The current row (0) shows the icon, drawn at its size; the others none. */
    private void assertStateIcons(int icon) {
        for (int i = 0; i < rows.length; i++) {
            ImageView state = row(i).findViewById(R.id.audio_item_state);
            boolean shown = (i == 0) && (icon != 0);
            assertEquals(shown ? View.VISIBLE : View.INVISIBLE, state.getVisibility());
            if (shown) {
                assertEquals(icon, shadowOf(state.getDrawable()).getCreatedFromResId());
                assertTrue(state.getWidth() > 0);
            }
        }
    }

    private Intent lastStartedService() {
        List<Intent> started = shadowOf(device.app).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    private AlertDialog longPress(int position) {
        assertTrue(row(position).performLongClick());
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        ListView view = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            titles.add(view.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private void choose(int position, String entry) {
        AlertDialog menu = longPress(position);
        int index = entries(menu).indexOf(entry);
        assertTrue(entry, index >= 0);
        shadowOf(menu).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static ImageButton navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        return null;
    }
}
