/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, skip, shuffle and repeat
 * controls, and drives playback through a bound AudioService rather than playing audio itself. In
 * onCreate the playlist is built at once from resource arrays, or requested from the
 * Audio219366_PlaylistManager service, whose local broadcasts hand the finished playlist back.
 * onStart binds AudioService and registers the broadcast receivers, and onStop undoes both. The
 * activity and the service each hold a Playlist, and most handlers first check that the service's
 * playlist matches this one before sending it play, pause, stop or seek intents. Shuffle and
 * repeat modes persist in a named preferences file and the list scroll position in the activity's
 * own preferences, while long-press menus add track info, sharing, offline caching and setting a
 * track as a ringtone once the write-settings and storage permissions are granted.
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

/**
 * Registers itself as the click listener for the music control buttons, and as both the item-click
 * and the context-menu listener for the AudioListAdapter rows, so every user action on the list
 * and the control bar arrives in this class.
 */
public class Audio219366 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean defaultFlag = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent activity can be reached,
   * passing a fixed tag.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet set; onCreate replaces it with the default accent colour, whose name the
	 * share text falls back to when no track description is available.
	 */
	int defaultIconColor = -1;

	/**
	 * A pending ringtone request has to survive trips through the write-settings screen and the
	 * permission dialog. The request code holds the type (1 ringtone, 2 notification, 3 alarm) and
	 * the result code holds the track index. Both return to -1 once the request is done, refused
	 * or cancelled, and onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingResultCode = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Row taps arrive with the adapter position; a negative position is ignored, and any other
	 * position starts that track through playTrackAt.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0) return;
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the track index as its item id and the action as its group id (6 track
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
	 * With no playlist, or an index that isValidIndex rejects, the menu stays empty.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null) return;
		if (!playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the item exists; otherwise the header falls back to
			// a generic title.
			menu.add(6/*TRACK_INFO*/, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs both the feature flag and a device that hasPhoneService reports
		// as having telephony.
		if (ringtoneMenuEnabled) {
			// Not all devices have a phone
			if (hasPhoneService()) {
				menu.add(1/*RINGTONE*/, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			menu.add(2/*NOTIFICATION*/, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3/*ALARM*/, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4/*SHARE*/, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds the share text for one item. With a title, any non-empty album, artist and genre
	 * follow in parentheses in that order, separated by commas, and shareable items append their
	 * uri after a space. Without a title the uri alone is used. For example, title "Song", no
	 * album, artist "Band" and genre "Rock" give "Song (Band, Rock)". The result is always passed
	 * through the listening_to string format, even when s stays empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String genre = item.genre;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);
				// The parentheses open only when at least one detail exists, so a bare title stays
				// "Song" rather than "Song ()".
				if (hasAlbum || hasArtist || hasGenre) {
					s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasGenre) {
							s += ", " + genre;
						}
					} else if (hasArtist) {
						s += artist;
						if (hasGenre) {
							s += ", " + genre;
						}
					} else if (hasGenre) {
						s += genre;
					}
					s += ")";
				} else {
					s = title;
				}
				if (item.isShareable()) {
					// The space is added only when something precedes the uri.
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

  /**
   * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
   * expanded playlist, or swapped for the service's own instance when the two match on connect.
   */
  private Playlist playlist;
  /**
   * The last text given to setTrackTitle. It is compared against the no_track string to decide
   * whether a stopped state blanks the title, and it is saved across recreation.
   */
  private String statusText;

  /**
   * Set from the binder on connect and cleared in onDestroy; handlers test it for null because
   * binding is asynchronous and may not have finished.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from onServiceConnected until an unbind or disconnect; onStart binds only when both this
   * and serviceBinding are false.
   */
  private boolean serviceBound;
  private boolean serviceBinding; // binding is asynchronous, so guard against binding twice

  /**
   * When connected, it takes download, delete and progress-reset calls directly; when null, those
   * actions are sent to AudioCacheService as intents instead.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Dropped when the cache service disconnects.
   */
  private PendingCacheRequest pendingLoader;

  /**
   * These receivers are created and registered in onStart, then unregistered and nulled in onStop,
   * so a non-null value means the receiver is live.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Feature flags that gate the context menu entries. onContextItemSelected checks them again, so
   * a disabled action does nothing even if its entry is selected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * When true, the share action is pinned to the toolbar; otherwise onCreateOptionsMenu removes
   * it.
   */
  private boolean shareActionEnabled = true;

  /**
   * True when the track resource arrays need expansion by the playlist manager. The playlist then
   * comes from a file the manager loads and saves, and onStop and onRestart keep that file
   * current.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that was not opened from a notification. It is consumed by
   * whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
   * service.
   */
  private boolean autoPlayOnStart;
  /**
   * Track index from the AutoPlayTrack intent extra, with -1 for none; it takes priority over
   * autoPlayOnStart and is reset once tried.
   */
  private int autoPlayTrack = -1;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainedInstance;

  /**
   * refreshMenuItem is the toolbar refresh action, null until the menu is built or when refresh is
   * not needed. refreshInProgress records that the spinner should appear once that item exists.
   * needRefreshAction decides whether the refresh item is kept at all.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshInProgress;
  private boolean needRefreshAction;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Colours for the music control bar: toolbarColor paints its background, defaultColor tints the
   * buttons and text, and activeColor tints the shuffle and repeat indicators. applyThemeColors,
   * which onCreate calls, overwrites the last two from the toolbar theme.
   */
  private int toolbarColor;
  private int defaultColor = 0xDFFFFFFF;
  private int activeColor = 0xDFFFFFFF;

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * -1 means no swatch colour, so the bar keeps its background. The text colour is always passed
   * on to applyThemeColors, where -1 makes it resolve the theme's primary text colour instead.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
  {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(titleTextColor);
  }

  /**
   * Completes the asynchronous bind started in onStart or playTrackAt.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder from AudioService exposes the service through serviceRef; once it is stored and
      // serviceBound is true, the UI can query playback state.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // updateControls runs before the playlist reconciliation below, so it reflects whatever the
      // service held at bind time.
      updateControls();

      // blink the elapsed time if this playlist is paused
      if (audioService != null) {
        // If the service has this playlist paused, the elapsed time starts blinking as soon as the
        // screen reconnects.
        if (isPlayingThisPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }

      // If the service already holds a non-empty playlist that matches this one, the activity
      // adopts the service's instance so both share one current index and order, and the adapter
      // is pointed at it. If the service holds nothing, it receives this playlist. A non-matching
      // service playlist is left playing untouched.
      if (playlist != null && audioService != null) {
        // If AudioService already holds the same playlist, use AudioService's playlist.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          boolean samePlaylist = playlist.matches(servicePlaylist);
          if (samePlaylist) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        } else {
          // Update AudioService with our playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        }

        // Autoplay interrupts nothing: it starts only when the service is stopped, or paused on
        // another playlist. For example, with AutoPlayTrack 3 and the service paused on this same
        // playlist, nothing starts and the user's pause is kept. Both flags are then cleared so
        // refreshPlaylistView cannot start playback a second time.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          boolean samePlaylist = playlist.matches(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrackAt(0);
          }
          autoPlayOnStart = false;
        }
      }

      // Update the Play screen UI to reflect current shuffle/repeat modes
      updateModeIndicators();
    }

    // Called when the connection is lost unexpectedly; only the bound flag is cleared here.
    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Connects the AudioCacheService; on connect it selects and loads the cache data files named
   * here before any download or status call uses the service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.ensureLoaded("Audio219366_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      pendingLoader = null;
    }
  };

  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio219366_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
   * user granted access, the stored type and track index continue into the storage permission
   * step; if not, the pending request is dropped. Every code, 50 included, is then passed to the
   * superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // returning from the system "modify system settings" screen
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingResultCode != -1) {
          requestMediaPermission(pendingRequestCode, pendingResultCode);
        }
      } else {
        pendingRequestCode = -1;
        pendingResultCode = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  ////////////////////////
  // Music controls
  ////////////////////////

  @Override
  public void onClick(View view)
  {
    // Dispatches on the id of the clicked view; a null view is ignored.
    if (view == null) return;
    int id = view.getId();
    // Play first hands this activity's playlist to the service, so pressing play takes over from
    // any other playlist. It then starts at the playlist's current index, or at 0 when there is no
    // playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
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
      // Previous and next go to the service only when it plays this playlist. Otherwise they just
      // move the local playlist's cursor and redraw the list, so the next play starts from the new
      // position.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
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
      // Shuffle toggles between the two modes, with the toast confirming the new state.
      if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored mode.
      Playlist.RepeatMode repeatMode = loadRepeatMode();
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

  ////////////////////////
  // Context Menu
  ////////////////////////

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // the item id holds the track index
    int index = menuItem.getItemId();
    // An item id of -1 carries no track index and is passed to the superclass.
    if (index == -1) return super.onContextItemSelected(menuItem);

    // The group id selects the action, and the item id read above is the track index it applies
    // to.
    int groupId = menuItem.getGroupId();
    switch (groupId) {
      // Stores the item and shows the progress dialog. onPrepareDialog starts the metadata lookup
      // from pendingTrackItem, so the field must be set before showDialog.
      case 6/*TRACK_INFO*/: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            item.type.isLiveStream();
            // save the AudioItem for use when the metadata task completes
            pendingTrackItem = item;
            // the task runs asynchronously while a progress dialog is displayed
            showDialog(METADATA_PROGRESS_DIALOG);
          }
        }
      } break;
      // Ringtone, notification and alarm share one flow. With write-settings access already
      // granted, they go straight to the storage permission check; otherwise the user is first
      // sent to the system write-settings screen. The group number doubles as the permission
      // request code.
      case 1/*RINGTONE*/:
        if (!ringtoneMenuEnabled) break;
        if (canWriteSettings()) {
          requestMediaPermission(1, index);
        } else {
          requestWriteSettingsPermission(1, index);
        }
        break;
      case 2/*NOTIFICATION*/:
        if (!notificationMenuEnabled) break;
        if (canWriteSettings()) {
          requestMediaPermission(2, index);
        } else {
          requestWriteSettingsPermission(2, index);
        }
        break;
      case 3/*ALARM*/:
        if (!alarmMenuEnabled) break;
        if (canWriteSettings()) {
          requestMediaPermission(3, index);
        } else {
          requestWriteSettingsPermission(3, index);
        }
        break;
      // Shares a plain-text description of the long-pressed track through an ACTION_SEND intent; a
      // missing playlist or item shows an error toast instead.
      case 4/*SHARE*/: {
        if (!shareMenuEnabled) break;

        Intent shareIntent = null;

        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            String trackName = describeTrack(item);
            if (trackName.length() == 0) {
              trackName = getString(R.string.listening_to, AccentColors.getName(this, defaultIconColor));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      } break;
      // Plays a cached copy. A PLAY intent for this track is wrapped in a PendingIntent and given
      // to the cache download as its autoplay intent. Live streams and items that are not
      // cacheable are skipped.
      case 11: {
        // play a cached copy, downloading it first if needed
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator, because
            // PendingIntents whose intents differ only in extras would otherwise resolve to the
            // same token and keep the first set of extras.
            int pendingIntentId = IdGenerator.next();
            Playlist playlist1 = playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            if (playlist1 != null) {
              playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", playlist1.id);
            }
            // The playlist id, the manager key prefix, the title and a PendingIntent that sends a
            // load request for the saved playlist file all travel with the play request.
            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219366_PlaylistManager.getKeyPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
            }
            Intent loadIntent = Audio219366_PlaylistManager.createLoadIntent(this, "Audio219366_playlist.json");
            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent =
              PendingIntent.getService(this, pendingIntentId, playIntent, 0);
            // Without a PendingIntent the play cannot be scheduled, so the user is told and the
            // selection still counts as handled.
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A connected cache service takes the download call directly; otherwise the same
            // request goes to AudioCacheService as a DOWNLOAD intent with autoplay on.
            if (audioCacheService != null) {
              audioCacheService.download(item.uri, false, true, pendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
      } break;
      // Queues the track for offline use with no autoplay, applying the same cacheable and
      // not-live checks.
      case 12: {
        // save for offline use
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(item.uri);
            } else {
              Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item.uri);
              intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
      } break;
      // Removes the cached copy only when the cache service is connected; unlike group 19, there
      // is no intent fallback.
      case 13: {
        // remove from the offline cache
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            audioCacheService.deleteCached(item.uri);
          }
        }
      } break;
      // Both groups simply play the chosen track.
      case 14:
      case 15: {
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
      } break;
      // Pause and stop act only when the service plays this playlist and the long-pressed row is
      // its current track, so they cannot halt another playlist's playback.
      case 16: {
        // pause
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
      } break;
      case 17: {
        // stop
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
      } break;
      // Resets a track to its start. For the current track of this playlist in the service,
      // playback also seeks to 0 and the cache service's stored progress for its uri is zeroed.
      // For any other track, only the stored progress is reset, which needs the cache service. The
      // list is redrawn only if something changed.
      case 18: {
        // reset the download progress
        if (audioService != null && playlist != null) {
          boolean updated = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
            }
            updated = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(index), 0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } break;
      // Deletes the downloaded file, through the cache service if it is connected or with a DELETE
      // intent otherwise.
      case 19: {
        // delete the downloaded file
        if (playlist != null) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(item.uri);
            } else {
              Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
      } break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    // Every group handled here, including those whose checks failed, reports the selection as
    // consumed.
    return true;
  }

  ////////////////////////
  // Options Menu
  ////////////////////////

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Builds the toolbar menu on each invalidation; share and refresh are removed when their
    // features are off.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Keeps a reference to the refresh item so updateRefreshItem and hideRefreshProgress can swap
    // its action view. A refresh that started before the menu existed gets its spinner now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        updateRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = true;

    switch (menuItem.getItemId()) {
      // Prefers what the service is playing: its now-playing text, unless that is the no_track
      // text, plus the uri of a shareable current item. Without a service track it describes this
      // playlist's current item. With nothing to describe, it names the default accent colour.
      case R.id.share: {
        String trackName = "";
        // If the service has a track, use its info; otherwise describe the playlist's current track.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              trackName = getString(R.string.listening_to, title);
            }
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.isShareable()) {
            if (trackName.length() > 0) {
              trackName += " ";
            }
            trackName += item.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            trackName = describeTrack(item);
          }
        }
        if (trackName.length() == 0) {
          trackName = getString(R.string.listening_to, AccentColors.getName(this, defaultIconColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
        startActivity(shareIntent);
      } break;

      // Refresh saves the list position, then re-expands the playlist from its sources; the result
      // arrives as a PLAYLIST_EXPANDED broadcast.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // Repeat choices are applied only when a playlist is loaded; otherwise the item falls
      // through to the superclass.
      case R.id.repeat_mode_all:
        handled = false;
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        handled = false;
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        handled = false;
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      // Shuffle choices change the mode but leave handled false, so the selection is also offered
      // to the superclass afterwards.
      case R.id.shuffle_mode_off:
        handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        handled = false;
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      default:
        handled = false;
        break;
    }

    // Unhandled selections return whatever the superclass decides.
    if (!handled) {
      // If we got here, the user's selection was not handled by the code above.
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }

    return true; // we handled it
  }

  /**
   * Runs before each menu display and checks the shuffle and repeat submenu entries that match the
   * stored modes, so the radio marks follow changes made from the control bar. Any repeat mode
   * other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        MenuItem subMenuItem;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
        } else {
          subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
        }
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem subMenuItem = subMenu.findItem(menuItemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Settings.System.canWrite exists only from API 23; older versions report true here.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Second step of the ringtone flow. It records the type and index, then either runs
   * setAsRingtoneType at once when write access to external storage is granted, or asks for it.
   * The type serves as the request code so onRequestPermissionsResult can map the answer back.
   * When the system says a rationale is due, the request is sent only after the user confirms the
   * explanation dialog.
   */
  private void requestMediaPermission(int type, int sourceId)
  {
    pendingRequestCode = type;
    pendingResultCode = sourceId;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user; the permission is requested once they confirm.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio219366.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingResultCode = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingResultCode = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          type);
      }

      // The request stays pending here; onRequestPermissionsResult, or the dialog's cancel paths,
      // finish or clear it.
      return;
    }

    // With the permission held, types 1, 2 and 3 map to the RingtoneManager ringtone, notification
    // and alarm types, and the pending state is then cleared.
    switch (type) {
      case 1:
        setAsRingtoneType(sourceId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtoneType(sourceId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtoneType(sourceId, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    pendingRequestCode = -1;
    pendingResultCode = -1;
  }

  /**
   * First step when the app may not modify system settings. After the user confirms, the system's
   * manage-write-settings screen for this package opens with request code 50, which
   * onActivityResult uses to continue. Refusing or cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int sourceId)
  {
    pendingRequestCode = type;
    pendingResultCode = sourceId;

    // Explain why the setting is needed, then open the system settings screen.
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingResultCode = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingResultCode = -1;
        }
      });
  }

  /**
   * Answers the storage request from requestMediaPermission: codes 1 to 3 set the stored track as
   * ringtone, notification or alarm sound when the first result is granted. An empty grantResults
   * array counts as denied. The pending state is cleared for every code, including those passed to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
        }
      } break;
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
        }
      } break;
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneType(pendingResultCode, RingtoneManager.TYPE_ALARM);
        }
      } break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingResultCode = -1;
  }

  /**
   * Loads the banner into the content ad layout after the superclass's delayed ad handling.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Tints the shuffle button. SEQUENTIAL and any other unknown mode reset the icon and use
   * activeColor; SHUFFLE keeps the icon and uses defaultColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Picks the icon and tint for each mode: the repeat-one icon for ONE_TRACK and the plain repeat
   * icon otherwise. OFF uses activeColor, and both repeat modes end with defaultColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Brings both indicators in line with the stored modes; it is called after binding and after a
   * new playlist arrives.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays. A template
   * playlist carrying the name, id and stored modes is set as the manager's current playlist, and
   * the EXPAND intent passes the resource ids and file name with a request to save the result to
   * that file. The refresh spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219366_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio219366/playlist_696541_495624_219366";
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.id = getClass().getName();
    Audio219366_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219366_track_files);
    expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219366_track_titles);
    expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219366_track_descriptions);
    expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219366_track_types);
    expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219366_playlist.json");
    // Save the expanded playlist for later use
    expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    updateRefreshItem();
  }

  /**
   * Asks the manager to read the saved playlist file, passing the maximum age as given. The answer
   * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.action.LOAD", null, this, Audio219366_PlaylistManager.class);
    loadIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219366_playlist.json");
    loadIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  private void updateRefreshItem()
  {
    // show the refresh progress now, or once the menu item exists
    boolean deferred;
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new ProgressBar(this));
      deferred = false;
    } else {
      deferred = true;
    }
    // The flag ends up true only when the item is missing, so onCreateOptionsMenu calls this again
    // and shows the spinner then; onSaveInstanceState carries the flag across recreation.
    refreshInProgress = deferred;
  }

  /**
   * Restores the plain refresh icon and forgets any deferred spinner.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshInProgress = false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the UI, restores saved state and chooses how the playlist is obtained. Expandable
   * playlists are requested from the playlist manager's file, and others are built at once from
   * resources. Binding the service happens later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Bundled key constants used to save and restore state
    final String TRACK_INFO_TITLE = "TrackInfoTitle";
    final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    final String TRACK_INFO_YEAR = "TrackInfoYear";
    final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final String TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    final String STATUS_TEXT = "StatusText";

    super.onCreate(savedInstanceState);

    // Local broadcasts carry AudioService and playlist manager events to the receivers registered
    // in onStart.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    /***************************************************************
     *
     * Initialize UI controls
     *
     */
    {
      setToolbarTitle(R.string.Audio219366_activity_title);

      // Inflate the music controls stub
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      // The control bar is inflated from its stub; setInflatedId(-1), the value of View.NO_ID,
      // lets the inflated layout keep its own id instead of taking the stub's.
      if (musicControlsStub != null) {
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        musicControlsStub.setInflatedId(-1);
        View musicControls = musicControlsStub.inflate();
        if (musicControls == null) {
          musicControlsStub.setVisibility(View.GONE);
        }
      }

      // playButton and pauseButton are fields reused by updatePlayPauseButtons; the other buttons
      // only need a click listener.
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

      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
        shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
        repeatIndicator.setOnClickListener(this);
      }

      // Fixed size lets RecyclerView skip re-measuring itself when rows change. The layout manager
      // is kept so the scroll position can be saved and restored.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
    }

    /***************************************************************
     *
     * Restore state if we recreated after a rotation.
     *
     */
    if (defaultIconColor == -1) {
      defaultIconColor = AccentColors.getDefault(this);
    }
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      // Track info that was showing, or was still being fetched, before recreation changes the max
      // age passed to loadPlaylist below from 86400000 ms (24 hours) to 0.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      // A parcelled pendingTrackItem means a lookup was in progress, so it also counts as
      // restoring track info.
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) setTrackTitle(statusText);
      // These flags come back so that a refresh in progress and the refresh menu item survive
      // rotation.
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    {
      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
        // AutoPlayTrack names a track to start; a launch with fromNotification set, or any
        // recreation, does not autoplay.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayOnStart = savedInstanceState == null && !fromNotification;

      // The activity starts new work only when the manager is not already loading or expanding.
      // Otherwise it waits for the broadcast that the running job will send, and restores only the
      // refresh flags and spinner.
      if (!Audio219366_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio219366_track_types, R.array.Audio219366_track_files);
        if (playlistExpandable) {
          needRefreshAction = true;
          // On a normal launch, maxAgeMillis is 86400000 (24 hours); with track info showing or
          // being restored, it is 0.
          long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
          loadPlaylist(maxAgeMillis);
        } else {
          // A playlist that needs no expansion is built synchronously from the resource arrays
          // with the stored modes and shown immediately, with no round trip to the manager.
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.name = "Audio219366/playlist_696541_495624_219366";
          Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio219366_track_files, R.array.Audio219366_track_titles, R.array.Audio219366_track_descriptions, R.array.Audio219366_track_types);
          resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
          resourceExpander.shuffleMode = loadShuffleMode();
          resourceExpander.repeatMode = loadRepeatMode();
          resourceExpander.id = getClass().getName();
          playlist = resourceExpander.build();
          refreshPlaylistView();
        }
      } else {
        // On a fresh launch during a running job, the expandable flag is still computed so the
        // refresh item appears.
        if (savedInstanceState == null) {
          playlistExpandable = Playlist.isExpandable(this, R.array.Audio219366_track_types, R.array.Audio219366_track_files);
          needRefreshAction = playlistExpandable;
        }
        if (Audio219366_PlaylistManager.isExpanding(this)) {
          updateRefreshItem();
        }
      }
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The current display rotation is kept in displayRotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors resolve colours from the toolbar theme until onToolbarSwatchReady
    // supplies a text colour.
    applyThemeColors(-1);
  }

  /**
   * Content for the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and
   * onSaveInstanceState saves it so an open dialog survives rotation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  int trackInfoScrollY;
  boolean showingTrackInfo;
  /**
   * pendingTrackItem is the item whose info is being fetched, and pendingTask is the running
   * lookup. Both are cleared when the result arrives, the progress dialog is cancelled or the
   * activity is destroyed.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask pendingTask;
  /**
   * The url compared by isNewErrorHtml; a live stream with this url skips the network lookup in
   * onPrepareDialog. volatile makes a write on any thread visible to the others.
   */
  volatile String lastErrorHtml;

  /**
   * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * position.
   */
  private View trackInfoView;

  /**
   * Ends a lookup by clearing the pending task and item, then, on the handler's thread, removing
   * the progress dialog, filling the track info fields and showing the info dialog. With real
   * metadata, the title gets a blank line and the stream's song title, and the status lists online
   * state, listener counts and bitrate. With null or empty metadata, only the item title is used.
   * Artist, album and year are always cleared.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // The handler was created on the main thread with the activity, so dialog and view work
      // posted here runs there.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(METADATA_PROGRESS_DIALOG);
          String status = "";
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle += lineSeparator;
              trackInfoTitle += lineSeparator;
              trackInfoTitle += metadata.getSongTitle();
            }
            status += getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += lineSeparator;
            status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            status += lineSeparator;
            status += getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = status;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewErrorHtml(item.uri);
        }
      });
    }
  }

  // true unless the url is the one whose stream info last failed
  private boolean isNewErrorHtml(String url)
  {
    // A null url also returns false.
    return url != null && !url.equals(lastErrorHtml);
  }

  /**
   * True only with a connected cache service and a non-empty name whose path, as getFilePath maps
   * it, exists on disk.
   */
  private boolean cachedFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors AudioService broadcasts in the control bar and the list. Events are ignored while the
   * service plays another playlist, so this screen's controls follow only its own playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!Audio219366.this.isPlayingThisPlaylist()) {
        return;
      }

      if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
        String playbackState = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
        intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the exact name of a PlaybackState constant for valueOf to
        // succeed.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
        switch (state) {
          // Preparing resets the position display to 0:00 and shows the pause button before
          // playback actually starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startTitleBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setTimeCurrent("0:00");
            break;
          // Stopped clears the position and blanks the title, keeping the no_track text if that is
          // what is shown.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            startTitleBlink();
            // Clear the title unless it already shows "no track"
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            startTitleBlink();
            break;
          // Paused starts the elapsed-time blink; the other states stop it through
          // startTitleBlink.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) titleBlinker.start();
            break;
          default:
            break;
        }
        // Every state change redraws the list rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // SEEK_POSITION serves both as the seek bar progress and, formatted by TimeFormatter, as
          // the elapsed time, so it shares units with getDuration, which sets the bar's maximum.
          int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeString = TimeFormatter.format(position);
          setTimeCurrent(timeString);
        }
      } else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes no_track. When the service is stopped and the title is not already
        // no_track, the title is blanked instead of showing stale text.
        String title = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  title = "";
                }
              }
            }
          }
        }
        setTrackTitle(title);
      } else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
        // An error replaces the title with its message; a missing message leaves the title alone.
        String message = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Finds the seek bar again if onStop cleared it, then zeroes it and the elapsed time.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) seekBar.setProgress(0);
    setTimeCurrent("0:00");
  }

  /**
   * Shows pause only when playing and the service holds this playlist; every other case shows
   * play. The buttons are looked up again if not cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean mine = false;
    if (isPlaying) {
      mine = isPlayingThisPlaylist();
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (mine) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (mine) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Rebuilds the control bar from the service. When the service is missing or plays another
   * playlist, everything resets to no_track and 0:00 with seeking disabled. Otherwise the bar's
   * maximum is the track duration, a position of -1 reads as 0:00, and while playing,
   * progressUpdater is scheduled one second later.
   */
  private void updateControls()
  {
    // The seek bar is looked up fresh each time because onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));
        startTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is overwritten only when nothing is shown yet or it reads no_track, so an
          // error message or a blank set by broadcasts stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionString;
          if (position != -1) {
            seekBar.setProgress(position);
            positionString = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            positionString = "0:00";
          }
          setTimeCurrent(positionString);
          positionString = "0:00";
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            positionString = TimeFormatter.format(totalTime);
          }
          setTimeTotal(positionString);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A user drag seeks the service only for this playlist; the time label follows the thumb
        // either way, as long as a service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setTimeCurrent(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) { }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) { }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * True when a service is present and its playlist matches this one according to
   * Playlist.matches; it does not check that audio is actually playing.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Binds AudioService once, guarded by serviceBinding until the connection arrives, and registers
   * the three local receivers that onStop removes. The START action with player type 0 and
   * BIND_AUTO_CREATE create the service if needed. updateControls runs at once, showing the reset
   * state until the bind completes.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound) {
      if (!serviceBinding) {
        serviceBinding = true;
        Intent bindIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
        bindIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
        bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updateControls();
  }

  /**
   * Saves the expandable playlist if the manager is idle, cancels the cache sync task, unbinds the
   * service and unregisters the receivers. Cached views are dropped so later lookups use the
   * current layout, and the refresh spinner is removed.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Save an expandable playlist unless the manager is already saving or expanding it
    if (playlistExpandable && !Audio219366_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // stop the cache sync task
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // serviceBinding is reset here as well so the next onStart can bind again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * Cancels an unfinished metadata lookup and drops the service reference before the activity is
   * torn down.
   */
  @Override
  protected void onDestroy()
  {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Saves the scroll position and current track each time the screen leaves the foreground;
   * refreshPlaylistView later reads them back.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    retainedInstance = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * On return from the background, an expandable playlist is refreshed according to the manager's
   * last status. EXPANDED re-runs the expansion, SAVED reloads the file with a max age of 86400000
   * ms (24 hours), and any other status leaves the current playlist.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio219366_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Marks that the activity is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the same keys that onCreate reads back: the pending item, the track info fields, the
   * refresh flags, expandability and the status text.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Constants used to retain state through activity destroy and recreate (e.g. after rotation)
    final String TRACK_INFO_TITLE = "TrackInfoTitle";
    final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    final String TRACK_INFO_YEAR = "TrackInfoYear";
    final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final String TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    final String STATUS_TEXT = "StatusText";

    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog's scroll view only while the dialog is open;
    // otherwise no offset is stored.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
        }
      }
    }

    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle outState)
  {
    super.onRestoreInstanceState(outState);
  }

  private void savePlaylistState()
  {
    // save the list position and the current track in the activity preferences
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      // With no fully visible row, findFirstCompletelyVisibleItemPosition returns -1
      // (RecyclerView.NO_POSITION), which is stored as 0 so the restore scrolls to the top.
      if (firstVisibleItem == -1) firstVisibleItem = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            // playerState stores the name of the playlist's playbackState enum; currentTrack may
            // be -1 when no track is selected.
            AudioService.PlaybackState playerState = playlist.playbackState;
            editor.putString("playerState", playerState.name());
            int trackIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", trackIndex);
          }
          // commit writes synchronously, before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * A named file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
   * preferences used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", MODE_PRIVATE);
  }

  private void savePlaylist()
  {
    // save playlist using PlaylistManager service
    Intent saveIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.action.SAVE", null, this, Audio219366_PlaylistManager.class);
    saveIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219366_playlist.json");
    // The manager takes the playlist from its static current slot, so that slot is set before the
    // SAVE intent starts.
    Audio219366_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Creates the adapter on the first call and afterwards just swaps its playlist. It then scrolls
   * to the saved listIndex and applies the same autoplay rules as onServiceConnected, consuming
   * the flags if the service is already bound.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219366));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisibleItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleItem);
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayOnStart = false;
      } else if (autoPlayOnStart) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
        autoPlayOnStart = false;
      }
    }
  }

  // Hands the new playlist to AudioService, keeping the current track if the service plays the same tracks
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service holds a different object than the current list, a service playlist that
        // does not match the new one keeps playing untouched. Otherwise the current track carries
        // over: the service's own index is kept while its item still agrees with getCurrentItem,
        // or else the index is found in the new list by item and then by uri. For example, a
        // service index of -1 with a current item whose uri sits at position 4 of the new list
        // makes 4 current.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !servicePlaylist.getItem(trackIndex).isSameAs(audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new list takes the service's playback state, then replaces the service's playlist
        // and resets startIndex.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reads the stored mode name, defaulting to SEQUENTIAL; Enum.valueOf throws
   * IllegalArgumentException for a name that is not a constant. The playlist, then the service,
   * then SEQUENTIAL are consulted only when no preferences object is returned.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
   * Uses the same lookup as loadShuffleMode, reading REPEAT_MODE with OFF as the default.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

  /**
   * Applies the mode to both the local and the service playlist, updates the indicator, stores the
   * mode and optionally shows a toast. Switching to SHUFFLE reorders the local list and then the
   * service's list, unless hasSameOrder reports that the service's list is already in the local
   * order, as when both are the same object shuffled just above. SEQUENTIAL only changes the mode
   * field here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
  {
    Playlist playlist1 = playlist;
    if (playlist1 != null) {
      playlist1.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist1.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffleUnshuffled = true;
        if (playlist1 != null) {
          if (servicePlaylist.hasSameOrder(playlist1)) {
            shuffleUnshuffled = false;
          }
        }
        if (shuffleUnshuffled) {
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

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, refreshes the indicator and stores the
   * mode; a null or empty toast message shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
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

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one listener, which switches on the button id; dismissing with back goes to
   * the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onButtonClickListener)
      .setNegativeButton(android.R.string.cancel, onButtonClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Selects the index in the local playlist, then starts it in the service with this playlist and
   * the track index. The item comes from the adapter, so the adapter must already show this
   * playlist; without an item or a service, nothing plays. If the service is not bound yet, the
   * play intent is also used to bind, and onServiceConnected then updates the controls.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = (AudioItem) adapter.getItem(index);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing trackTitleView makes the next setTrackTitle look the view up again.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  /**
   * Final step of the ringtone flow. It requires mounted external storage, a valid track and an
   * item that is not a live stream, and a plain ringtone also needs telephony. The work itself
   * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type;
   * each refusal shows a toast instead.
   */
  private void setAsRingtoneType(int index, int ringtoneType)
  {
    boolean mediaMounted = "mounted".equals(Environment.getExternalStorageState());
    if (mediaMounted) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio219366.this, message, Toast.LENGTH_LONG).show();
          } else {
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Audio219366.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(Audio219366.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio219366.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(Audio219366.this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE; a missing manager
   * counts as a phone.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Maps the three RingtoneManager types to labels; any other value throws, so callers must pass
   * one of those three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String name = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Records the text in statusText before touching the view, so the text is kept even when the
   * view is not found.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Finds the view once and caches it; unlike trackTitleView, onStop does not clear this cache.
   */
  private void setTimeCurrent(String timeString)
  {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeString);
    }
  }

  private void setTimeTotal(String timeString)
  {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(timeString);
    }
  }

  /**
   * Views found lazily by the setters and update methods; onStop clears trackTitleView and
   * seekBar.
   */
  private TextView trackTitleView, timeCurrentView, timeTotalView;
  private SeekBar seekBar;
  private ImageButton playButton, pauseButton;

  /**
   * A single Toast reused by showToast.
   */
  private Toast toast = null;

  /**
   * Sets defaultColor from textColor, or from the toolbar theme's primary text colour when
   * textColor is -1. It then derives activeColor as the theme's inactive variant of defaultColor
   * and tints every control. If textColor is -1 and the theme attribute resolves to 0,
   * defaultColor keeps its previous value.
   */
  private void applyThemeColors(int textColor)
  {
    if (textColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
        defaultColor = textColor;
      }
    } else {
      defaultColor = textColor;
    }

    // activeColor equals defaultColor unless a toolbar theme is found.
    activeColor = defaultColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      activeColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), defaultColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitleText = (TextView) findViewById(R.id.track_title);
    if (trackTitleText != null) trackTitleText.setTextColor(defaultColor);

    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) currentTimeText.setTextColor(defaultColor);

    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) totalTimeText.setTextColor(defaultColor);
  }

  /**
   * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post their
   * dialog work to it.
   */
  private final Handler handler = new Handler();

  /**
   * Stops the blinker and makes the elapsed time visible again; it does nothing until
   * timeCurrentView has been found.
   */
  private void startTitleBlink()
  {
    if (titleBlinker != null) {
      if (timeCurrentView != null) {
        titleBlinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Each run of the runnable flips the elapsed time between visible and invisible, and
   * titleBlinkVisible holds the state to apply next.
   */
  private boolean titleBlinkVisible = false;
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE: View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Polls the service position and reschedules itself every 1000 ms while playing, so the loop
   * ends on its own once playback stops; updateControls starts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Updates the seek bar once a second while playing.
      if (audioService == null) return;
      if (seekBar == null) return;

      int currentPosition = audioService.getPosition();
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        // convert to minutes:seconds format
        String timeString = TimeFormatter.format(currentPosition);
        setTimeCurrent(timeString);
      } else {
        String timeString = "0:00";
        seekBar.setProgress(currentPosition);
        setTimeCurrent(timeString);
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Ids of the activity's managed dialogs; removeDialog discards a dialog so the next showDialog
   * rebuilds it.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int METADATA_PROGRESS_DIALOG = 3;

  /**
   * A background pass that reconciles the cache service's records with the files on disk and with
   * what the player is doing. It returns whether anything changed so the list can redraw. The
   * audio field must be set before execute. onStop cancels the task, and the loops check
   * isCancelled for every item.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio219366 audio;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = audio.playlist;
      boolean progress = false;

      // must have a playlist and a cache service
      if (playlist != null && audio.audioCacheService != null) {
        boolean cachingEnabled = CacheSettings.isAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With a service present, each cache entry is checked for a downloaded flag that no longer
        // matches the file, for stale PLAYING or STREAMING states, and for queued auto-downloads.
        if (audio.audioService != null) {
          boolean playlistPlaying = audio.playlist.matches(audio.audioService.getPlaylist());

          // When another playlist is playing, rows are compared with AudioItem.empty() instead of
          // the service's current item.
          AudioItem currentItem = playlistPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();

          int count = audio.playlist.size();
          for (int i=0; i<count && !isCancelled(); ++i) {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;

              boolean playingItem = item.isSameAs(currentItem);
              // "sync" track status with CacheItem info
              if (audio.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                // A flagged download whose file is gone, or whose caching is unavailable, loses
                // its flag. An unflagged entry in the DOWNLOADED state gains the flag if the file
                // exists, or drops back to NONE.
                if (cacheItem.downloaded) {
                  if (!(cachingEnabled && audio.cachedFileExists(url))) {
                    audio.audioCacheService.setDownloadedFlag(url, false);
                    progress = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // reality check on the cached file
                  if (cachingEnabled && audio.cachedFileExists(url)) {
                    audio.audioCacheService.setDownloadedFlag(url, true);
                  } else {
                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  progress = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries are queued for download again when auto-download is on. A PLAYING
                // or STREAMING state on a row that is not the playing track becomes STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    audio.audioCacheService.queueDownload(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                  && (!playlistPlaying || !playingItem)) {
                  audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  progress = true;
                }
              }

              // keep in sync with what the player is doing
              if (playlistPlaying && playingItem) {
                // The playing row takes STREAMING or PLAYING from the service, or PAUSED; in any
                // other service state the row is left as is.
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming()) {
                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!audio.audioService.isPaused()) {
                    continue;
                  }
                  audio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                }
                progress = true;
              }
            }
          }
        } else {
          // Without a service, only the downloaded-flag checks run.
          int count = audio.playlist.size();
          for (int i=0; i<count && !isCancelled(); ++i) {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (audio.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                if (cacheItem.downloaded) {
                  if (cachingEnabled && audio.cachedFileExists(url)) {
                    continue;
                  }
                  audio.audioCacheService.setDownloadedFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  // reality check on the cached file
                  if (cachingEnabled && audio.cachedFileExists(url)) {
                    audio.audioCacheService.setDownloadedFlag(url, true);
                  } else {
                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                progress = true;
              }
            }
          }
        }
      } else if (audio.playlist != null) {
        AudioCacheService audioCacheService = audio.audioCacheService;
      }
      return new Boolean(progress);
    }

    /**
     * Runs on the main thread and redraws the list only if the pass changed something and was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean refresh = (Boolean)result;
      if (!isCancelled() && refresh && audio.recyclerView != null) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  private CacheSyncTask cacheTask;
  private int displayRotation = -1;

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's results and installs them as this screen's playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // samePlaylist is worked out before playlist is replaced. It is true only when a service
        // exists and either has no playlist or has one matching the old list, in which case the
        // service is handed the new list as well.
        boolean samePlaylist = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          samePlaylist = false;
        }
        // The stored shuffle and repeat modes override whatever the loaded file holds.
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio219366_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // A freshly loaded list is saved back through the manager.
          savePlaylist();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();

          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                  titleBlinker.start();
                }
              }
            }
          }
        }
      } else if ("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There is no usable saved file, so the playlist is expanded from its sources instead.
        expandPlaylist();
      } else if ("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Expansion follows the same steps but does not save, since expandPlaylist already asked
        // the manager to save afterwards. It ends the refresh spinner whether or not a playlist
        // arrived.
        boolean samePlaylist = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          samePlaylist = false;
        }
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio219366_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshProgress();
      } else if ("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS names a PlaylistStatus constant. Only an expansion error needs the spinner
        // removed; save and load errors change nothing on screen.
        String playlistStatus = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_SAVING:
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
  }

  /**
   * Reuses one Toast, so a new message replaces the shown text instead of queuing another toast.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Builds each managed dialog when showDialog first needs it. The track info dialog inflates
   * trackInfoView and clears showingTrackInfo when closed. The progress dialog cancels the running
   * lookup and discards itself when the user backs out.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO_DIALOG: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
      } break;
      case METADATA_PROGRESS_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling also clears the pending item, so onSaveInstanceState stops saving it.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(METADATA_PROGRESS_DIALOG);
            }
          }
        });
        dialog = progressDialog;
      } break;
    }

    // Unknown ids go to the superclass.
    if (dialog == null) dialog = super.onCreateDialog(id);
    return dialog;
  }

  /**
   * Called before every show. For track info, it fills each section and hides the heading, line
   * and text of any empty one. For the progress dialog, it starts the lookup chosen by the item
   * type, so the task begins only when the dialog is actually shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
              // An empty title shows the track_has_no_title text.
              tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle: getString(R.string.track_has_no_title));
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (headingView != null) headingView.setVisibility(View.VISIBLE);
              if (lineView != null) lineView.setVisibility(View.VISIBLE);
              if (tv != null) {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingView != null) headingView.setVisibility(View.GONE);
              if (lineView != null) lineView.setVisibility(View.GONE);
              if (tv != null) tv.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (headingView != null) headingView.setVisibility(View.VISIBLE);
              if (lineView != null) lineView.setVisibility(View.VISIBLE);
              if (tv != null) {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingView != null) headingView.setVisibility(View.GONE);
              if (lineView != null) lineView.setVisibility(View.GONE);
              if (tv != null) tv.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (headingView != null) headingView.setVisibility(View.VISIBLE);
              if (lineView != null) lineView.setVisibility(View.VISIBLE);
              if (tv != null) {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingView != null) headingView.setVisibility(View.GONE);
              if (lineView != null) lineView.setVisibility(View.GONE);
              if (tv != null) tv.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (headingView != null) headingView.setVisibility(View.VISIBLE);
              if (lineView != null) lineView.setVisibility(View.VISIBLE);
              if (tv != null) {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (headingView != null) headingView.setVisibility(View.GONE);
              if (lineView != null) lineView.setVisibility(View.GONE);
              if (tv != null) tv.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (headingView != null) headingView.setVisibility(View.VISIBLE);
              if (lineView != null) lineView.setVisibility(View.VISIBLE);
              if (tv != null) {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied through post, after layout, because the
                // scroll view cannot scroll before its content is measured; it is restored only
                // when a description exists.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (headingView != null) headingView.setVisibility(View.GONE);
              if (lineView != null) lineView.setVisibility(View.GONE);
              if (tv != null) tv.setVisibility(View.GONE);
            }
          }
        }
        break;
      case METADATA_PROGRESS_DIALOG: {
        // A live stream fetches stream metadata unless its url is the stored lastErrorHtml, in
        // which case the dialog opens with empty metadata. An asset file is read through its
        // AssetFileDescriptor. Anything else goes to StreamInfoTask with the uri.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewErrorHtml(item.uri)) {
              pendingTrackItem = item;
              MetadataTask.DownloadListener streamListener = new TrackInfoMetadataListener(this, item);
              MetadataTask streamTask = new MetadataTask(streamListener);
              pendingTask = streamTask;
              streamTask.execute(new String[] { item.uri });
              return;
            }
            showTrackInfo(item, StreamMetadata.empty());
            return;
          }
          pendingTrackItem = item;
          TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            pendingTask = assetTask;
            try {
              String assetName = item.uri;
              String assetFolder = playlist != null ? playlist.folder : null;
              // The asset path is folder/name when the playlist has a non-empty folder, and the
              // name alone otherwise; for example, folder "music" and uri "a.mp3" give
              // "music/a.mp3".
              String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
              return;
            } catch (IOException e) {
              // A missing asset clears the pending state, then the posted runnable closes the
              // progress dialog and shows asset_not_found.
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(METADATA_PROGRESS_DIALOG);
                    Toast.makeText(Audio219366.this, R.string.asset_not_found, Toast.LENGTH_LONG).show();
                  }
                });
              }
              return;
            }
          }
          StreamInfoTask metadataTask = new StreamInfoTask(listener);
          pendingTask = metadataTask;
          metadataTask.execute(new String[] { item.uri });
          return;
        }
        // With no pending item, the dialog closes with an error toast.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(METADATA_PROGRESS_DIALOG);
              Toast.makeText(Audio219366.this, R.string.error_no_track_selected_for_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      } break;
    }
  }
}
