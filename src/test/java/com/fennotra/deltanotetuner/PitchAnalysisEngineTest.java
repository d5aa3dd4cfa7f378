package com.fennotra.deltanotetuner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PitchAnalysisEngineTest {

	@Test
	public void tonesGiveTheirNoteIndexAndSilenceKeepsTheLast() {
		PitchAnalysisEngine engine = new PitchAnalysisEngine();
		engine.operate(Sine.of(440, 10000, 4096), 4096, 44100);
		assertEquals(57, engine.getPitchIndex());
		engine.operate(Sine.of(130.81, 10000, 4096), 4096, 44100);
		assertEquals(36, engine.getPitchIndex());
		engine.operate(new short[4096], 4096, 44100);
		assertEquals(36, engine.getPitchIndex());
	}
}
