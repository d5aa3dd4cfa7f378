package com.fennotra.deltanotetuner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundDBPowerTest {

	@Test
	public void levelIsAgainstFullScaleAndHalfTheAmplitudeIsSixDBLess() {
		double full = SoundDBPower.calculatePowerDb(Sine.of(440, 10000, 4096), 0, 4096);
		double half = SoundDBPower.calculatePowerDb(Sine.of(440, 5000, 4096), 0, 4096);
		assertEquals(-13.3, full, 0.05);
		assertEquals(6.02, full - half, 0.01);
	}
}
