// Stand-in (stubs/): the device's microphone under Robolectric.
package com.fennotra.deltanotetuner;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone under Robolectric: every AudioRecord reads a sine of the
 * given frequency (0 for silence) as 16-bit samples at 44100 Hz from this one instance, so that
 * the phase runs on, and a read takes as long as its samples last.
 */
public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
	private static final int SAMPLE_RATE = 44100;
	private static final double AMPLITUDE = 10000;

	private final double mFrequency;
	private double mPhase = 0;

	private ToneMicrophone(double frequency) {
		mFrequency = frequency;
	}

	/**
	 * Makes a tone of the given frequency the source of every AudioRecord.
	 */
	public static void install(double frequency) {
		ToneMicrophone microphone = new ToneMicrophone(frequency);
		ShadowAudioRecord.setSourceProvider(audioRecord -> microphone);
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		for (int i = 0; i < sizeInShorts; i++) {
			audioData[offsetInShorts + i] = (short) Math.round(AMPLITUDE * Math.sin(mPhase));
			mPhase += 2 * Math.PI * mFrequency / SAMPLE_RATE;
		}
		try {
			Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}
}
