/*
 * Opens the two audio screens and checks what they show before playback: the action bar title, the
 * controls, the list rows, the long-press track menu, sharing and the theme colours. open() binds
 * the AudioService and then lays the list out at a fixed size, so that row(activity, n) returns
 * the view at adapter position n. The long-press menu is read and clicked through the latest
 * AlertDialog's list. A row click is seen only as the service start request it queues, and a
 * screen opened again must mark that track.
 */
package com.melsatec.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void screensOpenWithTitleControlsAndRows() {
		AndromoActivity audio = open(Audio568906.class);
		assertEquals("Audio", audio.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
		// Before anything plays, the title shows "No track".
		assertEquals("No track", text(audio.findViewById(R.id.track_title)));
		// Three rows: two tracks and the live stream.
		assertEquals(3, list(audio).getChildCount());
		assertEquals("Morning Bell", text(row(audio, 0).findViewById(R.id.row_title)));
		assertEquals("A short bell.", text(row(audio, 0).findViewById(R.id.row_description)));
		assertEquals("The live stream.", text(row(audio, 2).findViewById(R.id.row_description)));

		AndromoActivity podcast = open(Audio568918.class);
		assertEquals("Podcast", podcast.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, podcast.findViewById(R.id.play).getVisibility());
		assertEquals("Intro", text(row(podcast, 0).findViewById(R.id.row_title)));
		assertEquals("The podcast's intro.", text(row(podcast, 0).findViewById(R.id.row_description)));
	}

	@Test
	public void longPressOpensTrackMenuAndShareSendsListeningText() {
		AndromoActivity audio = open(Audio568906.class);
		assertTrue(row(audio, 0).performLongClick());
		// The long-press menu lists these five entries in this order.
		assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm, Share]",
				menuTitles().toString());
		clickMenu("Share");
		Intent share = shadowOf(audio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Morning Bell", share.getStringExtra(Intent.EXTRA_TEXT));

		AndromoActivity podcast = open(Audio568918.class);
		assertTrue(row(podcast, 0).performLongClick());
		clickMenu("Share");
		assertEquals("Listening to Intro", shadowOf(podcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// The toolbar's Share with no current track: the app's name.
		shadowOf(podcast).clickMenuItem(R.id.share);
		// With no current track, the share text uses the app's name.
		assertEquals("Listening to Top", shadowOf(podcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void clickPlaysTrackAndReopenedScreenMarksIt() {
		AndromoActivity audio = open(Audio568906.class);
		assertTrue(row(audio, 1).performClick());
		// The click only requests playback: it queues a start of the service with the play action
		// and the row's index.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Host.service(AudioService.class).getPlayAction(), play.getAction());
		assertEquals(1, play.getIntExtra("com.melsatec.top.extra.TRACK_INDEX", -1));

		// A screen opened again takes the service's playlist and marks its current track.
		AndromoActivity again = open(Audio568906.class);
		assertFalse(row(again, 0).isActivated());
		// The service took the playlist from the first screen and holds track 1 as current. A new
		// screen adopts that playlist and activates only row 1.
		assertTrue(row(again, 1).isActivated());
	}

	@Test
	public void controlsTakeToolbarThemeColours() {
		for (Class<? extends AndromoActivity> screen : List.of(Audio568906.class, Audio568918.class)) {
			AndromoActivity activity = open(screen);
			// AppTheme: colorPrimary #3F51B5, toolbar_theme ThemeOverlay.AppCompat.Dark.ActionBar (white text).
			assertEquals(0xFF3F51B5, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
			assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
					((ImageView) activity.findViewById(R.id.play)).getColorFilter());
			assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
			// The repeat indicator is tinted with the same white, but with partial alpha 0xB3
			// rather than fully opaque.
			assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN),
					((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
		}
	}

	private static AndromoActivity open(Class<? extends AndromoActivity> screen) {
		// The service is bound before the screen is built, so the screen finds it already running
		// when it starts.
		Host.bindAudioService();
		AndromoActivity activity = Robolectric.buildActivity(screen).setup().get();
		Host.settle();
		RecyclerView list = list(activity);
		// Lays the list out at a fixed size so that it creates row views for the tests to read.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return activity;
	}

	private static RecyclerView list(AndromoActivity activity) {
		return activity.findViewById(R.id.recycler);
	}

	private static View row(AndromoActivity activity, int position) {
		return list(activity).getChildAt(position);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	// The context menu shows as a dialog listing its items.
	private static List<String> menuTitles() {
		// Reads the items from the adapter of the dialog most recently shown.
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	private static void clickMenu(String title) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicks by the item's position in the dialog's list, passing no view.
		items.performItemClick(null, menuTitles().indexOf(title), 0);
	}
}
