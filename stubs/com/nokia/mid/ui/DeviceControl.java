package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API DeviceControl, which Maven Central does not serve: the phone's
 * vibrator. It prints what it would do.
 */
public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
		System.out.println("vibra: " + frequency + "% for " + duration + " ms");
	}
}
