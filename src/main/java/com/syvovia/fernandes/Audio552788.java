/*
 * Shows an audio playlist in a RecyclerView, with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) that drives a bound AudioService, while a bound AudioCacheService
 * tracks downloads for each row. A fixed playlist is built straight from resource arrays; an
 * expandable one is loaded, expanded and saved by Audio552788_PlaylistManager, which replies
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so the service reference and
 * the receivers only do work while the activity is started. When the player connects, the
 * activity's playlist and the service's playlist are reconciled before any auto-play starts.
 * Context menu groups lead to setting a ringtone (behind permission prompts), sharing, a track
 * info dialog and cache actions, while the shuffle and repeat modes are kept in shared
 * preferences.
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
import java.lang.ref.WeakReference;

public class Audio552788 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeColors.
     */
    int accentColor = -1;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState stores it only while
     * that dialog is showing, onPrepareDialog scrolls back to it after layout, and showTrackInfo
     * sets it to 0 so newly fetched info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * This field and the trackInfo fields after it hold what dialog 2 displays. showTrackInfo
     * fills them, and they go through the saved instance state so that a recreated activity can
     * rebuild the dialog without repeating the lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so onCreate can tell that a lookup was under way; it is cleared when the
     * lookup finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption; showTrackInfo only drops the reference.
     */
    MetadataTask trackInfoTask;
    /**
     * Restored from the "LastBad7Html" key and compared by isNewBadUri: a live stream whose uri
     * equals this value gets an empty info window instead of a network query. Being volatile, a
     * write made on one thread is seen by reads on another.
     */
    volatile String lastBadUri;
    /**
     * True while the info dialog is open; its OK button and cancel clear it. onCreate also uses it
     * to request a playlist load with a zero maximum age instead of the usual day.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle, saved as "StatusText". Several branches compare it with
     * R.string.no_track to decide whether the title still shows a real track.
     */
    private String statusText;
    /**
     * Taken from the binder's weak reference when the player connects, and set to null in
     * onDestroy. onServiceDisconnected leaves it in place, so every use checks it for null instead
     * of relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * The playlist this screen shows. It is replaced by the service's own copy when that copy is
     * the same playlist, or by whatever the playlist manager loads or expands.
     */
    private Playlist playlist;
    /**
     * Decides whether the playlist goes through the playlist manager (load, expand, save on stop,
     * reload on restart) and whether a refresh action is offered; it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. Whichever of the
     * service connection or refreshPlaylistView runs it clears the flag, so it plays at most once.
     */
    private boolean playFirstOnLoad;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until the options menu exists or when refresh was removed from it; startRefreshProgress
     * then records the request in startProgressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is there, and the flag survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A ringtone, notification or alarm request (1, 2 or 3) held while permission dialogs are
     * open; -1 means none. The same number serves as the permission request code, so
     * onRequestPermissionsResult can tell the three kinds apart.
     */
    private int pendingRequestType = -1;
    /**
     * Track index belonging to pendingRequestType; both are reset to -1 together on every exit
     * path of the permission flows.
     */
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last background color from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * One toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint for the playback buttons and time texts. This default and inactiveColor's are replaced
     * by applyThemeColors from onCreate and onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * With bindingInProgress, this keeps onStart from binding twice and lets onStop unbind even
     * when the connection callback has not come yet.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Current phase of the paused-time blink; the blinker runnable flips it each time it runs.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it is attached to the main thread's looper and everything
     * posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation noted in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Index from the "AutoPlayTrack" extra, -1 when none. It takes priority over playFirstOnLoad
     * and is reset to -1 once handled, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciliation task started when the cache service connects; it holds a strong reference to
     * the activity and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi pendingConnection;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService in onStart, so a failed bind is tried again at the next
     * start; set false when unbinding or on disconnect.
     */
    private boolean cacheBound;
    /**
     * Connection for the player service: stores the service, refreshes the controls, reconciles
     * playlists and then runs any pending auto-play, in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {

            // The binder keeps the service behind a weak reference, so get() can return null; the
            // checks below cover that case.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ( AudioService ) binder.serviceRef.get();
            serviceBound = true;

            // Update the UI now that we have a reference to the service
            updatePlayerUi();

            // If the service is paused on this same playlist, the current time starts blinking at
            // once instead of waiting for the next state broadcast.
            if ( audioService != null ) {
                if ( isPlayingThisPlaylist() ) {
                    if ( audioService.getState() == AudioService.PlayerState.Paused ) {
                        if ( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            }

            // If the service already holds a playlist that matches ours, use the service's copy.
            // Otherwise hand our playlist to the service. Either way, reset its retryCount.
            if ( playlist != null && audioService != null ) {
                Playlist serviceList = audioService.getPlaylist();

                // A non-empty service playlist that is a different playlist is left as it is, and
                // the service keeps its own; ours is handed over only when the service has none or
                // an empty one.
                if ( serviceList != null && serviceList.size() != 0 ) {
                    if ( playlist.isSamePlaylist( serviceList ) ) {
                        // Adopting the service's instance keeps the list rows and the service's
                        // current index in one object; the adapter is pointed at it so the rows
                        // show the service's state.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setStartPlaying( false );
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( serviceList );
                        }
                    }
                }
                else {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setStartPlaying( false );
                }

                // Auto-play runs after reconciliation, so playTrack works on the playlist the
                // service now holds. Both requests are cleared here, so a later reconnect does not
                // start playback again.
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if ( playFirstOnLoad ) {
                    playTrack( 0 );
                    playFirstOnLoad = false;
                }
            }

            // Update indicators
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {

            // Only the flag is cleared; audioService keeps its last reference and the binding
            // itself is still released in onStop.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service: it selects the shared cache file, merges this activity's
     * own cache file into it, and then starts a CacheSyncTask to bring the cache entries in line
     * with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.loadAndMerge( "Audio552788_cache.dat" );
            // The task gets the activity through a field instead of a weak reference; onStop
            // cancels it and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio552788.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {

            // Called when the service process goes away; the next onStart binds again because
            // cacheBound is false.
            cacheBound = false;
            pendingConnection = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // The parent is reachable when the shared checker says so for the "material" key.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent activity class names come from the resource array activity_000_classes.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString( R.string.Audio552788_activity_title );
    }

    /**
     * Builds the share text for one item: the title followed by any of album, artist and year in
     * parentheses joined by ", ", then the uri if it is a web uri, all inside
     * R.string.listening_to. For example, title "Intro", artist "Ann", year "1999" and no album
     * give "Intro (Ann, 1999)". An item without a title uses its uri alone, and a null item gives
     * an empty track part.
     */
    private String buildListeningText( AudioItem item ) {

        String trackTitle = "";

        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackTitle = title;

                // The parentheses are added only when at least one of the three parts is present,
                // so a title alone gets no empty "()".
                if ( hasAlbum || hasArtist || hasYear ) {
                    trackTitle += " (";

                    if ( hasAlbum ) {
                        trackTitle += album;

                        if ( hasArtist ) {
                            trackTitle += ", " + artist;
                        }

                        if ( hasYear ) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if ( hasArtist ) {
                        trackTitle += artist;

                        if ( hasYear ) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Only web uris are appended, after a single space; a local or asset uri is never
                // shown next to a title.
                if ( item.hasWebUri() ) {
                    if ( trackTitle.length() > 0 ) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            }
            else {
                // Without a title the raw uri is used, whatever its kind; an empty or null uri
                // leaves the track part empty.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString( R.string.listening_to, trackTitle );
    }

    /**
     * Order matters here: the control bar is inflated before its buttons are looked up, saved
     * state is restored before deciding how to load the playlist, and the playlist is either
     * requested from the manager (expandable) or built at once from resources (fixed).
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio552788_activity_title );

        // Inflate the music controls so that we can set up references to their widgets.
        ViewStub stub = findViewById( R.id.music_controls );

        // The controls come from a ViewStub; with an inflated id of NO_ID the inflated root keeps
        // the id set in its own layout. If inflation returns nothing, the stub is hidden.
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View mainView = stub.inflate();

            if ( mainView == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // Set up references to the play button and force them to look at this activity for
        // processing clicks.
        if ( playButton == null ) {
            playButton = findViewById( R.id.play );
        }

        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleButton = findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }

        ImageButton repeatButton = findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        // Set up reference to recycler view, which holds the items to play.
        recyclerView = findViewById( R.id.recycler );

        // Use a vertical linear list of items.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // The accent color is resolved once; it is used later as a fallback in share text.
        if ( accentColor == -1 ) {
            accentColor = ThemeColors.getThemeColor( this );
        }

        // True when the activity was recreated in the middle of an info lookup; like
        // showingTrackInfo, it sets a zero maximum age on the playlist load below.
        boolean gettingTrackInfo = false;

        // Are we restoring from a previous instance?
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadUri = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

            if ( pendingItem != null ) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );

            // The saved title text is shown at once, before the service has connected and sent
            // anything.
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Get auto-play track index
        Intent activityIntent = getIntent();

        // The auto-play index is read on every creation, including recreation, since getIntent
        // returns the intent that started the activity.
        if ( activityIntent != null ) {
            autoPlayTrack = activityIntent.getIntExtra( "AutoPlayTrack", -1 );

            activityIntent.getBooleanExtra( "fromNotification", false );
        }

        playFirstOnLoad = false;

        // Load the saved playlist
        if ( !Audio552788_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio552788_track_types, R.array.Audio552788_track_files );

            if ( playlistExpandable ) {
                needRefreshAction = true;

                long maxAgeInMillis;

                // If we are showing track info, or were just restored
                // while getting it, then don't refresh the playlist.

                if ( !showingTrackInfo && !gettingTrackInfo ) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, that is one day; this is the maximum
                    // age of the saved playlist passed to the manager's LOAD action.
                    maxAgeInMillis = 24 * 60 * 60 * 1000L;
                }
                else {
                    maxAgeInMillis = 0;
                }

                loadPlaylist( maxAgeInMillis );
            }
            else {
                // Static playlist. Populate it directly.
                Playlist.Builder builder = new Playlist.Builder( this );

                // This id is the same one expandPlaylist gives its builder, so the fixed and the
                // expanded playlists carry one id.
                builder.id = "Audio552788" + '/' + "playlist_995450_806347_552788";
                builder = builder.addTracks( this,
                                                 R.array.Audio552788_track_files,
                                                 R.array.Audio552788_track_titles,
                                                 R.array.Audio552788_track_descriptions,
                                                 R.array.Audio552788_track_types );

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClass = getClass().getName();
                // The fixed playlist is ready right away, so the list is filled now instead of
                // waiting for a manager broadcast.
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out again; after recreation the
            // restored values for playlistExpandable and needRefreshAction are kept.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this,
                                                              R.array.Audio552788_track_types,
                                                              R.array.Audio552788_track_files );
                needRefreshAction = playlistExpandable;
            }

            if ( Audio552788_PlaylistManager.isExpanding( this ) ) {
                // The playlist is still being expanded; show the refresh progress until the
                // expansion broadcast arrives.
                startRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout contentAdLayout = findViewById( R.id.contentAdLayout );
        AdsHelper.showContentAd( this, contentAdLayout );

        // Remember the current rotation.
        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();

        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch text color.
        applyThemeColors( -1 );
    }

    /**
     * Dialog 2 is the track info window and dialog 3 the indeterminate "getting track info"
     * progress; every other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {

        Dialog dialog = null;

        switch ( id ) {
            case 2: {
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from( this );
                // The inflated view is kept in a field, because onPrepareDialog fills it in and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dlg, int which ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialogInterface ) {

                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog( this );
                progressDlg.setMessage( getString( R.string.getting_track_info ) );
                progressDlg.setIndeterminate( true );
                progressDlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {

                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog throws the managed dialog away, so the next
                            // showDialog(3) creates a new one and runs onPrepareDialog, which
                            // starts a new lookup.
                            removeDialog( 3 );
                        }
                    }
                } );

                dialog = progressDlg;
                break;
            }
            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return ( dialog );
    }

    @Override
    protected void setContentView() {

        setContentView( R.layout.audio_main );
    }

    /**
     * The menu is trimmed to match the current flags: share is pinned to the action bar or
     * removed, and refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // Set up share button
        if ( shareInActionBar ) {
            MenuItem share = menu.findItem( R.id.share );
            if ( share != null ) {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( share != null ) {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    share.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }

        // Get a reference to the Refresh button
        if ( needRefreshAction ) {
            // If a refresh began before the menu existed, startProgressWhenReady is still set, and
            // the spinner starts now that the item is there.
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( startProgressWhenReady ) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return ( super.onCreateOptionsMenu( inflater, menu, false ) );
    }

    /**
     * Group ids 1 to 3 set a sound, 4 shares, 6 shows track info, and 11 to 19 are the row actions
     * from the adapter; the item id is the track index. A case whose conditions fail reaches the
     * final return true, so the event still counts as handled.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {

        final int index = item.getItemId();

        // Was this a selection from one of the playlist's context menus?
        if ( index == -1 ) {
            return ( super.onContextItemSelected( item ) );
        }

        Intent intent;

        // The group id selects the action and the item id is the track index.
        // onCreateContextMenu here adds groups 1, 2, 3, 4 and 6; AudioListAdapter adds 11-19 after them.
        switch ( item.getGroupId() ) {
            // Setting a sound needs permission to write system settings; without it, the request
            // is stored and the system settings screen is offered, and onActivityResult with code
            // 50 continues the request.
            case 1:
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        requestSetSound( 1, index );
                    }
                    else {
                        requestWriteSettings( 1, index );
                    }

                    return ( true );
                }
                break;
            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        requestSetSound( 2, index );
                    }
                    else {
                        requestWriteSettings( 2, index );
                    }

                    return ( true );
                }
                break;
            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        requestSetSound( 3, index );
                    }
                    else {
                        requestWriteSettings( 3, index );
                    }

                    return ( true );
                }
                break;
            case 4:
                // Shares the item's listening text through an ACTION_SEND chooser; with no
                // playlist or no item a toast explains why and the event falls through.
                if ( shareEnabled ) {
                    // This handles sharing
                    intent = null;

                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( index );

                        if ( audioItem != null ) {
                            String text = buildListeningText( audioItem );

                            if ( text.length() == 0 ) {
                                text = getString( R.string.listening_to, ThemeColors.getColorName( this, accentColor ) );
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, text );
                        }
                        else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( intent != null ) {
                        startActivity( intent );
                        return ( true );
                    }
                }
                break;
            // Only records the item and opens progress dialog 3; onPrepareDialog picks pendingItem
            // up and starts the lookup.
            case 6:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index );

                    if ( audioItem != null ) {
                        // The isLiveStream result is not used. onPrepareDialog(3) checks it again
                        // when the dialog opens.
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog( 3 );
                    }
                }
                return ( true );
            // Download and then play: a PLAY intent for the audio service, carrying the track
            // index, playlist id, the manager's action prefix, the title and a PendingIntent that
            // reloads the saved playlist, is wrapped in a PendingIntent. The cache service fires
            // it when the download completes, whether it is bound or reached through a DOWNLOAD
            // intent with AUTOPLAY set.
            case 11:
                // Download the item, then play it once the download completes.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // A new request code for each PendingIntent keeps them apart, so a later
                        // download with the same action does not replace the extras of an earlier
                        // one.
                        int requestId = IdGenerator.nextId();
                        String title = audioItem.title;

                        intent = new Intent( "com.syvovia.fernandes.audio.action.PLAY", null, this, AudioService.class );
                        intent.putExtra( "com.syvovia.fernandes.extra.TRACK_INDEX", index );
                        intent.putExtra( "com.syvovia.fernandes.extra.PLAYER_TYPE", 0 );

                        if ( playlist != null ) {
                            intent.putExtra( "com.syvovia.fernandes.extra.PLAYLIST_ID", playlist.id );
                        }

                        intent.putExtra( "com.syvovia.fernandes.extra.PLAYLIST_MANAGER_PREFIX",
                                         Audio552788_PlaylistManager.getActionPrefix() );

                        if ( title != null && !title.isEmpty() ) {
                            intent.putExtra( "com.syvovia.fernandes.extra.TITLE", title );
                        }

                        Intent loadIntent = Audio552788_PlaylistManager
                                .buildLoadIntent( this, "Audio552788_playlist.json" );

                        intent.putExtra( "com.syvovia.fernandes.extra.PLAYLIST_LOAD_INTENT",
                                         PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );

                        PendingIntent pendingIntent =
                                PendingIntent.getService( this, requestId, intent, 0 );

                        if ( pendingIntent != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.startDownload( audioItem.uri, false, true, pendingIntent );
                            }
                            else {
                                intent = new Intent( "com.syvovia.fernandes.AudioCache.action.DOWNLOAD", null,
                                                     getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.syvovia.fernandes.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.syvovia.fernandes.extra.AUTOPLAY", true );
                                intent.putExtra( "com.syvovia.fernandes.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( intent );
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return ( true );
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        return ( true );
                    }
                }
                break;
            // Plain download without auto-play; the bound cache service is used when available,
            // otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
            case 12:
                // Just start download normally
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download( audioItem.uri );
                            return ( true );
                        }

                        intent = new Intent( "com.syvovia.fernandes.AudioCache.action.DOWNLOAD", null,
                                             getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.syvovia.fernandes.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "com.syvovia.fernandes.extra.AUTOPLAY", false );
                        startService( intent );
                        return ( true );
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the case breaks and still
            // returns true.
            case 13:
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.uri );
                        return ( true );
                    }
                }
                break;
            case 14:
            case 15:
                playTrack( index );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return ( true );
            // Toggle and stop act only when the row is the service's current track in this same
            // playlist; for any other row nothing happens.
            case 16:
                if ( audioService != null && playlist != null ) {
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {

                        audioService.retryCount = 0;
                        audioService.setStartPlaying( false );
                        intent = new Intent( audioService.getTogglePlaybackAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return ( true );
                    }
                }
                break;
            case 17:
                if ( audioService != null && playlist != null ) {
                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {

                        audioService.retryCount = 0;
                        audioService.setStartPlaying( false );
                        intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                        return ( true );
                    }
                }
                break;
            // Restarts the row at 0: the saved progress for its uri is set to 0, and when it is
            // the current track the player also seeks to 0. The list is redrawn only if something
            // changed.
            case 18:
                if ( audioService != null && playlist != null ) {
                    boolean dataChanged = false;

                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
                        audioService.retryCount = 0;
                        audioService.setStartPlaying( false );
                        audioService.seekTo( 0 );

                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getUri( index ), 0 );
                        }

                        dataChanged = true;
                    }
                    else if ( audioCacheService != null ) {
                        audioCacheService.setProgress( playlist.getUri( index ), 0 );
                        dataChanged = true;
                    }

                    if ( dataChanged ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return ( true );
                        }
                    }
                }
                break;
            // Deletes the cached file of the row, through the bound service or through a DELETE
            // intent.
            case 19:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index );
                    if ( audioItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.delete( audioItem.uri );
                            return ( true );
                        }
                        else {
                            intent = new Intent( "com.syvovia.fernandes.AudioCache.action.DELETE", null,
                                                 getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.syvovia.fernandes.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                            return ( true );
                        }
                    }
                }
                break;
            default:
                return ( super.onContextItemSelected( item ) );
        }

        // Groups 1 to 4 and 11 to 19 whose conditions were not met end here as handled.
        return ( true );
    }

    @Override
    protected void onRestoreInstanceState( Bundle inState ) {

        super.onRestoreInstanceState( inState );
    }

    /**
     * The keys written here must match those read in onCreate, including "LastBad7Html" for
     * lastBadUri.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {

        super.onSaveInstanceState( outState );

        if ( pendingItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        outState.putString( "LastBad7Html", lastBadUri );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise any earlier value stays in the field and is not stored.
        if ( showingTrackInfo && trackInfoView != null ) {
            View trackScroll = trackInfoView.findViewById( R.id.scrollview );

            if ( trackScroll != null ) {
                trackInfoScrollY = trackScroll.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * The lookup is cancelled and the pending item dropped, so a late result does not reach a
     * finished activity; the blinker is stopped before the service reference is cleared.
     */
    @Override
    protected void onDestroy() {

        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingItem = null;
        if ( blinker != null ) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Reload the ad
        LinearLayout contentAdLayout = findViewById( R.id.contentAdLayout );
        // The ad is shown again in the same layout once the delayed ad load fires.
        AdsHelper.showContentAd( this, contentAdLayout );
    }

    @Override
    protected void onToolbarSwatchReady( int bgColor, int textColor ) {

        // -1 means no swatch color, so the controls keep their background. textColor is still
        // applied, and -1 there means the color comes from the theme.
        if ( bgColor != -1 ) {
            toolbarColor = bgColor;

            LinearLayout musicControls = findViewById( R.id.music_controls );
            if ( musicControls != null ) {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( textColor );
    }

    /**
     * On return to the screen, an expanded playlist is expanded again, and a saved one is reloaded
     * if it is older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Refresh the ad and reload or re-expand an expandable playlist.
        if ( this.playlistExpandable ) {
            AdsHelper.reset();

            PlaylistStatus playlistStatus = Audio552788_PlaylistManager.getStatus( this );

            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED ) {
                loadPlaylist( 24 * 60 * 60 * 1000L );
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return ( super.onRetainCustomNonConfigurationInstance() );
    }

    /**
     * Binds the player service with a START action and player type 0, binds the cache service,
     * registers the three local receivers, and refreshes the controls, which show a reset state
     * until the connection arrives.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // Start the service
        if ( !serviceBound && !bindingInProgress ) {
            // Set before calling bindService, so a second onStart before the callback does not
            // bind again.
            bindingInProgress = true;

            Intent intent = new Intent( "com.syvovia.fernandes.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.syvovia.fernandes.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // Bind the cache service while started; cacheBound marks the request.
        if ( !cacheBound ) {
            cacheBound = bindService( new Intent( "com.syvovia.fernandes.AudioCache.action.START", null, this, AudioCacheService.class ),
                                      cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Set up a receiver for the audio service's broadcasts.
        if ( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.syvovia.fernandes.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.syvovia.fernandes.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.syvovia.fernandes.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.syvovia.fernandes.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.syvovia.fernandes.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        // Set up a receiver to get messages indicating the results of setting a sound
        if ( setRingtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.syvovia.fernandes.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.syvovia.fernandes.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();

            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
            }
        }

        // Set up a receiver to get messages from the playlist manager.
        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Undoes what onStart set up: saves the expandable playlist unless a save is running, cancels
     * the cache task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if ( playlistExpandable ) {
            // Save the latest local playlist, if we need to.
            if ( !Audio552788_PlaylistManager.isSaving( this ) ) {
                savePlaylist();
            }
        }

        if ( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if ( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        // Unbinding also happens while the bind is still pending, because bindService has already
        // been called.
        if ( serviceBound || bindingInProgress ) {
            unbindService( playerConnection );

            serviceBound = false;
            bindingInProgress = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        // Stop listening for the PlaylistManager's broadcasts
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Drop view references; they are looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a stopped screen does not
        // start the spinner later.
        stopRefreshProgress();
    }

    /**
     * The scroll position and current track are saved on every pause, so refreshPlaylistView can
     * return to them.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettings. If permission
     * is now granted, the stored sound request is carried out; if not, it is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        switch ( requestCode ) {
            case 50: {
                // Do we have permission to write settings now? If yes, then handle the
                // pending request.
                if ( canWriteSettings() ) {
                    if ( pendingRequestType != -1 && pendingTrackIndex != -1 ) {
                        requestSetSound( pendingRequestType, pendingTrackIndex );
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * didSomething decides whether the superclass also sees the item. The shuffle choices and the
     * submenu parents leave it false, so they are also passed on.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        boolean didSomething = false;

        switch ( item.getItemId() ) {
            // Saves the list position before starting a new expansion, so the list comes back to
            // the same place once the new playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                didSomething = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent intent =
                            new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                didSomething = true;
                break;
            case R.id.shuffle_mode:
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.repeat_mode:
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    didSomething = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    didSomething = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    didSomething = true;
                }
                break;
            // This action only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                didSomething = true;
                break;
            // The share text comes from the service's now-playing text when the service is
            // prepared, plus the current item's web uri; otherwise from the playlist's current
            // item; and finally from the accent color name when both are empty.
            case R.id.share: {
                String text = "";

                if ( audioService != null && audioService.isPrepared() ) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals( getString( R.string.no_track ) ) ) {
                        text = getString( R.string.listening_to, trackTitle );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null ) {
                        if ( audioItem.hasWebUri() ) {
                            if ( text.length() > 0 ) {
                                text += ' ';
                            }

                            text += audioItem.uri;
                        }
                    }
                }
                else if ( playlist != null ) {
                    if ( playlist.getCurrentIndex() != -1 ) {
                        text = buildListeningText( playlist.getCurrentItem() );
                    }
                }

                if ( text.length() == 0 ) {
                    text = getString( R.string.listening_to, ThemeColors.getColorName( this, accentColor ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, text );
                startActivity( intent );
                didSomething = true;
                break;
            }
        }

        if ( !didSomething ) {
            if ( !super.onOptionsItemSelected( item ) ) {
                return ( false );
            }
        }

        return ( true );
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        MenuItem item;

        item = menu.findItem( R.id.shuffle_mode );

        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();

            if ( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem( id );

                if ( modeItem != null ) {
                    modeItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );

        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();

            if ( subMenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch ( mode ) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem( id );

                if ( modeItem != null ) {
                    modeItem.setChecked( true );
                }
            }
        }

        return ( super.onPrepareOptionsMenu( menu ) );
    }

    /**
     * For dialog 2, fills the stored fields into the info view, hiding the heading, divider and
     * text of every field that is empty. For dialog 3, starts the lookup for pendingItem, or
     * closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {

        super.onPrepareDialog( id, dialog );

        if ( id == 2 ) {
            if ( showingTrackInfo ) {
                if ( trackInfoView != null ) {

                    // Now update all of the title information
                    TextView title = trackInfoView.findViewById( R.id.title_text );
                    if ( title != null ) {
                        // A missing or empty title shows R.string.track_has_no_title, so the title
                        // row is never hidden.
                        title.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ?
                                               trackInfoTitle : getString( R.string.track_has_no_title ) );
                    }

                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistText = trackInfoView.findViewById( R.id.artist_text );

                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.VISIBLE );
                        }

                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE );
                        }

                        if ( artistText != null ) {
                            artistText.setText( trackInfoArtist );
                            artistText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE );
                        }

                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }

                        if ( artistText != null ) {
                            artistText.setVisibility( View.GONE );
                        }
                    }

                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumText = trackInfoView.findViewById( R.id.album_text );

                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE );
                        }

                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }

                        if ( albumText != null ) {
                            albumText.setText( trackInfoAlbum );
                            albumText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.GONE );
                        }

                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }

                        if ( albumText != null ) {
                            albumText.setVisibility( View.GONE );
                        }
                    }

                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearText = trackInfoView.findViewById( R.id.year_text );

                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE );
                        }

                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }

                        if ( yearText != null ) {
                            yearText.setText( trackInfoYear );
                            yearText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.GONE );
                        }

                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }

                        if ( yearText != null ) {
                            yearText.setVisibility( View.GONE );
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastText = trackInfoView.findViewById( R.id.shoutcast_text );

                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }

                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }

                        if ( shoutcastText != null ) {
                            shoutcastText.setText( trackInfoShoutcast );
                            shoutcastText.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.GONE );
                        }

                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }

                        if ( shoutcastText != null ) {
                            shoutcastText.setVisibility( View.GONE );
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionText = trackInfoView.findViewById( R.id.description_text );

                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }

                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }

                        if ( descriptionText != null ) {
                            descriptionText.setText( trackInfoDescription );
                            // The scroll is posted, so it runs after the dialog has been laid out;
                            // scrolling before layout would have no height to scroll in.
                            descriptionText.setVisibility( View.VISIBLE );

                            // Once the view is laid out, scroll to the position
                            // indicated by trackInfoScrollY.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null ) {
                                scrollView.post( new Runnable() {
                                    @Override
                                    public void run() {

                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.GONE );
                        }

                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }

                        if ( descriptionText != null ) {
                            descriptionText.setVisibility( View.GONE );
                        }
                    }
                }
            }
        }
        else if ( id == 3 ) {
            // Three ways to get info: a stream metadata query for live streams, file metadata from
            // an asset descriptor, or remote metadata read from the uri.
            if ( pendingItem != null ) {
                // Live streams are queried for stream metadata; other items are read
                // either from the asset file or from their uri.
                AudioItem item = pendingItem;

                // A live stream is queried again only if its uri differs from lastBadUri. A null
                // uri, or one equal to lastBadUri, gets an empty info window without a network
                // fetch.
                if ( item.type.isLiveStream() ) {

                    if ( isNewBadUri( item.uri ) ) {
                        pendingItem = item;

                        StreamInfoCallback callback = new StreamInfoCallback( this, item );
                        // The task runs on its own thread; its callback, created with this
                        // activity and the item, delivers the result to be shown.
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask( new Audio552788_StreamInfoCallback( this, item ) );
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute( new String[]{ item.uri } );
                    }
                    else {
                        // Just show an empty window
                        showTrackInfo( item, TrackMetadata.empty() );
                    }
                }
                else {
                    pendingItem = item;

                    MetadataCallback callback = new MetadataCallback( this, item );

                    if ( item.isAsset() ) {
                        FileMetadataTask fileTask = new FileMetadataTask( new Audio552788_TrackInfoCallback( this, item ) );
                        trackInfoTask = fileTask;

                        try {
                            // Asset names are relative to the playlist folder: folder "music" and
                            // uri "intro.mp3" open "music/intro.mp3"; a null or empty folder
                            // leaves the uri as it is.
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            if ( folder != null && !"".equals( folder ) ) {
                                assetName = folder + '/' + assetName;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd( assetName );
                            fileTask.execute( new AssetFileDescriptor[]{ fileDescriptor } );
                        }
                        catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if ( handler != null ) {
                                FallbackInfoRunnable runnable = new FallbackInfoRunnable( this, item );
                                handler.post( new Audio552788_FallbackInfoRunnable( this, item ) );
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask( new Audio552788_TrackInfoCallback( this, item ) );
                        trackInfoTask = metadataTask;
                        metadataTask.execute( new String[]{ item.uri } );
                    }
                }
            }
            else {
                // With nothing to look up, the progress dialog is closed through a posted
                // runnable.
                if ( handler != null ) {
                    handler.post( new Audio552788_NoPendingItemRunnable( this ) );
                }
            }
        }
    }

    /**
     * Click handler for the control bar. Stop, pause and play send intents to the service;
     * previous and next go through the service only when it holds this playlist and otherwise move
     * the local cursor; shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick( View view ) {

        if ( view == null ) {
            return;
        }

        Intent intent;

        switch ( view.getId() ) {
            case R.id.stop:
                if ( audioService != null ) {
                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            case R.id.pause:
                if ( audioService != null ) {
                    intent = new Intent( audioService.getTogglePlaybackAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            // Play always hands this playlist to the service, even when it was playing another
            // one, and starts the current index (0 when there is no playlist).
            case R.id.play:
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.syvovia.fernandes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.syvovia.fernandes.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.prev:
                if ( isPlayingThisPlaylist() ) {
                    intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else {
                    // While the service holds another playlist, previous and next only move the
                    // highlighted row here and do not touch playback.
                    if ( playlist != null ) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            case R.id.next:
                if ( isPlayingThisPlaylist() ) {
                    intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else {
                    if ( playlist != null ) {
                        playlist.moveToNext( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                String msg;

                if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString( R.string.audio_shuffle_is_on );
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString( R.string.audio_shuffle_is_off );
                }

                setShuffleMode( mode, msg );
                break;
            }
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; an unknown
            // mode returns with no change.
            case R.id.indicator_repeat: {
                String msg;

                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode ) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString( R.string.repeating_current_song );
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString( R.string.repeating_all_songs );
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        msg = getString( R.string.repeat_is_off );
                        break;
                    default:
                        return;
                }

                setRepeatMode( mode, msg );
                break;
            }
        }
    }

    /**
     * Builds the menu for a valid row; the group ids added here are the ones onContextItemSelected
     * switches on. The ringtone entry appears only on devices that report a cellular radio.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, int position ) {

        if ( playlist != null ) {
            if ( playlist.isValidIndex( position ) ) {
                final AudioItem audioItem = playlist.getItem( position );

                if ( audioItem != null ) {
                    menu.setHeaderTitle( audioItem.title );

                    menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
                }
                else {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if ( ringtoneEnabled && hasCellularRadio() ) {
                    menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
                }

                if ( notificationEnabled ) {
                    menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
                }

                if ( alarmEnabled ) {
                    menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
                }

                if ( shareEnabled ) {
                    menu.add( 4, position, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    /**
     * A row tap plays that track; negative positions are ignored.
     */
    @Override
    public void onItemClick( int position ) {

        if ( position < 0 ) {
            return;
        }

        playTrack( position );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {

        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Listens to the audio service's local broadcasts, and acts only while the service holds this
     * playlist, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            final String action = intent.getAction();

            // Ignore broadcasts while the service is not playing this playlist.
            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.syvovia.fernandes.broadcast.STATE_CHANGED".equals( action ) ) {
                String audioState = intent.getStringExtra( "com.syvovia.fernandes.extra.STATE" );
                intent.getIntExtra( "com.syvovia.fernandes.extra.PLAYER_TYPE", 0 );

                // The state extra is parsed with Enum.valueOf, which throws on a missing or
                // unknown name, so every STATE_CHANGED broadcast must carry a valid PlayerState
                // name.
                switch ( AudioService.PlayerState.valueOf( audioState ) ) {
                    case Preparing:
                        // Preparing shows the new track's text, shows the pause button, ends any
                        // blink and resets the position to 0:00.
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );
                        stopBlinking();

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );

                        if ( blinker != null ) {
                            blinker.start();
                        }

                        break;
                    // Stopped resets the position and buttons; a real track title is cleared to
                    // blank, while the "no track" text stays as it is.
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = findViewById( R.id.seekbar );
                        }

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );

                        updatePlayPauseButtons( false );
                        stopBlinking();

                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }

                        break;
                    case Playing:
                        // updatePlayerUi sets the duration and position and schedules the
                        // once-a-second progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // Notify the list so items can update their playing states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.syvovia.fernandes.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Position updates come in milliseconds and go both to the seek bar and,
                // formatted, to the time text; they are ignored while the seek bar is not cached.
                if ( seekBar != null ) {
                    int rawPos = intent.getIntExtra( "com.syvovia.fernandes.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( rawPos );
                    setCurrentTimeText( TimeFormatter.format( rawPos ) );
                }
            }
            else if ( "com.syvovia.fernandes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlaying = intent.getStringExtra( "com.syvovia.fernandes.extra.NOW_PLAYING_TEXT" );
                // An empty now-playing text becomes "no track"; a non-empty one is blanked if the
                // service is stopped and a real title is still on screen.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString( R.string.no_track );
                }
                else if ( audioService != null ) {
                    if ( audioService.getState() == AudioService.PlayerState.Stopped ) {
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle( nowPlaying );

            }
            else if ( "com.syvovia.fernandes.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra( "com.syvovia.fernandes.extra.ERROR_MESSAGE" );

                if ( errorMessage != null ) {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, keeps the stored modes, is handed to the service and shown; a playlist that could not
     * be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            final String action = intent.getAction();

            if ( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the old local one; a service without a playlist counts as current.
                boolean svcPlaylistIsCurrent = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                // Modes are read from preferences before the switch and put on the new playlist,
                // so loading never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio552788_PlaylistManager.getCurrentPlaylist();

                if ( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistView();

                    // Reset indicators
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // After a load the playlist is saved again through the manager.
                    savePlaylist();

                    // If the audio service is playing this same playlist, reset its retryCount.
                    if ( svcPlaylistIsCurrent ) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if ( audioService != null ) {
                        if ( isPlayingThisPlaylist() ) {
                            if ( audioService.getState() == AudioService.PlayerState.Paused ) {
                                if ( blinker != null ) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            }
            else if ( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                expandPlaylist();
            }
            else if ( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean svcPlaylistIsCurrent = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio552788_PlaylistManager.getCurrentPlaylist();

                if ( expanded != null ) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistView();

                    // Reset indicators
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // If the audio service is playing this same playlist, reset its retryCount.
                    if ( svcPlaylistIsCurrent ) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops on every EXPANDED broadcast, even when the manager has no
                // playlist.
                stopRefreshProgress();
            }
            else if ( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            }
            else if ( "com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // The status extra is parsed with valueOf, so it must be a PlaylistStatus name;
                // only ERROR_EXPANDING stops the refresh spinner.
                String errorDetails = intent.getStringExtra( "com.syvovia.fernandes.PlaylistManager.extra.STATUS" );
                PlaylistStatus status = null;

                if ( errorDetails != null ) {
                    status = PlaylistStatus.valueOf( errorDetails );

                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            final String action = intent.getAction();

            if ( !"com.syvovia.fernandes.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.syvovia.fernandes.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Lookup callback that holds the activity weakly, so a slow lookup does not keep a finished
     * activity in memory; once the activity is collected, the result is dropped.
     */
    private class MetadataCallback implements MetadataTask.Callback {

        WeakReference<Audio552788> wouldBeActivity;
        AudioItem audioItem;

        MetadataCallback( Audio552788 activity, AudioItem item ) {

            wouldBeActivity = new WeakReference<>( activity );

            audioItem = item;
        }

        @Override
        public void onComplete( TrackMetadata meta ) {

            Audio552788 activity = wouldBeActivity.get();

            if ( activity != null ) {
                activity.showTrackInfo( audioItem, meta );
            }
        }
    }

    /**
     * Same shape as MetadataCallback, for stream lookups.
     */
    private class StreamInfoCallback implements MetadataTask.Callback {

        WeakReference<Audio552788> wouldBeActivity;
        AudioItem audioItem;

        StreamInfoCallback( Audio552788 activity, AudioItem item ) {

            wouldBeActivity = new WeakReference<>( activity );

            audioItem = item;
        }

        @Override
        public void onComplete( TrackMetadata trackMetadata ) {

            Audio552788 activity = wouldBeActivity.get();

            if ( activity != null ) {
                activity.showTrackInfo( audioItem, trackMetadata );
            }
        }
    }

    /**
     * Base for the posted runnables: a weak reference to the activity and the item to show.
     */
    private abstract class BaseRunnable implements Runnable {

        WeakReference<Audio552788> wouldBeActivity;
        AudioItem audioItem;

        BaseRunnable( Audio552788 activity, AudioItem item ) {

            wouldBeActivity = new WeakReference<>( activity );
            audioItem = item;
        }
    }

    /**
     * Shows an empty info window for the item, used when its asset could not be opened.
     */
    private class FallbackInfoRunnable extends BaseRunnable {

        FallbackInfoRunnable( Audio552788 activity, AudioItem item ) {

            super( activity, item );
        }

        @Override
        public void run() {

            Audio552788 activity = wouldBeActivity.get();

            if ( activity != null ) {
                activity.showTrackInfo( audioItem, TrackMetadata.empty() );
            }
        }
    }

    /**
     * Closes the progress dialog; it carries no item.
     */
    private class NoPendingItemRunnable extends BaseRunnable {

        NoPendingItemRunnable( Audio552788 activity ) {

            super( activity, null );
        }

        @Override
        public void run() {

            Audio552788 activity = wouldBeActivity.get();
            if ( activity != null ) {
                activity.removeDialog( 3 );
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and with
     * the player's actual state. It returns whether any entry changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio552788 activity;

        @Override
        protected Object doInBackground( Object[] params ) {

            // Sync up current playlist with items in cache list, updating the
            // state of any items that have drifted out of sync. Then for all items
            // whose state is Queued, kick off a download.
            boolean dataChanged = false;
            Playlist playlist = activity.playlist;

            if ( playlist != null && activity.audioCacheService != null ) {
                // Both settings are read once for the whole pass; with caching off, every
                // downloaded entry is treated as missing.
                boolean cacheEnabled = NetworkChecker.isCachePlayEnabled();
                boolean downloadEnabled = NetworkChecker.isDownloadEnabled();
                boolean isCurrent = false;

                if ( activity.audioService != null ) {
                    isCurrent = playlist.isSamePlaylist( activity.audioService.getPlaylist() );

                    // When the service plays another playlist, the current item is
                    // AudioItem.emptyItem(), so no item of this list is treated as the current one.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int itemCount = playlist.size();

                    for ( int i = 0; i < itemCount; i++ ) {
                        if ( isCancelled() ) {
                            break;
                        }

                        AudioItem item = playlist.getItem( i );

                        if ( item != null ) {
                            String uri = item.uri;
                            // Each row is compared with the service's current item, so at most the
                            // rows equal to that item are synced to the player state below.
                            boolean isCurrentItem = item.isSameAs( currentItem );

                            if ( activity.audioCacheService.hasItem( uri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );

                                // An entry marked downloaded whose file name is empty or whose
                                // file is absent under the cache path is unmarked.
                                if ( cacheItem.downloaded ) {
                                    // Does the file exist?
                                    boolean keep = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            ( new File(
                                                    activity.audioCacheService.
                                                            getCachedPath(
                                                                    cacheItem.fileName ) ) ).
                                                    exists();

                                    if ( !keep ) {
                                        // Marked as cached with a file, but not actually cached.
                                        activity.audioCacheService.setDownloaded( uri, false );
                                        dataChanged = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean keep = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            ( new File(
                                                    activity.audioCacheService.
                                                            getCachedPath(
                                                                    cacheItem.fileName ) ) ).
                                                    exists();

                                    // Clean up the item state
                                    if ( keep ) {
                                        activity.audioCacheService.setDownloaded( uri, true );
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.NONE );
                                    }

                                    dataChanged = true;
                                }

                                // A QUEUED entry starts its download when downloads are enabled
                                // and the item is a downloadable non-live track; a PLAYING or
                                // STREAMING entry that is not the service's current track is set
                                // to STOPPED.
                                CacheItem.CacheState curState = cacheItem.state;

                                // If it's queued, start a download
                                if ( downloadEnabled && curState == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.download( item.uri );
                                    }
                                }
                                else if ( curState == CacheItem.CacheState.PLAYING ||
                                        ( curState == CacheItem.CacheState.STREAMING ) ) {
                                    // If it's not the current item, mark it as stopped.
                                    if ( !isCurrent || !isCurrentItem ) {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other state continue
                            // skips the row and leaves dataChanged as it was.
                            if ( isCurrent && isCurrentItem ) {
                                // Set the item according to the reported state of the audio service
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                    }
                                    else {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                    }
                                }
                                else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                }
                                else {
                                    continue;
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service. Only check the downloaded state of the items.
                    int itemCount = playlist.size();

                    for ( int i = 0; i < itemCount; i++ ) {
                        if ( isCancelled() ) {
                            break;
                        }

                        AudioItem item = playlist.getItem( i );

                        if ( item != null ) {
                            String uri = item.uri;

                            if ( activity.audioCacheService.hasItem( uri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );

                                if ( cacheItem.downloaded ) {
                                    boolean keep = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            ( new File(
                                                    activity.audioCacheService.
                                                            getCachedPath(
                                                                    cacheItem.fileName ) ) ).
                                                    exists();

                                    if ( !keep ) {
                                        // Marked as cached with a file, but not actually cached.
                                        activity.audioCacheService.setDownloaded( uri, false );
                                        dataChanged = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean keep = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            ( new File(
                                                    activity.audioCacheService.
                                                            getCachedPath(
                                                                    cacheItem.fileName ) ) ).
                                                    exists();

                                    // Clean up the item state
                                    if ( keep ) {
                                        activity.audioCacheService.setDownloaded( uri, true );
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.NONE );
                                    }

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to a Boolean, which onPostExecute casts back.
            return ( dataChanged );
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute( Object result ) {

            boolean dataChanged = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if ( !isCancelled() && dataChanged ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // Private functions and utilities
    //

    private void requestSetSound( int request, int index ) {

        // Save the requested operation in case we have to get
        // permission from the user before we can set the desired sound.
        pendingRequestType = request;
        // Stores the request and index first, because the permission dialogs and
        // onRequestPermissionsResult read them back from these fields.
        pendingTrackIndex = index;

        // Do we have permission to write to the external storage?
        // If not, then ask the user for it.
        if ( ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // After an earlier refusal, an explanation comes first. Its OK button asks again,
                // using pendingRequestType as the request code so onRequestPermissionsResult sees
                // 1, 2 or 3; the other buttons and cancel drop the request.
                showPermissionDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {

                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request it again.
                                        ActivityCompat.requestPermissions( Audio552788.this,
                                                                           new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                           pendingRequestType );
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            }
            else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions( this,
                                                   new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                   request );
            }
        }
        else {
            // With storage permission granted the request runs at once: 1 maps to a ringtone, 2 to
            // a notification sound and 3 to an alarm, and then the stored request is cleared.
            switch ( request ) {
                case 1:
                    startSetRingtoneService( index, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    startSetRingtoneService( index, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    startSetRingtoneService( index, RingtoneManager.TYPE_ALARM );
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeInMillis; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeInMillis ) {

        Intent intent = new Intent( "com.syvovia.fernandes.Audio552788.PlaylistManager.action.LOAD", null, this,
                                    Audio552788_PlaylistManager.class );
        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.FILENAME",
                         "Audio552788_playlist.json" );

        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis );
        startService( intent );
    }

    // The first step of showTrackInfo: a cancel on the progress dialog no longer finds a running
    // task, and no pending item is saved to restart the lookup.
    void clearTrackState() {

        trackInfoTask = null;
        pendingItem = null;
    }

    // The step of showTrackInfo after the fields are filled: a newly fetched info window opens at
    // the top.
    void applyTrackState() {

        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state on the calling thread, then posts the dialog work to the UI thread,
     * since callbacks may come from a background thread. There it closes the progress dialog,
     * fills the fields and opens dialog 2.
     */
    void showTrackInfo( final AudioItem audioItem, final TrackMetadata trackMetadata ) {

        // Clean up any async tasks we were running
        trackInfoTask = null;
        pendingItem = null;

        // Use a handler to defer the call to a GUI thread
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {

                    // Remove the dialog, if it is active
                    removeDialog( 3 );

                    // Save the metadata
                    String shoutcastText;

                    // Metadata counts as empty only when it is null or the very instance returned
                    // by TrackMetadata.empty(), since the test compares references.
                    if ( trackMetadata == null || trackMetadata == TrackMetadata.empty() ) {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    else {
                        String newline = System.getProperty( "line.separator" );

                        // A stream title goes under the item title after a blank line, as "title",
                        // newline, newline, "stream title".
                        if ( trackMetadata.getStreamTitle().length() > 0 ) {
                            trackInfoTitle =
                                    audioItem.title + newline + newline + trackMetadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero streamStatus shows as online; the text then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        int statusStringId = trackMetadata.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText =
                                getString( statusStringId ) + newline + getString(
                                        R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners,
                                        trackMetadata.uniqueListeners ) + newline + getString(
                                        R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners ) + newline + getString(
                                        R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners ) + newline + getString(
                                        R.string.metadata_bitrate,
                                        trackMetadata.bitrate );
                    }

                    trackInfoShoutcast = shoutcastText;

                    // Clear the other fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Use the description saved with the item.
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( 2 );

                    isNewBadUri( audioItem.uri );
                }
            } );
        }
    }

    /**
     * Puts the mode on the local playlist and the service's playlist, redraws the indicator,
     * stores the mode as "PLAYLIST_MODE" and shows the message if one is given. Turning shuffle on
     * reshuffles the local list every time.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String userMessage ) {

        // Set the new shuffle mode for the local playlist and the one in the audio service.
        if ( playlist != null ) {
            playlist.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if ( svcPlaylist != null ) {
            svcPlaylist.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // Don't shuffle the service's playlist if it's the same one
                // we have displayed.

                if ( playlist == null || !svcPlaylist.hasSameOrder( playlist ) ) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator( mode );

        // Save the new mode
        SharedPreferences prefs = getActivityPreferences();

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( userMessage != null && userMessage.length() > 0 ) {
            showToast( userMessage );
        }
    }

    /**
     * Reuses one Toast, so a fast series of mode changes replaces the text of one toast instead of
     * queuing several.
     */
    private void showToast( String message ) {

        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    // True if the given uri differs from the last bad uri.
    private boolean isNewBadUri( String uri ) {

        // True for any non-null value that differs from lastBadUri.
        return uri != null && !uri.equals( lastBadUri );
    }

    /**
     * With -1 the active color comes from the toolbar theme; if that attribute does not resolve,
     * activeColor keeps its earlier value. The inactive color is always derived from the active
     * one through the same theme when it resolves, and equals the active color otherwise.
     */
    private void applyThemeColors( int themeColor ) {

        ImageView iv;

        if ( themeColor == -1 ) {
            int themeResId = ThemeHelper.resolveResourceId( this, R.attr.toolbar_theme );

            if ( themeResId != 0 ) {
                themeColor = ThemeHelper.getActiveColor( ThemeHelper.obtainTheme( this, themeResId ) );
                this.activeColor = themeColor;
            }
        }
        else {
            this.activeColor = themeColor;
        }

        inactiveColor = this.activeColor;

        int themeResId = ThemeHelper.resolveResourceId( this, R.attr.toolbar_theme );
        if ( themeResId != 0 ) {
            inactiveColor = ThemeHelper.getInactiveColor( ThemeHelper.obtainTheme( this, themeResId ), this.activeColor );
        }


        iv = findViewById( R.id.play );
        if ( iv != null ) {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = findViewById( R.id.pause );
        if ( iv != null ) {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView tv = findViewById( R.id.track_title );
        if ( tv != null ) {
            tv.setTextColor( activeColor );
        }

        tv = findViewById( R.id.time_current );
        if ( tv != null ) {
            tv.setTextColor( activeColor );
        }

        iv = findViewById( R.id.prev );
        if ( iv != null ) {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = findViewById( R.id.next );
        if ( iv != null ) {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = findViewById( R.id.indicator_shuffle );
        if ( iv != null ) {
            iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        iv = findViewById( R.id.indicator_repeat );
        if ( iv != null ) {
            iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        tv = findViewById( R.id.time_total );
        if ( tv != null ) {
            tv.setTextColor( activeColor );
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), and, with a playlist, its
     * state name as "playerState" and its current index as "currentTrack", in the activity's
     * private preferences.
     */
    private void savePlaylistPosition() {

        if ( layoutManager != null ) {
            // Get the list position from the recycler view.
            int listIndex = 0;

            if ( layoutManager != null ) {
                // NO_POSITION means no row is fully visible, which is stored as 0. The value is read
                // back in refreshPlaylistView under the same "listIndex" key.
                listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                if ( listIndex == RecyclerView.NO_POSITION ) {
                    listIndex = 0;
                }
            }

            // Save to shared preferences
            final String PLAYER_STATE = "playerState";
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );

            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();

                if ( editor != null ) {
                    editor.putInt( "listIndex", listIndex );

                    if ( playlist != null ) {
                        editor.putString( PLAYER_STATE, playlist.state.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named preference file, apart from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getActivityPreferences() {

        return ( getSharedPreferences( "com.syvovia.fernandes.AudioActivity", MODE_PRIVATE ) );
    }

    /**
     * Brings the control bar up to date with the service. While the service is not on this
     * playlist everything is reset and disabled; otherwise the seek range, title, position and
     * total time come from the prepared service.
     */
    private void updatePlayerUi() {

        seekBar = findViewById( R.id.seekbar );

        if ( seekBar != null ) {
            if ( audioService == null || !isPlayingThisPlaylist() ) {
                // Just reset the progress bar and disable it until the user
                // actually does something.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();

                // Notify the list so items can update their playing states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled( true );

            if ( audioService.isPrepared() ) {
                seekBar.setMax( audioService.getDuration() );

                // The service's text replaces the title only when no title is cached or the screen
                // shows "no track", so an error message already on screen is kept.
                if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                // What part of the track are we playing right now?
                int currentPosition = audioService.getCurrentPosition();
                String positionText;

                // -1 means the service has no position; both texts then show 0:00.
                if ( currentPosition != -1 ) {
                    seekBar.setProgress( currentPosition );
                    positionText = formatTrackTime( currentPosition );
                }
                else {
                    seekBar.setProgress( 0 );
                    positionText = "0:00";
                }

                setCurrentTimeText( positionText );

                // What's the total run time of the track?
                int duration = audioService.getDuration();

                if ( duration != -1 ) {
                    setTotalTimeText( formatTrackTime( duration ) );
                }
                else {
                    setTotalTimeText( "0:00" );
                }

                if ( audioService.isPlaying() ) {
                    // Starts the one-second polling loop; progressUpdater keeps posting itself
                    // while playback continues.
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
            else {
                // Reset the seekbar.
                seekBar.setProgress( 0 );
            }

            // The listener is set again on each call; it reads audioService at event time, not the
            // value from when it was set.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {

                    // Only changes made by the user seek, and only within this playlist; the time
                    // text follows the thumb even when no seek is sent.
                    if ( fromUser && audioService != null ) {
                        // Ignore seeking attempts for other playlists
                        if ( isPlayingThisPlaylist() ) {
                            audioService.seekTo( progress );
                        }

                        String timeText = formatTrackTime( progress );
                        setCurrentTimeText( timeText );
                    }
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {

                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar ) {

                }
            } );

            // Set the play/pause buttons based on the playing state
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    private String formatTrackTime( int milliseconds ) {

        return ( TimeFormatter.format( milliseconds ) );
    }

    /**
     * Stores the text as statusText even when the view cannot be found, so later checks compare
     * against what should be on screen.
     */
    private void setTrackTitle( String statusText ) {

        this.statusText = statusText;

        if ( trackTitleView == null ) {
            trackTitleView = findViewById( R.id.track_title );
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText( statusText );
        }
    }

    private void setCurrentTimeText( String currentTimeText ) {

        if ( currentTimeView == null ) {
            currentTimeView = findViewById( R.id.time_current );
        }

        if ( currentTimeView != null ) {
            currentTimeView.setText( currentTimeText );
        }
    }

    private void setTotalTimeText( String totalTimeText ) {

        if ( totalTimeView == null ) {
            totalTimeView = findViewById( R.id.time_total );
        }

        if ( totalTimeView != null ) {
            totalTimeView.setText( totalTimeText );
        }
    }

    /**
     * Creates the adapter the first time, otherwise points it at the current playlist, scrolls to
     * the saved "listIndex" row, and then carries out any auto-play request.
     */
    private void refreshPlaylistView() {

        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio552788 ) );
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }

        // Position the list on the entry it showed last time.
        final String LIST_INDEX = "listIndex";
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );

        if ( prefs != null ) {
            int listIndex = prefs.getInt( LIST_INDEX, 0 );

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Play the requested track (or the first one) if the activity was started for that.
        if ( playlist != null && audioService != null ) {
            // Auto-play starts only if the service is stopped, or paused on another playlist; a
            // service paused on this playlist keeps its place. The index is dropped either way.
            if ( autoPlayTrack >= 0 ) {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else if ( playFirstOnLoad ) {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrack( 0 );
                }
            }
            else {
                // Without any auto-play request the method ends here, before playFirstOnLoad is
                // cleared.
                return;
            }

            playFirstOnLoad = false;
        }
    }

    /**
     * Makes trackNum current, hands the playlist to the service and sends PLAY with that index.
     * The item is taken from the adapter, so with no adapter or an index it does not know, nothing
     * plays.
     */
    private void playTrack( int trackNum ) {

        if ( playlist != null ) {
            playlist.setCurrentIndex( trackNum );
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem( trackNum ) : null;

        if ( audioItem != null ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                // retryCount is reset and setStartPlaying(false) called before the PLAY action,
                // so the service plays trackNum from the intent extra.
                audioService.retryCount = 0;
                audioService.setStartPlaying( false );
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.syvovia.fernandes.extra.TRACK_INDEX", trackNum );
                startService( intent );

                // Reset the track title view, because the track may have changed.
                trackTitleView = null;

                // Without a binding, the PLAY intent is also used to bind, so the connection
                // callback refreshes the controls; with a binding the controls are refreshed now.
                if ( !serviceBound ) {
                    bindingInProgress = true;
                    bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Puts the mode on the service and the local playlist, redraws the indicator and stores the
     * mode as "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String userMessage ) {

        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        // Save the new mode
        SharedPreferences prefs = getActivityPreferences();

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( userMessage != null && userMessage.length() > 0 ) {
            showToast( userMessage );
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active tint.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {

        ImageView iv = findViewById( R.id.indicator_repeat );

        if ( iv != null ) {
            switch ( repeatMode ) {
                case OFF:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( ThemeHelper
                                               .resolveColor( this, R.attr.colorPrimary ) );
                    iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to active and keeps the current icon; the other modes set the
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {

        ImageButton ib = findViewById( R.id.indicator_shuffle );

        if ( ib != null ) {
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    ib.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Gives the manager an empty playlist carrying this screen's id and current modes, then asks
     * it to fill that playlist from the resource arrays and save the result to the playlist file.
     * The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent( "com.syvovia.fernandes.Audio552788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552788_PlaylistManager.class );

        Playlist.Builder builder = new Playlist.Builder( this );

        builder.id = "Audio552788" + '/' + "playlist_995450_806347_552788";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.ownerClass = getClass().getName();
        Audio552788_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552788_track_files );
        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552788_track_titles );
        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552788_track_descriptions );
        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552788_track_types );
        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.FILENAME", "Audio552788_playlist.json" );
        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        startRefreshProgress();
    }

    /**
     * A true argument is kept only while the service is on this playlist; exactly one of the play
     * and pause buttons is visible afterwards.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {

        // Only show the playing state if we're playing the current list
        if ( isPlaying ) {
            isPlaying = isPlayingThisPlaylist();
        }

        if ( playButton == null ) {
            playButton = findViewById( R.id.play );
        }

        if ( playButton != null ) {
            if ( isPlaying ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {
            pauseButton = findViewById( R.id.pause );
        }

        if ( pauseButton != null ) {
            if ( isPlaying ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int type ) {

        int resId;
        String soundName;

        switch ( type ) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw ( new IllegalArgumentException( "Invalid type: " + type ) );
        }

        soundName = getString( resId );
        return ( soundName );
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist and a valid
     * item, that it is not a live stream, and that a ringtone is not asked for on a device without
     * a cellular radio. Only then does SetRingtoneService get the item, folder and sound type;
     * each failure shows a toast.
     */
    private void startSetRingtoneService( int trackIndex, int soundType ) {

        Intent intent;

        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex( trackIndex ) ?
                        playlist.getItem( trackIndex ) : null;

                if ( item != null ) {
                    String soundName = "";

                    // Live streams can't be used as sounds.
                    if ( item.type.isLiveStream() ) {
                        soundName = getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) );
                        Toast.makeText( this, soundName, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    else if ( !hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // Call a service to do this setting asynchronously
                    intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.syvovia.fernandes.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.syvovia.fernandes.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.syvovia.fernandes.SetRingtoneService.RINGTONE_TYPE",
                                     soundType );
                    startService( intent );
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                                             getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Request codes 1 to 3 are the sound kinds passed to requestPermissions; a grant starts the
     * stored request. An empty result array means the prompt was cancelled, and the stored request
     * is dropped after every result.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {

        switch ( requestCode ) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2:
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( grantResults.length > 0
                        && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM );
                }

                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults );
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the request and offers the system write-settings screen; only the OK button opens it,
     * with request code 50, and every other exit drops the request.
     */
    private void requestWriteSettings( int request, int index ) {

        // Save the requested operation; it is handled in onActivityResult()
        // after the user returns from the settings screen.
        pendingRequestType = request;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Send the user to the settings activity
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The package uri takes the user to this app's own entry in that
                                // settings screen.
                                intent.setData( Uri.parse( "package:com.syvovia.fernandes" ) );
                                startActivityForResult( intent, 50 );

                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * True whenever the service holds a playlist matching ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * The manager saves whatever playlist it holds as current, so it is set just before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {

        Intent intent = new Intent( "com.syvovia.fernandes.Audio552788.PlaylistManager.action.SAVE", null,
                                    this, Audio552788_PlaylistManager.class );
        intent.putExtra( "com.syvovia.fernandes.PlaylistManager.extra.FILENAME",
                         "Audio552788_playlist.json" );

        Audio552788_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Before Android M there is no runtime write-settings permission, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite( this );
        }

        return ( canWrite );
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener buttonListener,
                                       DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, buttonListener )
                .setNegativeButton( android.R.string.cancel, buttonListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * A device counts as cellular unless telephony reports PHONE_TYPE_NONE; without a
     * TelephonyManager it is assumed to have a radio.
     */
    private boolean hasCellularRadio() {

        boolean hasCellular = true;

        TelephonyManager tm = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );

        if ( tm != null ) {
            int phoneType = tm.getPhoneType();

            if ( phoneType == TelephonyManager.PHONE_TYPE_NONE ) {
                hasCellular = false;
            }
        }

        return ( hasCellular );
    }

    /**
     * Shows the spinner now if the refresh item exists; otherwise it sets startProgressWhenReady
     * so onCreateOptionsMenu shows it later.
     */
    private void startRefreshProgress() {

        boolean setToStart = true;

        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView( refreshMenuItem );
            setToStart = false;
        }

        startProgressWhenReady = setToStart;
    }

    private void stopRefreshProgress() {

        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }

        startProgressWhenReady = false;
    }

    // Hands the newly loaded playlist to the audio service. If the service was playing a matching
    // playlist, the new one takes over its current track and player state.
    private void syncServicePlaylist( Playlist newPlaylist ) {

        // The callers have already put the new list in playlist, so this compares the service's
        // list with the new one. A list that differs and is not the same playlist leaves the
        // service unchanged. Otherwise the current track is carried over by index, or, if that
        // index no longer matches the service's item, by looking the item up first and then its
        // uri, e.g. a track moved from 3 to 5 gives 5.
        if ( audioService != null && newPlaylist != null ) {
            Playlist serviceList = audioService.getPlaylist();

            if ( serviceList != null ) {
                Playlist.canMergeStatic();

                if ( !serviceList.isEqual( playlist ) ) {
                    if ( !serviceList.isSamePlaylist( newPlaylist ) ) {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    if ( index == -1 || !AudioItem.areSame( serviceList.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem current = audioService.getCurrentItem();

                        if ( current != null ) {
                            index = newPlaylist.indexOf( current );

                            if ( index == -1 ) {
                                index = newPlaylist.indexOf( current.uri );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is not found (-1) or is out of range leaves the new list's own
                    // current index.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }

                // The new list takes the player's state before the service gets it.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; the stored string must be a ShuffleMode
     * name, since valueOf throws otherwise. The fallbacks run only when no preferences are
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();

        if ( prefs != null ) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name() );
            mode = Playlist.ShuffleMode.valueOf( modeName );
        }

        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return ( mode );
    }

    /**
     * Same scheme as getShuffleMode with the "REPEAT_MODE" key and OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();

        if ( prefs != null ) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name() );
            mode = Playlist.RepeatMode.valueOf( modeName );
        }

        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return ( mode );
    }

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker( new Runnable() {
        @Override
        public void run() {

            // Each run flips the time between visible and invisible, so it blinks while the
            // blinker runs; nothing happens until the time view has been cached.
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Stops the blink and leaves the time visible; with no cached time view it does nothing, and
     * the blinker keeps running.
     */
    private void stopBlinking() {

        if ( blinker != null ) {
            if ( currentTimeView != null ) {
                blinker.stop();
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Polls the service every second while it plays; once playback stops, it does not post itself
     * again, so the loop ends by itself. It is posted on the seek bar, so it runs on the UI
     * thread.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int rawPos = audioService.getCurrentPosition();
                    // A position of -1 means none is known, and the time text shows 0:00.
                    if ( rawPos != -1 ) {
                        seekBar.setProgress( rawPos );
                        setCurrentTimeText( TimeFormatter.format( rawPos ) );
                    }
                    else {
                        seekBar.setProgress( rawPos );
                        setCurrentTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };
}
