/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as an in-process broadcast. Each load, expand and save step
 * records a PlaylistStatus in a volatile field and also under the key STATUS in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read progress from any
 * context. A load puts its result in the static currentPlaylist. An expand reads that playlist and
 * replaces it with the built one, and a save writes the current playlist to a file. A cancel
 * intent is handled in onStartCommand on the main thread, ahead of the queue, and flags the
 * running loader or expander.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219376_PlaylistManager extends IntentService {

	/**
	 * Request actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys shared by request intents and outgoing broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	private static final String EXTRA_FILE_NAME = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the private preferences file that holds the persisted status.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager";
	
	private static final String ACTION_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.";
	
	/**
	 * Broadcast actions sit under the same prefix that getActionPrefix exposes, so receivers can
	 * match them by that prefix.
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written on the worker thread and read by broadcastError and onDestroy, hence volatile;
	 * setStatus mirrors it in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The in-flight loader and expander are kept in fields so that onStartCommand and onDestroy,
	 * on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; onHandleIntent checks it after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single request or service instance; load and expand
	 * replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Names the worker thread that runs onHandleIntent.
	 */
	public Audio219376_PlaylistManager() {
		super("Audio219376_PlaylistManager");
	}
	
	/**
	 * This will fetch an {@link Intent} with the action for loading a playlist
	 * and configured using the passed in filename that can be passed to
	 * {@link Context#startService(Intent)} to load a playlist asynchronously.
	 * @param context	A {@link Context} to use to create the intent.
	 * @param fileName	The file name to load the playlist from.
	 * @return			An {@link Intent} that can be passed to
	 * 					{@link Context#startService(Intent)}.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context,
									Audio219376_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		// A maximum age of zero turns off the staleness check in loadPlaylist, so a playlist
		// loaded through this intent is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist only when it is fresh. On staleness, a missing file, an I/O error, a
	 * failure or a cancel it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// Take the current time before loading; the age is measured
				// from it.
				long age =  System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				// This returns null; a failure sets ERROR_LOADING, a cancel leaves LOADING.
				// onHandleIntent then reports CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
									
				// Age is load start minus the stored timestamp. A timestamp 25 hours before the
				// start gives 90,000,000 ms, which exceeds a 24-hour limit of 86,400,000 ms and
				// marks the playlist STALE.
				age -= loader.timestamp;
				
				// A negative age means the stored timestamp is later than now; it counts as stale
				// too, but only when a limit is set.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist as current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, which
				// keeps NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the last status written by setStatus from any service instance, and gives UNKNOWN when
	 * nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
															Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
									PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = getStoredStatus(context);
		
		return status == PlaylistStatus.LOADING
					|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus status = getStoredStatus(context);
		
		// EXPANDING counts here as well, so during an expand both isLoading and isSaving return
		// true.
		return status == PlaylistStatus.SAVING
					|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast sent
	 * after this call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
													Context.MODE_PRIVATE);
		
		if (sp != null) {
			
			SharedPreferences.Editor e = sp.edit();
			
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input goes straight to ERROR_SAVING with an error broadcast. Otherwise the
	 * status moves to SAVING, then to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// A loader wrapping the playlist does the writing. Storing it in the field lets
			// onDestroy see it, and onDestroy leaves it running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILE_NAME, fileName);
					
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Sends the current status name together with whichever of file name and playlist id is
	 * non-null, so receivers learn which request failed and why.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			intent.putExtra(EXTRA_FILE_NAME, fileName);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// The broadcaster must exist before any request is handled, since every outcome is sent
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// The loader is cancelled by setting its state directly, the same way onStartCommand
			// does it.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// Without the extra the limit is 24 hours (86,400,000 ms); buildLoadIntent always
				// sends 0, which disables the limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
									24 * 60 * 60 * 1000);
				
				if (fileName == null || "".equals(fileName)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING even if the load finished.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()) ) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						
						if (playlist != null) {
							
							Intent bcIntent = new Intent();
							
							bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes current before the broadcast goes out,
							// so receivers can fetch it through getCurrentPlaylist.
							currentPlaylist = playlist;
							bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(bcIntent);
						}
					}
					else {
						
						Intent bcIntent = new Intent();
						
						bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILE_NAME, fileName);
						broadcaster.sendBroadcast(bcIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the current playlist; without one the request fails with
				// ERROR_EXPANDING and carries no id.
				Playlist expandedPlaylist = currentPlaylist;
				
				if (expandedPlaylist != null) {
					
					Playlist newPlaylist = null;
					String playlistId = expandedPlaylist.id;
					
					// Resource ids for the parallel arrays of file names, titles, descriptions and
					// track types; each defaults to 0 when absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
					
					boolean saveAfterExpanding = false;
					
					// Only an empty file name blocks saving here. A null name still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					if (! "".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					}
					else if (expandedPlaylist != null) {

						Resources res = getResources();
						
						if (res != null) {
							
							expander = new Playlist.PlaylistExpander(expandedPlaylist.id,
									expandedPlaylist.name);
							
							if (expander != null) {

								String[] items = res.getStringArray(filesResId);
								String[] itemTitles = res.getStringArray(titlesResId);
								String[] itemDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Reads the volatile field once. Its position, play order,
								// current entry and repeat mode are copied from the playlist being
								// expanded.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.position = expandedPlaylist.position;
								currentExpander.playOrder = expandedPlaylist.playOrder;
								currentExpander.currentEntry = expandedPlaylist.currentEntry;
								currentExpander.repeatMode = expandedPlaylist.repeatMode;
								
								newPlaylist = currentExpander.expand(items, itemTitles,
										itemDescriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the expand wins over a built result.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						
						// The status becomes EXPANDED before the playlist is made current and
						// broadcast, and any save runs only after that broadcast.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						// currentPlaylist becomes the expanded one just below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							
							Intent bcIntent = new Intent();
							
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(bcIntent);
						}
						
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					}
					else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILE_NAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				// This runs on the main thread while the worker may be busy, so the flags reach
				// the running loader or expander at once instead of waiting in the queue.
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// After stopSelf, onDestroy cancels any loader or expander that is still pending
				// or running.
				stopSelf();
			}
		}
		
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
