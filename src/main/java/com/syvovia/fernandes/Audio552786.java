/*
 * An Android activity that lists one playlist's tracks in a RecyclerView above a bar of music
 * controls. It drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. When the track resources are not expandable, onCreate builds the playlist
 * straight from resource arrays. Otherwise it asks Audio552786_PlaylistManager to load a JSON
 * file, and the result comes back as local broadcasts that PlaylistManagerReceiver turns into the
 * shown playlist. onStart binds both services and registers three local receivers, and onStop
 * undoes all of it, so every start is paired with a stop. Shuffle and repeat modes live in a named
 * preferences file and are reapplied to every new playlist. Context-menu items carry the row
 * position as item id and an action code as group id.
 */
package com.syvovia.fernandes;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio552786 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shows the track list. Its adapter is created once in refreshAdapter and afterwards only
     * handed each new playlist, so row click and context-menu callbacks keep reaching this
     * activity.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sEnabled = true;

    /**
     * One shared instance for every instance of this activity. isParentReachable passes it the
     * activity and the tag "material" to decide whether up-navigation has a reachable parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady only when a real background colour (not -1) arrives, and then
     * used as the background of the music-controls bar so the bar matches the toolbar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeColors, and the share texts fall back
     * to the colour's name when they have nothing else to say.
     */
    int themeColor = -1;

    /**
     * The last text given to setTrackTitle. It is saved across recreation, and several places
     * compare it with the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;

    /**
     * When true, the next refreshAdapter or service connection plays track 0. onCreate sets it
     * false, so only autoPlayTrack triggers playback in the shown flows.
     */
    private boolean shouldAutoPlay;
    /**
     * True for expandable playlists. onCreateOptionsMenu keeps the refresh item only while this is
     * set, and the value is saved so a recreated activity keeps the item.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh started before the options menu existed. onCreateOptionsMenu expands the
     * refresh item when it finds this set, and stopRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Set while the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track resources need expanding by the playlist manager. It decides whether
     * onStop saves and onRestart reloads the playlist through the manager.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item whose action view is expanded while the manager expands the playlist.
     * It is null before the menu is built and when the menu has no refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * The context-menu sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission.
     * -1 means nothing pending, and every outcome of the permission flow resets it.
     */
    private int pendingType = -1;
    /**
     * The list row the pending sound request applies to. It is paired with pendingType and reset
     * together with it.
     */
    private int pendingPosition = -1;

    /**
     * The playlist the list shows. It can be swapped for the service's own instance on connection,
     * or for the manager's playlist after a load or expand, so other code must not hold an old
     * reference.
     */
    private Playlist currentPlaylist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast so that fast taps on the indicators replace the message
     * rather than queue several.
     */
    private Toast toast = null;
    /**
     * ARGB with alpha 0xDF over white. applyTheme overwrites it with the toolbar's text colour,
     * and the play controls and the enabled mode indicators use it.
     */
    private int activeColor = 0xDfffffff;
    /**
     * Colour for the mode indicators while their mode is off. applyTheme derives it from
     * activeColor through the toolbar theme.
     */
    private int inactiveColor = 0xDfffffff;

    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Process-local broadcast hub. It is set first thing in onCreate because onStart registers the
     * receivers on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True from a successful bindService in onStart, or from a connection, until onStop unbinds or
     * the service disconnects. It stops onStart from binding twice.
     */
    private boolean cacheBound;
    /**
     * The cache service taken from its binder. When it is set, the context actions call it
     * directly; when it is null they send intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    /**
     * The sync pass started on each cache connection. It is kept so onStop can cancel it before
     * unbinding the cache service.
     */
    private CacheSyncTask cacheSyncTask;


    // Track info dialog variables
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved across recreation
     * so onPrepareDialog refills the dialog, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The info-dialog fields, title through description. showTrackInfo fills them and
     * onSaveInstanceState and onCreate carry them across recreation. Each section except the title
     * is hidden when its value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched while the progress dialog (id 3) shows. It is saved
     * so onCreate can tell that a lookup was under way.
     */
    AudioItem pendingItem;

    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as showTrackInfo starts.
     */
    MetadataTask metadataTask;
    /**
     * A live-stream URI compared in isNewBadUri. A stream whose URI equals it skips the network
     * lookup and opens the info dialog with empty metadata. It is volatile because the field is
     * shared across threads.
     */
    volatile String lastBadUri;

    // Player variables
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The player service pulled from the binder's serviceRef. It is null until the first
     * connection and again after onDestroy, so every use checks it.
     */
    private AudioService audioService;

    /**
     * The controls are looked up lazily and cached. onStop drops trackTitleView and seekBar so
     * they are found again in the next layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * All start true. They decide which context-menu entries (ringtone, notification, alarm,
     * share) and which share option item appear, and onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Current phase of the paused-time blink; each blinker tick shows the time when this is true
     * and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread. Metadata callbacks use it to run
     * dialog work there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, by refreshAdapter or by the service connection, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart runs, because onStart registers every receiver on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552786_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id declared in its own layout instead of taking one from
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup buttons
        if(playButton == null){
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null){
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still -1, so a value set before onCreate is kept.
        if(themeColor == -1) {
            themeColor = ThemeColors.getThemeColor(this);
        }

        // Becomes true when the saved state holds a pending item. Together with showingTrackInfo
        // it forces a fresh playlist load below.
        boolean gettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState. A missing key yields
        // null, false or the given default of 0.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the view. setTrackTitle also stores the text in
            // statusText again.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
            lastBadUri = null;
            pendingItem = null;
            trackInfoTitle = null;
            trackInfoAlbum = null;
            trackInfoArtist = null;
            trackInfoYear = null;
            trackInfoShoutcast = null;
            trackInfoDescription = null;
            trackInfoScrollY = 0;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // -1 when the extra is absent. A value of 0 or more makes the first refreshAdapter or
            // service connection start that track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = false;

        // Assign the current playlist and adapter.
        boolean playlistLoading = Audio552786_PlaylistManager.isLoadingOrExpanding(this);

        if(!playlistLoading) {
            // Determine whether the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552786_track_types,
                    R.array.Audio552786_track_files);

            if(playlistExpandable) {
                // Expandable playlist.
                needRefreshAction = true;
                // When the info dialog is up or a lookup was running, the saved file must not be
                // reused. Otherwise a file up to one day old is accepted.
                boolean showingBackground = (showingTrackInfo || gettingTrackInfo);
                // Either 0 or 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAge = (showingBackground ? 0 : 24 * 60 * 60 * 1000);
                // Sends a LOAD request. PLAYLIST_LOADED then installs the playlist, and
                // PLAYLIST_NOT_LOADED starts an expand instead.
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio552786/playlist_995450_806347_552786";

                Playlist.Builder tracksBuilder = builder.addTracks(this,
                                                    R.array.Audio552786_track_files,
                                                    R.array.Audio552786_track_titles,
                                                    R.array.Audio552786_track_descriptions,
                                                    R.array.Audio552786_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
                // the user's last choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                currentPlaylist = tracksBuilder.build();
                // Creates the adapter and restores the saved scroll position. With no service
                // bound yet, any autoplay waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed. After recreation the saved
            // values are kept.
            if(savedInstanceState == null) {
                // not recreating after configuration change
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552786_track_types,
                        R.array.Audio552786_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Playlist manager is loading or expanding.
            if(Audio552786_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.showContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            // Stores the rotation the activity was created in.
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the colours from the toolbar theme. onToolbarSwatchReady
        // reapplies them later with the real text colour.
        applyTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is pending. onCreate treats the key's presence as "a lookup
        // was running".
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown and inflated.
        // Otherwise the key is not written and onCreate reads back 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getEventName() {
        // "Audio".toLowerCase() gives "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552786_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch brought no background colour, so the bar keeps its current
        // background; the text colour is still applied below.
        if(bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * With textColor -1 the active colour comes from the toolbar theme, and it stays unchanged
     * when no toolbar theme resolves. The inactive colour starts equal to the active one and is
     * derived from the theme when one exists. Example: with no toolbar theme and -1, both colours
     * remain 0xDFFFFFFF.
     */
    private void applyTheme(int textColor){
        // Determine active and inactive colors
        if(textColor == -1) {
            int toolbarTheme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeHelper.getActiveColor(ThemeHelper.obtainTheme(this, toolbarTheme));
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeHelper.getInactiveColor(ThemeHelper.obtainTheme(this, toolbarTheme), activeColor);
        }

        // Play, pause, title, both time labels, prev and next get the active colour. Shuffle and
        // repeat start inactive until updateShuffleIndicator and updateRepeatIndicator apply the
        // real modes.
        ImageView playView = findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView imageView = findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource supplies share and refresh items, which are then kept or removed by
        // the flags below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is pinned to the toolbar with the share icon; when disabled
        // it is removed from the menu.
        if(shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh requested before the
        // menu existed is started now that the item can show it.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater to the three-argument onCreateOptionsMenu of AndromoActivity, passing
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Example: a stored REPEAT_MODE of
     * "ALL_TRACKS" checks repeat_mode_all, and any mode other than ONE_TRACK or ALL_TRACKS checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem subMenuItem;
        SubMenu subMenu;
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if(subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if(subMenu != null) {
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if(subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if(subMenu != null) {
                subMenuItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        // Items left unhandled go on to the superclass after the switch. The shuffle entries set
        // the mode and still return false so the superclass also sees them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and playback state are stored before expanding, so
                // refreshAdapter can scroll back once the expanded playlist arrives.
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // A repeat choice counts as handled only when a playlist exists; with no playlist
                // nothing changes here and the item goes on to the superclass.
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service's own stop action to its class, so the service decides
                    // what stopping means.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Share
                String listeningText = "";
                // Prefers what the service is playing: the now-playing text (unless it is empty or
                // equals no_track) formatted with listening_to, then a space and the item's web
                // URI. Otherwise it uses the selected track through getListeningText, and an empty
                // result falls back to the theme colour's name.
                if ((audioService != null) && audioService.isPrepared()) {
                    // Use currently playing
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if ((title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasWebUri()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += audioItem.uri;
                        }
                    }

                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    // Use current selection
                    listeningText = getListeningText(currentPlaylist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            ThemeColors.getColorName(Audio552786.this, themeColor));
                }

                // A plain-text ACTION_SEND intent. It is started after the switch so every branch
                // shares one startActivity call.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                break;
            default:
                handled = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        // Returns the superclass's answer for unhandled items and true for everything handled
        // here.
        if(!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's own preferences,
     * plus the playlist state name and current index. refreshAdapter scrolls back to listIndex.
     * commit writes synchronously, which matters because onPause calls this.
     */
    private void savePlaybackState() {
        if(layoutManager == null) {
            return;
        }

        // NO_POSITION means no row is fully visible, for example in an empty list, so 0 is stored
        // instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);

                if(currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.state.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingCurrent() {
        // True only when the service exists and is working on the playlist this screen shows. The
        // transport buttons and both receivers branch on it.
        return ((audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The mode goes to both playlists. The service's copy is shuffled again only when hasSameOrder
     * says it differs from the activity's copy, so a playlist the two already share is not
     * reshuffled. The mode is then stored under PLAYLIST_MODE, and text is shown as a toast only
     * when non-empty; the menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // Always have to update shuffle mode.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((currentPlaylist == null) || !audioServicePlaylist.hasSameOrder(currentPlaylist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active colour. SEQUENTIAL and any other mode
     * set the default shuffle icon in the inactive colour. The default branch applies its filter
     * itself and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode){
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if(button == null) {
            return;
        }

        int color;
        switch(mode) {
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is updated first, then the shown playlist, the indicator and the stored
     * REPEAT_MODE, so a later getRepeatMode returns the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Picks the icon per mode and ends every case with an SRC_IN colour filter: ONE_TRACK gets the
     * repeat-one icon in the active colour, ALL_TRACKS the repeat icon in the active colour, and
     * OFF or anything else the repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if(repeatView == null) {
            return;
        }

        int color;
        switch(mode) {
            case ONE_TRACK:
                color = activeColor;
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                color = activeColor;
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                break;
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            default:
                color = inactiveColor;
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf throws for a name that is not a
     * ShuffleMode, so only mode.name() may be written to that key. The playlist, service and
     * SEQUENTIAL fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        if(result == null) {
            if(currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                }
                else{
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Same scheme as getShuffleMode with key REPEAT_MODE and default OFF. Only RepeatMode names
     * may be stored.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        if(result == null) {
            if(currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            }
            else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                }
                else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, int position) {
        int groupId;
        if((currentPlaylist == null) || !currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is added only when the row has an item; otherwise the header falls
            // back to the generic menu title.
            groupId = 6;
            menu.add(groupId, position, 0, getString(R.string.audio_context_menu_track_info));
        }
        else {
            menu.setHeaderTitle(getString(R.string.audio_context_menu_title));
        }

        if(ringtoneMenuEnabled) {
            // The ringtone entry is hidden on devices without phone service; setSoundForItem
            // refuses the ringtone there as well.
            boolean hasPhoneService = hasPhoneService();
            if (hasPhoneService) {
                groupId = 1;
                menu.add(groupId, position, 0, getString(R.string.audio_context_menu_ringtone));
            }
        }
        if(notificationMenuEnabled) {
            groupId = 2;
            menu.add(groupId, position, 0, getString(R.string.audio_context_menu_notification_sound));
        }
        if(alarmMenuEnabled) {
            groupId = 3;
            menu.add(groupId, position, 0, getString(R.string.audio_context_menu_alarm_sound));
        }

        if(shareContextEnabled) {
            groupId = 4;
            menu.add(groupId, position, 0, getString(R.string.audio_context_menu_share));
        }
    }

    /**
     * PHONE_TYPE_NONE (for example a Wi-Fi-only tablet) gives false. When there is no telephony
     * manager the device is assumed to have phone service.
     */
    private boolean hasPhoneService(){
        boolean result;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(manager != null){
            int phoneType = manager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else{
            result = true;
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position, so -1 marks an item this scheme did not create and
        // passes it to the superclass.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;
        boolean logEvent = false;
        // Groups 11 to 19 are handled by the same scheme even though onCreateContextMenu adds only
        // 1 to 4 and 6. Any item with such a group and a position as id takes the matching branch.
        switch (groupId) {
            case 1:
                if(ringtoneMenuEnabled) {
                    // Sound types need write-settings access first. Without it (API 23 and up),
                    // setSoundWithSettings asks the user, sends them to the system screen, and
                    // onActivityResult then resumes with setSoundWithStorage.
                    if (canWriteSettings()) {
                        setSoundWithStorage(1, position);
                    }
                    else {
                        setSoundWithSettings(1, position);
                    }
                }
                break;
            case 2:
                if(notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStorage(2, position);
                    }
                    else {
                        setSoundWithSettings(2, position);
                    }
                }
                break;
            case 3:
                if(alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStorage(3, position);
                    }
                    else {
                        setSoundWithSettings(3, position);
                    }
                }
                break;
            case 4:
                if(shareContextEnabled) {
                    // Share
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String currentListening = getListeningText(audioItem);

                            if (currentListening.length() == 0) {
                                currentListening = getString(R.string.listening_to,
                                        ThemeColors.getColorName(Audio552786.this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentListening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog. onPrepareDialog(3) then starts
                // the actual metadata fetch for pendingItem.
                if(currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download then play, only for downloadable items that are not live streams. The
                // cache service receives a PendingIntent that starts AudioService with this track,
                // the playlist id, the manager prefix, the title and a nested PendingIntent that
                // can load the playlist JSON first.
                if(currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Play after download
                                int requestCode = IdGenerator.nextId();
                                String title = audioItem.title;

                                // Create an intent for the service to begin playback
                                Intent playIntent = new Intent("com.syvovia.fernandes.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.syvovia.fernandes.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.syvovia.fernandes.extra.PLAYER_TYPE", 0);
                                if(currentPlaylist != null) {
                                    playIntent.putExtra("com.syvovia.fernandes.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                String managerClass = Audio552786_PlaylistManager.getActionPrefix();
                                playIntent.putExtra("com.syvovia.fernandes.extra.PLAYLIST_MANAGER_PREFIX", managerClass);
                                if(title != null) {
                                    if (!title.isEmpty()) {
                                        playIntent.putExtra("com.syvovia.fernandes.extra.TITLE", title);
                                    }
                                }

                                // Add the playlist load intent, so if the
                                // playlist hasn't been loaded, it can be.
                                Intent loadIntent =
                                        Audio552786_PlaylistManager.createLoadIntent(this,
                                                "Audio552786_playlist.json");
                                playIntent.putExtra("com.syvovia.fernandes.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent playPending =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);

                                // When the PendingIntent could not be made, an error toast appears
                                // and the method returns at once, so no event is logged.
                                if(playPending != null) {
                                    if (audioCacheService != null) {
                                        // Download and play
                                        audioCacheService.startDownload(
                                                audioItem.uri,
                                                false,
                                                true,
                                                playPending);
                                    } else {
                                        // Download and play
                                        intent = new Intent("com.syvovia.fernandes.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.syvovia.fernandes.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.syvovia.fernandes.extra.AUTOPLAY", true);
                                        intent.putExtra("com.syvovia.fernandes.extra.AUTOPLAY_INTENT", playPending);
                                        startService(intent);
                                    }
                                    logEvent = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;

            case 12:
                // Download without autoplay. It uses the same downloadable and non-live checks as
                // group 11.
                if(currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Download
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    // Download
                                    intent = new Intent("com.syvovia.fernandes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.syvovia.fernandes.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.syvovia.fernandes.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Falls thru.
                playTrack(position);
                logEvent = true;
                break;
            case 16:
                // Toggle playback of this position, if it is the current one.
                if((audioService != null) &&
                        (currentPlaylist != null)) {
                    boolean isCurrent = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position));

                    if(isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setStartPlaying(false);
                        intent = new Intent(audioService.getTogglePlaybackAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop this position, if it is the current one.
                if((audioService != null) &&
                        (currentPlaylist != null)) {
                    boolean isCurrent = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position));

                    if(isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setStartPlaying(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset this position.
                if((audioService != null) &&
                        (currentPlaylist != null)) {
                    // Progress is reset to zero. For the playing row the service also seeks to 0.
                    // The list is redrawn only when a reset actually happened.
                    boolean markDirty = false;
                    boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position);

                    if(isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setStartPlaying(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        markDirty = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        markDirty = true;
                    }

                    if(markDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // "Empty cache" this position.
                if(currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            // Empty cache.
                            audioCacheService.delete(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.syvovia.fernandes.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.syvovia.fernandes.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if(logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    private boolean canWriteSettings(){
        boolean result;
        // Before API 23 there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * True only for a non-null value that differs from lastBadUri; null always gives false.
     */
    private boolean isNewBadUri(String uri) {
        boolean result = false;
        if(uri != null) {
            if (!uri.equals(lastBadUri)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * The pending type and row are recorded first because the dialog answers arrive later. OK
     * opens the system settings screen; Cancel, any other button and back-cancel all clear the
     * pending request.
     */
    private void setSoundWithSettings(int type, int position){
        pendingType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        showWriteSettingsSystemRequest();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        String dialogText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(dialogText, handler, cancelListener);
    }

    private void showWriteSettingsSystemRequest() {
        // Opens the write-settings screen for this package. Request code 50 is the one
        // onActivityResult checks.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        Uri uri = Uri.parse("package:com.syvovia.fernandes");
        intent.setData(uri);
        startActivityForResult(intent, 50);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If the rationale should show, a
     * dialog asks first. Otherwise the permission is requested with the menu type (1 to 3) as
     * request code, which onRequestPermissionsResult maps back. If permission is already held, the
     * sound is set at once and the pending request cleared.
     */
    private void setSoundWithStorage(int type, int position){
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the value of type here, so the request
                                // code again equals the menu type.
                                ActivityCompat.requestPermissions(Audio552786.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                String dialogText = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(dialogText, handler, cancelListener);
            } else {
                // The request code is the pending menu type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted.
            switch(type) {
                case 1:
                    setSoundForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Menu type 3 (alarm) becomes RingtoneManager.TYPE_ALARM, as in
                    // onRequestPermissionsResult; getSoundTypeName accepts only the three sound
                    // types.
                    setSoundForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the menu sound types from setSoundWithStorage. An empty result
        // array (a cancelled request) sets nothing. The pending fields are cleared for every code,
        // including those passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent = null;
        int viewId = v.getId();

        // Play gives the service the shown playlist and starts it at that playlist's current
        // index. Without a playlist it starts at 0; an index of -1 is passed through as is. It
        // does nothing until the service is connected.
        if(viewId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;

                // Create an intent to pass to the service to begin playback
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;
                if (currentPlaylist != null) {
                    trackIndex = currentPlaylist.getCurrentIndex();
                }
                intent.putExtra("com.syvovia.fernandes.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.syvovia.fernandes.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause) {
            if(audioService != null){
                intent = new Intent(audioService.getTogglePlaybackAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(viewId == R.id.stop) {
            if(audioService != null){
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(viewId == R.id.prev) {
            // When the service is playing this playlist, it moves tracks itself. Otherwise only
            // the selection moves and the list is redrawn to show it.
            if(isPlayingCurrent()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(currentPlaylist != null) {
                currentPlaylist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId == R.id.next) {
            if(isPlayingCurrent()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(currentPlaylist != null) {
                currentPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(viewId == R.id.indicator_shuffle) {
            // The shuffle indicator flips between SEQUENTIAL and SHUFFLE and shows the matching
            // toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist and an item at a valid index. Live streams are
     * refused, and so are ringtones on devices without phone service. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type; it reports back through
     * the broadcasts SetRingtoneReceiver listens for.
     */
    private void setSoundForItem(int position, int type) {
        // Get the sound
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if(currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }

                if (audioItem != null) {

                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Disallow ringtone setting on Wi-Fi-only devices.
                    if(!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syvovia.fernandes.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.syvovia.fernandes.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.syvovia.fernandes.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * RingtoneManager types are TYPE_RINGTONE = 1, TYPE_NOTIFICATION = 2 and TYPE_ALARM = 4. Menu
     * codes 1 and 2 coincide with the first two, while menu code 3 does not match any of them.
     */
    private String getSoundTypeName(int type){
        String result;

        int typeId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                // Menu type 3 (alarm) is not valid here; it must be mapped to TYPE_ALARM before
                // calling.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        result = getString(typeId);

        return result;
    }

    /**
     * Example: title T with album empty, artist A and year Y gives "T (A, Y)". A web URI is then
     * added after a space, and the whole is formatted into listening_to. With no title the URI
     * alone is used, and a null item formats an empty string.
     */
    private String getListeningText(AudioItem audioItem){
        String listeningTo = "";
        if(audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String track = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if(hasAlbum || hasArtist || hasYear) {
                    // Title (Album, Artist, Year)
                    track += " (";
                    if(hasAlbum) {
                        track += album;
                        if(hasArtist) {
                            track += ", " + artist;
                        }
                        if(hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        track += artist;
                        if(hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        track += year;
                    }
                    track += ")";
                }

                if (audioItem.hasWebUri()){
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += audioItem.uri;
                }

                listeningTo = track;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                listeningTo = audioItem.uri;
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    }

    private SharedPreferences getPrefs(){
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
        // getPreferences, which keeps listIndex, playerState and currentTrack.
        return getSharedPreferences("com.syvovia.fernandes.AudioActivity", MODE_PRIVATE);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService. get()
            // may return null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            if ((audioService != null) && isPlayingCurrent() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if((currentPlaylist != null) && (audioService != null)) {
                // Update the player with the selected item.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the activity's
                // own, so both share one instance with one current index and order. An empty or
                // missing one is replaced by the activity's playlist. A different, non-empty one
                // is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStartPlaying(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
                            listAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Give the service the activity's playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setStartPlaying(false);
                }

                // autoPlayTrack takes priority over shouldAutoPlay, and both are consumed so a
                // later reconnection does not start playback again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // The indicators are redrawn from the stored modes because applyTheme left them in the
            // inactive colour.
            Playlist.ShuffleMode checkShuffleMode = getShuffleMode();
            updateShuffleIndicator(checkShuffleMode);

            Playlist.RepeatMode checkRepeatMode = getRepeatMode();
            updateRepeatIndicator(checkRepeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private void setTrackTitle(String text){
        // Keeps statusText in step with the view so the title survives recreation through
        // onSaveInstanceState.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int trackIndex){
        int clickedPosition = trackIndex;

        // The current index is set first so the list highlights the row even when the service or
        // adapter item is missing.
        if(currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(clickedPosition);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem clicked = null;
        if (listAdapter != null) {
            clicked = listAdapter.getItem(clickedPosition);
        }
        if ((clicked == null) || (audioService == null)){
            return;
        }

        audioService.setPlaylist(currentPlaylist);
        audioService.retryCount = 0;
        audioService.setStartPlaying(false);

        // Create an intent to pass to the service to begin playback
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.syvovia.fernandes.extra.TRACK_INDEX", clickedPosition);
        startService(intent);

        // Dropping the cached title view makes updateNowPlaying treat the title as unset and fill
        // it with the service's now-playing text.
        trackTitleView = null;

        // The same PLAY intent is used to bind when no connection exists yet; when connected, the
        // controls are refreshed at once.
        if(!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else {
            updateNowPlaying();
        }
    }

    private void updateNowPlaying(){

        // Update progress.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        if((audioService != null) && isPlayingCurrent()) {
            int progress;
            seekBar.setEnabled(true);
            // Positions and duration are in the service's units; the bar's maximum is the
            // duration, and -1 from the service becomes 0 and "0:00".
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.format(progress);
                    setTimeCurrentText(currentTime);
                } else {
                    seekBar.setProgress(0);
                    String currentTime = "0:00";
                    setTimeCurrentText(currentTime);
                }

                String totalTime = "0:00";
                int totalTimeMillisecs = audioService.getDuration();
                if (totalTimeMillisecs != -1) {
                    totalTime = TimeFormatter.format(totalTimeMillisecs);
                }
                setTimeTotalText(totalTime);

                // While playing, progressUpdater is scheduled one second later and keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags seek the service, and only
            // when it is playing this playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The user moved the seek bar.
                    if (fromUser && (audioService != null)) {
                        if(isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        String text = TimeFormatter.format(progress);
                        setTimeCurrentText(text);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
        else {
            // When nothing from this playlist plays, the bar, times, buttons and title are reset,
            // blinking stops and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Reset buttons to 'stopped' state.
            updatePlayButtons(false);

            setTimeCurrentText("0:00");
            setTimeTotalText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stop the blinking of the time.
            stopBlinking();

            // Refresh the list so the track states are shown correctly.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only when playing this playlist, and play is shown otherwise; exactly one
        // of the two is visible when both exist.
        boolean showPause = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeTotalText(String text){
        if(timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrentText(String text){
        if(timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Runs every 1000 ms while the service is playing and stops rescheduling once it is not. A
     * position of -1 is passed to setProgress, which clamps it to 0, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String text = TimeFormatter.format(progress);
                        setTimeCurrentText(text);
                    }
                    else {
                        seekBar.setProgress(progress);
                        String text = "0:00";
                        setTimeCurrentText(text);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent only when neither bound nor pending. bindRequested is set
        // before the call so a second onStart before connection does not bind again.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            Intent service = new Intent("com.syvovia.fernandes.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.syvovia.fernandes.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound while the activity is started; cacheBound marks the request.
        if (!cacheBound) {
            // bindService's result is kept as the bound flag, so a failed bind is retried on the
            // next onStart.
            cacheBound = bindService(new Intent("com.syvovia.fernandes.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is null, which holds after every onStop, so no
        // receiver is registered twice.
        if(audioServiceReceiver == null){
            IntentFilter filter = new IntentFilter("com.syvovia.fernandes.broadcast.STATE_CHANGED");
            filter.addAction("com.syvovia.fernandes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syvovia.fernandes.broadcast.POSITION_CHANGED");
            filter.addAction("com.syvovia.fernandes.broadcast.TRACK_CHANGED");
            filter.addAction("com.syvovia.fernandes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.syvovia.fernandes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syvovia.fernandes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null){
            IntentFilter filter = new IntentFilter("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state at once. Before the service connects this shows the stopped
        // state.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist if it is expandable, and
        // is not being saved or expanded by the manager.
        if(playlistExpandable) {
            boolean playlistBusy =
                    Audio552786_PlaylistManager.isSavingOrExpanding(this);
            if (!playlistBusy) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, so its loop sees
        // isCancelled and onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind the player from the activity, also while the bind is still pending.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the broadcast receivers.
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears startProgressWhenReady so a hidden activity
        // does not restart it.
        stopRefreshAction();
    }

    private void showToast(String text){
        if((text != null) && (text.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds an empty playlist with the same name, modes and owner, hands it to the manager as its
     * current playlist and sends EXPAND with the four array resource ids and the JSON filename.
     * SAVE_AFTER_EXPANDING asks the manager to save, and the result arrives as PLAYLIST_EXPANDED
     * or an ERROR broadcast.
     */
    private void startPlaylistExpand(){
        // Start expanding the local playlist.
        Intent expandIntent =
                new Intent("com.syvovia.fernandes.Audio552786.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio552786_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio552786/playlist_995450_806347_552786";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Playlist playlist = builder.build();
        Audio552786_PlaylistManager.setCurrentPlaylist(playlist);

        int filesId = R.array.Audio552786_track_files;
        expandIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILES_RES_ID", filesId);

        int titlesId = R.array.Audio552786_track_titles;
        expandIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.TITLES_RES_ID", titlesId);

        int descId = R.array.Audio552786_track_descriptions;
        expandIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descId);

        int typesId = R.array.Audio552786_track_types;
        expandIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

        String filename = "Audio552786_playlist.json";
        expandIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);

        // Will save the playlist when it is expanded.
        expandIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAction();
    }

    /**
     * The age limit travels in milliseconds: 0 or one day from onCreate, one day from onRestart.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Start loading local playlist (from JSON file).
        Intent loadIntent = new Intent("com.syvovia.fernandes.Audio552786.PlaylistManager.action.LOAD", null,
                this, Audio552786_PlaylistManager.class);

        String filename = "Audio552786_playlist.json";
        loadIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);

        loadIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist(){
        Intent saveIntent = new Intent("com.syvovia.fernandes.Audio552786.PlaylistManager.action.SAVE", null,
                this, Audio552786_PlaylistManager.class);
        String filename = "Audio552786_playlist.json";
        saveIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
        // The manager takes the playlist from this static slot rather than from the intent, so it
        // must be set before startService.
        Audio552786_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen. That screen's result code is not relied
        // on; canWrite is checked again instead. With a valid pending request the storage step
        // follows; otherwise the request is dropped.
        if(requestCode == 50) {
            boolean success = canWriteSettings();
            if (success) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    setSoundWithStorage(pendingType, pendingPosition);
                }
            }
            else{
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // See if there's a pending request.
        if(playlistExpandable) {
            AdsHelper.reset();

            PlaylistStatus status =
                    Audio552786_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Expand current playlist.
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load current playlist.
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // The scroll position and playback state are saved on every pause, so refreshAdapter can
        // restore them later.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it only sets
     * startProgressWhenReady so onCreateOptionsMenu can start it.
     */
    private void startRefreshAction(){
        boolean startProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private void stopRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter once, with this activity as both listeners, and later just hands it the
     * new playlist. It then scrolls to the saved listIndex and, with the service connected,
     * handles pending autoplay.
     */
    private void refreshAdapter(){
        if(recyclerView == null) {
            return;
        }

        // specify an adapter and supply the context.
        if(recyclerView.getAdapter() == null) {
            int layout = R.layout.audio_list_row_audio552786;
            AudioListAdapter adapter = new AudioListAdapter(
                    this, this, this, currentPlaylist, layout);
            recyclerView.setAdapter(adapter);
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                AudioListAdapter listAdapter = (AudioListAdapter) adapter;
                listAdapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Update the player with the selected item.
        if((currentPlaylist != null) && (audioService != null)) {

            // The requested track plays only when the player is stopped, or paused on a different
            // playlist. Either way autoPlayTrack is consumed, so a later reload does not start it.
            // Example: the service is paused on this same playlist, so nothing plays and the value
            // becomes -1.
            if(autoPlayTrack >= 0){
                boolean isCurrent = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));

                // Play only if the player is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
                return;
            }

            if (!shouldAutoPlay) {
                return;
            }

            boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

            // Play only if the player is stopped, or paused on another playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Hands the service a newly loaded playlist while keeping the playing track selected. A
     * different playlist identity returns early and the service keeps its own. Otherwise the
     * service's current index is reused if it still points at the playing item, or the item is
     * searched by value and then by URI. The state is copied across and the playlist installed.
     */
    private void mergeWithServicePlaylist(Playlist playlist) {
        if((audioService != null) && (playlist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                // The result of canMergeStatic is not used by the code that follows.
                Playlist.canMergeStatic();
                if(!audioServicePlaylist.isEqual(currentPlaylist)) {
                    if(!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 and its item equals the playing item, so
                    // index 3 is used in the new playlist if valid. Otherwise the new playlist is
                    // searched; no playing item gives -1 and no index is set.
                    if((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing item in the new playlist.
                        AudioItem expectedItem = audioService.getCurrentItem();
                        if(expectedItem != null) {
                            index = playlist.indexOf(expectedItem);
                            if(index == -1) {
                                index = playlist.indexOf(expectedItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // selectFile and loadAndMerge run in this order before the sync pass starts, so the
            // pass reads the merged cache state. A new task starts on each connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio552786_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio552786.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Reconciles cache entries with files on disk and with what the service plays. It reads the
     * activity's fields from the background thread through owner, which must be set before
     * execute. It returns true when any entry changed, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio552786 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if ((owner.currentPlaylist != null) && (owner.audioCacheService != null)) {
                // When cache play is disabled, hasCacheData stays false below, so every downloaded
                // entry is marked not downloaded.
                boolean cachePlayEnabled = NetworkChecker.isCachePlayEnabled();

                boolean downloadEnabled = NetworkChecker.isDownloadEnabled();

                AudioItem currentItem = null;
                boolean forPlay = false;

                // With the service, the pass also starts queued downloads and fixes play states.
                // Without it, only downloaded flags are reconciled.
                if (owner.audioService != null) {
                    forPlay = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());

                    if (forPlay) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // Rows of another playlist compare against an empty item, and forPlay is
                        // false, so any PLAYING or STREAMING row is reset.
                        currentItem = AudioItem.emptyItem();
                    }

                    int count = owner.currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean compareMatched = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // Downloaded but with no cached file: the flag is cleared. A
                                // DOWNLOADED state without the flag is set to match the file, or
                                // reset to NONE when the file is missing.
                                if (cacheItem.downloaded) {
                                    boolean hasCacheData = false;
                                    if ((owner.audioCacheService != null) && cachePlayEnabled) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String cachedPath = owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File cachedItem = new File(cachedPath);
                                            if (cachedItem.exists()) {
                                                hasCacheData = true;
                                            }
                                        }
                                    }
                                    if (!hasCacheData) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheData = false;
                                    if ((owner.audioCacheService != null) && cachePlayEnabled) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String cachedPath = owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File cachedItem = new File(cachedPath);
                                            if (cachedItem.exists()) {
                                                hasCacheData = true;
                                            }
                                        }
                                    }
                                    if (hasCacheData) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry starts downloading only when downloads are
                                // enabled and the item is downloadable and not live.
                                if (downloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            owner.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item is set to STOPPED.
                                    if (!forPlay || !compareMatched) {
                                        // Reset.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        result = true;
                                    }
                                }
                            }

                            // Track is playing: update its download status.
                            if (forPlay && compareMatched) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasCacheData = false;
                                    if ((owner.audioCacheService != null) && cachePlayEnabled) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String cachedPath = owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File cachedItem = new File(cachedPath);
                                            if (cachedItem.exists()) {
                                                hasCacheData = true;
                                            }
                                        }
                                    }
                                    // Entries whose file still exists, and entries in any other
                                    // state, are skipped with continue and do not set result.
                                    if (!hasCacheData) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                    } else
                                    {
                                        continue;
                                    }
                                    result = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheData = false;
                                    if ((owner.audioCacheService != null) && cachePlayEnabled) {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String cachedPath = owner.audioCacheService.getCachedPath(cacheItem.fileName);
                                            File cachedItem = new File(cachedPath);
                                            if (cachedItem.exists()) {
                                                hasCacheData = true;
                                            }
                                        }
                                    }
                                    if (hasCacheData) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw runs on the main thread only for an uncancelled pass that changed
            // something.
            Boolean data = (Boolean) result;
            if (!this.isCancelled()) {
                if ((data != null) && data) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs before every showing.
        Dialog dialog = null;

        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = inflater.inflate(layoutId, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, drops the pending item and removes the dialog. It
                // acts only while a task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch(id) {
            case 2:
                // Fills the dialog only while showingTrackInfo is set. The title falls back to
                // track_has_no_title, and each other section's heading, divider and text are shown
                // only for a non-empty value.
                if(showingTrackInfo && (trackInfoView != null)) {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String name = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null) {
                            if (trackInfoTitle.length() > 0) {
                                name = trackInfoTitle;
                            }
                        }
                        textView.setText(name);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted rather than applied now, while the dialog is still being
                                // prepared. The restore happens only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the lookup for pendingItem. Live streams use StreamMetadataTask on the
                // URI, assets FileMetadataTask on an opened descriptor, and everything else
                // RemoteMetadataTask on the URI.
                final AudioItem item = pendingItem;
                if(item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are only queried when their URI differs from lastBadUri;
                        // otherwise the dialog opens at once with empty metadata.
                        if (isNewBadUri(item.uri)) {
                            pendingItem = item;
                            MetadataTask.Callback callback = new MetadataTask.Callback() {
                                @Override
                                public void onComplete(TrackMetadata trackMetadata) {
                                    showTrackInfo(item, trackMetadata);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio552786_StreamInfoCallback(this, item));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        return;
                    }

                    pendingItem = item;
                    MetadataTask.Callback callback = new MetadataTask.Callback() {
                        @Override
                        public void onComplete(TrackMetadata trackMetadata) {
                            showTrackInfo(item, trackMetadata);
                        }
                    };
                    if (item.isAsset()) {
                        FileMetadataTask fileTask = new FileMetadataTask(new Audio552786_TrackInfoCallback(this, item));
                        metadataTask = fileTask;
                        try {
                            // Asset paths sit under the playlist folder. Example: folder "audio"
                            // and URI "a.mp3" give "audio/a.mp3"; a null or empty folder keeps
                            // "a.mp3". currentPlaylist must be non-null here.
                            String assetPath = item.uri;
                            String baseDirectory = currentPlaylist.folder;
                            if ((baseDirectory != null) && !"".equals(baseDirectory)) {
                                assetPath = baseDirectory + "/" + assetPath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);

                            fileTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Runnable fallback = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                };
                                handler.post(new Audio552786_FallbackInfoRunnable(this, item));
                            }
                        }
                        return;
                    }

                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio552786_TrackInfoCallback(this, item));
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
                else {
                    // With no pending item, Audio552786_NoPendingItemRunnable is posted to the
                    // main thread.
                    if (handler != null) {
                        Runnable dismiss = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        };
                        handler.post(new Audio552786_NoPendingItemRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled, the pending item dropped, blinking stopped and the service
        // reference released before the superclass finishes.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    // Toggles the visibility of the current time while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    private void stopBlinking() {
        // Forces the label visible again so stopping mid-blink does not leave the time hidden.
        if((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from the activity_000_classes string array.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again in the same layout once a delayed ad is ready.
        AdsHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles player broadcasts, but only while the service is playing this playlist; all others
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrent()) {
                return;
            }

            if ("com.syvovia.fernandes.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syvovia.fernandes.extra.STATE");
                intent.getIntExtra("com.syvovia.fernandes.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown name, so STATE_CHANGED must carry a
                // PlayerState name in the STATE extra.
                switch(AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets progress
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrentText("0:00");

                        updatePlayButtons(false);

                        stopBlinking();

                        // Remove the display of the previous item.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so each row's state matches the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syvovia.fernandes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same units as the seek bar's maximum; a missing
                    // extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.syvovia.fernandes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String text = TimeFormatter.format(seekPosition);
                    setTimeCurrentText(text);
                }
            } else if ("com.syvovia.fernandes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.syvovia.fernandes.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a title other than no_track is
                // blanked rather than replaced.
                boolean invalid = (nowPlayingText == null) || (nowPlayingText.length() == 0);
                if (invalid) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.syvovia.fernandes.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.syvovia.fernandes.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syvovia.fernandes.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist-manager broadcasts into a new shown playlist, a new expand or an end to the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is using the activity's playlist.
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Return the repeat and shuffle modes of the playlist
                // to what they were in the settings.
                Playlist.RepeatMode repeatMode = Audio552786.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552786.this.getShuffleMode();

                Playlist newPlaylist = Audio552786_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    currentPlaylist = newPlaylist;

                    // Set the repeat and shuffle modes to the saved settings.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(currentPlaylist);
                    refreshAdapter();

                    Playlist.ShuffleMode checkShuffleMode = Audio552786.this.getShuffleMode();
                    updateShuffleIndicator(checkShuffleMode);

                    Playlist.RepeatMode checkRepeatMode = Audio552786.this.getRepeatMode();
                    updateRepeatIndicator(checkRepeatMode);

                    // The merged playlist is saved back through the manager.
                    savePlaylist();

                    if(isCurrent) {
                        // Update current playlist in the service.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updateNowPlaying();

                    if ((audioService != null) && isPlayingCurrent() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save here, since the expand request asked
                // the manager to save. The refresh indicator stops even when no playlist came
                // back.
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Return the repeat and shuffle modes of the playlist
                // to what they were in the settings.
                Playlist.RepeatMode repeatMode = Audio552786.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552786.this.getShuffleMode();

                Playlist newPlaylist = Audio552786_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    currentPlaylist = newPlaylist;

                    // Set the repeat and shuffle modes to the saved settings.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(currentPlaylist);
                    refreshAdapter();

                    Playlist.ShuffleMode checkShuffleMode = Audio552786.this.getShuffleMode();
                    updateShuffleIndicator(checkShuffleMode);

                    Playlist.RepeatMode checkRepeatMode = Audio552786.this.getRepeatMode();
                    updateRepeatIndicator(checkRepeatMode);

                    if(isCurrent) {
                        // Update current playlist in the service.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAction();
            } else if("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.syvovia.fernandes.Audio552786.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field; the track title is not touched.
                String statusText = intent.getStringExtra("com.syvovia.fernandes.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // valueOf throws for a name that is not a PlaylistStatus. Only an expanding
                    // error ends the refresh indicator; save and load errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    if( (status == PlaylistStatus.ERROR_SAVING) ||
                            (status == PlaylistStatus.ERROR_LOADING) ) {
                    }
                    else if(status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAction();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvovia.fernandes.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.syvovia.fernandes.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The first step of showTrackInfo: a cancel on the progress dialog no longer finds a running
     * task, and no pending item is saved to restart the lookup.
     */
    void clearTrackState() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The step of showTrackInfo after the fields are filled: a newly fetched info window opens at
     * the top.
     */
    void applyTrackState() {
        trackInfoScrollY = 0;
    }

    /**
     * The task and pending item are cleared at once, on the caller's thread, so a progress-dialog
     * cancel finds nothing to stop. The dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata){
        metadataTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title = audioItem.title;
                    // Empty or null metadata keeps the plain title and an empty status, which
                    // hides that section.
                    if((trackMetadata == null) || (trackMetadata == TrackMetadata.empty())) {
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String androidEOL = System.getProperty("line.separator");

                        // Build upon song title.
                        String streamTrackTitle = trackMetadata.getStreamTitle();
                        if(streamTrackTitle.length() > 0) {
                            // Example: title T and stream title S give T, two line separators,
                            // then S.
                            trackInfoTitle = title + androidEOL + androidEOL + streamTrackTitle;
                        }
                        else {
                            trackInfoTitle = title;
                        }

                        String status = "";
                        int id = R.string.metadata_status_offline;
                        // A streamStatus of 0 reads offline and any other value online. The
                        // listener counts, peak, maximum and bitrate lines follow, separated by
                        // line separators.
                        if(trackMetadata.streamStatus != 0) {
                            id = R.string.metadata_status_online;
                        }

                        status = getString(id);
                        status += androidEOL;

                        status += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        status += androidEOL;

                        status += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        status += androidEOL;

                        status += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        status += androidEOL;

                        status += getString(R.string.metadata_bitrate, trackMetadata.bitrate);

                        trackInfoShoutcast = status;
                    }

                    // Artist, album and year are set empty so their sections hide. The scroll
                    // resets to the top and showingTrackInfo is set before showDialog, so
                    // onPrepareDialog fills the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUri(audioItem.uri);
                }
            });
        }

    }
}
