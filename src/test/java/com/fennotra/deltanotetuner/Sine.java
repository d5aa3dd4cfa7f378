package com.fennotra.deltanotetuner;

/**
 * 16-bit samples of a sine at 44100 Hz for the engine tests.
 */
class Sine {
	static short[] of(double frequency, double amplitude, int count) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			samples[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / 44100));
		}
		return samples;
	}
}
