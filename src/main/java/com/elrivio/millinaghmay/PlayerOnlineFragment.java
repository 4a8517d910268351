/*
 * Streams a list of online audio tracks whose titles and links come from parallel lists on the
 * hosting PlayerOnlineActivity. It provides play and pause, seek, next and previous, repeat,
 * shuffle, download of the current track, share and store shortcuts, and a rotating promotional
 * banner. onCreateView binds the views and starts the ads, and onActivityCreated wires every
 * listener. Every track change goes through playAudio, which replaces the MediaPlayer and starts
 * playback once asynchronous preparation ends. The shared fields position, totalindex, path1,
 * isRepeat and isShuffle decide which track plays next, in the button handlers and in
 * onCompletion. A 100 ms runnable refreshes the time labels and the seek bar and also detects the
 * end of a track.
 */
package com.elrivio.millinaghmay;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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
 * Implements seek bar, audio focus and buffering callbacks. onCompletion is not registered on the
 * player; the error listener and the refresh runnable call it directly.
 */
public class PlayerOnlineFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,AudioManager.OnAudioFocusChangeListener,MediaPlayer.OnBufferingUpdateListener
{

	/**
	 * playAudio releases this player and assigns a fresh one for each track, so every handler that
	 * reads the field reaches the newest instance.
	 */
	MediaPlayer mp;
	ImageButton btnPlay,btnForward,btnBackward,btnNext,btnPrevious,btnRepeat,btnShuffle,btnRate,btnShare,btnFeedback,btnMore;
	TextView songCurrentDurationLabel,songTotalDurationLabel;
	LinearLayout downloaditem,add;
	ImageView closeAdd;
	/**
	 * Stays null until the first playAudio call. The play button and the seek bar touch handlers
	 * treat null as "nothing loaded yet".
	 */
	String path1=null;
	/**
	 * Index into the activity's allNames and allLinks lists, shared by the next and previous
	 * handlers, onCompletion and the download handler.
	 */
	int position=0;
	private Utilities utils;
	/**
	 * Each forward or backward press moves the playback point by 5000 ms.
	 */
	private int seekForwardTime = 5000,seekBackwardTime = 5000;
	/**
	 * The repeat and shuffle toggle handlers keep these flags exclusive: turning one on clears the
	 * other.
	 */
	private boolean isShuffle=false,isRepeat = false;
	SeekBar seek_bar;
	View rootView;
	/**
	 * mProgressDialog covers the banner fetch, and progressDialog1 below covers loading a track.
	 */
	ProgressDialog mProgressDialog;
	ProgressDialog progressDialog1;
	private Handler mHandler = new Handler();
	Handler seekHandler = new Handler();
	AudioManager audioManager;
	/**
	 * The refresh runnable keeps running only while this is at most 1. onBackPressed and onDestroy
	 * set it to 2 to end the loop.
	 */
	int backpress=0;
	/**
	 * Used as the last valid track index: next wraps to 0 after it, and shuffle draws from 0 to it
	 * inclusive.
	 */
	int totalindex=0;
	/**
	 * Track length in ms, read in onPrepared and shown by the refresh runnable.
	 */
	int totalDuration=0;

