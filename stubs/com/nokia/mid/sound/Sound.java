package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's sound API, which Maven Central does not serve: the phone's speaker. It
 * prints what it would play.
 */
public class Sound
{
	private int frequency;
	private long duration;

	public Sound(int frequency, long duration)
	{
		this.frequency = frequency;
		this.duration = duration;
	}

	public void play(int loops)
	{
		System.out.println("sound: " + frequency + " Hz for " + duration + " ms, " + loops + " time(s)");
	}
}
