/*
 * Plays one playlist item at a time through a MediaPlayer and reports every change through local
 * broadcasts. Commands arrive as intents in onStartCommand, which either plays an index at once
 * or, for a playlist the service lacks, records it as pending and fires the request's load intent;
 * pickUp later takes the loaded copy onto the handler's thread. playCurrent always releases the
 * old player, opens the item's source and prepares asynchronously. onPrepared then starts it,
 * onCompletion asks the playlist for the next track, and onError reopens streams before stopping.
 * setState keeps the service's and the playlist's state equal and broadcasts each change.
 */
package com.syvovia.fernandes;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the current item of the playlist it is given with a
 * MediaPlayer: an asset under the playlist folder, a file already in the download cache, or a
 * remote or live URL. The screens send it the actions named by its getters and follow it through
 * local broadcasts; at the end of a track it advances by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state before the
     * first track, and setState sends the name of each state in STATE_CHANGED.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * A stream that fails is prepared again up to this many times before an ERROR is sent.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, so the playlist managers' static calls can reach it; set in onCreate
     * and cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Times the current stream has been prepared again after an error; the screens reset it to 0
     * with every command and every playlist they hand over.
     */
    public int retryCount;

    /**
     * Created in onCreate, so it runs its messages on the thread that creates the service; pickUp
     * posts to it so that playlists coming from worker threads are only swapped on that thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new MediaPlayer for each track, and null after releasePlayer; the state is Playing or
     * Paused only while one exists, which the pause and start calls in onStartCommand and play
     * depend on.
     */
    private MediaPlayer player;
    /**
     * Starts Stopped; only setState changes it, which also copies it to the playlist and
     * broadcasts it.
     */
    private PlayerState state = PlayerState.Stopped;
    private boolean prepared;
    private boolean streaming;
    /**
     * Kept from the last PLAY request's PLAYER_TYPE extra, unchanged when the extra is absent, and
     * sent with every STATE_CHANGED.
     */
    private int playerType;
    /**
     * May be replaced by setPlaylist or pickUp while a track plays; currentItem, not this
     * playlist's index, names what the player holds.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Title of the current item, or its uri when the title is empty; sent in
     * NOW_PLAYING_TEXT_CHANGED and formatted into the ERROR message.
     */
    private String nowPlayingText = "";

    /**
     * Set by a PLAY request for a playlist the service does not hold (the cache's autoplay after a
     * download): pendingTrackIndex starts once a playlist with pendingPlaylistId reaches the
     * service through onPlaylistLoaded or onPlaylistExpanded. The screens clear it before their
     * own commands.
     */
    private boolean startPlaying;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published last, after handler and broadcastManager exist, because pickUp reads the
        // handler through it from worker threads.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch below and only returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // TRACK_INDEX defaults to 0, so a PLAY without it starts the first track.
            playerType = intent.getIntExtra("com.syvovia.fernandes.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.syvovia.fernandes.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.syvovia.fernandes.extra.PLAYLIST_ID");
            // A PLAY without PLAYLIST_ID, or for the playlist already held, plays at once; any
            // other id has to wait for that playlist.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Have the playlist loaded; the track starts when it arrives.
                startPlaying = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.syvovia.fernandes.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // A cancelled load intent is ignored, leaving startPlaying set until a
                        // command clears it or a matching playlist arrives.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ignored) { }
                }
            } else {
                // play does nothing without a playlist and falls back to the first track for an
                // index the playlist lacks.
                play(index);
            }
        } else if (getTogglePlaybackAction().equals(action)) {
            // Pauses or resumes the same player; from Stopped it replays the playlist's current
            // index, where -1 becomes 0 in play, and while Preparing it does nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            } else if ((state == PlayerState.Stopped) && (playlist != null)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // MANUAL skips ahead even in ONE_TRACK mode; when moveToNext returns false, at the
            // last track with repeat not ALL_TRACKS, the current track keeps playing.
            if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            // Going back from the first track without ALL_TRACKS returns false, and the current
            // track keeps playing.
            if ((playlist != null) && playlist.moveToPrevious()) {
                playCurrent();
            }
        }
        // The system does not recreate the service after killing it unless commands are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player before the static playlist callbacks stop finding this service.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * The action strings are fixed, so the intents callers build and the comparisons in
     * onStartCommand use the same values.
     */
    public String getPlayAction() {
        return "com.syvovia.fernandes.audio.action.PLAY";
    }

    public String getTogglePlaybackAction() {
        return "com.syvovia.fernandes.audio.action.TOGGLE_PLAYBACK";
    }

    public String getStopAction() {
        return "com.syvovia.fernandes.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.syvovia.fernandes.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.syvovia.fernandes.audio.action.PREVIOUS";
    }

    /**
     * Called on a playlist manager's worker thread with the playlist it has just loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        pickUp(playlist);
    }

    /**
     * Called on a playlist manager's worker thread with the playlist it has just expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        pickUp(playlist);
    }

    /**
     * The copy is taken up on the service's own thread: it starts the pending track when it is
     * the playlist a PLAY request waits for and holds that track, and otherwise replaces the
     * service's playlist when it is the same one and holds the playing item, which stays current.
     * A copy that lacks the track is passed over.
     */
    private static void pickUp(final Playlist copy) {
        // instance is read once into a local, so the runnable works on the service that was
        // running at the call even if onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if ((service == null) || (copy == null)) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Example: a PLAY waits for playlist "b" at index 4 while "a" is held; a copy of
                // "b" with 3 tracks fails isValidIndex(4) and is not the same playlist as "a", so
                // it is dropped and startPlaying stays set.
                if (service.startPlaying && service.pendingPlaylistId.equals(copy.id) && copy.isValidIndex(service.pendingTrackIndex)) {
                    service.startPlaying = false;
                    service.playlist = copy;
                    service.play(service.pendingTrackIndex);
                } else if (copy.isSamePlaylist(service.playlist)
                        && ((service.currentItem == null) || copy.isValidIndex(copy.indexOf(service.currentItem)))) {
                    if (service.currentItem != null) {
                        // The copy's index moves to where the playing item now sits, so next and
                        // previous continue from that track.
                        copy.setCurrentIndex(copy.indexOf(service.currentItem));
                    }
                    // The copy takes the current state at once, as no setState may follow until
                    // the player changes.
                    copy.state = service.state;
                    service.playlist = copy;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player; the playing track goes on, and
     * currentItem still names it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Leaves pendingPlaylistId and pendingTrackIndex as they are.
     */
    public void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
    }

    /**
     * The item last handed to the player, which stays after a stop; null before the first play.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * True from the end of preparing until the track is stopped or replaced.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the current item comes from its URL rather than from an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Milliseconds; -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds; -1 while no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * A prepared track moves to position and POSITION_CHANGED reports it; otherwise nothing
     * happens.
     */
    public void seekTo(int position) {
        if (prepared) {
            // The broadcast goes out at once with the requested position, without waiting for the
            // player to finish seeking.
            player.seekTo(position);
            Intent intent = newBroadcast("com.syvovia.fernandes.broadcast.POSITION_CHANGED");
            intent.putExtra("com.syvovia.fernandes.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Without a playlist the defaults are SEQUENTIAL and OFF, as in the screens' preferences.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Without a playlist the mode is dropped, and getRepeatMode goes on reporting OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Plays the track at index, or the first track when index is not one of the playlist. The
     * paused track resumes where it was paused, so the play button continues it.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Example: paused on item 2, a PLAY for index 2 resumes the same player at its paused
        // position, while a PLAY for index 3 opens a new player; the held item is compared with
        // the playlist's item at index.
        if ((state == PlayerState.Paused) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        }
        else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /**
     * Opens the playlist's current item in a new player and prepares it; onPrepared starts it.
     * An asset is opened under the playlist folder ("tracks" and "a.mp3" give "tracks/a.mp3"),
     * and a track with a file in the download cache plays that file.
     */
    private void playCurrent() {
        // Releasing first also clears prepared and streaming, so the getters report no track until
        // the new one is prepared.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // Set before the source is opened, so the ERROR for a source that fails to open names this
        // item.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String assetPath = item.uri;
                // A null or empty folder opens the uri at the root of the assets.
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    assetPath = playlist.folder + "/" + assetPath;
                }
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned, so it
                // is closed here.
                fd.close();
            } else {
                String cachedPath = getCachedPath(item);
                // streaming is set only on this branch; assets keep the false left by
                // releasePlayer, so onError never reopens them.
                streaming = (cachedPath == null);
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
        } catch (IOException e) {
            // A source that cannot be opened stops at once with ERROR and no retries, even for a
            // URL.
            stop();
            sendError();
            return;
        }
        // TRACK_CHANGED and the new text go out before Preparing, so a screen shows the next track
        // while it buffers.
        broadcastManager.sendBroadcast(newBroadcast("com.syvovia.fernandes.broadcast.TRACK_CHANGED"));
        Intent intent = newBroadcast("com.syvovia.fernandes.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.syvovia.fernandes.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
        setState(PlayerState.Preparing);
        // prepareAsync returns at once; onPrepared or onError follows later through the player's
        // callbacks.
        player.prepareAsync();
    }

    /**
     * The path of the item's downloaded file in the cache the screens select, or null when it has
     * none on disk.
     */
    static String getCachedPath(AudioItem item) {
        // With no cache map every item that is not an asset streams from its URL.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache != null) && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            // The map can hold an entry whose file is gone; only a file on disk is returned, and
            // otherwise the URL is streamed.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start and setState, so a screen reacting to Playing already gets a real
        // position and duration.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * The playlist decides the next track by its repeat and shuffle modes; at the end of the
     * playlist, or when a screen has taken the playlist away, the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // In ONE_TRACK mode moveToNext keeps the index, so playCurrent reopens the same item in a
        // new player instead of seeking back.
        if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    /**
     * A failing stream is prepared again while retryCount allows; any other failure stops
     * playback with an ERROR.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: a stream that keeps failing is reopened after the first, second and third
        // errors, with retryCount going from 1 to 3, and stops with ERROR on the fourth.
        if (streaming && (retryCount < MAX_RETRIES)) {
            retryCount++;
            playCurrent();
        } else {
            stop();
            sendError();
        }
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    /**
     * Also ends the started state, so the service goes once no screen is bound.
     */
    private void stop() {
        // Releasing before the state change means a screen reacting to Stopped already sees
        // isPrepared false and positions of -1.
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so neither flag outlasts the player it described.
        prepared = false;
        streaming = false;
    }

    /**
     * The playlist carries the state too, so the list can mark its current track.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast("com.syvovia.fernandes.broadcast.STATE_CHANGED");
        intent.putExtra("com.syvovia.fernandes.extra.STATE", newState.name());
        intent.putExtra("com.syvovia.fernandes.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError() {
        Intent intent = newBroadcast("com.syvovia.fernandes.broadcast.ERROR");
        // The string resource formats the now-playing text into the message.
        intent.putExtra("com.syvovia.fernandes.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The screens' filters list CATEGORY_DEFAULT, so every broadcast carries it.
     */
    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
