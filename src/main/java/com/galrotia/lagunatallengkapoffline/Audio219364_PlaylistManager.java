/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A static current playlist links the steps: a
 * load stores it, an expand reads it, builds a fuller playlist from four resource string arrays
 * and replaces it, and a save writes it to a file. Each status change goes through setStatus,
 * which also persists it in shared preferences under "STATUS", so getStatus and the is... helpers
 * can read it without a service instance. A cancel request arrives through onStartCommand on the
 * main thread and sets flags that the worker checks once the current load or expand returns.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio219364_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built by appending to this prefix, while the extras use a
	 * shorter prefix of their own.
	 */
	public static String getActionPrefix() {
		return "com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.";
	}
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String EXTRA_FILENAME = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries a PlaylistStatus enum name as a string in the NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Name of the preferences file holding the persisted status, so the status outlives any single
	 * service instance.
	 */
	public static final String PREFERENCES = "com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager";

	// the current playlist
	private static Playlist currentPlaylist = null;

	// playlist processing status information
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;

	// loader and expander for executing background tasks
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Like loader, replaced for each request and kept in a field so onStartCommand and onDestroy
	 * can cancel whichever one is running.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onCreate; every result goes out through it, so broadcasts stay inside this app's
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@SuppressWarnings("unused") // we call it indirectly as a service
	public Audio219364_PlaylistManager() {
		// The name given to the worker thread.
		super("Audio219364_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the loaded playlist whatever its timestamp, because
	 * maxCacheAge <= 0 short-circuits the age check.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio219364_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// default to forcing an immediate reload
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// one day by default
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					// get the playlist itself
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Loading runs synchronously, so cancellation can only be seen after it
					// returns; a cancel on the flag, the loader or the expander wins over a
					// non-null result, and that playlist is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast so a receiver calling
							// getCurrentPlaylist already sees the new playlist.
							currentPlaylist = playlist;

							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// send it around
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, also when the loader
						// reported failure.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded partway through.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null)
				{
					String unexpandedId = unexpandedPlaylist.id;

					// Callers must supply all four IDs, because getStringArray throws
					// Resources.NotFoundException for an ID it cannot find, such as the default 0.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion; a null filename leaves
					// the choice to the extra, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// check for cancellation
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander for each request carries over the position, play
							// order, current entry and repeat mode, so playback state survives the
							// expansion.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] types = resources.getStringArray(typeResId);
								expander.position = unexpandedPlaylist.position;
								expander.playOrder = unexpandedPlaylist.playOrder;
								expander.currentEntry = unexpandedPlaylist.currentEntry;
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								// The expansion runs synchronously on this thread; a cancel that
								// arrives meanwhile calls expander.cancel(), which the check below
								// picks up.
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// check for cancellation
					if (expander != null && expander.isCancelled())
					{
						setStatus(status.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
					else if (expandedPlaylist != null)
					{
						// EXPANDED is persisted before the audio service is told and before the
						// broadcast, so anyone who reacts by calling getStatus sees it.
						setStatus(PlaylistStatus.EXPANDED);
						// notify audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							// send it around
							broadcastManager.sendBroadcast(localIntent);
						}

						// Saving comes after the EXPANDED broadcast, so listeners get both
						// broadcasts and the status then moves on to SAVING and SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				}
				else
				{
					// No playlist has been loaded yet, so the error broadcast carries neither a
					// filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled; a null playlist
				// or a missing filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while the
	 * worker is busy; the CANCEL intent still passes to super and later reaches onHandleIntent,
	 * which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// also cancel any threads spawned by the loader or expander
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every branch of onHandleIntent can
		// broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while SAVING, since savePlaylist also uses the loader field and a
	 * save in progress should not be cut off; a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// also cancel any threads spawned by the loader or expander
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is fresh
	 * enough; otherwise it returns null and sets the status as below.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading so that the time spent loading does not count toward the
				// cache age.
				long startLoadTime = System.currentTimeMillis();
				loader.load(this, filename);

				// On cancel no status is set here, so it stays LOADING; a failure sets
				// ERROR_LOADING. Null is returned in both cases.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a maxCacheAge of 86400000 and a timestamp 2 hours before the
					// start, cacheAge is 7200000 and the playlist is FRESH; a timestamp later than
					// the start makes cacheAge negative, which is STALE unless maxCacheAge <= 0.
					long cacheAge = (startLoadTime - loader.timestamp);
					// if last modified is invalid, cache will be considered stale
					if (maxCacheAge <= 0 || (cacheAge >= 0 && cacheAge <= maxCacheAge))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// notify audio service
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfex)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when no service instance
	 * exists, and returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Updates both the field and the preference; commit() writes synchronously, so a getStatus
	 * call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must run first; the filename and ID are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String unexpandedId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (unexpandedId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedId);
		}
		// send it around
		broadcastManager.sendBroadcast(localIntent);
	}


	/**
	 * Reuses the loader field with a loader wrapping the given playlist, then sets SAVED and
	 * broadcasts, or sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					localIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(localIntent);
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The field is static, so it outlives each service instance and is shared with callers on
	 * other threads.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	/**
	 * These helpers read the persisted preference rather than the field, so they reflect the last
	 * status written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

}
