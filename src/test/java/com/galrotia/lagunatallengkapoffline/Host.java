/*
 * Plays the host's side for the screen tests. The one AudioService and the one AudioCacheService
 * are built with the Host and reused, so their state outlasts each screen. Started intents also
 * reach the same object whose binder bindService returns. launch and open bring up a screen and
 * end in idle, which delivers whatever services that screen started.
 */
package com.galrotia.lagunatallengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import java.lang.reflect.Method;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as Android plays it for the app: started services are run, the real services'
 * binders are handed to bindService, and the media info of a screen's assets is registered as a
 * device's decoder would supply it. The app's own code does the rest.
 */
class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	MainActivity main;
	ActivityController<? extends Activity> controller;
	Activity activity;
	/**
	 * Shared by every service idle starts, so each onStartCommand gets the next id (1, 2, 3, …)
	 * across the whole test.
	 */
	private int startId;

	Host() throws Exception {
		// bindService on AudioService gets the binder of the audio field's own instance, so the
		// bound screen and idle drive one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// Each openFd gives another descriptor of the app's package; the offset names the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String path : app.getAssets().list("")) {
			if (path.startsWith("Audio")) {
				// Each name from the root asset listing that starts with Audio gets a 60000 ms
				// duration and no preparation delay, so a player on it prepares at once.
				ShadowMediaPlayer.addMediaInfo(asset(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
			}
		}
	}

	DataSource asset(String path) throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd(path);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Closing is harmless: the returned source is keyed by the offset string, not by the
		// descriptor.
		afd.close();
		return source;
	}

	// Runs what the app started, as Android would, until nothing is left.
	void idle() throws Exception {
		// At most 100 rounds, so services that keep starting each other cannot loop forever;
		// anything left after that stays queued.
		for (int i = 0; i < 100; i++) {
			// The main looper is drained first, so posted work has started its services before the
			// queue is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cls == AudioService.class) {
				audio.onStartCommand(intent, 0, ++startId);
			} else if (cls == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, ++startId);
			} else {
				// Any other service is built new for each intent, and an IntentService's work runs
				// directly on this thread in place of its worker.
				Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
				if (service instanceof IntentService) {
					Method work = cls.getDeclaredMethod("onHandleIntent", Intent.class);
					work.setAccessible(true);
					work.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, ++startId);
				}
			}
		}
	}

	// The app's start: the launcher lists the screen by its title, and a tap opens it.
	void launch(String screen) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		// Positions are matched to MainActivity.SCREENS by index, so the list must show the
		// screens in that order, and the row's text must equal the screen's
		// <screen>_activity_title string.
		for (int i = 0; i < list.getCount(); i++) {
			if (MainActivity.SCREENS[i].getSimpleName().equals(screen)) {
				assertEquals(main.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
						list.getItemAtPosition(i));
				shadowOf(list).performItemClick(i);
				open(shadowOf(main).getNextStartedActivity());
				return;
			}
		}
		assertTrue(screen + " is listed", false);
	}

	void open(Intent intent) throws Exception {
		// Only one screen lives at a time: the open one is torn down before the next is built.
		close();
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activity = controller.get();
		idle();
	}

	void close() {
		if (controller != null) {
			// Lifecycle order is pause, stop, destroy; clearing controller makes a second close do
			// nothing.
			controller.pause().stop().destroy();
			controller = null;
		}
	}
}
