/*
 * Runs each player test once per screen. The parameters are the screen's class name, the titles of
 * its first two rows and the remote track's file name. Each test opens real screens through
 * Robolectric, acts through row taps, clicks and menu items, and checks the shared AudioService
 * and the visible texts. idle() advances the main looper's fake clock, while settle() in Device
 * waits in real time for started services. Opened screens are kept so that the after hook can
 * close them.
 */
package com.syvovia.fernandes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** On each screen: the music controls, the service's broadcasts, and sharing. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The "{0}" pattern labels each run with the screen's class name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio552786", "Tone", "Remote tone", "remote_tone"},
                {"Audio552788", "Chime", "Remote chime", "remote_chime"}});
    }

    private final String screen;
    private final String first;
    private final String second;
    private final String remoteUri;
    /**
     * Title of the third row, the same on both screens.
     */
    private final String live = "Live radio";
    private Device device;
    private AudioService service;
    private Activity activity;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public PlayerTest(String screen, String first, String second, String remote) {
        this.screen = screen;
        this.first = first;
        this.second = second;
        // The parameter becomes the file part of the remote URI, so remote_tone becomes
        // remote_tone.wav.
        this.remoteUri = "http://127.0.0.1:8089/audio/" + remote + ".wav";
    }

    @Before
    public void setUp() {
        // Every track lasts 3 s and is prepared in 0.1 s of fake time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        // A fresh Device resets static state and binds screens to a new service instance, which
        // the test keeps.
        device = new Device();
        service = device.service(AudioService.class);
    }

    /** Stopped screens unregister their receivers, which would otherwise outlive the test. */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playPauseResumeAndStop() {
        activity = open(screen);
        tap(0);
        assertEquals(first, text(R.id.track_title));
        // 1500 ms of fake time minus the 100 ms of preparation leaves about 1400 ms, which shows
        // as 0:01; the 3000 ms length shows as 0:03.
        idle(1500);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertStateIcon(android.R.drawable.ic_media_play);

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // Blinking is detected by comparing visibility before and after 500 ms of fake time.
        int shown = time.getVisibility();
        idle(500);
        assertTrue("the time blinks while paused", time.getVisibility() != shown);
        assertStateIcon(android.R.drawable.ic_media_pause);

        click(R.id.play);
        assertEquals("play resumes the paused track", AudioService.PlayerState.Playing, service.getState());
        // Resume continues from the paused position, at least the 1 s already played, rather than
        // starting over.
        assertTrue(service.getCurrentPosition() >= 1000);
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Stop comes from the options menu, not a button; the settle lets it reach the service and
        // the screen.
        activity.onOptionsItemSelected(menu().findItem(R.id.stop));
        device.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertStateIcon(0);

        tap(0);
        idle(200);
        click(R.id.pause);
        // remove(0) takes this screen's controller off the list, so the after hook does not
        // destroy it a second time.
        opened.remove(0).pause().stop().destroy();
        shown = time.getVisibility();
        idle(500);
        assertEquals("a closed screen blinks no more", shown, time.getVisibility());
    }

    @Test
    public void nextPreviousAndSeek() {
        // Without the service on this playlist, next and previous move only the selection.
        activity = open(screen.equals("Audio552786") ? "Audio552788" : "Audio552786");
        // Starting a track from the other screen puts the service on that screen's playlist.
        tap(0);
        AudioItem playing = service.getCurrentItem();
        activity = open(screen);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(playing, service.getCurrentItem());
        // Only the selection moved: the title keeps the no_track text until play, which then
        // starts row 1.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        click(R.id.play);
        assertEquals(second, text(R.id.track_title));

        // With it, they change the track.
        click(R.id.next);
        // Now next changes the playing track, from row 1 to row 2.
        assertEquals(live, text(R.id.track_title));
        click(R.id.prev);
        idle(200);
        // Previous returns to the remote track, checked by URI once it is prepared.
        assertEquals(remoteUri, service.getCurrentItem().uri);

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // x is the middle of the track inside the padding, so a tap there seeks to half of 3000
        // ms.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, with no movement, act as a tap on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        device.settle();
        assertTrue(Math.abs(service.getCurrentPosition() - 1500) < 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() {
        activity = open(screen);
        // The repeat indicator cycles through one, all and off, with a toast for each.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Menu choices set a mode directly instead of cycling to it.
        activity.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_off));
        activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A newly opened screen must show the modes already set, in its menu checks and in its
        // repeat icon.
        activity = open(screen);
        Menu menu = menu();
        // Called by hand so that the check marks reflect the current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void repeatModeDecidesWhatPlaysAfterATrackEnds() {
        activity = open(screen);
        // A track lasts 3.1 s with its preparing; each check falls in the middle of one.
        tap(0);
        // The first track ends at 3.1 s, so 4.6 s falls 1.5 s into the next one.
        idle(1500 + 3100);
        assertEquals("off: the next track", second, text(R.id.track_title));
        activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        // Changed mid-track, so the track playing at that moment is the one repeated.
        idle(3100);
        assertEquals("one: the same track again", second, text(R.id.track_title));
        activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        idle(3100);
        assertEquals(live, text(R.id.track_title));
        idle(3100);
        assertEquals("all: from the last track to the first", first, text(R.id.track_title));
        activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_off));
        tap(2);
        // 3500 ms covers the whole 3.1 s of the last row.
        idle(3500);
        assertEquals("off: the end of the playlist stops", AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceAroundTheOrder() {
        activity = open(screen);
        click(R.id.indicator_shuffle);
        activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        tap(0);
        idle(1500);
        HashSet<String> seen = new HashSet<>();
        // Starting 1.5 s into row 0, three steps of 3.1 s each land mid-track on the other two
        // tracks and then on row 0 again.
        for (int i = 0; i < 3; i++) {
            idle(3100);
            seen.add(text(R.id.track_title));
        }
        assertEquals(new HashSet<>(Arrays.asList(first, second, live)), seen);
        assertEquals(first, text(R.id.track_title));
    }

    @Test
    public void errorsShowTheirMessageAndOnlyStreamsAreRetried() {
        List<MediaPlayer> players = new ArrayList<>();
        // Counts MediaPlayer instances, because the test expects each new preparation to create
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 100);
            // Every source fails with a server-died error 500 ms after it starts.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return info;
        });
        activity = open(screen);
        tap(0);
        idle(1000);
        assertEquals("Unable to play " + first, text(R.id.track_title));
        // The file track fails without a retry, so only one player exists.
        assertEquals(1, players.size());

        tap(1);
        idle(5000);
        assertEquals("Unable to play " + second, text(R.id.track_title));
        // 5 is 1 player for the file track plus 4 for the stream: its first attempt and three
        // retries.
        assertEquals("a stream is prepared again three times", 5, players.size());
    }

    @Test
    public void shareThePlayingOrSelectedTrack() {
        activity = open(screen);
        activity.onOptionsItemSelected(menu().findItem(R.id.share));
        // With nothing tapped, the share text names row 0 and has no URI after it.
        assertEquals("Listening to " + first, shared());
        tap(1);
        idle(200);
        activity.onOptionsItemSelected(menu().findItem(R.id.share));
        // While the remote track plays, its URI follows the title.
        assertEquals("Listening to " + second + " " + remoteUri, shared());

        ContextMenuBuilder rowMenu = new ContextMenuBuilder(activity);
        row(2).createContextMenu(rowMenu);
        // Choosing the group-4 item from row 2's menu shares row 2, not the track that is playing.
        for (int i = 0; i < rowMenu.size(); i++) {
            if (rowMenu.getItem(i).getGroupId() == 4) {
                activity.onContextItemSelected(rowMenu.getItem(i));
            }
        }
        assertEquals("Listening to " + live + " http://127.0.0.1:8089/stream", shared());
    }

    private Activity open(String name) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName("com.syvovia.fernandes." + name).asSubclass(Activity.class)).setup();
            opened.add(controller);
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            // Waits until the list shows its three rows before any test touches them.
            assertTrue(device.settle(() -> list.getChildCount() == 3));
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private View row(int position) {
        // getChildAt counts visible children; it matches adapter positions while all three rows
        // are on screen from the top.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void tap(int position) {
        row(position).performClick();
        // The settle lets any started service and the screen's update run before the next step.
        device.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.settle();
    }

    /** The current row (0) shows the player's state icon, drawn at its size; the others none. */
    private void assertStateIcon(int icon) {
        // 50 ms of fake time lets the rows redraw before their icons are read.
        idle(50);
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < 3; i++) {
            ImageView state = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.audio_item_state);
            boolean shown = (i == 0) && (icon != 0);
            assertEquals(shown ? View.VISIBLE : View.INVISIBLE, state.getVisibility());
            if (shown) {
                assertEquals(icon, shadowOf(state.getDrawable()).getCreatedFromResId());
                // A non-zero width shows that the icon was laid out, not just set.
                assertTrue(state.getWidth() > 0);
            }
        }
    }

    private Menu menu() {
        // The menu the shadow captured when the screen created its options menu.
        return shadowOf(activity).getOptionsMenu();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails unless the last started activity is a send intent.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void idle(long millis) {
        // Advances the main looper's fake clock by this amount and runs everything due within it;
        // no real time passes.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
