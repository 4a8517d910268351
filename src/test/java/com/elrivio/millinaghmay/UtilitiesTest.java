/*
 * Checks the time format boundaries, the percent in both directions, and its zero-length and
 * overflow cases.
 */
package com.elrivio.millinaghmay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest
{
	Utilities utils = new Utilities();

	@Test
	public void timerShowsMinutesAndSecondsThenHours()
	{
		assertEquals("0:00", utils.milliSecondsToTimer(0));
		// 59999 ms is 59 whole seconds; the remainder is dropped, not rounded.
		assertEquals("0:59", utils.milliSecondsToTimer(59999));
		assertEquals("59:59", utils.milliSecondsToTimer(3599999));
		assertEquals("1:00:00", utils.milliSecondsToTimer(3600000));
		// 3725 s is 1 h, then 125 s, or 2 min 5 s.
		assertEquals("1:02:05", utils.milliSecondsToTimer(3725000));
	}

	@Test
	public void progressIsThePercentPlayedAndZeroForAnUnknownLength()
	{
		assertEquals(0, utils.getProgressPercentage(0, 180000));
		assertEquals(50, utils.getProgressPercentage(90000, 180000));
		assertEquals(100, utils.getProgressPercentage(180000, 180000));
		assertEquals(0, utils.getProgressPercentage(5000, 0));
	}

	@Test
	public void aPercentTurnsBackIntoMillisecondsWithoutOverflow()
	{
		assertEquals(0, utils.progressToTimer(0, 180000));
		assertEquals(90000, utils.progressToTimer(50, 180000));
		// 100 * 36000000 exceeds the int maximum, 2147483647, so the product needs long
		// arithmetic.
		assertEquals(36000000, utils.progressToTimer(100, 36000000));
	}
}
