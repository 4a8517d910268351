/*
 * Plays audio files saved in the app's folder on external storage, stepping through the track
 * names held by the hosting PlayerOfflineActivity, and surrounds the player controls with a banner
 * ad, an interstitial and a self-promotion panel. playAudio builds each file path from the
 * activity's allNames, replaces the MediaPlayer and starts it once prepared. A Handler loop then
 * refreshes the time labels and seek bar every 100 ms and calls onCompletion when the two labels
 * match; onCompletion picks the next index by repeat, shuffle or wrap-around order and calls
 * playAudio again. The shared fields position, totalindex, isRepeat and isShuffle drive that
 * choice for the Next, Previous and completion paths alike. Setting backpress to 2 in
 * onBackPressed or onDestroy stops the update loop before the player is released.
 */
package com.elrivio.millinaghmay;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.elrivio.millinaghmay.extras.Constant;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own seek bar, to audio focus changes and to buffering updates of whichever
 * MediaPlayer playAudio last created.
 */
public class PlayerOfflineFragment extends Fragment implements
		OnSeekBarChangeListener, AudioManager.OnAudioFocusChangeListener, OnBufferingUpdateListener {
	View rootView;
	TextView songCurrentDurationLabel;
	TextView songTotalDurationLabel;
	ImageButton btnPlay, btnMore;
	ImageButton btnForward;
	ImageButton btnBackward;
	ImageButton btnNext;
	ImageButton btnPrevious;
	ImageButton btnRepeat;
	ImageButton btnShuffle;
	SeekBar seek_bar;
	/**
	 * Full path of the current track. It is null until the first playAudio call, and the Play
	 * button and seek bar handlers use that to tell that nothing has been loaded yet.
	 */
	String path1 = null;
	/**
	 * Index into the activity's allNames list of the current track; Next, Previous, shuffle and
	 * completion all rewrite it before calling playAudio.
	 */
	int position = 0;
	ProgressDialog mProgressDialog;
	LinearLayout shareitem;
	private Utilities utils;

	ImageButton btnFeedback, btnRate, btnShare;
	// Media Player
	MediaPlayer mp;

	private ImageView share_img;
	private TextView share_txt;

	private int seekForwardTime = 5000; // 5000 milliseconds
	private int seekBackwardTime = 5000; // 5000 milliseconds
	private boolean isShuffle = false;
	private boolean isRepeat = false;
	private Handler mHandler = new Handler();
	Handler seekHandler = new Handler();

	/**
	 * Stays 0 during play; 2 marks the fragment as closing, and the update task only reschedules
	 * itself while the value is at most 1.
	 */
	int backpress = 0;
	int totalindex = 0;
	/**
	 * Length of the current track in milliseconds, taken in onPrepared and read by the update task
	 * for the total label and the progress percentage.
	 */
	int totalDuration = 0;
	/**
	 * Set through setBoolListItemClicked so the next playAudio call enables the seek buttons,
	 * share item and pause icon the way the first Play press does; playAudio then clears it.
	 */
	boolean listitemclicked = false;
	
	//Ads
	private InterstitialAd interstitial;
	/**
	 * True only while an interstitial has loaded and not yet been closed; the Play button checks
	 * it when pausing.
	 */
	boolean showInterstitial = false;
	
	//Ads
	AdRequest adRequest;
	
	LinearLayout add;
	ImageView closeAdd;
	String add_link, add_name;
	TextView addtext;
	/**
	 * Promotion entries from the downloaded JSON "results" array; changeAdd removes entries that
	 * name this app, so the array can shrink between calls.
	 */
	JSONArray jArry;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_player, container, false);
		
		// totalindex, the last index, stays 0 without a "total" argument.
		if(getArguments()!= null){
			totalindex = getArguments().getInt("total");
			Log.e("Totalindex in fragment", ""+totalindex);
		}
		// The starting index comes from the hosting activity, so this fragment must sit in a
		// PlayerOfflineActivity or the cast throws.
		position = ((PlayerOfflineActivity) getActivity()).position;
		Log.e("Position PlayerFragment", "" +position);

		// Ad
		AdView adView = (AdView) rootView.findViewById(R.id.adView);
		adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);

		// Interstitial
		interstitial = new InterstitialAd(getActivity());
		interstitial.setAdUnitId(Constant.interestital_id);

		// Add an ad listener
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (interstitial.isLoaded()) {
					showInterstitial = true;
				}
			}
			
			@Override
			public void onAdClosed() {
				showInterstitial = false;
				// Loading the next interstitial right after one closes lets a later pause show
				// another; until it loads, showInterstitial stays false.
				interstitial.loadAd(adRequest);
			}

			@Override
			public void onAdFailedToLoad(int error){
			}
		});
		interstitial.loadAd(adRequest);

		
		// All player buttons
		btnPlay = (ImageButton) rootView.findViewById(R.id.btnPlay);
		btnForward = (ImageButton) rootView.findViewById(R.id.btnForward);
		btnBackward = (ImageButton) rootView.findViewById(R.id.btnBackward);
		btnNext = (ImageButton) rootView.findViewById(R.id.btnNext);
		btnPrevious = (ImageButton) rootView.findViewById(R.id.btnPrevious);
		songCurrentDurationLabel = (TextView) rootView
				.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) rootView
				.findViewById(R.id.songTotalDurationLabel);
		shareitem = (LinearLayout) rootView.findViewById(R.id.downloaditem);
		// The share item stays hidden until a track has been started, because sharing reads path1.
		shareitem.setVisibility(View.INVISIBLE);
		seek_bar = (SeekBar) rootView.findViewById(R.id.seek_bar);
		btnRepeat = (ImageButton) rootView.findViewById(R.id.btnRepeat);
		btnShuffle = (ImageButton) rootView.findViewById(R.id.btnShuffle);

		btnRate = (ImageButton) rootView.findViewById(R.id.ratebtn);
		btnShare = (ImageButton) rootView.findViewById(R.id.sharebtn);
		btnFeedback = (ImageButton) rootView.findViewById(R.id.feedbackbtn);
		btnMore = (ImageButton) rootView.findViewById(R.id.morebtn);

		share_img = (ImageView) rootView.findViewById(R.id.downloaditemimage);
		share_txt = (TextView) rootView.findViewById(R.id.downloaditemtext);

		share_img.setImageResource(R.mipmap.ico_share); // change download to
														// share here
		share_txt.setText("Share it");

		//addview
		add = (LinearLayout) rootView.findViewById(R.id.add);
		closeAdd = (ImageView) rootView.findViewById(R.id.add_close);
		addtext = (TextView) rootView.findViewById(R.id.addname);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		 // Offline, the promotion panel is hidden and the list is never fetched, so jArry stays
		 // null and every changeAdd call returns at once.
		 if (!haveNetworkConnection()) {
			 add.setVisibility(View.GONE);
		 }else{	
        new JsonAddTask().execute("http://ads.example/data/oldjsondata/marketingurls.json");
		 }
		closeAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				add.setVisibility(View.GONE);
				
			}
		});
		// This first player has no data source; playAudio releases it and creates a fresh player
		// for each track, so no player is reused between tracks.
		mp = new MediaPlayer();
		utils = new Utilities();
		// Listeners
		seek_bar.setOnSeekBarChangeListener(this); // Important
		// Seeking is off until a track has been handed to the player.
		btnForward.setEnabled(false);
		btnBackward.setEnabled(false);
		// With no saved file there is nothing to play, so Play, Next and Previous stay off too.
		btnPlay.setEnabled(totalindex >= 0);
		btnNext.setEnabled(totalindex >= 0);
		btnPrevious.setEnabled(totalindex >= 0);
		
		
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested once here and abandoned in onDestroy; changes in between arrive at
		// onAudioFocusChange.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// By Play Button Click Event
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Like most buttons here, Play first rotates the promotion panel to another random
				// entry and background color.
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// No track yet: start from index 0 and enable the controls that need a loaded
				// file.
				if (path1 == null) {
					position=0;
					btnForward.setEnabled(true);
					btnBackward.setEnabled(true);
					shareitem.setVisibility(View.VISIBLE);
					playAudio(position);
					
				}else if (mp.isPlaying()) {	
					if (mp != null) {
						mp.pause();
						buttonsstopanimation();
						btnPlay.setImageResource(R.drawable.btn_play);
						// An interstitial appears only on pause, and only if one has finished
						// loading.
						if (showInterstitial) {
							interstitial.show();
						}
					}
				} else {
					// Resume song
					if (mp != null) {
						// Resume continues where pause left off; the update loop keeps
						// rescheduling itself during a pause, so it needs no restart.
						mp.start();
						buttonsstartanimation();
						// Changing button image to pause button
						btnPlay.setImageResource(R.drawable.btn_pause);
					}
				}

			}
		});

		// By Fast Forward Button Click Event
		btnForward.setOnClickListener(new OnClickListener() {
			// Clamps at the end: at 12000 ms of a 14000 ms track, 12000 + 5000 = 17000 exceeds
			// 14000, so it seeks to 14000.
			@Override
			public void onClick(View view) {
				// get the current song position
				int currentPosition = mp.getCurrentPosition();
				// check if seekForward time is lesser than song duration
				if (currentPosition + seekForwardTime <= mp.getDuration()) {
					// forward song
					mp.seekTo(currentPosition + seekForwardTime);

				} else {
					// forward to end position
					mp.seekTo(mp.getDuration());
				}
			}
		});

		// By Backward Button Click Event
		btnBackward.setOnClickListener(new OnClickListener() {

			// Clamps at the start: at 3000 ms, 3000 - 5000 = -2000 is below 0, so it seeks to 0.
			@Override
			public void onClick(View view) {
				// get the current song position
				int currentPosition = mp.getCurrentPosition();
				// check if seekBackward time is greater than 0 sec
				if (currentPosition - seekBackwardTime >= 0) {
					// backward song
					mp.seekTo(currentPosition - seekBackwardTime);

				} else {
					// backward to starting position
					mp.seekTo(0);

				}
			}
		});

		// By Next Button Click Event
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// check if next song is there or not
				if (isRepeat) {
					// Repeat leaves position as it is, so playAudio below restarts the current
					// track.
					makeToast("Repeat is ON");
				} else if (isShuffle) {
					Random rand = new Random();
					// Random.nextInt(totalindex + 1) gives 0 to totalindex, any track in the list.
					position = rand.nextInt(totalindex + 1);
				} else {
					// no repeat or shuffle ON - play next song
					if (position == totalindex) {
						// Past the last index wraps to the first: with totalindex 4, position 4
						// becomes 0.
						position = 0;
					} else {
						position = position + 1;
					}
				}
				Log.e("position on Next", ""+position);
				playAudio(position);
			}
		});

		// By Previous Button Click Event
		btnPrevious.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// check if previous song is there or not
				if (isRepeat) {
					makeToast("Repeat is ON");
				} else if (isShuffle) {
					Random rand = new Random();
					position = rand.nextInt(totalindex + 1);
				} else {
					// no repeat or shuffle ON - play previous song
					if (position == 0) {
						// Before the first index wraps to the last: with totalindex 4, position 0
						// becomes 4.
						position = totalindex;
					} else {
						position = position - 1;
					}
				}
				Log.e("position on Previous", ""+position);

				playAudio(position);
			}
		});

		// By Repeat Button Click Event
		btnRepeat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (isRepeat) {
					isRepeat = false;
					makeToast("Repeat is OFF");
					btnRepeat.setImageResource(R.drawable.btn_repeat);
				} else {
					// make repeat to true
					isRepeat = true;
					// Repeat and shuffle exclude each other: turning one on turns the other off
					// and resets its icon.
					makeToast("Repeat is ON");
					// make shuffle to false
					isShuffle = false;
					btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
					btnShuffle.setImageResource(R.drawable.btn_shuffle);
				}
			}
		});

		// By Shuffle Button Click Event
		btnShuffle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (isShuffle) {
					isShuffle = false;
					makeToast("Shuffle is OFF");
					btnShuffle.setImageResource(R.drawable.btn_shuffle);
				} else {
					// make shuffle to true
					isShuffle = true;
					// Mirrors the repeat button, clearing repeat and its icon.
					makeToast("Shuffle is ON");
					// make repeat to false
					isRepeat = false;
					btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
					btnRepeat.setImageResource(R.drawable.btn_repeat);
				}
			}
		});

		// Rate button click
		btnRate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id="
							+ Constant.package_name));
					startActivity(i);
			}
		});
		// Share button clicks
		btnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET keeps the launched share activity out of
				// this task when the task is later reset from the launcher.
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				share.putExtra(Intent.EXTRA_SUBJECT, Constant.application_name);
				share.putExtra(Intent.EXTRA_TEXT,
						"http://play.google.com/store/apps/details?id="
								+ Constant.package_name);
				startActivity(Intent.createChooser(share, "Share App!"));
			}
		});
		// Feedback button click
		btnFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// A mailto URI with no extra parts addresses the mail to Constant.email and leaves
				// the body empty.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
						.fromParts("mailto", Constant.email, null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						Constant.application_name + " Feedback");
				startActivity(Intent.createChooser(emailIntent, "Send email..."));

			}
		});
		btnMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// start play store activity
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=pub:"
								+ Constant.developer_name)));
			}
		});

		// By Share Button Click Event
		shareitem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);

				// path1 is set here, since the share item only becomes visible on the same paths
				// that call playAudio.
				shareaudio(path1);
			}

			private void shareaudio(String path) {
				File downloaded = new File(path);

				// Shares the file through a file URI with an audio MIME type, plus a text pointing
				// to the app's store page.
				Uri soundUri = Uri.fromFile(downloaded);
				Log.e("Uri from file", "" + soundUri);

				if (soundUri != null) {
					// A sound file has been found in the storage directory
					// so launch the Intent to Share it
					String text = "Shared via '" + Constant.application_name
							+ "' Android application. Link: http://play.google.com/store/apps/details?id="
							+ Constant.package_name;
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, Constant.application_name);
					shareIntent.putExtra(Intent.EXTRA_TITLE, Constant.application_name);
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					shareIntent.putExtra(Intent.EXTRA_STREAM, soundUri);
					shareIntent.setType("audio/*");
					startActivity(Intent.createChooser(shareIntent,
							"Share sound file"));

				}
			}
		});
	}
	
	 /**
	  * Walks every network the ConnectivityManager reports and returns true if any entry of type
	  * WIFI or MOBILE is connected; other network types do not count.
	  */
	 private boolean haveNetworkConnection(){
		    boolean haveConnectedWifi = false;
		    boolean haveConnectedMobile = false;

		    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		    for (NetworkInfo ni : netInfo) {
		        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		            if (ni.isConnected())
		                haveConnectedWifi = true;
		        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		            if (ni.isConnected())
		                haveConnectedMobile = true;
		    }
		    return haveConnectedWifi || haveConnectedMobile;
		} 

	protected void makeToast(String s) {
		Toast toast = Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
		// Centered on screen rather than at the default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Looks up the name at pos in the activity's allNames, titles the activity, builds path1 under
	 * the app's folder on external storage, and highlights and scrolls to that row in the
	 * activity's list. The old player is stopped if playing and released, and a new one is
	 * prepared asynchronously; start, duration and the progress loop all wait for onPrepared.
	 */
	public void playAudio(int pos) {
		position=pos;
		if(listitemclicked){
			Log.e("Listitemclicked", "true");
			btnForward.setEnabled(true);
			btnBackward.setEnabled(true);
			shareitem.setVisibility(View.VISIBLE);
			btnPlay.setImageResource(R.drawable.btn_pause);
			listitemclicked = false;
		}	
		String name = ((PlayerOfflineActivity) getActivity()).allNames
				.get(position); // by getting song name on particular
														// position
		((PlayerOfflineActivity) getActivity()).setTitle(name);
		// Each name in allNames must therefore match a file name in the application_name folder on
		// external storage.
		path1 = Environment.getExternalStorageDirectory() + "/"
				+ Constant.application_name + "/" + name;
		((PlayerOfflineActivity) getActivity()).listview.setItemChecked(
				position, true);
		((PlayerOfflineActivity) getActivity()).listview.setSelection(position);

		try {
			// check for already playing
			try {
				if (mp.isPlaying()) {
					Log.e("mp", "playing");
					mp.stop();
					mp.reset();
				}
				// Release runs whether or not the player was playing, so a paused or never-started
				// player is freed too before the new one takes its place.
				mp.release();

				Log.e("show prog", "true");
				mp = new MediaPlayer();
				mp.setDataSource(path1);
				// prepareAsync returns without waiting, so playback begins in onPrepared below
				// rather than here.
				mp.prepareAsync();
				mp.setOnBufferingUpdateListener(this);
				mp.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
						buttonsstartanimation();
						// Displaying Total Duration time
						totalDuration = mp.getDuration();
						// Updating progress bar
						seek_bar.setProgress(0);
						// Progress is kept as a percentage from 0 to 100, which the update task
						// and onStopTrackingTouch convert to and from milliseconds through
						// Utilities.
						seek_bar.setMax(100);
						btnPlay.setImageResource(R.drawable.btn_pause);
						updateProgressBar();
					}
				});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			Log.e("Error", "error: " + e.getMessage(), e);
		}
	}

	/**
	 * Called wherever playback starts or resumes; its body is empty.
	 */
	protected void buttonsstartanimation() {

	}

	protected void buttonsstopanimation() {

	}

	
	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// A loop already queued is dropped first, so only one runs.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Background Runnable thread
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once backpress is 2, so after back or destroy the loop no longer
			// reads the released player.
			if(backpress <= 1){
			long currentDuration = mp.getCurrentPosition();
			// Displaying Total Duration time
			songTotalDurationLabel.setText("" + utils.milliSecondsToTimer(totalDuration));
			// Displaying time completed playing
			songCurrentDurationLabel.setText("" + utils.milliSecondsToTimer(currentDuration));
			// A track counts as finished when the formatted current time reads the same as the
			// formatted total. No completion listener is set on the player, so this is the only
			// place in this class that calls onCompletion.
			if(songCurrentDurationLabel.getText().toString().equals(songTotalDurationLabel.getText().toString())){
				//complete
				Log.e("Completed", "Completed");
				onCompletion(mp);
			}
			// Updating progress bar
			int progress = utils.getProgressPercentage(currentDuration, totalDuration);
			seek_bar.setProgress(progress);
			// Running this thread after 100 milliseconds
			mHandler.postDelayed(this, 100);
			}
		}
	};

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {
	}

	/**
	 * When user starts moving the progress handler
	 * */
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Pausing the update loop while the thumb is dragged keeps it from pulling the thumb back
		// under the finger; with no track loaded there is nothing to pause.
		try {
			if (path1 != null) {
				// remove message Handler from updating progress bar
				mHandler.removeCallbacks(mUpdateTimeTask);
				Log.e("onStartTouch", "path not null");
			} else {
				Log.e("onStartTouch", "path null");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			if (path1 != null) {
				// Maps the dropped thumb's 0 to 100 value to milliseconds of the current track via
				// Utilities, seeks there, and restarts the update loop.
				int totalDuration = mp.getDuration();
				int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
				Log.e("onStopTouch", "path not null");
				// forward or backward to certain seconds
				mp.seekTo(currentPosition);
				// update timer progress again
				updateProgressBar();
			} else {
				Log.e("onStopTouch", "path null");
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Each buffering report also recolors the promotion panel; the percent fits the secondary
		// progress directly because the seek bar max is 100.
		changeAddBGColor();
		seek_bar.setSecondaryProgress(percent);
	}

	/**
	 * Chooses the next index the same way Next does, except that repeat keeps position without a
	 * toast, then rotates the promotion panel and plays that index.
	 */
	public void onCompletion(MediaPlayer mp) {
		Log.e("onCompletion", "complete");
		if (isRepeat) {
			// repeat ON - play the same song again
		} else if (isShuffle) {
			Random rand = new Random();
			position = rand.nextInt(totalindex + 1);
		} else {
			// no repeat or shuffle ON - play next song
			if (position == totalindex) {
				position = 0;
			} else {
				position = position + 1;
			}
		}
		Log.e("position on complete", ""+position);

		buttonsstopanimation();
		changeAdd();
		changeAddBGColor();
		addtext.setText(add_name);
		playAudio(position);

	}

	/**
	 * backpress is set before release so the next scheduled run of the update loop ends instead of
	 * reading the released player; the activity is then finished.
	 */
	public void onBackPressed() {
		buttonsstopanimation();
		backpress = 2;
		mp.release();
		getActivity().finish();
	}

	@Override
	public void onDestroy() {
		buttonsstopanimation();
		backpress=2;
		// Besides releasing the player, this abandons the audio focus taken in onActivityCreated.
		if(mp != null)
		mp.release();
		audioManager.abandonAudioFocus(this);
		
		super.onDestroy();
	}
	
	/**
	 * Lets a caller mark the next playAudio call as coming from a list tap; see listitemclicked.
	 */
	public void setBoolListItemClicked(boolean value){
		listitemclicked = value;
	}
	
	AudioManager audioManager;
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch(focusChange){
		// Volume goes back to full here, undoing any earlier ducking.
		case AudioManager.AUDIOFOCUS_GAIN:      //Resume playback
            if(mp != null && !mp.isPlaying()){
            	mp.start();
            	buttonsstartanimation();
            }
            mp.setVolume(1.0f, 1.0f);
          
            break;
        // Permanent and transient loss both pause; an IllegalStateException from a player in a
        // state that refuses isPlaying or pause is caught and logged.
        case AudioManager.AUDIOFOCUS_LOSS:      //Pause playback
        	try{
            	if(mp.isPlaying()){
            	mp.pause();
            	buttonsstopanimation();
            	}
            }catch(IllegalStateException e){
            	e.printStackTrace();
            }					
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:      //Pause playback
            try{
	        	if(mp.isPlaying()){
	        	mp.pause();
	        	buttonsstopanimation();
	        			}      	
            }catch(IllegalStateException e){
            	e.printStackTrace();
            }        		
            break;
        // Only a playing track is ducked, to 10% on both channels; a later AUDIOFOCUS_GAIN
        // restores 1.0.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:      //Lower the volume
        	if(mp.isPlaying()){
        	mp.setVolume(0.1f, 0.1f);
        	}
            
            break;
	}
		
	}
	
	private void changeAddBGColor() {

		// nextInt(10) yields 0 to 9, one case per color, so the default branch is never reached.
		Random rand = new Random();
		int x = rand.nextInt(10);

		switch (x) {
		case 0:
			add.setBackgroundColor(Color.parseColor("#ffffff"));
			break;
		case 1:
			add.setBackgroundColor(Color.parseColor("#f2f68a"));
			break;
		case 2:
			add.setBackgroundColor(Color.parseColor("#aef68a"));
			break;
		case 3:
			add.setBackgroundColor(Color.parseColor("#96f6e7"));
			break;
		case 4:
			add.setBackgroundColor(Color.parseColor("#b5c1f4"));
			break;
		case 5:
			add.setBackgroundColor(Color.parseColor("#e0b5f4"));
			break;
		case 6:
			add.setBackgroundColor(Color.parseColor("#f4b5da"));
			break;
		case 7:
			add.setBackgroundColor(Color.parseColor("#e4fa4f"));
			break;
		case 8:
			add.setBackgroundColor(Color.parseColor("#5bfa4f"));
			break;
		case 9:
			add.setBackgroundColor(Color.parseColor("#fab84f"));
			break;
		default:
			break;
		}

	}
	
	private void changeAdd() {
		// no ad list loaded (offline or failed download)
		if (jArry == null || jArry.length() == 0) {
			return;
		}
		// If every entry names this app, the loop empties jArry and add_name is left holding this
		// app's own name.
		try {
			// Picks random entries until one has an App_Name other than this app's own name,
			// dropping this app's own entries, or until none is left.
			do {
				Random r = new Random();
				int i = r.nextInt(jArry.length());
				JSONObject jo_inside = jArry.getJSONObject(i);
				add_name = jo_inside.getString("App_Name");
				add_link = jo_inside.getString("App_URL");
				if (Constant.application_name.equalsIgnoreCase(add_name)) jArry.remove(i);
			} while (Constant.application_name.equalsIgnoreCase(add_name) && jArry.length() > 0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Downloads the promotion list once. onPreExecute shows a progress dialog, doInBackground
	 * fetches and parses the JSON and picks a first entry, and onPostExecute fills the panel and
	 * sets its click handler.
	 */
	private class JsonAddTask extends AsyncTask<String, String, String> {
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (mProgressDialog != null) {
				mProgressDialog = null;
			}
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setTitle(Constant.application_name);
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Log.e("URL", params[0]);
				// The body must be a JSON object with a "results" array whose entries carry
				// App_Name and App_URL strings; a network or parse failure is logged and leaves
				// jArry unassigned.
				JSONObject json = new JSONObject(EntityUtils
						.toString(new DefaultHttpClient().execute(
								new HttpGet(params[0])).getEntity()));
				// Locate the NodeList name
				jArry = json.getJSONArray("results");
				Log.e("JArray", "Length: "+jArry.length());
				changeAdd();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result is always null; the picked entry reaches onPostExecute through the jArry,
			// add_name and add_link fields instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e("onpostexecute","onpostexecute");	
			changeAddBGColor();
			addtext.setText(add_name);
			mProgressDialog.dismiss();
			
			// Tapping the panel opens add_link in whatever app handles that URL; while no entry
			// has been picked, the tap does nothing.
			add.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (add_link != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(add_link)));
					
				}
			});
		}
}
}
