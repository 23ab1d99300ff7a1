/*
 * Tests that a ringtone, alarm or notification choice copies the audio into the matching public
 * directory, inserts a media-store row flagged for that type, makes it the system default and
 * broadcasts the outcome. The choice comes either from a row's context menu or from starting
 * SetRingtoneService directly. setUp grants the permissions, reports storage as mounted and
 * unregisters the media provider. It also registers a local receiver that collects each
 * RINGTONE_SET and ERROR broadcast into broadcasts in arrival order, so tests index it by
 * position. choose drives a screen's own menu code, startService builds the intent by hand, and
 * lastInsert reads the resolver's most recent recorded insert.
 */
package com.melsatec.top;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private Application app;
	/**
	 * Every intent the receiver from setUp gets, in delivery order; JUnit makes a new instance per
	 * test method, so each test starts with an empty list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// What the user grants; Settings.System.canWrite() is already true under Robolectric.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The media store as the app (targetSdkVersion 28, legacy storage) has it on a device: it takes rows with their
		// file paths (_data). Robolectric's FakeMediaProvider is the scoped-storage one and refuses them; without it the
		// resolver records the rows and gives them content://media/external/audio/media/<n>.
		ShadowContentResolver.registerProviderInternal("media", null);
		Host.bindAudioService();
		IntentFilter filter = new IntentFilter("com.melsatec.top.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.melsatec.top.SetRingtoneService.ERROR");
		// Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match, since
		// every category of an intent must appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only broadcasts sent through LocalBroadcastManager in this process reach this receiver,
		// not system-wide ones.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@Test
	public void assetIsSetAsRingtone() throws Exception {
		Audio568906 activity = Robolectric.buildActivity(Audio568906.class).setup().get();
		// Group 1 of row 0's menu; the checks below show it is the ringtone entry and that the row
		// holds morning_bell.wav.
		choose(activity, 1, 0);
		Host.settle();

		// The copy keeps the asset's file name, and its bytes must equal the bundled asset
		// exactly.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning_bell.wav");
		assertArrayEquals(read(app.getAssets().open("Audio568906/playlist_1008868_874139_568906/morning_bell.wav")),
				Files.readAllBytes(file.toPath()));
		// The service's row is the last insert; its _data must be the copied file's absolute path,
		// which the provider removed in setUp would refuse.
		ContentValues values = lastInsert();
		assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.Audio.Media.DATA));
		assertEquals("Morning Bell", values.getAsString(MediaStore.Audio.Media.TITLE));
		assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString()
				.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		// Index 0 holds because the list is empty when each test starts.
		assertEquals("com.melsatec.top.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
	}

	@Test
	public void assetIsSetAsAlarmOnTheOtherScreen() {
		Audio568918 activity = Robolectric.buildActivity(Audio568918.class).setup().get();
		Host.settle(); // its playlist comes from its PlaylistManager
		// Group 3 on row 0 of this screen is the alarm entry, shown by the file landing in Alarms
		// and IS_ALARM being set.
		choose(activity, 3, 0);
		Host.settle();

		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "intro.wav").isFile());
		assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString()
				.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		// Setting an alarm must leave the ringtone default untouched, still null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("com.melsatec.top.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
	}

	@Test
	public void remoteFileIsFetchedAndUnreadableSourceSendsError() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress() when the URLs
		// are built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = {1, 2, 3};
			boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
			// Only /tone.mp3 answers 200 with three bytes; any other path gets 404 with length -1,
			// which means no body, so gone.mp3 fails.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			exchange.getResponseBody().write(found ? body : new byte[0]);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Both starts come before one settle; the checks expect RINGTONE_SET for the first at
			// index 0 and ERROR for the second at index 1.
			startService(new AudioItem("Tone", base + "tone.mp3", AudioItem.Type.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
			startService(new AudioItem("Gone", base + "gone.mp3", AudioItem.Type.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
			Host.settle();
		} finally {
			// Stopped in finally so a failing start doesn't leave the port bound.
			server.stop(0);
		}

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.mp3");
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
		assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertEquals("com.melsatec.top.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
		assertEquals("com.melsatec.top.SetRingtoneService.ERROR", broadcasts.get(1).getAction());
		// The error message must name the file that failed.
		assertTrue(broadcasts.get(1).getStringExtra("com.melsatec.top.extra.ERROR_MESSAGE").contains("gone.mp3"));
	}

	@Test
	public void liveStreamIsRefused() {
		Audio568906 activity = Robolectric.buildActivity(Audio568906.class).setup().get();
		Host.settle();
		// Group 2 on row 2 is the notification entry; the expected toast names the
		// notification_sound type inside the live-stream refusal text.
		choose(activity, 2, 2);

		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// The refusal happens before any service is started, so none is queued.
		assertNull(shadowOf(app).getNextStartedService());
	}

	// Builds the row's context menu as the screen does and picks the item of the group.
	private static <S extends Activity & AudioListAdapter.OnContextMenuListener> void choose(S screen, int group, int position) {
		// S is both an Activity and an OnContextMenuListener, so the same object fills the menu
		// and handles the selection.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateItemContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				// Only the first item found in the group is chosen, and it must report itself
				// handled.
				assertTrue(screen.onContextItemSelected(item));
				return;
			}
		}
		throw new AssertionError("no menu item in group " + group);
	}

	private void startService(AudioItem item, int type) {
		// Starts the service without the menu, with the item and a RingtoneManager.TYPE_* value
		// under its AUDIO_ITEM and RINGTONE_TYPE extras.
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.melsatec.top.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.melsatec.top.SetRingtoneService.RINGTONE_TYPE", type);
		app.startService(intent);
	}

	private ContentValues lastInsert() {
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		// With no recorded insert the index is -1 and get throws, so call it only after a set has
		// happened.
		return inserts.get(inserts.size() - 1).getContentValues();
	}

	private static byte[] read(InputStream in) throws Exception {
		// try-with-resources closes the asset stream even if reading fails.
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}
}
