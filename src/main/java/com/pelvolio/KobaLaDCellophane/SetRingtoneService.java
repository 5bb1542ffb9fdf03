/*
 * Runs each request on the IntentService worker thread. It opens the source stream and picks the
 * public folder from the type. It then fills MediaStore columns that flag only the chosen kind of
 * sound, and stores the file through MediaStore from API 29 on, or by writing it directly before
 * that. Finally it makes the new entry the default. Any IOException or RuntimeException along the
 * way ends in the ERROR broadcast, so every handled intent gets exactly one reply.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_ values): copies it (an asset under AUDIO_FOLDER, a file, or the cached
 * copy of a remote track) into the shared folder of that kind of sound, adds it to MediaStore as
 * that kind and sets it as the default, then broadcasts RINGTONE_SET, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing item throws a NullPointerException at the first use below; the catch turns
		// that into an ERROR reply.
		AudioItem item = intent.getParcelableExtra("com.pelvolio.KobaLaDCellophane.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.pelvolio.KobaLaDCellophane.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			InputStream in;
			String name;
			if (item.isAsset()) {
				in = getAssets().open(item.assetPath(folder));
				name = new File(item.url).getName();
			} else {
				// When no shared copy is known, the item's url is opened as a local file path.
				String path = AudioCacheMap.sharedCopy(item.url);
				if (path == null) {
					path = item.url;
				}
				in = new FileInputStream(path);
				name = new File(path).getName();
			}
			// Any type other than notification or alarm, including an unknown one, goes to the
			// ringtones folder; for example, TYPE_ALARM picks DIRECTORY_ALARMS.
			String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file name's extension alone. An unknown extension
			// gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			// Exactly one of the three kind flags is true for the known types, and IS_MUSIC is
			// false, so the entry is not listed as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				// From Android 10 on, MediaStore places the file in the shared folder and the
				// copy goes through it
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore did not add " + name);
				}
				// The row has to exist before its content can be written, so insert comes first
				// here.
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				// Before API 29 the file must be written first, because the DATA path and SIZE
				// columns describe the finished file.
				File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null) {
					throw new IOException("MediaStore did not add " + file);
				}
			}
			// This runs only after the entry was added, so the default always points at a stored
			// file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent("com.pelvolio.KobaLaDCellophane.SetRingtoneService.RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			result = new Intent("com.pelvolio.KobaLaDCellophane.SetRingtoneService.ERROR");
			result.putExtra("com.pelvolio.KobaLaDCellophane.SetRingtoneService.MESSAGE", e.toString());
		}
		// The reply carries the default category, so receivers registered with filters that list
		// it still match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Try-with-resources closes both streams even when a read or write fails. That is why the
		// caller does not close them.
		try (InputStream input = in; OutputStream output = out) {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, so the loop stops there.
			while ((n = input.read(buffer)) > 0) {
				output.write(buffer, 0, n);
			}
		}
	}
}
