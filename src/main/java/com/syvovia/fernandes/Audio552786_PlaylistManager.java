/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step records a status both in a field and in private shared preferences under "STATUS", so
 * the static helpers can report progress to other components. Outcomes go out as local broadcasts
 * whose actions start with getActionPrefix(). The static currentPlaylist is shared: a load sets
 * it, an expand builds on it and replaces it, and a save writes it. A cancel intent is acted on in
 * onStartCommand on the main thread, so the cancel flag and the loader and expander fields are
 * volatile for the worker thread to see.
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

public class Audio552786_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy and broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so a cancel or onDestroy reaches whichever read or write is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and stays reachable through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist = null;

	public Audio552786_PlaylistManager() {
		super("Audio552786_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.syvovia.fernandes.Audio552786.PlaylistManager.";
	}

	/**
	 * A max age of 0 means the file is loaded whatever its age, since loadPlaylist treats any
	 * value at or below 0 as no limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio552786_PlaylistManager.class);
		intent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf needs the stored string to
	 * match a constant name exactly.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.syvovia.fernandes.Audio552786.PlaylistManager", MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so that other components can query it
		SharedPreferences prefs = getSharedPreferences("com.syvovia.fernandes.Audio552786.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcasts that follow it.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs at once, while onHandleIntent would
		// queue it behind the running job. cancelRequested is never reset, so later load or expand
		// work in this instance is reported as cancelled.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			this.stopSelf();
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; createLoadIntent always sets it to 0.
				long maxAgeMillis = intent.getLongExtra("com.syvovia.fernandes.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals makes the result count as cancelled, even if
					// a playlist was read.
					if (!cancelRequested &&
						((playlistLoader == null) || !playlistLoader.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled())) {
						// A null playlist leaves whatever status loadPlaylist set, such as STALE
						// or NOT_FOUND, and that status is sent with the not-loaded broadcast.
						if (playlist != null) {
							// Send a message saying a new playlist has been loaded
							if (playlist != null) {
								Intent msgIntent = new Intent();
								msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers can
								// fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;
								msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
								msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(msgIntent);
							}
						} else {
							// Send a message saying a new playlist was not loaded
							Intent msgIntent = new Intent();
							msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.STATUS", status.name());
							msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(msgIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once, so the base stays the same even if another
				// component sets a new playlist during the build.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String currentPlaylistId = basePlaylist.id;
					
					// Assign from resources
					final int filesResId = intent.getIntExtra("com.syvovia.fernandes.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.syvovia.fernandes.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.syvovia.fernandes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.syvovia.fernandes.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// See if the expanded playlist should be saved
					String filename = intent.getStringExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME");
					// Saving is requested only by the SAVE_AFTER_EXPANDING flag with a non-empty
					// filename; savePlaylist still rejects a null filename with ERROR_SAVING.
					final boolean saveAfterWards = !"".equals(filename) ? intent.getBooleanExtra("com.syvovia.fernandes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					// Create the new expanded playlist
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder is stored in the field before building so a cancel from
							// onStartCommand or onDestroy can stop it. It keeps the base id and
							// name and metadata, and the four resource arrays are passed to
							// addTracks in the same order.
							playlistExpander = new Playlist.Builder(this, basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								final String[] filenamesToAdd = resources.getStringArray(filesResId);
								final String[] titlesToAdd = resources.getStringArray(titlesResId);
								final String[] descriptionsToAdd = resources.getStringArray(descriptionsResId);
								final String[] trackTypesToAdd = resources.getStringArray(trackTypesResId);
								
								final Playlist.Builder expander = playlistExpander;
								expander.author = basePlaylist.author;
								expander.category = basePlaylist.category;
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expandedPlaylist = expander
										.addTracks(filenamesToAdd, titlesToAdd, descriptionsToAdd, trackTypesToAdd)
										.build();
							}
						}
					}
					// Cancellation is checked first, so a build stopped part-way never replaces
					// currentPlaylist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Announce the expanded playlist
						if (expandedPlaylist != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
						// The save runs after the expanded-broadcast, using the same filename
						// extra.
						if (saveAfterWards) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}

	/**
	 * Sets SAVING again because the expand path calls this directly. On success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED; an IOException leaves saved false, which leads to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			boolean saved = false;
			setStatus(PlaylistStatus.SAVING);
			// Keeping the writer in the shared field lets onStartCommand mark it cancelled;
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader)
			{
				try
				{
					playlistLoader.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					// Send a message saying the playlist has been saved
					Intent msgIntent = new Intent();
					msgIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(msgIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			} else {
				return;
			}
			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * The error broadcast carries the current status so receivers can tell which stage failed;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msgIntent.putExtra("com.syvovia.fernandes.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(msgIntent);
	}
	
	/**
	 * Reads the header first so the age check can skip a full read. For example, with a one-day
	 * limit (86,400,000 ms) a header 2 hours old (7,200,000 ms) is read in full and marked FRESH.
	 * A negative elapsed age, from a timestamp later than now, counts as STALE. Returns null when
	 * stale, not found, failed or cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist returnVal = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long elapsedAgeMillis = now - playlistLoader.headerTimestampMillis;
					if ((maxAgeMillis <= 0) || ((elapsedAgeMillis >= 0) && (elapsedAgeMillis <= maxAgeMillis))) {
						returnVal = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(returnVal);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnVal;
	}
	
	@Override
	public void onDestroy()
	{
		// An active read or write is cancelled only when not saving, so a save in progress can
		// finish; an expander that is adding tracks or building is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
