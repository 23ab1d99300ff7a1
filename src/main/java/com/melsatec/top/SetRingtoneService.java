/*
 * Handles each intent on the IntentService worker thread: copies the track, from a bundled asset
 * or over HTTP, into the public folder for the requested sound type, replaces any media store row
 * for that path with one flagged for that type, and makes it the system default. Each run ends in
 * one local broadcast, RINGTONE_SET on success or ERROR carrying the exception text.
 */
package com.melsatec.top;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the media store as
 * that kind of sound and makes it the default one.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.melsatec.top.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.melsatec.top.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.melsatec.top.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.melsatec.top.SetRingtoneService.RINGTONE_SET");
		try {
			// Alarm and notification types get their own folders; any other type, including the
			// ringtone default, lands in Ringtones.
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			// Named by the item URI's last path segment, so setting the same track again
			// overwrites its earlier copy.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Audio.Media.TITLE, item.title);
			values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			// The flag matching the type is true and the other two false; TYPE_ALARM sets only
			// IS_ALARM.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// A file set before is registered again, as it is now.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
					new String[]{file.getAbsolutePath()});
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null row URI becomes an exception, so the error broadcast goes out and no default
			// is set.
			if (uri == null) {
				throw new IOException("The media store did not take " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			// Any failure, from a missing extra to a failed download, replaces the success intent.
			result = new Intent("com.melsatec.top.SetRingtoneService.ERROR");
			result.putExtra("com.melsatec.top.extra.ERROR_MESSAGE", e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// A bundled asset under the playlist's folder, or the file at the track's URL.
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A non-empty folder is prefixed: folder "pop" and uri "a.mp3" open asset "pop/a.mp3".
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		return ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
	}
}
