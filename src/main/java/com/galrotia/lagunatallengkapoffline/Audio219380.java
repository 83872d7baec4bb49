/*
 * Runs a screen that plays a fixed set of audio tracks through a bound AudioService. It keeps a
 * RecyclerView of the playlist, a seek bar, play/pause buttons and shuffle/repeat indicators in
 * step with local broadcasts from that service. The playlist is either built straight from
 * string-array resources or, when expandable, loaded, expanded and saved by
 * Audio219380_PlaylistManager. Those results come back as local broadcasts and are merged with
 * whatever playlist the service already holds. onStart binds the player service and registers
 * three receivers, and onStop undoes both, so the UI paths null-check audioService and the cached
 * views. Long-press menus set a track as ringtone, notification or alarm sound through a
 * settings-write then storage-permission chain, share it, drive caching, or open a track info
 * dialog filled by background tasks.
 */
package com.galrotia.lagunatallengkapoffline;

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

public class Audio219380 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

	/**
	 * Lowercases the literal and appends the suffix, so the result is always "audio_event"; no
	 * state is read.
	 */
	private static String getEventName(){
		return "Audio".toLowerCase() + "_event";	// default event name
	}

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable just asks
     * it with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this,"material");
    } // isParentReachable

	/**
	 * Request codes handed to ActivityCompat.requestPermissions; onRequestPermissionsResult
	 * switches on the same values to pick the TYPE_* passed to setRingtoneFor.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	
	/**
	 * Group ids for context menu entries. onCreateContextMenu stores the track index as the item
	 * id and one of these as the group id, and onContextItemSelected switches on the group id.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * permission chain.
	 */
	private static final int MODIFY_AUDIO_SETTINGS_PERMISSION = 50;

    /**
     * More context-menu group ids handled in onContextItemSelected. The values 14 and 15 have no
     * constant and are matched as literals there, where both play the track.
     */
    private static final int STAGE_PLAY = 11;
    private static final int STAGE_DOWNLOAD = 12;
    private static final int STAGE_SHOW = 13;
    private static final int STAGE_PAUSE = 16;
    private static final int STAGE_STOP = 17;
    private static final int STAGE_REWIND = 18;
	private static final int STAGE_DELETE = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share numbers with the
     * menu group ids but live in a separate id space.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    // Ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * Sent as the ringtone type extra. getRingtoneTypeName throws IllegalArgumentException for any
     * value other than these three.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
	
	/**
	 * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * This starting value stays in use when applyThemeColors finds no toolbar theme and is given
	 * -1.
	 */
	private int themeColor = -536870913;
	private int themeTint = -536870913;
	/**
	 * serviceBound is set by onServiceConnected. serviceBinding is set as soon as bindService is
	 * called, so onStart does not issue a second bind while one is pending. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags gate both adding the context menu entries and acting on them, so turning
	 * one off hides the entry and ignores a stale selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flipped by each blinkTimer tick to flash the current-time view while paused. Despite the
	 * name, the title view is not touched.
	 */
	private boolean titleVisible = false;
	/**
	 * Decided from the track type and file arrays. It survives rotation through instance state and
	 * controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

    /**
     * True only on a fresh launch not opened from a notification. Whichever of onServiceConnected
     * or refreshList first sees both a playlist and the service consumes it and resets it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the framework retains non-configuration state and cleared again in each onPause.
     */
    private boolean retainingConfig;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshMenuItem;
    /**
     * progressPending records a spinner request made before the refresh menu item existed, to be
     * replayed in onCreateOptionsMenu. refreshPending decides whether the refresh item stays in
     * the menu at all. Both survive rotation via instance state.
     */
    private boolean progressPending;
    private boolean refreshPending;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingCacheRequest activeSession;

	// Stuff for starting audio service after binding received
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset to
	 * -1 once acted on, so it plays at most once.
	 */
	private int autoPlayIndex = -1;

	// For activity configuration changes
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Rotation of the default display read in onCreate.
	 */
	private int displayRotation = -1;
	
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle. The stop and now-playing paths compare it with the
	 * no_track string to decide whether to blank the title, and it is saved across rotation.
	 */
	private String statusText;

	// Button tint colors
	int accentColor = -1;

    // Track info dialog
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog. showTrackInfo fills them and onPrepareDialog reads
     * them. They are saved in onSaveInstanceState so a recreated activity can redraw the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    // Bad Html entities dialog
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the wait dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo or an asset open failure.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile, so a write from any thread is seen by isNewBadHtml on the main thread. It
     * is also saved and restored with instance state.
     */
    volatile String lastBadHtml;

    // Set ringtone permissions
    private int pendingPermissionType = -1;
    /**
     * Hold the ringtone request across the asynchronous permission and settings steps. -1 in
     * either means nothing is pending, and every exit from the chain resets both.
     */
    private int pendingItemIndex = -1;

    private AudioService audioService;
    /**
     * Called on the main thread once bindService succeeds. It syncs controls, hands the service a
     * playlist and may start auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. The result of serviceRef.get()
            // is null-checked below before use.
            ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update the view for current playback state
			updateControls();

			// A paused service that is playing this playlist restarts the time blink so the paused
			// state shows right after binding.
			if (audioService != null) {
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Playlist handoff. If the service has no playlist or an empty one, ours becomes its
			// playlist. If the service's list matches ours, the activity adopts the service's
			// instance so both share one current index and state. Any other service playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(servicePlaylist)) {
					// After this swap the adapter must point at the same object, or row
					// highlighting would follow the old instance.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
                    AudioListAdapter adapter2 = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.setPlaylist(servicePlaylist);
                    }
                }

				// Continue playing if there was an orientation change or we are selecting a track after service unbind/rebind
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && ! playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(autoPlayIndex);
					}
					// Both flags reset here so refreshList does not trigger a second play.
					autoPlayIndex = -1;
					shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
					// This is only executed when activity first starts
					if (audioService.isStopped() || (audioService.isPaused() && ! playlist.matches(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					shouldAutoPlay = false;
				}
			}

			// Indicators are drawn from persisted preferences, which getShuffleMode and
			// getRepeatMode read before any playlist field.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Once bound, the cache service is first pointed at the shared "audio_cache.dat" and then
     * asked to make sure this activity's own cache file is loaded. The two calls are made in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Audio219380_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The session belongs to the lost connection, so it is discarded together with the
            // bound flag.
            cacheBound = false;
            activeSession = null;
        }
    };

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	} // AudioCacheServiceReceiver

    /**
     * Registered through LocalBroadcastManager, so onReceive runs on the main thread. It reacts to
     * playback broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a different playlist, or any broadcast before the service is bound,
			// are ignored.
			if (! isPlayingThisPlaylist()) {
				return;
			}

			if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState;

                // stateName must be the name of a PlaybackState constant, since Enum.valueOf
                // throws for any other value, null included.
                String stateName = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// onStop clears seekBar, so it is looked up again before being reset to 0.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stop blanks the title only when it shows a track. A "no track" message
						// is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls look active before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

					default:
						break;
				}

				// Rows show per-track playback state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra uses the same units as the seek bar maximum, which
				// updateControls sets from getDuration; a missing extra reads as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A text arriving while the service is
				// stopped and a track title is on screen clears the title instead. Example:
				// stopped, statusText "Song A", new text "Song B" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
				setTrackTitle(nowPlayingText);
			} else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				String message = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	} // AudioServiceReceiver

	/**
	 * Background pass that reconciles the cache service's per-track records with files on disk and
	 * with the service's playback state. It returns a Boolean that is true when any record
	 * changed, and onPostExecute then redraws the list. All reads go through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio219380 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When autoCache is false, isCachedFile is never consulted and every file counts
				// as missing, so every downloaded flag met below gets cleared.
				boolean autoCache = CacheSettings.isAvailable();
				boolean removeNotStored = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// If the service plays another playlist, isSamePlaylist is false and the
					// current-track branches below are skipped whatever isSameAs returns.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also checks isCancelled, so cancelling the task in onStop ends the
					// pass between items.
					for (int i = 0 ; i < count && !isCancelled() ; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSameTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record marked downloaded whose file is gone loses the flag. A
								// record in state DOWNLOADED without the flag gains it if the file
								// exists, otherwise it falls back to NONE. Each of these counts as
								// a change.
								if (cacheItem.downloaded) {
									boolean cachedFileExists = autoCache && isCachedFile(uri);
									if (! cachedFileExists) {
										activity.cacheService.setDownloadedFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cachedFileExists = autoCache && isCachedFile(uri);
									if (cachedFileExists) {
										activity.cacheService.setDownloadedFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Only cacheable, non-live items stuck in QUEUED are queued again.
								if (removeNotStored && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item that is not the
									// service's current track of this playlist becomes STOPPED,
									// clearing marks left from earlier sessions.
									if (! isSamePlaylist || ! isSameTrack) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// status as the checks above set it.
							if (isSamePlaylist && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// No audio service bound
					int count = activity.playlist.size();
					// With no player service only file reconciliation runs. Each continue skips
					// result = true: a downloaded record whose file exists, or a record in any
					// other state, is unchanged.
					for (int i = 0 ; i < count && !isCancelled() ; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = autoCache && isCachedFile(uri);
									if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadedFlag(uri, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = autoCache && isCachedFile(uri);
									if (fileExists) {
										activity.cacheService.setDownloadedFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean is boxed into the Object result that AsyncTask passes to onPostExecute.
			return new Boolean(result);
		}
		@Override
		protected final void onPostExecute(Object o) {
			// Runs on the main thread. The list is redrawn only for an uncancelled pass that
			// changed something.
			Boolean result = (Boolean) o;
			if (! isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}

		/**
		 * The argument is the track's uri, the cache key, and getFilePath turns it into a path.
		 * A null or empty uri, or no cache service, yields false.
		 */
		private boolean isCachedFile(String uri) {
			if (activity.cacheService == null) {
				return false;
			}
			if (uri == null || uri.length() == 0) {
				return false;
			}
			String path = activity.cacheService.getFilePath(uri);
			File f = new File(path);
			// Only existence is checked, so a partial or empty file at that path still counts as
			// cached.
			if (f.exists()) {
				return true;
			}
			return false;
		}
	} // CacheSyncTask

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Each tick toggles the time view between visible and invisible. It is started when playback
	 * pauses on this playlist, and stopTitleBlink stops it and forces the view visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// The view takes the current flag before it flips. Example: flag false hides the
				// view and the flag becomes true, so the next tick shows it again.
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = ! titleVisible;
			}
		}
	}); // Blinker

	/**
	 * Polls the service for the position and reposts itself every 1000 ms while playing. Once the
	 * service is no longer playing the chain ends without being removed.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				// getPosition returns -1 when there is no position. That value is passed straight
				// to setProgress, which clamps it to the bar's range, while the text shows 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setTimeCurrent(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	}; // progressRunnable

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219380_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Private preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which holds this activity's scroll index and saved track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, then the local playlist, then the indicator, and persists
	 * it with a synchronous commit. The toast shows only for a non-empty message, so menu paths
	 * that pass null stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Sets the mode on the local playlist and, when SHUFFLE, shuffles it. The service playlist
	 * gets the same mode but is shuffled separately only when it doesn't match the local one. The
	 * mode is then drawn and persisted like the repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || ! servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * OFF and any unknown mode show the plain repeat icon in the inactive tint. ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in the active theme color. The later
	 * setColorFilter call in each case is the one left in effect.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Preferences take precedence and default to OFF. Enum.valueOf throws if an unknown name was
	 * stored. The playlist, service and OFF fallbacks run only when no preferences object comes
	 * back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(saved);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				// SHUFFLE only changes the tint and keeps whatever drawable is already set, while
				// the other modes also reset the icon.
				case SHUFFLE:
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL, with the same exception on an
	 * unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * False when either side is missing. Otherwise it is true when the playlists match, which
	 * gates the broadcast handling, the seek bar and the play/pause buttons.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * The playlist object goes to the manager through its static holder before the SAVE intent
	 * starts it, so the holder must be set first.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.action.SAVE", null, this, Audio219380_PlaylistManager.class);
		serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219380_playlist.json");
		Audio219380_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
	}
	
	/**
	 * maxAge is in milliseconds and goes to the manager with the LOAD action. onCreate passes 0
	 * when a track info dialog is shown or pending and 86400000 (24 hours) otherwise, and
	 * onRestart passes 86400000.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.action.LOAD", null, this, Audio219380_PlaylistManager.class);
		serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219380_playlist.json");
		serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
	
	/**
	 * Creates the adapter once and later just swaps its playlist, then scrolls back to the saved
	 * first row. It repeats the auto-play rules from onServiceConnected, because the playlist may
	 * arrive before or after the service binds; whichever sees both first does the play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219380));
		} else {
			AudioListAdapter defaultAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (defaultAdapter != null) {
				defaultAdapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Without a pending index or first-launch flag nothing plays, and shouldAutoPlay
				// stays as it is.
				if (! shouldAutoPlay) {
					return;
				}
				// This is only executed when activity first starts
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			shouldAutoPlay = false;
		}
	}

	/**
	 * Registers a bare playlist descriptor (name, AUTOMATIC expansion, persisted modes, class name
	 * as id) with the manager. It then asks the manager to expand it from the four resource arrays
	 * and save the result to the playlist file. The refresh spinner shows until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219380_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio219380/playlist_696541_495624_219380";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio219380_PlaylistManager.setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219380_track_files);
        serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219380_track_titles);
        serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219380_track_descriptions);
        serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219380_track_types);
        serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219380_playlist.json");
		serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        updateRefreshMenu();
	}
	
	/**
	 * Negative positions are ignored; RecyclerView reports -1 (NO_POSITION) for a row no longer
	 * bound.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the local cursor and reads the item through the adapter, so nothing plays if the
	 * adapter is missing or the service is not bound. It then gives the service this playlist and
	 * sends a play intent with the index. If not yet bound, it binds with that same intent;
	 * otherwise it refreshes the controls at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
			startService(serviceIntent);
            // Clearing the cached title view makes updateControls, which tests it for null, fetch
            // the new now-playing text.
            trackTitleView = null;
			if (! serviceBound) {
                serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Looks up the seek bar again on every call because onStop clears it. When the service plays
	 * this playlist it sets range, position, times and title, starts polling while playing, and
	 * installs a listener that seeks only on user drags. Otherwise it resets every control to the
	 * idle state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed when the view was cleared, nothing was shown yet, or
					// it shows "no track"; a title already on screen is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					// A duration of -1 shows 0:00, matching the position handling above.
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTimeTotal(TimeFormatter.format(totalDuration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Changes made in code, such as setProgress from the poller, arrive with
						// fromUser false and are ignored, so polling never triggers a seek.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}
				});
				// This branch only runs when audioService is non-null, so the direct call is
				// reached only with a bound service.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons ends up visible. The flag is combined with
	 * isPlayingThisPlaylist so that when another playlist is playing the play button still shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * statusText is recorded even when the view can't be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        // title is "" after playback stops, R.string.no_track if nothing is playing
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	/**
	 * If the time view hasn't been looked up yet the timer is left running, but its runnable does
	 * nothing without that view.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null) {
			if (timeCurrentView != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Play hands the service this playlist and its current index. Pause and stop only need a bound
	 * service. Prev and next go to the service when it plays this playlist, and otherwise just
	 * move the local cursor and redraw the list without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the index sent is 0.
				serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
			    startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes; any state other than SEQUENTIAL switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick presses replace its text instead of queueing several toasts.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleSubMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}	// onPrepareOptionsMenu()
	
	/**
	 * Handles refresh, shuffle, repeat, share and stop. Items left unhandled go to the superclass,
	 * and the return value reports whether anything consumed the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expansion so refreshList can restore it when
				// the new list arrives.
				savePosition();
				handled = true;
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle choices leave handled false, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat choices only apply with a loaded playlist; without one they fall through
			// to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// With a track in the service, the text is the listening_to string for its now-playing
			// title, followed by its uri if shareable. Without one, it is built from the local
			// current item. If still empty, it uses the name AccentColors gives for accentColor.
			case R.id.share:
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isShareable()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += item1.uri;
					}
				} else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
				break;
			default:
				break;
		}

		if (! handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}	// onOptionsItemSelected()
	
	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's state
	 * and current index when one exists, into the activity's own preferences. Nothing is written
	 * without a layout manager.
	 */
	private void savePosition() {
		int firstVisibleItem = 0;

		if (layoutManager != null) {
			int foundElement = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (foundElement != -1) {
				firstVisibleItem = foundElement;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	}	// savePosition()
	
    /**
     * Builds "title (album, artist, year)" using only the parts present, adds the uri for
     * shareable items, then wraps it in listening_to. Example: title "Song", no album, artist "A",
     * year "1999" gives "Song (A, 1999)". An item with no title uses its uri, and a null item
     * formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";

					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlayingText += artist;
							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						} else if (hasYear) {
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}
				if (item.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Builds the controls, list and listeners, restores saved state, decides whether to auto-play,
	 * and then gets the playlist. It either asks the manager to load it or builds it directly from
	 * the resource arrays, and finally applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219380_activity_title);
		
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps whatever id the music_controls layout gives it,
			// which onToolbarSwatchReady looks up.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (this.accentColor == -1) {
			this.accentColor = AccentColors.getDefault(this);
		}

        boolean startWithTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startWithTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was in progress, so the playlist is loaded
            // with maxAge 0 below.
            if (pendingItem != null) {
                startWithTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent startIntent = getIntent();
        boolean launchedFromNotification = false;
		if (startIntent != null) {
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
        // A saved state or a notification launch means playback is already under way, so auto-play
        // only applies to a fresh launch.
        shouldAutoPlay = savedInstanceState == null && ! launchedFromNotification;

		// When the manager is idle, an expandable playlist is requested with LOAD, and a fixed one
		// is built synchronously and shown at once. When the manager is busy, its result will
		// arrive by broadcast, so only the flags and the spinner are set here.
		if (! Audio219380_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219380_track_types, R.array.Audio219380_track_files);
			if (playlistExpandable) {
                refreshPending = true;
                long maxAge = (showingTrackInfo || startWithTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
			} else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio219380/playlist_696541_495624_219380";
                Playlist.PlaylistExpander preset = builder.fromResources(this, R.array.Audio219380_track_files, R.array.Audio219380_track_titles, R.array.Audio219380_track_descriptions, R.array.Audio219380_track_types);
                preset.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                preset.shuffleMode = getShuffleMode();
                preset.repeatMode = getRepeatMode();
                preset.id = getClass().getName();
				playlist = preset.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219380_track_types, R.array.Audio219380_track_files);
                refreshPending = playlistExpandable;
			}
			if (Audio219380_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// "window" is the value of Context.WINDOW_SERVICE.
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Shows a spinner in the refresh item now, or sets progressPending so onCreateOptionsMenu
	 * shows it once the item exists.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
            progressPending = false;
		} else {
            progressPending = true;
        }
	}

    /**
     * Clears the spinner and any deferred request. It is called on expansion success, on expansion
     * error and in onStop.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The scroll position is saved on every pause so refreshList can restore it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info dialog fields, the pending item, the menu flags and the title text
	 * under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        // Save track info dialog state
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is only updated while the
        // dialog is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * For expandable playlists, refreshes the ad and then follows the manager status. EXPANDED
	 * triggers a new expansion, SAVED reloads with a 24-hour limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219380_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
		}
	}
	
	/**
	 * Binds the player service unless bound or binding, and registers each of the three receivers
	 * once. onStop unregisters them and nulls the fields, so each start registers a new set.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        // The player type is read again on every start, so a change made elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent startAudioService = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            startAudioService.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
			bindService(startAudioService, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Play/pause receives broadcasts from audio service
		if (audioServiceReceiver == null) {
			// Subscribes to the playback broadcasts handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio219380.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Sets ringtones, notification sounds and alarms
        if (ringtoneReceiver == null) {
			// Subscribes to the two results of SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio219380.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receives messages from the playlist manager
		if (playlistReceiver == null) {
			// Subscribes to the five outcomes that PlaylistManagerReceiver handles.
			IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio219380.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date right away; if the bind is still pending,
		// onServiceConnected updates them again.
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds, and unregisters the receivers. It also drops cached views so they are looked up
	 * again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	
		if (playlistExpandable) {
            if (! Audio219380_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Only a completed binding is undone here; the flags are reset together so onStart binds
		// again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

        hideRefreshProgress();
	}

	/**
	 * Cancels any info task and drops the references before the superclass tears the activity
	 * down.
	 */
	@Override
	protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A swatch of -1 leaves the controls background alone; the title color is passed on either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}
	
	/**
	 * -1 means: take the primary text color of the toolbar theme when one resolves. themeTint is
	 * then derived as that theme's inactive variant of the color, so playback buttons and text use
	 * the active color and the shuffle and repeat indicators the inactive one.
	 */
	private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarRes));
                this.themeColor = themeColor;
            }
        } else {
			this.themeColor = themeColor;
        }
		this.themeTint = this.themeColor;
		
        int toolbarRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            this.themeTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarRes), this.themeColor);
        }
		
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.themeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.themeColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.themeColor);
		}
	}

	/**
	 * Pins share to the action bar when visible and keeps refresh only while refreshPending is
	 * set. It holds on to the refresh item so a deferred spinner can be shown now or later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
        	MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Each entry uses its action as the group id and the track index as the item id, which
     * onContextItemSelected decodes. Invalid indexes get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index2) {
        if (playlist != null && playlist.isValidIndex(index2)){
            AudioItem item = playlist.getItem(index2);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, index2, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone only works on voice-capable devices
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry appears only when hasTelephony reports a phone radio.
                menu.add(RINGTONE, index2, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION, index2, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM, index2, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE, index2, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Decodes the entries added in onCreateContextMenu, with the item id as the track index and
	 * the group id as the action. Unknown groups and id -1 go to the superclass, and every handled
	 * group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        int index2 = menuItem.getItemId();

        if (index2 == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case RINGTONE:
                if (! ringtoneEnabled) {
                    break;
                }
                // Ringtone, notification and alarm entries need write-settings access first.
                // Without it, requestWriteSettingsFor asks for it and onActivityResult later
                // resumes with the storage step.
                if (canWriteSettings()) {
                    requestStoragePermissionFor(PERMISSION_RINGTONE, index2);
                } else {
                    requestWriteSettingsFor(PERMISSION_RINGTONE, index2);
                }
                break;

            case NOTIFICATION:
                if (! notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionFor(PERMISSION_NOTIFICATION, index2);
                } else {
                    requestWriteSettingsFor(PERMISSION_NOTIFICATION, index2);
                }
                break;

            case ALARM:
                if (! alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionFor(PERMISSION_ALARM, index2);
                } else {
                    requestWriteSettingsFor(PERMISSION_ALARM, index2);
                }
                break;

            case SHARE:
                if (! shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                // Add the track or preset title
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index2);
                    if (item != null) {
                        // An empty text falls back to the accent-color name, as in the share menu
                        // item.
                        String clip = buildNowPlayingText(item);
                        if (clip.length() == 0) {
                            clip = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, clip);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            // Downloads a cacheable, non-live item and then plays it. A PendingIntent for the play
            // action, carrying the index, playlist id, manager prefix, title and a reload intent,
            // is given to the cache service to fire once the file is ready.
            case STAGE_PLAY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index2);
				if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so a new
					// request does not reuse or overwrite an earlier one with a matching intent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent actionWithPlaylist = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
					actionWithPlaylist.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index2);
					actionWithPlaylist.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						actionWithPlaylist.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					actionWithPlaylist.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219380_PlaylistManager.getActionPrefix());
					if (title != null && ! title.isEmpty()) {
						actionWithPlaylist.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
					}
					Intent reloadPlaylist = Audio219380_PlaylistManager.createLoadIntent(this, "Audio219380_playlist.json");
					actionWithPlaylist.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadPlaylist, 0));
					PendingIntent playIntent = PendingIntent.getService(this, requestCode, actionWithPlaylist, 0);
					if (playIntent != null) {
						// With the cache service bound the download is requested directly;
						// otherwise the same request goes out as a DOWNLOAD intent that starts the
						// service.
						if (cacheService != null) {
							cacheService.download(item.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
                break;

            case STAGE_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index2);
				// Queues a cacheable, non-live item without auto-play, directly or through a
				// DOWNLOAD intent when unbound.
				if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(item.uri);
					} else {
						Intent cacheIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item.uri);
						cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
                break;

            case STAGE_SHOW:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(index2);
				if (item != null) {
					// This group cancels the item's download and needs a bound cache service.
					cacheService.cancelDownload(item.uri);
				}
			}
                break;

            // Both ids play the track as a row tap would.
            case 14:
            case 15:
                playTrackAt(index2);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the service's current track of this playlist; other rows
            // are ignored.
            case STAGE_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index2)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
                break;

            case STAGE_STOP:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index2)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
                break;

            // Rewind on the current track seeks the service to 0 and clears the saved progress. On
            // any other row it only clears the saved progress, which needs the cache service. The
            // list is redrawn only when something changed.
            case STAGE_REWIND:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index2)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index2), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(index2), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
                break;

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is unbound.
            case STAGE_DELETE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index2);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteCached(item.uri);
					} else {
						Intent cacheIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item.uri);
						startService(cacheIntent);
					}
				}
			}
                break;

            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index2);
                    if (item != null) {
                        item.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = item;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    } // onContextItemSelected()

    /**
     * Applies manager results. A loaded or expanded playlist replaces the local one, keeps the
     * persisted modes, is merged with the service's state and is shown. The service gets it if it
     * was playing the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingThisPlaylist = true;
				// Computed before the playlist is replaced, since afterwards the comparison would
				// use the new list. A bound service with no playlist counts as playing this one.
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
					isPlayingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio219380_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the merged state, is written back to the
                    // playlist file.
                    savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
					isPlayingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio219380_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
                hideRefreshProgress();
			} else if ("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status must name a PlaylistStatus constant; only ERROR_EXPANDING changes
					// the UI, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
                      case ERROR_SAVING:
							break;
                      case ERROR_LOADING:
							break;
                      case ERROR_EXPANDING:
                          hideRefreshProgress();
                          break;
                      default:
							break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // SetRingtoneReceiver

    /**
     * Builds the two dialogs. The track info view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

       switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // recreated activity does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only acts when a task exists. Removing the dialog means the next
                        // showDialog builds and prepares a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);		// This calls onCancelled()
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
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

   /**
    * Fills the info dialog from the track fields and starts the fetch for the wait dialog. Because
    * prepare runs on every showDialog, each time the wait dialog opens a new fetch starts.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
       super.onPrepareDialog(id, dialog);

       switch (id) {
           case TRACK_INFO_DIALOG:
               // Skipped unless the dialog is meant to be open and its view exists.
               if (! showingTrackInfo || trackInfoView == null) {
                   break;
               }
               TextView textView;
               View trackInfoLine;

               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                   // An empty title shows track_has_no_title in its place.
                   textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               // Each optional section, heading, divider line and text, is shown or hidden as a
               // unit depending on whether its field is non-empty.
               if (trackArtist != null && trackArtist.length() > 0) {
                   if (artistHeading != null) {
                       artistHeading.setVisibility(View.VISIBLE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackArtist);
                       textView.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (artistHeading != null) {
                       artistHeading.setVisibility(View.GONE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackAlbum != null && trackAlbum.length() > 0) {
                   if (albumHeading != null) {
                       albumHeading.setVisibility(View.VISIBLE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackAlbum);
                       textView.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (albumHeading != null) {
                       albumHeading.setVisibility(View.GONE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackYear != null && trackYear.length() > 0) {
                   if (yearHeading != null) {
                       yearHeading.setVisibility(View.VISIBLE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackYear);
                       textView.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (yearHeading != null) {
                       yearHeading.setVisibility(View.GONE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackShoutcast != null && trackShoutcast.length() > 0) {
                   if (shoutcastHeading != null) {
                       shoutcastHeading.setVisibility(View.VISIBLE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackShoutcast);
                       textView.setVisibility(View.VISIBLE);
                   }
               } else {
                   if (shoutcastHeading != null) {
                       shoutcastHeading.setVisibility(View.GONE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               trackInfoLine = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackDescription != null && trackDescription.length() > 0) {
                   if (descriptionHeading != null) {
                       descriptionHeading.setVisibility(View.VISIBLE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.VISIBLE);
                   }
                   if (textView != null) {
                       textView.setText(trackDescription);
                       textView.setVisibility(View.VISIBLE);

                       // The scroll is posted so it runs after layout; done at once, the content
                       // would not yet have a height to scroll within.
                       final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview) ;
                       if (scrollView != null) {
                           scrollView.post(new Runnable() {
                               @Override
                               public final void run() {
                                   scrollView.scrollTo(0, trackInfoScrollY);
                               }
                           });
                       }
                   }
               } else {
                   if (descriptionHeading != null) {
                       descriptionHeading.setVisibility(View.GONE);
                   }
                   if (trackInfoLine != null) {
                       trackInfoLine.setVisibility(View.GONE);
                   }
                   if (textView != null) {
                       textView.setVisibility(View.GONE);
                   }
               }

               break;

           case GETTING_INFO_DIALOG: {
               final AudioItem item = pendingItem;
               // A null pendingItem means there is nothing to fetch, for example after the wait
               // dialog was cancelled. The dialog is removed, with a toast, in a posted runnable
               // instead of here during preparation.
               if (item == null) {
                   if (handler != null) {
                       handler.post(new Audio219380_TrackInfoErrorToast(this));
                   }
                   break;
               }

               // Live streams fetch metadata only when isNewBadHtml returns true. Otherwise the
               // dialog opens straight away with empty metadata.
               if (item.type.isLiveStream()) {
                   if (isNewBadHtml(item.uri)) {
                       pendingItem = item;
                       MetadataTask task = new MetadataTask(new Audio219380_TrackInfoResultListener(this, item));
                       pendingTask = task;
                       task.execute(new String[]{item.uri});
                   } else {
                       showTrackInfo(item, StreamMetadata.empty());
                   }
                   break;
               }

               // Other items show their tags, read from the asset or the remote file.
               pendingItem = item;
               // Both task kinds report to the same receiver bound to this item.
               TrackInfoCallback callback = new Audio219380_TrackInfoReceiver(this, item);

               if (item.isAsset()) {
                   AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                   pendingTask = assetInfoTask;
                   try {
                       String audioUri = item.uri;
                       String audioFolder = playlist != null ? playlist.folder : null;
                       // Assets are opened relative to the playlist folder when one is set.
                       // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                       String assetPath = audioFolder != null && ! "".equals(audioFolder) ? audioFolder + "/" + audioUri : audioUri;
                       assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                   } catch (IOException e) {
                       // If the asset cannot be opened, all pending state is dropped and the wait
                       // dialog gives way to the item's own title and description.
                       e.printStackTrace();
                       pendingTask = null;
                       pendingItem = null;
                       if (handler != null) {
                           handler.post(new Audio219380_TrackInfoFallback(this, item));
                       }
                   }
               } else {
                   // Non-asset items are read from their uri by a StreamInfoTask.
                   StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                   pendingTask = streamInfoTask;
                   streamInfoTask.execute(new String[]{item.uri});
               }
               break;
           }

           default:
               break;
		}
	}

    /**
     * Before Android M there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the request, then either acts at once if storage access is granted, or asks for it.
     * The request goes directly or after a rationale dialog, and uses the permission type as
     * request code so onRequestPermissionsResult can tell the kinds apart.
     */
    private void requestStoragePermissionFor(final int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType holds the same value as type here, so the
                                // request code still matches a PERMISSION_* case.
                                ActivityCompat.requestPermissions(Audio219380.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any other type does nothing, but the pending fields are still cleared below.
            switch (type) {
                case PERMISSION_RINGTONE:
                    setRingtoneFor(itemIndex, TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtoneFor(itemIndex, TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtoneFor(itemIndex, TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks through a dialog before opening the system write-settings screen for this package. The
     * outcome comes back through onActivityResult, which resumes with the storage step.
     */
    private void requestWriteSettingsFor(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        startActivityForResult(writeSettingsIntent, MODIFY_AUDIO_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });

    }

	/**
	 * resultCode is not consulted; write access is read again instead, and only with both pending
	 * fields set does the chain continue.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case MODIFY_AUDIO_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        requestStoragePermissionFor(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * The same listener serves both buttons; its which argument tells OK from Cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	/**
	 * An empty grantResults array, as when the request is interrupted, counts as a denial. The
	 * pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony when setting a ringtone. Each failure shows a toast and stops. Only
     * then is SetRingtoneService started with the item, folder and type.
     */
    private void setRingtoneFor(int itemIndex, int type) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (! hasTelephony() && type == TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Maps TYPE_* to its display string for the error toasts.
     */
    private String getRingtoneTypeName(int type) {
        int typeResourceId;
        switch (type) {
            case TYPE_RINGTONE:
                typeResourceId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                typeResourceId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                typeResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResourceId);
    }

    /**
     * Hands the freshly loaded playlist to the service while keeping its place. When the service
     * holds a different list, the loaded list must match it. The service's current track is then
     * located in the loaded list and made current, and the loaded list takes the service's
     * playback state. A service list that doesn't match is left in place untouched.
     */
    private void mergePlaylist(Playlist loaded) {
        if (audioService == null || loaded == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Callers have already assigned loaded to playlist, so this compares the service's
            // list against the new object; only when they differ does the index need carrying
            // over.
            if (! servicePlaylist.equals(playlist)) {
                if (! servicePlaylist.matches(loaded)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only if it still points at the item being
                // played. Otherwise the item is searched by identity, then by uri. Example:
                // current item moved from 2 to 5 in the loaded list gives index 5, and -1 if it is
                // missing.
                if (index == -1 || ! servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = loaded.indexOf(currentItem);
                        if (index == -1) {
                            index = loaded.indexOf(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index that can't be found leaves the loaded playlist's own current index as
                // it was.
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            loaded.playbackState = audioService.getState();
        }
        audioService.setPlaylist(loaded);
        audioService.startIndex = 0;
    } // mergePlaylist

    /**
     * Entry point for the task listeners. It clears the pending fetch and posts the dialog switch
     * to the main thread, so it may be called from another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called when we finished parsing the metadata
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    String newLine = System.getProperty("line.separator");
                    // Compared by reference, so only the instance returned by
                    // StreamMetadata.empty() counts as empty; the title then falls back to the
                    // item title alone.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                        // The stream section is built from five lines of listener, status and
                        // bitrate figures, separated by the platform line separator.
                        trackShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    } // showTrackInfo

    /**
     * With lastBadHtml null, any non-null uri counts as new; a null uri never does.
     */
    private boolean isNewBadHtml(String uri) {
        // True unless this uri is the last one whose metadata could not be parsed
        return uri != null && ! uri.equals(lastBadHtml);
    }
}
