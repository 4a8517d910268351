package com.elrivio.millinaghmay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in the player tests: networks, decodable media, and a user's taps. */
final class TestDevice
{
	static final int DURATION = 180000;

	/** Names the device's Wi-Fi and mobile networks as a real device does; only Wi-Fi may connect. */
	static void network(boolean connected)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, named(ConnectivityManager.TYPE_WIFI, "WIFI", connected));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, named(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
	}

	private static NetworkInfo named(int type, String name, boolean connected)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Lets the media player decode this source: a three-minute track, prepared on the next idle. */
	static void decodable(String source)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many times the main looper holds this runnable. */
	static int queued(Object owner, String runnable)
	{
		Runnable task = ReflectionHelpers.getField(owner, runnable);
		int count = 0;
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
		{
			if (m.getCallback() == task) count++;
		}
		return count;
	}

	static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	static void tapRow(ListView list, int row)
	{
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int image(Activity activity, int id)
	{
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
