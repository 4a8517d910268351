// Stand-in for the Google Mobile Ads SDK, which can't be had here: ad events, all ignored unless overridden.
package com.google.android.gms.ads;

public class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdClosed()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}
}
