package com.elrivio.millinaghmay;

/**
 * Time formatting and seek bar conversions for the players' progress loop.
 */
public class Utilities
{
	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from one hour on.
	 */
	public String milliSecondsToTimer(long milliseconds)
	{
		long totalSeconds = milliseconds / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0)
		{
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * Returns how far currentDuration is into totalDuration, from 0 to 100.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration)
	{
		if (totalDuration <= 0)
		{
			return 0;
		}
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * Turns a seek bar percentage back into milliseconds of a track totalDuration long.
	 */
	public int progressToTimer(int progress, int totalDuration)
	{
		return (int) ((long) progress * totalDuration / 100);
	}
}
