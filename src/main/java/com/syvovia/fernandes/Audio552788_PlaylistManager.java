/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting
 * progress as a status saved in private SharedPreferences and results as local broadcasts. LOAD
 * reads a header, checks its age, then reads the playlist, stores it in the static currentPlaylist
 * and tells AudioService. EXPAND builds a new playlist from four string-array resources plus the
 * current playlist's metadata, and can then save it. SAVE writes currentPlaylist. Cancel requests
 * arrive through onStartCommand, which sets a volatile flag and cancels the loader or expander;
 * onHandleIntent checks these after each long step.
 */
package com.syvovia.fernandes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552788_PlaylistManager extends IntentService
{

    public Audio552788_PlaylistManager()
    {
        super("Audio552788_PlaylistManager");
        // The starting status lives only in this field; nothing goes into preferences until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age is passed as 0L, which turns off the staleness check in loadPlaylist. A LOAD
     * intent without this extra would default to one day instead.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.syvovia.fernandes.Audio552788.PlaylistManager.action.LOAD", null, context, Audio552788_PlaylistManager.class);
        intent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null without changing the status if the header read reports cancel or failure.
     * Example: with maxAgeMillis 86400000 and a header written two days ago, millis is 172800000,
     * so the result is STALE and null. A header stamped in the future gives a negative millis and
     * is also stale. FileNotFoundException is caught before IOException because it is a subclass.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return result;
        }
        try
        {
            // The age is measured from the moment before the header is read.
            long now = System.currentTimeMillis();
            loader.readHeader(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                return result;
            }
            long millis = now - loader.headerTimestampMillis;
            // A non-positive max age disables the staleness check
            if (maxAgeMillis > 0L && (millis < 0L || millis > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent checks for cancel or
            // updates currentPlaylist.
            AudioService.onPlaylistLoaded(result);
            return result;
        }
        catch (FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads only the preferences file, so any component can query progress without this service
     * running. valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.syvovia.fernandes.Audio552788.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        // The playlist is static, so it is shared by every instance of the service in the process.
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return "com.syvovia.fernandes.Audio552788.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast.
     * Otherwise the new loader replaces the field, so cancel and onDestroy act on this write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus called elsewhere sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences appPreferences = getSharedPreferences("com.syvovia.fernandes.Audio552788.PlaylistManager", MODE_PRIVATE);
        if (appPreferences != null)
        {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reads the current field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Only EXPANDING counts here. The two checks below also treat EXPANDING as both loading
        // and saving.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An active read or write is cancelled unless the status is SAVING, which lets a save run
        // to the end.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.syvovia.fernandes.Audio552788.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is set before the filename is checked, so a rejected request goes from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is one day.
            long maxAgeMillis = intent.getLongExtra("com.syvovia.fernandes.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancel takes priority over the result. A cancel that arrives after a successful read
            // replaces FRESH with CANCELLED_LOADING, although AudioService already has the
            // playlist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist == null)
                    return;
                Intent msgIntent = new Intent();
                msgIntent.setAction("com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_LOADED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast goes out, so receivers calling
                // getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
                msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(msgIntent);
                return;
            } else
            {
                Intent msgIntent = new Intent();
                msgIntent.setAction("com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart by this extra. If
                // the header read was cancelled or failed, the status is still LOADING.
                msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.STATUS", status.name());
                msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(msgIntent);
                return;
            }
        }
        if ("com.syvovia.fernandes.Audio552788.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist.
            // Without one it ends in ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept here so error broadcasts after this point can name the source
            // playlist.
            String errPlaylistId = playlist.id;
            int filesResId = intent.getIntExtra("com.syvovia.fernandes.PlaylistManager.extra.FILES_RES_ID", 0);
            int namesResId = intent.getIntExtra("com.syvovia.fernandes.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.syvovia.fernandes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.syvovia.fernandes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME");
            boolean save = false;
            // A null filename passes this test. savePlaylist then turns it into ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.syvovia.fernandes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                save = true;
            Playlist expandedPlaylist = null;
            Resources resources = null;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null && (resources = getResources()) != null)
            {
                // Stored in the field so a cancel or onDestroy on the main thread can stop the
                // build.
                expander = new Playlist.Builder(this, playlist.id, playlist.name);
                if (expander != null)
                {
                    String[] files = resources.getStringArray(filesResId);
                    String[] names = resources.getStringArray(namesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.Builder builder = expander;
                    builder.description = playlist.description;
                    builder.imageUrl = playlist.imageUrl;
                    builder.author = playlist.author;
                    builder.category = playlist.category;
                    // The four arrays are passed to addTracks together. Metadata other than id and
                    // name is copied from the source playlist first.
                    expandedPlaylist = builder.addTracks(files, names, descriptions, trackTypes).build();
                }
            }
            // Checked after building, because a cancel during addTracks or build can still return
            // a playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, errPlaylistId);
                return;
            }
            if (expandedPlaylist != null)
            {
                // EXPANDED is stored before any save. When save is set, the status moves on to
                // SAVING and then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist; currentPlaylist switches to it only below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.syvovia.fernandes.Audio552788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                if (save)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, errPlaylistId);
            }
        } else
        {
            // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
            if ("com.syvovia.fernandes.Audio552788.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // The CANCEL work already happened in onStartCommand; this queued copy has nothing
            // left to do.
            if ("com.syvovia.fernandes.Audio552788.PlaylistManager.action.CANCEL".equals(action))
                return;
        }
    }

    // Cancel requests are handled here right away instead of waiting in the work queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.syvovia.fernandes.Audio552788.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is set before stopSelf so the worker sees it at its next check, even
                // between steps.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The in-memory copy of the status that setStatus mirrors into preferences. broadcastError and
     * NOT_LOADED read it from here.
     */
    private volatile PlaylistStatus status;
    private static Playlist currentPlaylist = null;

}
