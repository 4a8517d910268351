/*
 * Robolectric tests of the streaming player. setUp marks every link in the allLinks resource as a
 * decodable three-minute track, and each test starts the activity with Wi-Fi up or down. They
 * cover the list, streaming and progress, play and pause, seeking, Next, Previous, repeat and
 * shuffle, the end-of-track advance, downloads, player errors, the rate, share, feedback and more
 * buttons, the ad strip fed from a local HTTP server, the interstitial flag, audio focus, and
 * Back. Helpers from TestDevice act as a user's taps and the main looper's idle.
 */
package com.elrivio.millinaghmay;

import static com.elrivio.millinaghmay.TestDevice.DURATION;
import static com.elrivio.millinaghmay.TestDevice.click;
import static com.elrivio.millinaghmay.TestDevice.idle;
import static com.elrivio.millinaghmay.TestDevice.image;
import static com.elrivio.millinaghmay.TestDevice.queued;
import static com.elrivio.millinaghmay.TestDevice.tapRow;
import static com.elrivio.millinaghmay.TestDevice.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerOnlineActivityTest
{
	String[] links;
	ActivityController<PlayerOnlineActivity> controller;
	PlayerOnlineActivity activity;
	PlayerOnlineFragment fragment;

	@Before
	public void setUp()
	{
		// Each link is registered so the shadow player can prepare it.
		links = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.allLinks);
		for (String link : links)
		{
			TestDevice.decodable(link);
		}
	}

	private void start(boolean connected)
	{
		TestDevice.network(connected);
		// setup() runs create, start and resume, so the fragment is attached when it returns.
		controller = Robolectric.buildActivity(PlayerOnlineActivity.class).setup();
		activity = controller.get();
		fragment = activity.fragment;
	}

	private void playRow(int row)
	{
		tapRow(activity.listview, row);
		// Idling lets the shadow player finish preparing, so the track is playing afterwards.
		idle();
	}

	/** Presses a seek button and lets the player finish seeking. */
	private void seek(int button)
	{
		click(activity, button);
		idle();
	}

	@Test
	public void showsTheTrackListAndThePlayer()
	{
		start(false);
		assertEquals(4, activity.listview.getAdapter().getCount());
		assertEquals("Dil Dil Pakistan", activity.listview.getAdapter().getItem(0));
		// Four tracks give a last index of 4 - 1 = 3.
		assertEquals(3, fragment.totalindex);
		assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
		// Invisible until a track is chosen.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.downloaditem).getVisibility());
	}

	@Test
	public void aTappedRowStreamsItsLinkAndTheProgressMoves()
	{
		start(false);
		// No idle yet: the title, checked row, enabled seek buttons and loading dialog are all set
		// before preparing ends.
		tapRow(activity.listview, 1);
		assertEquals("Sohni Dharti", activity.getTitle().toString());
		assertEquals(1, activity.listview.getCheckedItemPosition());
		assertTrue(activity.findViewById(R.id.btnBackward).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaditem).getVisibility());
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading Sohni Dharti in progress...", shadowOf(dialog).getMessage().toString());
		assertEquals(DataSource.toDataSource(links[1]), shadowOf(fragment.mp).getDataSource());

		// Preparing completes here, closing the dialog and swapping the play icon for pause.
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(fragment.mp.isPlaying());
		assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
		// About two seconds in, the label shows 0:02 and the bar shows roughly 2000 * 100 / 180000
		// = 1 by integer division; the 180000 ms total shows as 3:00.
		ShadowLooper.idleMainLooper(2050, TimeUnit.MILLISECONDS);
		assertEquals("0:02", text(activity, R.id.songCurrentDurationLabel));
		assertEquals("3:00", text(activity, R.id.songTotalDurationLabel));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
		assertEquals(1, bar.getProgress());
		// A buffering update of 40 percent goes straight to the bar's secondary progress.
		fragment.onBufferingUpdate(fragment.mp, 40);
		assertEquals(40, bar.getSecondaryProgress());
	}

	@Test
	public void playWithNothingChosenStreamsTheFirstTrack()
	{
		start(false);
		MediaPlayer idlePlayer = fragment.mp;
		click(activity, R.id.btnPlay);
		idle();
		// Play with nothing chosen releases the first player and streams links[0] on a new one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(idlePlayer).getState());
		assertEquals("Dil Dil Pakistan", activity.getTitle().toString());
		assertEquals(DataSource.toDataSource(links[0]), shadowOf(fragment.mp).getDataSource());
		assertTrue(fragment.mp.isPlaying());
		assertTrue(activity.findViewById(R.id.btnForward).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaditem).getVisibility());
	}

	@Test
	public void playPausesAndResumes()
	{
		start(false);
		playRow(0);
		// One press pauses and shows the play icon; the next resumes and shows pause.
		click(activity, R.id.btnPlay);
		assertFalse(fragment.mp.isPlaying());
		assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
		click(activity, R.id.btnPlay);
		assertTrue(fragment.mp.isPlaying());
		assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
	}

	@Test
	public void seekingStepsFiveSecondsWithinTheTrackAndDragsToAPercent()
	{
		start(false);
		// Both seek buttons stay disabled until a track is chosen.
		assertFalse(activity.findViewById(R.id.btnForward).isEnabled());
		assertFalse(activity.findViewById(R.id.btnBackward).isEnabled());
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(50);
		drag.onStopTrackingTouch(bar);
		// A drag before any track is loaded leaves the position at 0.
		assertEquals(0, fragment.mp.getCurrentPosition());

		playRow(0);
		seek(R.id.btnBackward);
		// Backward from 0 stops at 0 instead of going to -5000.
		assertEquals(0, fragment.mp.getCurrentPosition());
		seek(R.id.btnForward);
		// Forward steps 5000 ms.
		assertEquals(5000, fragment.mp.getCurrentPosition());
		seek(R.id.btnBackward);
		assertEquals(0, fragment.mp.getCurrentPosition());
		fragment.mp.seekTo(DURATION - 1000);
		idle();
		seek(R.id.btnForward);
		// From 179000, forward stops at 180000, the track's end, not 184000.
		assertEquals(DURATION, fragment.mp.getCurrentPosition());
		drag.onStartTrackingTouch(bar);
		bar.setProgress(50);
		drag.onStopTrackingTouch(bar);
		idle();
		// 50 percent of 180000 ms is 90000 ms, half the track.
		assertEquals(DURATION / 2, fragment.mp.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousWrapRepeatKeepsTheTrackShufflePicksAnyTrack()
	{
		start(false);
		playRow(3);
		click(activity, R.id.btnNext);
		// From the last row, Next wraps to row 0.
		assertEquals("Dil Dil Pakistan", activity.getTitle().toString());
		click(activity, R.id.btnPrevious);
		// Previous from row 0 wraps to the last row, 3.
		assertEquals("Jazba e Junoon", activity.getTitle().toString());
		click(activity, R.id.btnPrevious);
		assertEquals(2, fragment.position);

		click(activity, R.id.btnRepeat);
		assertEquals("Repeat is ON", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_repeat_focused, image(activity, R.id.btnRepeat));
		click(activity, R.id.btnNext);
		// With repeat on, Next keeps row 2 and reloads its link.
		assertEquals(2, fragment.position);
		assertEquals(DataSource.toDataSource(links[2]), shadowOf(fragment.mp).getDataSource());

		click(activity, R.id.btnShuffle);
		assertEquals("Shuffle is ON", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_shuffle_focused, image(activity, R.id.btnShuffle));
		// Turning shuffle on turned repeat off.
		assertEquals(R.drawable.btn_repeat, image(activity, R.id.btnRepeat));
		Set<Integer> picked = new HashSet<Integer>();
		// For an even random pick, 60 presses miss one of four tracks with odds near 4 * 0.75^60,
		// about 1 in 8 million.
		for (int i = 0; i < 60; i++)
		{
			click(activity, R.id.btnNext);
			picked.add(fragment.position);
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), picked);
		click(activity, R.id.btnShuffle);
		assertEquals("Shuffle is OFF", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_shuffle, image(activity, R.id.btnShuffle));
	}

	@Test
	public void theEndOfATrackPlaysTheNext()
	{
		start(false);
		playRow(0);
		// Running the looper past the 180000 ms track lets it complete, which moves on to row 1.
		ShadowLooper.idleMainLooper(DURATION + 500, TimeUnit.MILLISECONDS);
		assertEquals("Sohni Dharti", activity.getTitle().toString());
		assertEquals(DataSource.toDataSource(links[1]), shadowOf(fragment.mp).getDataSource());
		assertTrue(fragment.mp.isPlaying());
		// The progress update is still queued only once after the automatic advance.
		assertEquals(1, queued(fragment, "mUpdateTimeTask"));
	}

	/**
	 * The legacy shadow lets the request target the app folder, which Robolectric's own shadow
	 * rejects.
	 */
	@Test
	@Config(shadows = LegacyStorageRequestShadow.class)
	public void downloadAsksForStorageThenQueuesTheLinkIntoTheAppFolder()
	{
		start(false);
		playRow(1);
		click(activity, R.id.downloaditem);
		// Without the storage permission, the first press only requests it and queues no download.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(0, downloads.getRequestCount());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(activity, R.id.downloaditem);
		// Once granted, a second press queues one request from the track's link into the app
		// folder, named after the track plus .mp3.
		assertEquals(1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(0);
		assertEquals("http://media.example/naghmay/Sohni%20Dharti.mp3", shadowOf(request).getUri().toString());
		File saved = new File(android.os.Environment.getExternalStorageDirectory(), "Milli Naghmay/Sohni Dharti.mp3");
		assertEquals(saved.getPath(), shadowOf(request).getDestination().getPath());
	}

	@Test
	public void downloadOfAFileAlreadyThereSaysSo() throws Exception
	{
		start(false);
		playRow(1);
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Milli Naghmay");
		folder.mkdirs();
		new File(folder, "Sohni Dharti.mp3").createNewFile();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The file already exists, so the press only toasts and queues nothing.
		click(activity, R.id.downloaditem);
		assertEquals("Already Downloaded", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}

	@Test
	public void aBufferingErrorToastsAndMovesOnWhileOtherErrorsAndBadLinksStayAndCloseTheDialog()
	{
		start(false);
		tapRow(activity.listview, 1);
		MediaPlayer first = fragment.mp;
		// An unsupported-media error closes the loading dialog but keeps row 1 and the same
		// player.
		shadowOf(first).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, fragment.position);
		assertEquals(first, fragment.mp);

		// An I/O error toasts and moves on to row 2 with a new player.
		shadowOf(first).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals("Error occured while buffering. We will resolve it soon.", ShadowToast.getTextOfLatestToast());
		assertEquals("Hum Zinda Qaum Hain", activity.getTitle().toString());
		assertEquals(DataSource.toDataSource(links[2]), shadowOf(fragment.mp).getDataSource());

		// Setting links[3] as the source now throws, and the loading dialog must still end closed.
		ShadowMediaPlayer.addException(DataSource.toDataSource(links[3]), new IOException("unreachable"));
		click(activity, R.id.btnNext);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rateShareFeedbackAndMoreOpenTheirScreens()
	{
		start(false);
		// Each button opens a screen: the market page for this package, a share chooser, a mail
		// chooser to the address in Constant, and the market search for the developer name.
		click(activity, R.id.ratebtn);
		assertEquals("market://details?id=com.elrivio.millinaghmay", shadowOf(activity).getNextStartedActivity().getDataString());
		click(activity, R.id.sharebtn);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share App!", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://play.google.com/store/apps/details?id=com.elrivio.millinaghmay", share.getStringExtra(Intent.EXTRA_TEXT));
		click(activity, R.id.feedbackbtn);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("elrivio@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals("Milli Naghmay Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(activity, R.id.morebtn);
		assertEquals("market://search?q=pub:Elrivio", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void theAdStripShowsAnotherAppFromTheMarketingList() throws Exception
	{
		String self = "{\"App_Name\":\"Milli Naghmay\",\"App_URL\":\"http://apps.example/self\"}";
		// Held in an array so the handler lambda reads whatever list the test puts in later.
		String[] json = {"{\"results\":[" + self + ",{\"App_Name\":\"Other App\",\"App_URL\":\"http://apps.example/other\"}]}"};
		// Serves the marketing list on the loopback address, port 80, at the path the handler
		// names.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/data/oldjsondata/marketingurls.json", exchange -> {
			byte[] body = json[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			// AsyncTasks run inline, so the fetch ends during start.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			start(true);
			idle();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.add).getVisibility());
			// Repeated presses never make the strip show the entry named like this app.
			for (int i = 0; i < 10; i++)
			{
				click(activity, R.id.btnRepeat);
				assertEquals("Other App", text(activity, R.id.addname));
			}
			click(activity, R.id.add);
			assertEquals("http://apps.example/other", shadowOf(activity).getNextStartedActivity().getDataString());
			// The close button hides the strip.
			click(activity, R.id.add_close);
			assertEquals(View.GONE, activity.findViewById(R.id.add).getVisibility());

			// A list of this app alone still ends the fetch, here on a thread of its own.
			json[0] = "{\"results\":[" + self + "," + self + "]}";
			// Each AsyncTask now runs on a new thread, so its result is posted back to the main
			// looper.
			ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
			start(true);
			Dialog loading = ShadowDialog.getLatestDialog();
			// Waits up to 100 * 20 ms = 2 seconds, idling the main looper each time so the posted
			// result can close the dialog.
			for (int i = 0; i < 100 && loading.isShowing(); i++)
			{
				Thread.sleep(20);
				idle();
			}
			assertFalse(loading.isShowing());
		}
		finally
		{
			server.stop(0);
		}
		// A failed fetch leaves a strip that opens nothing.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The server is stopped, so this fetch fails.
		start(true);
		idle();
		click(activity, R.id.add);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutANetworkTheAdStripIsHiddenAndNothingIsFetched()
	{
		start(false);
		assertEquals(View.GONE, activity.findViewById(R.id.add).getVisibility());
		// Without a connection no loading dialog appears, since no fetch starts.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theLoadedInterstitialShowsOnPauseAndTheNextIsLoaded()
	{
		start(false);
		// The flag is set once setup ends; pausing clears it, and the next idle sets it again.
		assertTrue(fragment.showInterstitial);
		playRow(0);
		click(activity, R.id.btnPlay);
		assertFalse(fragment.showInterstitial);
		idle();
		assertTrue(fragment.showInterstitial);
	}

	@Test
	public void focusLossPausesDuckingLowersAndGainResumes()
	{
		start(false);
		playRow(0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// Ducking lowers the volume to 0.1 and gain restores 1.0; a transient loss pauses, gain
		// resumes, and a full loss pauses.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(fragment.mp).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0f, shadowOf(fragment.mp).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(fragment.mp.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(fragment.mp.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(fragment.mp.isPlaying());
	}

	@Test
	public void backReleasesThePlayerStopsTheUpdatesAndFinishes()
	{
		start(false);
		playRow(0);
		MediaPlayer player = fragment.mp;
		// Back finishes the activity and moves the player to END.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		String shown = text(activity, R.id.songCurrentDurationLabel);
		// Three seconds later the current-time label has not changed, so no progress update ran.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertEquals(shown, text(activity, R.id.songCurrentDurationLabel));
		// Destroy abandons audio focus with the fragment as listener.
		controller.destroy();
		assertEquals(fragment, shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
	}
}