	private InterstitialAd interstitial;
	AdRequest adRequest;
	/**
	 * Set by setBoolListItemClicked. The next playAudio call uses it once to enable the controls,
	 * then clears it.
	 */
	boolean listitemclicked=false;
	/**
	 * True while a loaded interstitial has not yet been shown. The pause branch of the play button
	 * reads it.
	 */
	boolean showInterstitial=false;
	/**
	 * Banner entries from the fetched JSON. changeAdd removes this app's own entries from it as it
	 * meets them.
	 */
	JSONArray jArry;
	/**
	 * Name and link of the banner entry changeAdd picked last; both stay null until a pick
	 * succeeds.
	 */
	String add_name,add_link;
	TextView addtext;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_player, container, false);
		// Assumes the host is PlayerOnlineActivity, since the cast fails with any other activity.
		// The value is only the starting index, because the first play press resets it to 0.
		position=((PlayerOnlineActivity)getActivity()).position;
		Log.e("Position PlayerFragment",""+position);

		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
		// The same request object is reused for the banner and for every interstitial reload.
		adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		mAdView.loadAd(adRequest);
		interstitial = new InterstitialAd(getActivity());
		interstitial.setAdUnitId(Constant.interestital_id);
		interstitial.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				// The flag is set only when the ad is actually loaded, so the pause branch never
				// shows an empty interstitial.
				if (interstitial.isLoaded())
				{
					showInterstitial = true;
				}
			}

			@Override
			public void onAdClosed()
			{
				// After closing, the flag is cleared and a new interstitial is requested, so one
				// can be ready for the next pause.
				showInterstitial = false;
				interstitial.loadAd(adRequest);
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

		});
		interstitial.loadAd(adRequest);

		// All player buttons
		btnPlay = (ImageButton) rootView.findViewById(R.id.btnPlay);
		btnForward = (ImageButton) rootView.findViewById(R.id.btnForward);
		btnBackward = (ImageButton) rootView.findViewById(R.id.btnBackward);
		btnNext = (ImageButton) rootView.findViewById(R.id.btnNext);
		btnPrevious = (ImageButton) rootView.findViewById(R.id.btnPrevious);
		songCurrentDurationLabel = (TextView) rootView.findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) rootView.findViewById(R.id.songTotalDurationLabel);
		downloaditem=(LinearLayout)rootView.findViewById(R.id.downloaditem);
		// The download control stays hidden until a track starts, either from the first play press
		// or from playAudio after a list click.
		downloaditem.setVisibility(View.INVISIBLE);
		seek_bar = (SeekBar) rootView.findViewById(R.id.seek_bar);
		btnRepeat = (ImageButton) rootView.findViewById(R.id.btnRepeat);
		btnShuffle = (ImageButton) rootView.findViewById(R.id.btnShuffle);
		btnRate=(ImageButton) rootView.findViewById(R.id.ratebtn);
		btnShare=(ImageButton) rootView.findViewById(R.id.sharebtn);
		btnFeedback=(ImageButton) rootView.findViewById(R.id.feedbackbtn);
		btnMore=(ImageButton) rootView.findViewById(R.id.morebtn);
		add=(LinearLayout)rootView.findViewById(R.id.add);
		closeAdd=(ImageView)rootView.findViewById(R.id.add_close);
		addtext=(TextView)rootView.findViewById(R.id.addname);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// When offline, the banner is hidden and no fetch runs, so jArry stays null and changeAdd
		// returns at once.
		if (!haveNetworkConnection())
		{
			add.setVisibility(View.GONE);
		}
		else
		{
			new JsonAddTask().execute("http://marketing.example/data/oldjsondata/marketingurls.json");
		}
		closeAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				add.setVisibility(View.GONE);
			}
		});
		// A player exists before any listener can touch mp; the first playAudio call releases it
		// and builds the real one.
		mp = new MediaPlayer();
		utils = new Utilities();

		// Setting Seekbar progress listener
		seek_bar.setOnSeekBarChangeListener(this);

		// Disabling Forward and Backward Buttons at the start
		btnForward.setEnabled(false);
		// These are enabled again when a track starts, from the play button or from playAudio
		// after a list click.
		btnBackward.setEnabled(false);

		audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Focus is asked for once here; later gains and losses arrive in onAudioFocusChange until
		// onDestroy gives it up.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// Player Buttons
		// To play and pause Audio
		btnPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Most user actions pick a new banner entry and background colour. With no list
				// loaded, add_name stays null and the label is set to empty.
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// play song
				if (path1 == null)
				{
					// The first press with nothing loaded always starts from track 0, whatever
					// index the activity passed in.
					position=0;
					btnForward.setEnabled(true);
					btnBackward.setEnabled(true);
					downloaditem.setVisibility(View.VISIBLE);
					playAudio(position);
				}
				else
				{
					// Once a track is loaded, this press only toggles pause and resume on the
					// current player.
					if (mp.isPlaying())
					{
						if (mp != null)
						{
							mp.pause();
							buttonsstopanimation();
							// Changing button image to play button
							btnPlay.setImageResource(R.drawable.btn_play);
							// The interstitial appears only on pause, and only when one has
							// finished loading.
							if(showInterstitial)
							{
								interstitial.show();
							}
						}
					}
					else
					{
						// Resume song
						if (mp != null)
						{
							mp.start();
							buttonsstartanimation();
							// Changing button image to pause button
							btnPlay.setImageResource(R.drawable.btn_pause);
						}
					}
				}
			}
		});

		// To Forward the Audio Button
		btnForward.setOnClickListener(new View.OnClickListener()
		{
			// Clamps to the end of the track. For example, at 58000 of 60000 ms, adding 5000 gives
			// 63000, which exceeds the duration, so it seeks to 60000.
			@Override
			public void onClick(View view)
			{
				// get current song position
				int currentPosition = mp.getCurrentPosition();
				// check if seekForward time is lesser than song duration
				if (currentPosition + seekForwardTime <= mp.getDuration())
				{
					// forward song
					mp.seekTo(currentPosition + seekForwardTime);
				}
				else
				{
					// forward to end position
					mp.seekTo(mp.getDuration());
				}
			}
		});

		// To Backward the Audio Button
		btnBackward.setOnClickListener(new View.OnClickListener()
		{
			// Clamps to the start of the track. For example, at 3000 ms, subtracting 5000 gives
			// -2000, which is below 0, so it seeks to 0.
			@Override
			public void onClick(View view)
			{
				// get current song position
				int currentPosition = mp.getCurrentPosition();
				// check if seekBackward time is greater than 0 sec
				if (currentPosition - seekBackwardTime >= 0)
				{
					// backward song
					mp.seekTo(currentPosition - seekBackwardTime);
				}
				else
				{
					// backward to starting position
					mp.seekTo(0);
				}
			}
		});

		// Function for Next Button Click
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// With repeat on, position is left unchanged, so the toast is followed by
				// reloading the same track from its start.
				if (isRepeat)
				{
					makeToast("Repeat is ON");
				}
				else if (isShuffle)
				{
					// shuffle is on - play a random song
					Random rand = new Random();
					// Random.nextInt(totalindex + 1) gives 0 to totalindex, any track in the list.
					position = rand.nextInt(totalindex + 1);
				}
				else
				{
					// no repeat or shuffle ON - play next song
					if (position == totalindex)
					{
						// Wraps around the list. With totalindex 4, next from 4 goes to 0, and
						// from 2 it goes to 3.
						position = 0;
					}
					else
					{
						position = position + 1;
					}
				}
				Log.e("position on Next",""+position);
				// The track is reloaded even when shuffle draws the index that is already playing.
				playAudio(position);
			}
		});

		// function for Previous Button Click
		btnPrevious.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Repeat and shuffle behave here exactly as in the next handler.
				if (isRepeat)
				{
					makeToast("Repeat is ON");
				}
				else if (isShuffle)
				{
					// shuffle is on - play a random song
					Random rand = new Random();
					// Draws an index from 0 to totalindex inclusive.
					position = rand.nextInt(totalindex + 1);
				}
				else
				{
					// no repeat or shuffle ON - play previous song
					if (position == 0)
					{
						// Wraps around the list. With totalindex 4, previous from 0 goes to 4.
						position = totalindex;
					}
					else
					{
						position = position - 1;
					}
				}
				Log.e("position on Previous",""+position);
				playAudio(position);
			}
		});

		// Repeat button click Event - Enables repeat flag to true
		btnRepeat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Turning repeat on also clears shuffle and resets its icon. Turning repeat off
				// leaves shuffle as it is.
				if (isRepeat)
				{
					isRepeat = false;
					makeToast("Repeat is OFF");
					btnRepeat.setImageResource(R.drawable.btn_repeat);
				}
				else
				{
					// make repeat to true
					isRepeat = true;
					makeToast("Repeat is ON");
					// make shuffle false
					isShuffle = false;
					btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
					btnShuffle.setImageResource(R.drawable.btn_shuffle);
				}
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
			}
		});

		// Shuffle button click event - Enables shuffle flag to true
		btnShuffle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This mirrors the repeat toggle: turning shuffle on clears repeat and resets the
				// repeat icon.
				if (isShuffle)
				{
					isShuffle = false;
					makeToast("Shuffle is OFF");
					btnShuffle.setImageResource(R.drawable.btn_shuffle);
				}
				else
				{
					// make shuffle to true
					isShuffle = true;
					makeToast("Shuffle is ON");
					// make repeat to false
					isRepeat = false;
					btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
					btnRepeat.setImageResource(R.drawable.btn_repeat);
				}
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
			}
		});

		btnRate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// Opens this package's listing through the market: URI scheme.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ Constant.package_name)));
			}
		});
		btnShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				share.putExtra(Intent.EXTRA_SUBJECT, Constant.application_name);

				// The shared text is the public store page for this package, so it opens on
				// devices without a market: handler.
				share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + Constant.package_name);

				startActivity(Intent.createChooser(share, "Share App!"));
			}
		});
		btnFeedback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// A mailto URI limits the chooser to email apps, addressed to Constant.email.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto",Constant.email, null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, Constant.application_name + " Feedback");
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});
		btnMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				// Opens a market search for apps by the publisher named in
				// Constant.developer_name.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:"+Constant.developer_name)));
			}
		});
		downloaditem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				changeAdd();
				changeAddBGColor();
				addtext.setText(add_name);
				downloadaudio(path1);
			}

			// The parameter shadows the field of the same name and receives its value from the
			// click above.
			private void downloadaudio(String path1)
			{
				// Without write permission it only requests it, with request code 23, and starts
				// no download in this tap; a later tap after the grant does the download.
				if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},23);
				}
				else
				{
					// Downloads go to a folder at the external storage root named after the app.
					// The folder is created when it is missing.
					File direct = new File(Environment.getExternalStorageDirectory() + "/"+Constant.application_name);

					if(!direct.exists())
					{
						direct.mkdirs();
					}

					DownloadManager mgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
					Log.e("Download Path 1:",path1);
					// Spaces become %20 before Uri.parse. For example, ".../my song.mp3" becomes
					// ".../my%20song.mp3".
					String downloadPath=path1.replace(" ", "%20");
					Log.e("Download Path 2:",downloadPath);
					Uri downloadUri = Uri.parse(downloadPath);
					// The file name is the track title plus ".mp3". A file already at that path is
					// not fetched again.
					String fileName=((PlayerOnlineActivity)getActivity()).allNames.get(position)+".mp3";
					File files=new File(direct+"/"+fileName);
					if(!files.exists())
					{
						DownloadManager.Request request = new DownloadManager.Request(downloadUri);
						// The download is allowed over Wi-Fi or mobile data but not while roaming.
						// It is saved into the same public folder that the existence check above
						// uses.
						request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(Constant.application_name).setDescription(Constant.package_name).setDestinationInExternalPublicDir("/"+Constant.application_name+"/", fileName);
						mgr.enqueue(request);

					}
					else
					{
						makeToast("Already Downloaded");
					}
				}
			}
		});
	}

	/**
	 * Returns true if any network whose type name is WIFI or MOBILE, ignoring case, reports itself
	 * connected.
	 */
	private boolean haveNetworkConnection()
	{
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		ConnectivityManager cm=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo)
		{
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
	/**
	 * Shows a short toast centred on the screen.
	 */
	protected void makeToast(String message)
	{
		Toast toast=Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER,0,0);
		toast.show();
	}

	/**
	 * function to play a song
	 */
	public void playAudio(final int index)
	{
		// position is stored first, so the title, link, list selection and any later download all
		// use the same index.
		position = index;
		// A list click arrives with the controls possibly still disabled, so this enables them and
		// shows the pause icon once.
		if (listitemclicked)
		{
			Log.e("Listitemclicked","true");
			btnForward.setEnabled(true);
			btnBackward.setEnabled(true);
			downloaditem.setVisibility(View.VISIBLE);
			btnPlay.setImageResource(R.drawable.btn_pause);
			listitemclicked=false;
		}

		// index must be valid for both allNames and allLinks, which run in parallel.
		String title = ((PlayerOnlineActivity)getActivity()).allNames.get(position);
		((PlayerOnlineActivity)getActivity()).setTitle(title);

		// From the first call on, path1 is non-null, so the play button switches to its pause and
		// resume mode.
		path1 = ((PlayerOnlineActivity)getActivity()).allLinks.get(position);

		((PlayerOnlineActivity)getActivity()).listview.setItemChecked(position,true);
		((PlayerOnlineActivity)getActivity()).listview.setSelection(position);

		try
		{
			// A playing track is stopped and reset before the player is released and replaced
			// below.
			if (mp.isPlaying())
			{
				Log.e("mp","playing");
				mp.stop();
				mp.reset();
			}
			mp.release();
			Log.e("show prog","true");
			// The dialog cannot be cancelled; it is dismissed in onPrepared, in onError, or when the
			// link cannot be set.
			progressDialog1 = new ProgressDialog(getActivity());
			progressDialog1.setTitle("Please Wait");
			progressDialog1.setMessage("Loading " + title + " in progress...");
			progressDialog1.setIndeterminate(false);
			progressDialog1.setCancelable(false);
			// Shown before the data source is set, so the user sees it while a slow link buffers.
			progressDialog1.show();
			mp = new MediaPlayer();
			// setDataSource can throw IllegalArgumentException or IOException for a bad link. Both
			// are caught below, where the dialog is dismissed.
			mp.setDataSource(path1);
			// prepareAsync returns at once. Playback, the duration and the seek bar reset all
			// happen in onPrepared.
			mp.prepareAsync();
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					// An I/O error resets the player and moves on through onCompletion. Any other
					// error closes the dialog and returns true, so it counts as handled.
					if (extra == MediaPlayer.MEDIA_ERROR_IO)
					{
						Log.e("Caught","Error");
						mp.reset();
						progressDialog1.dismiss();
						makeToast("Error occured while buffering. We will resolve it soon.");
						// Going through onCompletion means the repeat, shuffle or next rule picks
						// what loads after the failed track.
						onCompletion(mp);
						return false;
					}
					Log.e("Return","True");
					progressDialog1.dismiss();
					return true;
				}
			});
			// Buffered percent drives the seek bar's secondary progress in onBufferingUpdate.
			mp.setOnBufferingUpdateListener(PlayerOnlineFragment.this);
			// Listener for song Prepared
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					if (progressDialog1 != null)
					{
						if (progressDialog1.isShowing()) progressDialog1.dismiss();
					}
					// Playback starts before the duration is read. The seek bar then uses a 0 to
					// 100 scale that the refresh runnable fills.
					mp.start();
					buttonsstartanimation();
					totalDuration=mp.getDuration();
					// Setting Progress Bar
					seek_bar.setProgress(0);
					seek_bar.setMax(100);
					btnPlay.setImageResource(R.drawable.btn_pause);
					// Updating progress bar
					updateProgressBar();
				}
			});
		}
		catch (IllegalArgumentException e1)
		{
			e1.printStackTrace();
			progressDialog1.dismiss();
		}
		catch (IllegalStateException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			progressDialog1.dismiss();
		}
		catch (Exception e1)
		{
			Log.e("Error","error: " + e1.getMessage(), e1);
		}
	}

	protected void buttonsstartanimation()
	{

	}

	protected void buttonsstopanimation()
	{
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar()
	{
		// Starts the 100 ms refresh loop; the runnable then reposts itself. A loop already queued
		// is dropped first, so only one runs.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Runnable updating the time labels and the seekbar
	 * */
	private Runnable mUpdateTimeTask = new Runnable()
	{
		// Once backpress reaches 2, the runnable neither updates nor reposts, so the loop stops
		// for good.
		public void run()
		{
			if (backpress<=1)
			{

				long currentDuration = mp.getCurrentPosition();

				// Displaying total duration and time completed playing
				songTotalDurationLabel.setText(""+ utils.milliSecondsToTimer(totalDuration));
				songCurrentDurationLabel.setText(""+ utils.milliSecondsToTimer(currentDuration));

				// The end of a track is detected when the two formatted label strings match, not
				// by comparing milliseconds, so it fires when the current time formats the same as
				// the total.
				if(songCurrentDurationLabel.getText().toString().equals(songTotalDurationLabel.getText().toString()))
				{
					Log.e("Completed","Completed");
					onCompletion(mp);
				}

				// Updating progress bar
				int progress = utils.getProgressPercentage(currentDuration, totalDuration);
				seek_bar.setProgress(progress);
				// Running this again after 100 milliseconds
				mHandler.postDelayed(this, 100);
			}
		}
	};


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromTouch)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		try
		{
			if(path1 != null) {
				// The refresh loop is paused while the user drags, so it does not move the thumb
				// under the finger.
				mHandler.removeCallbacks(mUpdateTimeTask);
				Log.e("onStartTouch","path not null");
			}
			else
			{
				Log.e("onStartTouch","path null");
			}
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		try
		{
			if(path1!=null)
			{
				// This local shadows the field and is read fresh from the player at release time.
				int totalDuration = mp.getDuration();
				// The thumb position is converted back to milliseconds by utils, then the loop
				// restarts after the seek.
				int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);
				Log.e("onStopTouch","path not null");
				mp.seekTo(currentPosition);
				updateProgressBar();
			}
			else
			{
				Log.e("onStopTouch","path null");
			}

		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Every buffering report also recolours the banner at random.
		changeAddBGColor();
		seek_bar.setSecondaryProgress(percent);
	}

	/**
	 * With repeat on, position is unchanged and the same track reloads. Otherwise shuffle draws a
	 * random index, or the index advances and wraps from totalindex to 0.
	 */
	public void onCompletion(MediaPlayer mp)
	{
		Log.e("onCompletion","complete");
		// check for repeat is ON or OFF
		if (!isRepeat)
		{
			// repeat is off
			if (isShuffle)
			{ // shuffle is on - play a random song
				Random rand = new Random();
				// The shuffle draw is the same as in the next button: 0 to totalindex inclusive.
				position = rand.nextInt(totalindex + 1);
			}
			else
			{
				if (position == totalindex)
				{
					position = 0;
				} else
				{
					// play next song
					position = position + 1;
				}
			}
		}
		Log.e("position on complete",""+position);
		buttonsstopanimation();
		changeAdd();
		changeAddBGColor();
		addtext.setText(add_name);
		playAudio(position);
	}

	/**
	 * Stops the refresh loop through backpress, releases the player and closes the host activity.
	 */
	public void onBackPressed()
	{
		buttonsstopanimation();
		backpress = 2;
		mp.release();
		getActivity().finish();
	}
	@Override
	public void onDestroy()
	{
		buttonsstopanimation();
		// Stops the refresh loop before the player is released. Focus is then abandoned, matching
		// the request made in onActivityCreated.
		backpress = 2;
		if (mp != null)
		{
			mp.release();
		}
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}

	/**
	 * The value should be the last valid index, one less than the track count: for five tracks, 4.
	 */
	public void setTotalIndex(int total)
	{
		totalindex=total;
		Log.e("setTotalIndex",""+totalindex);
	}

	/**
	 * Read by the next playAudio call, which enables the controls and then clears the flag.
	 */
	public void setBoolListItemClicked(boolean clicked)
	{
		listitemclicked=clicked;
	}
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange)
		{
			// On regaining focus, a player that is not playing is started, and full volume is
			// restored, which undoes the 0.1 duck below.
			case AudioManager.AUDIOFOCUS_GAIN:
				if (mp != null && !mp.isPlaying())
				{
					mp.start();
					buttonsstartanimation();
				}
				mp.setVolume(1.0f, 1.0f);
				break;
			// Permanent and transient loss both pause. An IllegalStateException from the player is
			// caught and logged.
			case AudioManager.AUDIOFOCUS_LOSS:
				try
				{
					if (mp.isPlaying())
					{
						mp.pause();
						buttonsstopanimation();
					}
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				try
				{
					if (mp.isPlaying())
					{
						mp.pause();
						buttonsstopanimation();
					}
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Ducks to 10 percent volume only while playing.
				if (mp.isPlaying()) mp.setVolume(0.1f, 0.1f);
				break;
		}
	}

	/**
	 * Picks one of ten fixed background colours, with id drawn from 0 to 9.
	 */
	private void changeAddBGColor()
	{
		Random random = new Random();
		int id = random.nextInt(10);
		switch (id)
		{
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
		}
	}

	private void changeAdd()
	{
		// no ad list loaded (e.g. offline)
		if (jArry == null || jArry.length() == 0)
		{
			return;
		}
		try
		{
			// Each pass draws a random index among the remaining entries. For example, with three
			// entries where index 1 is this app, drawing 1 removes it and the next draw is among
			// two.
			while(jArry.length() > 0)
			{
				Random r=new Random();
				int i=r.nextInt(jArry.length());
				JSONObject jo_inside = jArry.getJSONObject(i);
				add_name = jo_inside.getString("App_Name");
				add_link= jo_inside.getString("App_URL");
				// Draws again, dropping this app's own entries, until another entry comes up or
				// none is left.
				if(!Constant.application_name.equalsIgnoreCase(add_name))
				{
					break;
				}
				// Removal is permanent, so later calls never draw this app's entry again. If every
				// entry is this app's own, the loop ends with add_name and add_link holding the
				// last one removed.
				jArry.remove(i);

			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Fetches the banner list with an HTTP GET off the main thread and picks a first entry. On the
	 * main thread it then shows the entry and attaches the tap action.
	 */
	private class JsonAddTask extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mProgressDialog!=null)
			{
				mProgressDialog = null;
			}
			// A new non-indeterminate dialog is created and shown for each fetch.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setTitle(Constant.application_name);
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				Log.e("URL",params[0]);
				// The whole response body is parsed as one JSON object. The entries are read from
				// its "results" array.
				JSONObject json = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(params[0])).getEntity()));
				jArry = json.getJSONArray("results");
				Log.e("JArray","Length: "+jArry.length());
				// The first pick happens on the background thread, so add_name is ready when
				// onPostExecute sets the label.
				changeAdd();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			// The result is always null; onPostExecute reads the fields instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Log.e("onpostexecute","onpostexecute");
			changeAddBGColor();
			addtext.setText(add_name);
			// The dialog is dismissed whether the fetch succeeded or failed.
			mProgressDialog.dismiss();
			// The click target is attached only after the fetch, so it opens the add_link chosen
			// by then, if the fetch chose one.
			add.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// add_link is null when the fetch failed or no entry was picked, and then a
					// tap does nothing.
					if (add_link != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(add_link)));
				}
			});
		}
	}
}
