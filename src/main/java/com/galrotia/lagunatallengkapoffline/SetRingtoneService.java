/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from the intent, picks the shared directory for that type, then
 * streams the asset into a new media-store entry and makes that entry the type's default. copy
 * moves the bytes and closes both streams. Only IOException and SecurityException are caught; the
 * broadcast is sent after the try, so a caught failure still reports ERROR.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies the asset to the shared
 * folder of that kind of sound, adds it to the media store and sets it as the default of its
 * kind. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

	static final String AUDIO_ITEM = "com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER";
	// A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	static final String RINGTONE_TYPE = "com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR so that any caught failure reports ERROR; only the last step of the try
		// switches it to RINGTONE_SET.
		String result = ERROR;
		try {
			// Alarm and notification get their own shared directory; every other value,
			// TYPE_RINGTONE included, falls through to the ringtones directory.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The display name is the last path segment of item.uri: "sounds/bell.mp3" gives
			// "bell.mp3".
			String name = new File(item.uri).getName();
			// A null or empty folder opens item.uri at the asset root; otherwise the folder is
			// prefixed, so folder "tones" and uri "bell.mp3" open "tones/bell.mp3". The asset is
			// opened before the media store is touched, so a missing asset fails before any entry
			// or file is made.
			InputStream in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// For each of the three known types exactly one of these flags is true; any other type
			// value leaves all three false. IS_MUSIC is always false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			// Before Android 10 (Q) the else branch writes the file straight into the public
			// directory and then registers its path in DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the folder, and hands it out to be written.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// The result of mkdirs is not checked; if the directory cannot be made,
				// FileOutputStream throws FileNotFoundException, an IOException, which the catch
				// turns into ERROR.
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				// DATA is set only after the bytes are written, so the entry is inserted pointing
				// at a complete file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}

			// Makes the new entry the system default for this type; this call can throw
			// SecurityException when the app may not write system settings, which the catch turns
			// into ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = RINGTONE_SET;
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		// Sent through LocalBroadcastManager, so only receivers registered with it in this process
		// hear the result; the intent has only an action, no extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1; try-with-resources closes output and then
	 * input, even when a read or write throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream input = in; OutputStream output = out) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1; ) {
				output.write(buffer, 0, n);
			}
		}
	}
}
