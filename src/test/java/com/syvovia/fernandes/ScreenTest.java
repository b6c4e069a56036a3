/*
 * Checks behaviour shared by both screens: toolbar, colours, rows, options menu, player controls,
 * up navigation and the row context menu with its playback entries. Each parameter set gives a
 * screen class, its toolbar title, its three row titles and whether the toolbar shows an up arrow.
 * Before each test, open gives every media source a 60-second duration, builds the activity and
 * waits until the adapter holds that many rows. The context-menu helpers long-press a row, read
 * the dialog's entries as text and click one by its position in that list.
 */
package com.syvovia.fernandes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
 * The screen base and the track list on both screens: toolbar, up arrow, controls, rows with their
 * state icon, and the row's context menu with its playback entries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row's order matches the constructor: class, title, row titles, hasParent.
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
        // Every source reports a duration of 60000 ms and no preparation delay, so playback can
        // reach Playing without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        device = new Device();
        activity = Robolectric.buildActivity(screen).setup().get();
        list = activity.findViewById(R.id.recycler);
        // The adapter may still be null right after setup, hence the null check before its count
        // is read.
        assertTrue(device.settle(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == rows.length)));
    }

    @Test
    public void opensWithToolbarColoursRowsAndTheUpArrowOfItsParent() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        // The colour is resolved from the activity's theme attribute, so the toolbar and the
        // controls must match the theme, not a fixed value.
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
        // Both screens must offer these five options.
        for (int id : new int[] { R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode }) {
            assertTrue(menu.findItem(id) != null);
        }
        // Only Audio552788, the expandable playlist, has a refresh item.
        assertEquals(screen == Audio552788.class, menu.findItem(R.id.refresh) != null);
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        for (int id : new int[] { R.id.prev, R.id.play, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            assertTrue(activity.findViewById(id).isShown());
        }

        // The only name in activity_000_classes is Audio552786: its own screen has no parent.
        String parent = activity.getParentClassNamesArray()[0];
        assertEquals(Audio552786.class.getName(), parent);
        assertEquals(hasParent, toolbar.getNavigationIcon() != null);
        if (hasParent) {
            // Going up starts the parent with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
            navigationButton(toolbar).performClick();
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(parent, up.getComponent().getClassName());
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aScreenClosedBeforeThePlayerConnectsReleasesItsBinding() {
        int bound = shadowOf(device.app).getBoundServiceConnections().size();
        // The screen is torn down without idling, before any service connection could be
        // delivered; the count of bound connections must return to its earlier value.
        Robolectric.buildActivity(screen).create().start().stop().destroy();
        assertEquals(bound, shadowOf(device.app).getBoundServiceConnections().size());
    }

    @Test
    public void aLongPressShowsTheContextMenuAndItsPlaybackEntriesActOnTheCurrentTrack() {
        AlertDialog menu = longPress(1);
        assertEquals(rows[1], shadowOf(menu).getTitle().toString());
        // All thirteen entries appear in this order whichever row is pressed.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share", "Download and play", "Download", "Cancel download", "Play",
                "Pause or resume", "Stop", "Reset progress", "Empty cache"), entries(menu));
        menu.dismiss();

        // The playback entries act on the service's current track.
        AudioService player = device.service(AudioService.class);
        // The uri of row 1's item, which Play must make the service's current item.
        String uri = ((AudioListAdapter) list.getAdapter()).getItem(1).uri;
        choose(1, "Play");
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(uri, player.getCurrentItem().uri);
        choose(1, "Pause or resume");
        awaitState(AudioService.PlayerState.Paused);
        choose(1, "Stop");
        awaitState(AudioService.PlayerState.Stopped);
    }

    @Test
    public void entriesForOtherRowsOrTracksThatCannotBeCachedChangeNothing() {
        // Tapping row 0 makes it the current, playing track.
        row(0).performClick();
        awaitState(AudioService.PlayerState.Playing);
        // The list of started services is cleared, so the later emptiness check covers only what
        // the menu entries start.
        shadowOf(device.app).clearStartedServices();
        // The menu offers every entry; the handlers pass over rows they do not fit.
        for (String entry : new String[] { "Pause or resume", "Stop", "Download", "Download and play" }) {
            // Row 2 is not the current track and cannot be downloaded, so none of these entries
            // may change playback or start a service.
            choose(2, entry);
        }
        choose(0, "Download");
        assertTrue(shadowOf(device.app).getAllStartedServices().isEmpty());
        assertEquals(AudioService.PlayerState.Playing, device.service(AudioService.class).getState());
    }

    private View row(int position) {
        // Running the main looper for 50 ms lets layout finish; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void awaitState(AudioService.PlayerState state) {
        assertTrue(state.name(), device.settle(() -> device.service(AudioService.class).getState() == state));
    }

    private AlertDialog longPress(int position) {
        assertTrue(row(position).performLongClick());
        // The context menu is shown as a dialog after the long press; idling lets it appear before
        // it is read.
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
        // A missing entry gives index -1 and fails with the entry's title as the message.
        assertTrue(entry, index >= 0);
        shadowOf(menu).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static ImageButton navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is taken as the navigation button; null means the
            // toolbar has none.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        return null;
    }
}
