package com.fennotra.deltanotetuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class TunerActivityTest {
	private static final int MATCH_COLOR = 0xffff8500;
	private static final int DATA_COLOR = 0xffaaffff;

	private ActivityController<TunerActivity> mController;

	private TunerActivity start(double tone, String... menu) throws InterruptedException {
		mController = TunerRun.start(tone, menu);
		TunerRun.listen(600);
		return mController.get();
	}

	@After
	public void tearDown() throws InterruptedException {
		mController.pause().stop().destroy();
		joinVoiceInputThreads();
	}

	private static List<Thread> voiceInputThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof VoiceInputThread).collect(Collectors.toList());
	}

	private static void joinVoiceInputThreads() throws InterruptedException {
		for (Thread thread : voiceInputThreads()) {
			thread.join();
		}
	}

	/**
	 * Counts the pixels of the colour in the view's rows from top to bottom (fractions of its height).
	 */
	private static int count(View view, int colour, double top, double bottom) {
		return count(view, colour, 0, view.getWidth(), top, bottom);
	}

	/**
	 * Counts them in the columns from left to right (pixels) only.
	 */
	private static int count(View view, int colour, int left, int right, double top, double bottom) {
		Bitmap bitmap = TunerRun.draw(view);
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int n = 0;
		for (int y = (int) (top * bitmap.getHeight()); y < (int) (bottom * bitmap.getHeight()); y++) {
			for (int x = left; x < right; x++) {
				n += pixels[y * bitmap.getWidth() + x] == colour ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * Counts the pixels of the colour in bar j, in the lower part of the Scale EQ. At this width
	 * the bars start at x = 31, 38 px wide on a 46 px pitch; bar j is octave j.
	 */
	private static int bar(View view, int colour, int j) {
		return count(view, colour, 31 + 46 * j, 69 + 46 * j, 0.4, 1);
	}

	private static Object field(Object object, String name) throws ReflectiveOperationException {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void a440ToneShowsInTuneOnTheDial() throws Exception {
		TunerActivity activity = start(440);
		assertTrue(count(activity.findViewById(R.id.analog), MATCH_COLOR, 0, 1) > 0);
	}

	@Test
	public void silenceDoesNotShowInTune() throws Exception {
		TunerActivity activity = start(0);
		assertEquals(0, count(activity.findViewById(R.id.analog), MATCH_COLOR, 0, 1));
	}

	@Test
	public void noteDetectionShowsTheToneAsItsNote() throws Exception {
		View dial = start(445, "Note detection").findViewById(R.id.analog);
		Bitmap shown = TunerRun.draw(dial);
		((Indicator) dial).setValue(NoteDataConst.Note_Freq_Table[57]);
		assertTrue(shown.sameAs(TunerRun.draw(dial)));
	}

	@Test
	public void scaleEQSpectrumAndWaveDrawFromATone() throws Exception {
		TunerActivity activity = start(440, "Scale EQ", "8192");
		// The bars stand below the text, in the lower two thirds: A4 lights C4's bar, not C5's or C6's.
		View scaleEQ = activity.findViewById(R.id.scale_eq);
		assertTrue(bar(scaleEQ, MATCH_COLOR, 4) > 0);
		assertEquals(0, bar(scaleEQ, MATCH_COLOR, 5) + bar(scaleEQ, MATCH_COLOR, 6));
		TunerRun.pick(activity, "Spectrum");
		TunerRun.listen(300);
		assertTrue(count(activity.findViewById(R.id.spectrum), DATA_COLOR, 0, 1) > 0);
		TunerRun.pick(activity, "Wave");
		TunerRun.listen(300);
		// The wave rises above its middle line.
		assertTrue(count(activity.findViewById(R.id.wave), DATA_COLOR, 0, 0.45) > 0);
		// Once the tone stops, the bars fall away and the Scale EQ stops waking the main looper.
		mController.pause();
		joinVoiceInputThreads();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void displaysTakeAZeroHeight() throws Exception {
		TunerActivity activity = start(440);
		// As when a display is collapsed: no height at all.
		for (int id : new int[] { R.id.analog, R.id.scale_eq, R.id.spectrum, R.id.wave }) {
			activity.findViewById(id).layout(0, 0, 480, 0);
		}
	}

	@Test
	public void menuFilterAndBlockSizeReachTheRunningThread() throws Exception {
		TunerActivity activity = start(440, "Moving average filter", "8192");
		Object thread = field(activity, "mVoiceInputThread");
		assertEquals(8192, field(thread, "Buffer_Size"));
		assertEquals(true, field(field(thread, "mEngine"), "ENABLE_MOVING_AVERAGE_FILTER"));
		assertTrue(count(activity.findViewById(R.id.analog), MATCH_COLOR, 0, 1) > 0);
	}

	@Test
	public void pauseClosesTheThreadAndResumeListensAgainWithTheChoicesMadeMeanwhile() throws Exception {
		TunerActivity activity = start(440);
		mController.pause();
		for (Thread thread : voiceInputThreads()) {
			thread.join(1000);
		}
		assertEquals(0, voiceInputThreads().size());
		TunerRun.pick(activity, "2048");
		mController.resume();
		assertEquals(1, voiceInputThreads().size());
		assertEquals(2048, field(field(activity, "mVoiceInputThread"), "Buffer_Size"));
	}

	@Test
	public void refusedPermissionRecordsNothing() throws Exception {
		mController = Robolectric.buildActivity(TunerActivity.class).setup();
		TunerActivity activity = mController.get();
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
		TunerRun.listen(200);
		assertEquals(0, voiceInputThreads().size());
	}

	@Test
	public void dialDrawsATopTone() throws Exception {
		TunerActivity activity = start(7800);
		TunerRun.draw(activity.findViewById(R.id.analog));
		// Note detection puts the same tone exactly on B8, the table's last note.
		TunerRun.pick(activity, "Note detection");
		TunerRun.listen(600);
		TunerRun.draw(activity.findViewById(R.id.analog));
	}

	/**
	 * A busy microphone: the recorder fails to initialise.
	 */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			return 4096;
		}

		@Implementation
		protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel attributionSource, long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aBusyMicrophoneEndsTheThreadWithNoEscapingError() throws Exception {
		AtomicReference<Throwable> escaped = new AtomicReference<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.set(e));
		try {
			start(440);
			joinVoiceInputThreads();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(escaped.get());
	}
}
