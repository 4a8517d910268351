/*
 * Robolectric tests of the offline player. setUp creates two empty mp3 files in the app folder,
 * registers each path as a decodable three-minute track, and builds the activity with Wi-Fi down.
 * The tests check the sorted list, play and Next wrapping, disabled controls for an empty folder,
 * sharing the current file, audio-focus volume, and an ad strip whose fetch failed.
 */
package com.elrivio.millinaghmay;

import static com.elrivio.millinaghmay.TestDevice.click;
import static com.elrivio.millinaghmay.TestDevice.idle;
import static com.elrivio.millinaghmay.TestDevice.queued;
import static com.elrivio.millinaghmay.TestDevice.tapRow;
import static com.elrivio.millinaghmay.TestDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerOfflineActivityTest
{
	File folder;
	ActivityController<PlayerOfflineActivity> controller;
	PlayerOfflineActivity activity;
	PlayerOfflineFragment fragment;

	@Before
	public void setUp() throws Exception
	{
		// Must match Constant.application_name, the folder the activity lists.
		folder = new File(Environment.getExternalStorageDirectory(), "Milli Naghmay");
		folder.mkdirs();
		for (String name : new String[] {"Sohni Dharti.mp3", "Dil Dil Pakistan.mp3"})
		{
			File saved = new File(folder, name);
			saved.createNewFile();
			// The files are empty; this registration is what lets the shadow player prepare them.
			TestDevice.decodable(saved.getPath());
		}
		start(false);
	}

	private void start(boolean connected)
	{
		TestDevice.network(connected);
		controller = Robolectric.buildActivity(PlayerOfflineActivity.class).setup();
		activity = controller.get();
		fragment = activity.fragment;
	}

	@Test
	public void listsAndPlaysTheSavedFiles()
	{
		// Sorted order, though the files were created the other way round.
		assertEquals(Arrays.asList("Dil Dil Pakistan.mp3", "Sohni Dharti.mp3"), activity.allNames);
		assertEquals(2, activity.listview.getAdapter().getCount());
		// Two files give a last index of 2 - 1 = 1.
		assertEquals(1, fragment.totalindex);
		assertEquals(View.GONE, activity.findViewById(R.id.add).getVisibility());

		// Play with nothing chosen ends this first player and plays index 0 on a new one.
		MediaPlayer idlePlayer = fragment.mp;
		click(activity, R.id.btnPlay);
		idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(idlePlayer).getState());
		assertEquals("Dil Dil Pakistan.mp3", activity.getTitle().toString());
		assertEquals(DataSource.toDataSource(new File(folder, "Dil Dil Pakistan.mp3").getPath()), shadowOf(fragment.mp).getDataSource());
		assertTrue(fragment.mp.isPlaying());
		// Next goes from index 0 to 1, then from 1, the last index, wraps to 0.
		click(activity, R.id.btnNext);
		assertEquals("Sohni Dharti.mp3", activity.getTitle().toString());
		click(activity, R.id.btnNext);
		idle();
		assertEquals("Dil Dil Pakistan.mp3", activity.getTitle().toString());
		// After three track starts only one progress update is queued, so the starts do not stack
		// it.
		assertEquals(1, queued(fragment, "mUpdateTimeTask"));
		click(activity, R.id.btnPlay);
		assertFalse(fragment.mp.isPlaying());
	}

	@Test
	public void withNothingSavedThereIsNothingToPlay()
	{
		for (File saved : folder.listFiles())
		{
			saved.delete();
		}
		// An empty folder gives a total of -1, and the player controls start disabled.
		start(false);
		assertFalse(activity.findViewById(R.id.btnPlay).isEnabled());
		assertFalse(activity.findViewById(R.id.btnNext).isEnabled());
		assertFalse(activity.findViewById(R.id.btnPrevious).isEnabled());
	}

	@Test
	public void shareSendsTheCurrentSoundFile()
	{
		// Row 1 is "Sohni Dharti.mp3" after sorting.
		tapRow(activity.listview, 1);
		idle();
		// Offline, the download item reads as a share action for the playing file.
		assertEquals("Share it", text(activity, R.id.downloaditemtext));
		click(activity, R.id.downloaditem);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share sound file", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/*", share.getType());
		assertEquals(Uri.fromFile(new File(folder, "Sohni Dharti.mp3")), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// The share text ends with the app's store page line.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Link: http://play.google.com/store/apps/details?id=com.elrivio.millinaghmay"));
	}

	@Test
	public void regainedFocusRestoresTheVolumeUntilThePlayerIsLeft()
	{
		click(activity, R.id.btnPlay);
		idle();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// Ducking drops the volume to 0.1 and regained focus sets it back to 1.0.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(fragment.mp).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(fragment.mp).getLeftVolume(), 0.001f);
		// Destroying the activity abandons focus with the fragment as the listener.
		controller.destroy();
		assertEquals(fragment, shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void aFailedAdFetchLeavesAStripThatOpensNothing()
	{
		// AsyncTasks now run inline, and with Wi-Fi up the ad fetch is tried; no server answers,
		// so it fails and a click on the strip starts nothing.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start(true);
		idle();
		click(activity, R.id.add);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
