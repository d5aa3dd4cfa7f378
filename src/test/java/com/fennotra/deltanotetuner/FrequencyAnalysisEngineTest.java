package com.fennotra.deltanotetuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FrequencyAnalysisEngineTest {

	private static FrequencyAnalysisEngine operate(short[] samples, BaseEngine.Attribute... filters) {
		FrequencyAnalysisEngine engine = new FrequencyAnalysisEngine();
		for (BaseEngine.Attribute filter : filters) {
			engine.setAttribute(filter, 1);
		}
		engine.operate(samples, samples.length, 44100);
		return engine;
	}

	// 440 Hz falls between bins 40 and 41; within 0.88 Hz is the 0.2 % that the views call in tune.
	@Test
	public void findsA440ToneAndHandsOnItsSpectrum() {
		FrequencyAnalysisEngine engine = operate(Sine.of(440, 10000, 4096));
		assertEquals(440, engine.getFrequency(), 0.88);
		assertNotNull(engine.getSpectrum());
	}

	@Test
	public void blockUnderTheNoiseGateGivesNoFrequencyAndNoSpectrum() {
		FrequencyAnalysisEngine engine = operate(Sine.of(440, 0.02 * 32767, 4096));
		assertEquals(0, engine.getFrequency(), 0);
		assertNull(engine.getSpectrum());
	}

	@Test
	public void eachFilterStillFindsTheTone() {
		// The Hann window widens the peak, which reads 437.4 Hz: still A4, within 1 %.
		for (BaseEngine.Attribute filter : BaseEngine.Attribute.values()) {
			assertEquals(filter.name(), 440, operate(Sine.of(440, 10000, 4096), filter).getFrequency(), 4.4);
		}
	}
}
