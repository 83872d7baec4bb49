/*
 * Shows an audio playlist in a RecyclerView under a player bar and steers a bound AudioService by
 * starting it with action intents. The playlist is built from resource arrays or loaded and
 * expanded by Audio219385_PlaylistManager, whose result comes back through a static slot plus a
 * local broadcast that PlaylistManagerReceiver handles. onStart binds the service and registers
 * three local receivers; onStop saves, unbinds and unregisters; playback broadcasts in between
 * keep the controls current. Shuffle and repeat modes persist in SharedPreferences and are applied
 * to both the local and the service playlist. Long-press actions set sounds, share, show track
 * info and manage cache downloads.
 */
package com.galrotia.lagunatallengkapoffline;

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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio219385 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it, with the "material"
	 * key, whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True only from onServiceConnected until onServiceDisconnected or onStop; onStop unbinds only
	 * while it is true, so it must track the real binding.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while the first bind is still waiting for its connection callback.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Taken from the binder on connect and set to null in onDestroy; onServiceDisconnected leaves
	 * it in place, so code tests it for null or goes through isPlayingPlaylist before use.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is non-null only between onStart and onStop; the null tests in onStart keep a
	 * receiver from being registered twice with broadcastManager.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created in onCreate, before onStart can register receivers on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position, so both allow for null before that first creation.
	 */
	private View trackInfoView;
	/**
	 * The list the adapter shows; it can be swapped for the service's own instance on connect or
	 * for the manager's instance after a load or expansion, so other code must not keep an old
	 * reference.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The refresh action item, kept only while needRefreshAction is true; null before the options
	 * menu exists or when refresh was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that progress was requested before refreshMenuItem existed; onCreateOptionsMenu
	 * replays it once the item is found. It is also saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
	 * playlist comes through the manager rather than straight from resources.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist goes through the manager's load, save and expand path; onRestart and
	 * onStop only talk to the manager when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to play the first track once both the playlist and the service exist;
	 * whichever of onServiceConnected and refreshPlaylistView sees both first consumes it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It wins over
	 * autoPlayOnStart and is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Binding callback for AudioService; it wires the player bar, reconciles the two playlists and
	 * performs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and its reference to AudioService; later steps
			// still test audioService for null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Refreshes the player bar first so it reflects the service before the playlist
			// handoff below changes anything.
			bindPlayerUi();
			// A service already paused on this playlist gets the blinking time text here, just as
			// a Paused broadcast would start it.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// If we have a playlist, hand it to the service.
			if (playlist != null && audioService != null) {
				// An empty service playlist is treated like no playlist and replaced by the local
				// one.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already holds a playlist; adopt it when it is the same one.
					if (playlist.matches(servicePlaylist)) {
						// Adopting the service's instance makes both sides share one object, so
						// later index, shuffle and repeat changes on either are seen by the other.
						// When the playlists do not match, the service keeps its own list and the
						// local one stays as it is.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						// The adapter is pointed at the adopted instance too, or rows would show
						// the old object's current index.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Hand the local playlist straight to the audio service.
					audioService.setPlaylist(playlist);
					// startIndex 0 and auto-resume off accompany this handoff, as they do in
					// playTrackAt and the pause and stop menu actions.
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// Play the requested track, unless the service is busy with this playlist.
				boolean serviceRunning = playlist.matches(audioService.getPlaylist());
				// Trace: service stopped gives true; paused on another playlist gives true; paused
				// on this playlist, or playing anything, gives false, so auto-play does not cut
				// into what is already playing.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !serviceRunning);
				// Both auto-play flags are cleared whether or not playback starts, so a later
				// rebind in onStart does not trigger it again.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}

			// Indicators follow the saved preferences rather than either playlist's own mode
			// fields.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}
		@Override public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PendingCacheRequest pendingLoader;
	private CacheSyncTask cacheSyncTask;
	/**
	 * isUrlChanged compares against this URL; it is restored in onCreate and saved in
	 * onSaveInstanceState under the "LastBad7Html" key.
	 */
	volatile String lastFailedUrl;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			// Once this is set, context-menu cache actions and CacheSyncTask use cacheService
			// directly; until then those actions start AudioCacheService with intents instead.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.ensureLoaded("Audio219385_cache.dat");
		}
		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A disconnect drops any pendingLoader; cacheService itself keeps its last value.
			pendingLoader = null;
		}
	};

	private boolean timeVisible = false;
	// Toggles the current time text on and off while playback is paused.
	private Blinker blinkTask = new Blinker(new Runnable() {
		// Called repeatedly by Blinker; timeVisible starts false, so the first tick hides the text
		// and the next shows it, alternating after that. stopTitleBlink forces it visible again.
		@Override public final void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private int toolbarColor;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * One Toast is reused by showToast, so rapid mode changes replace the message on screen
	 * instead of queueing a toast each.
	 */
	private Toast toast = null;
	/**
	 * Pending sound action carried across permission dialogs: request is 1 (ringtone), 2
	 * (notification) or 3 (alarm) and index is the track; -1 in both means nothing pending. Each
	 * cancel path and result handler resets them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * -1 until onCreate fills it from AccentColors.getDefault; the name AccentColors.getName gives
	 * for it is the fallback share text.
	 */
	int shareSourceId = -1;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Track info dialog state; saved in onSaveInstanceState and restored in onCreate so dialog 2
	 * can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched behind dialog 3; non-null from the menu choice until
	 * showTrackInfo, a cancel or an asset open failure clears it. Saved under "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	/**
	 * Last text given to setTrackTitleText; compared with the no_track string to tell whether a
	 * real title is showing.
	 */
	private String statusText;
	/**
	 * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * These flags gate the matching context menu items and their handlers; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Created with the activity, so posted runnables run on that thread's looper; showTrackInfo
	 * and the lookup error paths use it to update the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". A
	 * shareable URL is then added after a space. With no title only the URL is used, and with
	 * neither the text inside the string resource is empty.
	 */
	private String describeTrack(AudioItem trackItem) {
		String trackInfo = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// Build a list of the album, year, and shoutcast properties that are set.
				String albumTitle = trackItem.album;
				String yearReleased = trackItem.year;
				// The local named tuneIn reads the artist field and is placed last inside the
				// parentheses, after album and year.
				String tuneIn = trackItem.artist;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasYear = yearReleased != null && yearReleased.length() > 0;
				boolean hasTuneIn = tuneIn != null && tuneIn.length() > 0;

				// If any of these were set, append them as extra info to the track title.
				if (hasAlbum || hasYear || hasTuneIn) {
					// Create a list of the properties that are set.
					trackInfo = trackTitle + " (";
					if (hasAlbum) {
						trackInfo += albumTitle;
						if (hasYear) {
							trackInfo += ", "+ yearReleased;
						}
						if (hasTuneIn) {
							trackInfo += ", "+ tuneIn;
						}
					} else if (hasYear) {
						trackInfo += yearReleased;
						if (hasTuneIn) {
							trackInfo += ", "+ tuneIn;
						}
					} else if (hasTuneIn) {
						trackInfo += tuneIn;
					}
					trackInfo += ")";
				} else {
					trackInfo = trackTitle;
				}

				// Append the URL when it should be shared.
				if (trackItem.isShareable()) {
					// Only items that report isShareable get their URI appended, separated by a
					// space.
					trackInfo += (trackInfo.length() > 0) ? " "+ trackItem.uri : trackItem.uri;
				}
			} else {
				// There's no track title, so just use the URL, if it is set.
				String trackUrl = trackItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					// Example: no title and uri "x.mp3" give "x.mp3" inside the template; a null
					// or empty uri leaves the inserted text empty.
					trackInfo = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Below API 23 there is no write-settings grant to check, so true is returned; from API 23 the
	 * system setting decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the request and index first so the rationale dialog, onRequestPermissionsResult and
	 * onActivityResult can find them later. Three paths: permission already held runs setTrackAs
	 * at once; a due rationale shows a confirm dialog; otherwise the system prompt opens directly.
	 * Both prompts reuse the request code, so onRequestPermissionsResult maps 1, 2 and 3 back to
	 * the sound type.
	 */
	private void runWithStoragePermission(int request, final int index) {
		pendingPermissionRequest = request;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingPermissionRequest equals request here, so the system
								// reply comes back with the same code.
								ActivityCompat.requestPermissions(Audio219385.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								// Declining or dismissing clears the pending action so a later
								// permission result cannot act on it.
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
			}
		} else {
			// Codes other than 1 to 3 set nothing but still clear the pending fields below.
			switch (request) {
				case 1: setTrackAs(index, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setTrackAs(index, RingtoneManager.TYPE_ALARM); break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// hides the ringtone item and blocks setting a ringtone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio219385_activity_title); }

	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override protected boolean isDetailActivity() { return false; }

	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override protected boolean isToolbarEnabled() { return true; }

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. The result code is ignored and canWriteSettings decides;
	 * when access is granted the stored action moves on to the storage-permission step, otherwise
	 * it is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
						runWithStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
					}
				} else  {
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player-bar buttons wired in onCreate; previous, next, shuffle and repeat also
	 * work without a bound service.
	 */
	@Override public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the local playlist to the service each time, even when it already
				// holds it, and asks for the playlist's current index (0 with no playlist) with
				// player type 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// When the service holds this playlist it changes tracks itself; otherwise only
				// the local cursor moves and the list is redrawn so the highlighted row follows.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
			// either playlist's field.
			Playlist.ShuffleMode currentMode = getSavedShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getSavedRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (currentMode) {
				case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
				case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
				case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
			}
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		// Items carry the action as group id and the track index as item id, as
		// onCreateContextMenu adds them; an id of -1 is left to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Setting a sound chains permissions: write-settings access first (settings screen,
			// then onActivityResult), then storage (runWithStoragePermission), then setTrackAs. A
			// disabled action does nothing but is still reported as handled.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						runWithStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						runWithStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						runWithStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Share builds text with describeTrack and falls back to the accent name when that
			// text is empty; the share activity only starts if an item was found.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AccentColors.getName(this, shareSourceId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Track info only stores the item and opens dialog 3; onPrepareDialog then picks and
			// starts the matching lookup task.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Download-then-play applies only to cacheable items that are not live
					// streams. The completion intent asks AudioService to play this index,
					// carrying the playlist id, the manager's action prefix, the title when
					// present and a PendingIntent that starts a load of the saved playlist file.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Create an intent that will play the specified track.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent autoPlayIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219385_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio219385_PlaylistManager.createLoadIntent(this, "Audio219385_playlist.json");
						// Each PendingIntent takes a fresh request code from IdGenerator; with
						// flags 0 and a reused code, getService could return an earlier matching
						// PendingIntent whose extras name a different track.
						autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent completeIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (completeIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same URI, the autoplay flag and the completion intent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, completeIntent);
							} else {
								// The cache service isn't bound, so start it with a download request.
								Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", completeIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download: same cacheability test, no autoplay and no completion intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the choice does nothing.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both 14 and 15 play the chosen track.
			case 14:
			case 15:
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; for any other row they do nothing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (playing) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (playing) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Restart from zero: for the service's current track it seeks to 0 and zeroes the
			// stored progress; for another track it only zeroes the stored progress, which needs
			// the cache service. The list is redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (playing) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes to the bound cache service or, when unbound, to AudioCacheService
			// through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// True tells the menu system the selection was consumed.
		return true;
	}

	/**
	 * Builds the player bar and list, restores saved UI state, then chooses how to obtain the
	 * playlist; binding to the service waits until onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio219385_activity_title);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
			// taking the stub's.
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons may already be cached by updatePlayControls; each is wired to onClick only
		// if present in the layout.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Later methods call recyclerView.getAdapter() directly, so the layout has to supply this
		// view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareSourceId == -1) {
			shareSourceId = AccentColors.getDefault(this);
		}
		// The local flag adds a pending lookup to the saved showingTrackInfo; it only picks the
		// playlist max age below, while the field keeps the saved value.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to start; launches marked fromNotification never
			// auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play on start is only for a fresh launch; recreation from saved state or a
		// notification tap leaves playback as it is.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		// When the manager is idle the source is decided now: an expandable playlist is requested
		// from the manager and arrives through PlaylistManagerReceiver, while a plain one is built
		// here from the resource arrays and shown at once.
		if (!Audio219385_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219385_track_types, R.array.Audio219385_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: with no track info on screen the load accepts a saved file up to
				// 86,400,000 ms (24 hours) old; with the dialog showing or a lookup pending, 0 is
				// passed instead.
				long maxAge = (showingTrackInfo || this.showingTrackInfo) ? 0 : 86400000L;
				requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio219385/playlist_696541_495624_219385";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio219385_track_files, R.array.Audio219385_track_titles, R.array.Audio219385_track_descriptions, R.array.Audio219385_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				// The class name serves as the playlist id, the same id expandPlaylist gives.
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// Assume the existing playlist is expandable if there is no saved state.
			if (savedInstanceState == null) {
				// While the manager is busy no new request is sent; its broadcast delivers the
				// playlist. With saved state the restored flags are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219385_track_types, R.array.Audio219385_track_files);
			}
			// The spinner is shown only for an expansion in progress, not for a load.
			if (Audio219385_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Control media volume from this activity.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create the ad view.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the theme's colors to the player controls.
		applyToolbarColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override protected Dialog onCreateDialog(int id) {
		// Managed dialogs: each id is created once and reused, with onPrepareDialog refilling it
		// before every showing; removeDialog discards one so the next showDialog builds it anew. 2
		// is the track info view and 3 the progress shown during a lookup.
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Closing the info dialog either way clears showingTrackInfo, so it is
							// not reopened after recreation.
							@Override public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup with interruption,
						// drops the pending item and removes dialog 3 so the next request starts
						// from a fresh dialog; with no task running the cancel only closes it.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: { return super.onCreateDialog(id); }
		}
	}

	/**
	 * Share is shown as an action unless shareMenuEnabled is false, and refresh is kept only when
	 * needRefreshAction is true.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Put Share on the action bar.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only when the playlist can be refreshed.
		if (needRefreshAction) {
			// The found item is kept for showRefreshProgress; a spinner requested earlier is shown
			// now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes false to the base class's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override protected void onDestroy() {
		// Clean up any pending metadata task.
		if (metadataTask != null) {
			// Cancels any lookup still running and drops its item before the activity goes away.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share, stop and refresh are handled here; other items, and repeat choices made with no
	 * playlist, go to the base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.share: {
				String shareText = "";
				// With a track in the service, the text is the service's now-playing text (unless
				// it is the no_track placeholder) plus the current item's URI when shareable.
				// Otherwise the local current item is described, and if that yields nothing the
				// accent name is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem playingTrackItem = audioService.getCurrentItem();
					if (playingTrackItem != null && playingTrackItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playingTrackItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AccentColors.getName(this, shareSourceId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle choices are applied and then also passed to the base class, since
				// handled stays false.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position before expanding, so refreshPlaylistView can scroll
				// back to it once PLAYLIST_EXPANDED arrives.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			default: { handled = false; break; }
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override protected void onPause() {
		super.onPause();
		// Scroll position and current track are written on every pause so the list can return to
		// them.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2: each section's heading, divider line and text are shown together when the
		// field has text and hidden together when it is null or empty; only the title falls back
		// to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Title.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist.
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album.
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year.
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast.
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description.
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll restore is posted to the view so it runs after the new text
						// is laid out; an immediate scrollTo is clamped to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 picks a lookup by item kind: live streams use MetadataTask, asset files
			// AssetInfoTask on a file descriptor, other URIs StreamInfoTask. metadataTask holds
			// whichever runs so a cancel can reach it.
			if (pendingTrackItem != null) {
				AudioItem trackItem = pendingTrackItem;
				if (trackItem.type.isLiveStream()) {
					// A live stream whose URL equals lastFailedUrl skips the network lookup and
					// shows the info with empty metadata at once.
					if (isUrlChanged(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataTask.DownloadListener metadataCallback = new Audio219385_TrackInfoResultListener(this, trackItem);
						MetadataTask streamMetadataTask = new MetadataTask(metadataCallback);
						metadataTask = streamMetadataTask;
						streamMetadataTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					TrackInfoCallback callback = new Audio219385_TrackInfoReceiver(this, trackItem);
					if (trackItem.isAsset()) {
						String fileName = trackItem.uri;
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						metadataTask = assetTask;
						try {
							// Assets sit under the playlist folder when one is set; example:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder +"/"+ fileName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							// If the asset cannot be opened the task never starts: the state is
							// cleared and a fallback runnable is posted for the item.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio219385_TrackInfoFallback(this, trackItem));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						metadataTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// There is no track to look up.
				if (handler != null) {
					// Dialog 3 shown with no pending item has nothing to look up, so an error
					// toast runnable is posted.
					handler.post(new Audio219385_TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Before the menu opens, the saved modes mark the checked item in each submenu; repeat uses
	 * the off item for OFF or any value other than ALL_TRACKS and ONE_TRACK.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Put a radio button next to the selected shuffle mode on the submenu.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				MenuItem selectedItem = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		// Put a radio button next to the selected repeat mode on the submenu.
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
				}
				MenuItem selectedItem = submenu.findItem(id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match those given to requestPermissions in runWithStoragePermission; only the
	 * first result is read because one permission is requested. The pending action is cleared
	 * afterwards whatever the outcome.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); break; }
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Only for a manager-backed playlist: an EXPANDED status reruns expansion and a SAVED
		// status reloads the file with a 24-hour max age; other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio219385_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);

		// Track info.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is captured only while the info dialog is showing; otherwise the key is left out
		// and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		// Remaining fields.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onStart() {
		super.onStart();

		// playerType is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBindRequested) {
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// ride on the bind intent, and onServiceConnected does the rest.
			serviceBindRequested = true;
			Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Listen for playback updates from the audio service while this activity is active.
		if (audioServiceReceiver == null) {
			// LocalBroadcastManager only delivers broadcasts sent within this process; the
			// receivers stay registered only while the activity is started.
			IntentFilter audioFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Updates the controls from whatever audioService holds now; onServiceConnected calls it
		// again once the binding completes.
		bindPlayerUi();
	}

	@Override protected void onStop() {
		super.onStop();

		// Save the playlist if it is expandable, unless the playlist manager is already saving or expanding it.
		if (playlistExpandable && !Audio219385_PlaylistManager.isSavingOrExpanding(this)) {
			// Saves only a manager-backed playlist, and not while the manager is itself saving or
			// expanding.
			savePlaylistToFile();
		}

		// Cancel any pending cache sync task.
		if (cacheSyncTask != null) {
			// Stops a running cache reconciliation so it does not touch the list after the
			// activity stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service and stop listening for broadcasts.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			// Unbinding resets both flags, letting the next onStart bind again.
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these views makes setTrackTitleText and bindPlayerUi look them up again, and
		// makes a queued progressUpdater stop at its seekBar test.
		trackTitleView = null;
		seekBar = null;

		// Stop showing refresh progress if it was visible.
		hideRefreshProgress();
	}

	@Override protected void onToolbarSwatchReady(int color, int reverseColor) {
		// -1 means no swatch color: the controls background changes only for a real color, while
		// reverseColor goes to applyToolbarColors, where -1 means fall back to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(reverseColor);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColors(int color) {
		// activeColor comes from the argument, or with -1 from the toolbar theme's primary text
		// color; if the theme cannot be resolved it keeps its previous value. inactiveColor is
		// derived from activeColor by ThemeUtils, or equals it without a theme.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with inactiveColor; their update methods switch them to
		// activeColor when a mode is on.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private String getSoundTypeName(int soundType) {
		String title = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: title = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: title = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: title = getString(R.string.alarm_sound); break;
			// Only the three RingtoneManager types used by the menu are accepted; any other value
			// throws IllegalArgumentException.
			default: throw new IllegalArgumentException("Invalid type: "+ soundType);
		}
		return title;
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named preferences file, separate from the
		// per-activity getPreferences file that holds the list position.
		return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
			// makes valueOf throw IllegalArgumentException.
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null) {
			mode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same pattern for repeat: a missing key gives OFF and an unknown name throws.
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			mode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only retints the button with activeColor and keeps its current drawable.
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode reaches the local playlist, the service playlist, the indicator and the preferences
	 * in that order; a message is toasted only when non-empty, so menu choices pass null to stay
	 * silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when it is not in the same order as the
			// local one, so a list that already matches keeps that order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the file before returning.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat
				// icon and differ by tint.
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service gets the mode through its own setter, while the local playlist's field
			// is written directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created once with empty text and updated with setText on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible, plus the
			// playlist's playback state name and current index when a playlist exists.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The bar follows the service only when it holds this playlist: seek range, title, position,
	 * total time and buttons come from it, and a 1000 ms progress loop starts while it plays.
	 * Otherwise the bar is disabled, reset to 0:00 and the no_track title, and the list is
	 * redrawn.
	 */
	private void bindPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// We have a track; make sure we have the correct max seek position, and update the current position.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// text is recorded or the placeholder is shown; otherwise the text already on
					// screen, such as an error from a broadcast, is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 from the service is shown as 0:00 with the bar at 0.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// No current track -- just reset the seek position to 0.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so progress set by code does not feed back into
						// the service; when the service is not on this playlist the time text
						// still moves.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayControls(boolean playing) {
		// The pause button shows only while playing and while the service holds this playlist;
		// otherwise play shows.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isUrlChanged(String url) {
		// True for a non-null URL other than lastFailedUrl; a null URL gives false.
		return (url != null && !url.equals(lastFailedUrl));
	}

	private boolean isPlayingPlaylist() {
		// True when the service's playlist matches ours, whether it is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
	 * expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.action.LOAD", null, this, Audio219385_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219385_playlist.json");
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219385_PlaylistManager.class);
		// The expander's name, modes and id are set here and the built playlist is handed to the
		// manager through a static setter before the EXPAND intent starts with the resource array
		// ids and file name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio219385/playlist_696541_495624_219385";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		Audio219385_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219385_track_files);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219385_track_titles);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219385_track_descriptions);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219385_track_types);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219385_playlist.json");
		// The manager is asked to save after expanding, so the EXPANDED handler does not save
		// again.
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
		showRefreshProgress();
	}

	private void stopTitleBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			// Stopping the blink forces the time text visible so it cannot stay hidden mid-cycle.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays; it ends once playback stops, the
	 * service is gone or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The time views are looked up lazily and cached after the first success.
	 */
	private void setCurrentTimeText(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	private void setTotalTimeText(String position) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(position);
		}
	}

	private void setTrackTitleText(String title) {
		// statusText is recorded even when the view is missing, so it is saved and reapplied in
		// onCreate.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track and player state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds no playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Remapping happens only when the service playlist is not equal to the local one;
				// if it does not match the new one either, the service is left alone.
				if (!servicePlaylist.equals((Object)playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's index is kept while it still points at the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item and then by URI. Example: the service plays item X, which sits at index
					// 2 in the new list, so index 2 is used.
					if (currentIndex == -1 || !servicePlaylist.getItem(currentIndex).isSameAs(audioService.getCurrentItem())) {
						// Find the equivalent index in the new playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Update the playlist's current track position.
					if (newPlaylist.isValidIndex(currentIndex)) {
						// An index of -1 or out of range leaves the new list's index untouched.
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Update the playlist's player state.
				newPlaylist.playbackState = audioService.getState();
			}

			// The new playlist replaces the service's one, with its playback state already copied
			// from the service and startIndex reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The local index moves even when no service is bound yet.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item is read from the adapter, so the adapter must show this playlist for the index
		// to mean the same track.
		AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (trackItem != null && audioService != null) {
			// Hand the playlist to the service.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// Start an intent that will play the selected track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Unlike the play button, no player type extra is set here.
			intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			// If not bound yet, the same play intent is used to bind and the connection callback
			// refreshes the bar; otherwise it is refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				bindPlayerUi();
			}
		}
	}

	private void setTrackAs(int index, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones, each failure with its own toast. SetRingtoneService
		// does the work and its result broadcasts go to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Removes the spinner and clears the pending flag so onCreateOptionsMenu will not show it
	 * again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// Configure the list view using a custom adapter, and handle long clicks by showing a context menu.
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as click and context-menu listener
			// and the row layout; later calls only swap its playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219385));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row savePlaylistPosition stored, 0 by default.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start playing if requested.
		if (playlist != null && audioService != null) {
			// Same auto-play rule as onServiceConnected, for a playlist that arrives after the
			// service is bound; autoPlayOnStart is consumed below either way.
			if (autoPlayTrack >= 0) {
				boolean serviceRunning = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceRunning)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean serviceRunning = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceRunning)) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		// Stores the action before the dialog so onActivityResult can resume it after the settings
		// screen returns.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this package; request code 50
						// routes the return to onActivityResult.
						intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.action.SAVE", null, this, Audio219385_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219385_playlist.json");
		// The playlist is handed over through a static setter before the SAVE intent, which
		// carries only the file name.
		Audio219385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		// Items use the action as group id and the track index as item id, matching
		// onContextItemSelected. Only actions 1 to 4 and 6 are added here; track info needs a
		// non-null item and ringtone needs telephony, and an invalid index adds nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// With the menu item present the spinner appears at once and the flag clears;
			// otherwise the flag asks onCreateOptionsMenu to show it later.
			refreshMenuItem.setActionView(new ProgressBar(this));
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener serves OK and Cancel; callers switch on the button id.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
		// Clears the task and pending item at once, then posts the UI work to handler.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(3);
					String shoutcastText;
					// Metadata counts only when non-null and not the instance
					// StreamMetadata.empty() returns, which the failed-URL path passes.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						// Example: title "Radio" and song "Tune" give "Radio", a blank line, then
						// "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ? trackItem.title + separator + separator + metadata.getSongTitle() : trackItem.title;
						// The status block has one line each for online state, current and unique
						// listeners, peak, maximum and bitrate.
						shoutcastText = new StringBuilder()
								.append(getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
								.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
								.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
								.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
								.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
					} else {
						trackInfoTitle = trackItem.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always empty on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// removeDialog(3) closed the progress dialog first; showDialog(2) then runs
					// onPrepareDialog to fill the info view.
					showDialog(2);
					isUrlChanged(trackItem.uri);
				}
			});
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service holds this playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
				intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; valueOf throws if the name is missing or
				// unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button early and resets position and time while
					// the new track loads.
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						// Playing rebinds the whole bar, which resets the seek range and restarts
						// the progress loop.
						bindPlayerUi();
						updatePlayControls(true);
						stopTitleBlink();
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayControls(false);
						stopTitleBlink();
						// Stopped clears the title only when a real title was showing; the
						// no_track placeholder stays.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// There's no track selected; just stay stopped.
						} else {
							setTrackTitleText("");
						}
						break;
					}
					// Paused shows play and starts blinking the time text.
					case Paused: {
						updatePlayControls(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					}
				}
				// Every state change redraws the list rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates only move the bar while seekBar is cached.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; when the service is stopped and a
				// real title is showing, the title is cleared instead of replaced.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// There's no track selected; just stay stopped.
						} else {
							// Clear the title.
							nowPlaying = "";
						}
					}
				}
				setTrackTitleText(nowPlaying);
			} else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title area and recorded in statusText.
				String errorText = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitleText(errorText);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for each playlist item with files on disk and with
	 * playback state, off the main thread; the Boolean result says whether anything changed. owner
	 * must be set before execute, since doInBackground reads it directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio219385 owner;

		@Override protected final void onCancelled() { }

		@Override protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Redraws only when not cancelled and something changed.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final Object doInBackground(Object[] objects) {
			boolean dataChanged = false;
			Playlist playlist = owner.playlist;
			if (playlist != null && owner.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isAvailable();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// With a service, entries are also matched against playback; without one only the
				// file checks run.
				if (owner.audioService != null) {
					boolean serviceHasPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service holds another playlist, the item from AudioItem.empty()
					// stands in for the active track.
					AudioItem activeItem = serviceHasPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isActive = item.isSameAs(activeItem);
							if (owner.cacheService.hasItem(url)) {
								CacheItem cacheEntry = owner.cacheService.getItem(url);
								if (cacheEntry.downloaded) {
									// Clear the downloaded flag when the cached file can't be used.
									boolean keepFile = cachingEnabled;
									// A file counts only when caching is available, the entry has
									// a file name and the path from the cache service exists.
									if (keepFile) {
										String fileName = cacheEntry.fileName;
										keepFile = owner.cacheService != null && fileName != null && fileName.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists();
									}
									// Flag set but file unusable: the downloaded flag is cleared.
									if (!keepFile) {
										owner.cacheService.setDownloadedFlag(url, false);
										dataChanged = true;
									}
								} else {
									// State DOWNLOADED without the flag: the flag is set when the
									// file is usable, otherwise the state drops to NONE.
									if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
										boolean keepFile = cachingEnabled;
										if (keepFile) {
											String fileName = cacheEntry.fileName;
											keepFile = owner.cacheService != null && fileName != null && fileName.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists();
										}
										if (keepFile) {
											owner.cacheService.setDownloadedFlag(url, true);
										} else {
											owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										dataChanged = true;
									}
								}
								CacheItem.CacheState state = cacheEntry.state;
								// Queued entries are started only with auto-download enabled and
								// for cacheable, non-live items.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									// Start queued downloads.
									boolean urlValid = item.isCacheable() && !item.type.isLiveStream();
									if (urlValid) {
										owner.cacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is not the service's
									// active track is set to STOPPED.
									if (!serviceHasPlaylist || !isActive) {
										// The service is stopped or playing something else; set state to stopped.
										owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}

							// If the item is active, make sure the playing/paused state is correct.
							if (serviceHasPlaylist && isActive) {
								// The active item's state follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; in any other state
								// continue skips it without marking a change.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								dataChanged = true;
							}
						}
					}
				} else {
					// Same file checks as above, with no playback reconciliation.
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.cacheService.hasItem(url)) {
								CacheItem cacheEntry = owner.cacheService.getItem(url);
								if (cacheEntry.downloaded) {
									// Clear the downloaded flag when the cached file can't be used.
									boolean keepFile = cachingEnabled;
									if (keepFile) {
										String fileName = cacheEntry.fileName;
										keepFile = owner.cacheService != null && fileName != null && fileName.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists();
									}
									if (keepFile) {
										// The file exists; there's nothing to do.
									} else {
										owner.cacheService.setDownloadedFlag(url, false);
										dataChanged = true;
									}
								} else {
									if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
										boolean keepFile = cachingEnabled;
										if (keepFile) {
											String fileName = cacheEntry.fileName;
											keepFile = owner.cacheService != null && fileName != null && fileName.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists();
										}
										if (keepFile) {
											owner.cacheService.setDownloadedFlag(url, true);
										} else {
											owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										dataChanged = true;
									}
								}
							}
						}
					}
				}
			}
			Boolean result = new Boolean(dataChanged);
			return result;
		}
	}

	/**
	 * Turns manager broadcasts into playlist updates.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service should follow the new list if
				// it holds none or held a match for the old local one.
				boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The loaded playlist comes through the manager's static slot, not the intent.
				Playlist newPlaylist = Audio219385_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Saved modes override whatever the loaded file contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded list, with its modes applied, is written back to the file at
					// once.
					savePlaylistToFile();
					// When the service followed the old local list or had none, it now gets the
					// loaded list too.
					if (serviceHasPlaylist) { audioService.setPlaylist(playlist); audioService.startIndex = 0; }

					bindPlayerUi();
					// Resumes the time-text blink when the service is paused on the new list.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built from resources through the
				// manager.
				expandPlaylist();
			} else if ("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio219385_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// No save here, because expandPlaylist already asks the manager to save after
					// expanding.
					if (serviceHasPlaylist) { audioService.setPlaylist(playlist); audioService.startIndex = 0; }
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for an unknown status name; only expansion errors change the
					// UI, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
