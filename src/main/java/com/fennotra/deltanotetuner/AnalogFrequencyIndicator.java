/*
 * Draws a tuner dial as an Android View. On a black background it shows an arc of tick marks, the
 * nearest note with its neighbours and their table frequencies, the current reading in Hz and dB,
 * and a needle whose angle shows how far the reading is from the nearest note. The Indicator
 * setters store incoming values and raise need_update, repaintScreen asks for a redraw, and onDraw
 * paints into an offscreen bitmap before copying it to the screen. That bitmap and its canvas are
 * built in onSizeChanged, so a size must be set before the first draw. calculateNearestIndex walks
 * NoteDataConst.Note_Freq_Table, which must rise with index, and both drawText and drawIndicator
 * start from its result.
 */
package com.fennotra.deltanotetuner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AnalogFrequencyIndicator extends View implements Indicator {
	// Constants
	private final int LINE_COLOR = 0xffaaaaaa;
	private final int CLEAR_COLOR = 0xff000000;
	private final int LINE_2_COLOR = 0xffaaffff;
	private final int LINE_3_COLOR = 0xff7f7f7f;
	private final int TEXT_COLOR = 0xffffffff;
	private final int TEXT_MATCH_COLOR = 0xffff8500;
	private final static int PADDING = 2;
	private final static int SCALE_LINE_WIDTH = 5;
	private final static int LINE_1_WIDTH = 1;
	private final static int LINE_2_WIDTH = 3;
	private final static int FONT_SUPER_HUGE_SIZE = 90;
	private final static int FONT_HUGE_SIZE = 50;
	private final static int FONT_LARGE_SIZE = 25;
	private final static int FONT_SMALL_SIZE = 18;
	/**
	 * Distance in pixels from the bottom of the view up to the needle pivot, which is also the
	 * centre of the scale arc.
	 */
	private final static int LINE_PADDING = 30;
	/**
	 * Pixels kept between each scale end and the side of the view; it is also subtracted when
	 * working out the arc radius.
	 */
	private final static double EDGE_PADDING = 20.0;
	
	// Private variables
	private Bitmap mBitmap;
	/**
	 * Offscreen canvas over mBitmap; every drawing helper paints here, not on the canvas passed to
	 * onDraw.
	 */
	private Canvas mCanvas;
	private int myWidth, myHeight;
	private Paint mLinePaint1;
	private Paint mLinePaint2;
	private Paint mClearPaint;
	private Paint mTextPaint1;
	private Paint mTextPaint2;
	private Paint mTextPaint3;
	private boolean need_update = true;
	/**
	 * Latest frequency reading in Hz, compared against the note table and printed in the
	 * current-reading line.
	 */
	private float input_value = 0.0f;
	private float gain_value = 0.0f;
	private double db_value;
	
	// Constructor
	public AnalogFrequencyIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		mLinePaint1 = new Paint();
		mLinePaint1.setColor(LINE_COLOR);
		mLinePaint1.setStrokeWidth(LINE_1_WIDTH);
		mLinePaint1.setStyle(Paint.Style.STROKE);
		
		// The colour set here is replaced in drawIndicator before each use, so the needle draws in
		// LINE_COLOR at LINE_2_WIDTH.
		mLinePaint2 = new Paint();
		mLinePaint2.setColor(TEXT_MATCH_COLOR);
		mLinePaint2.setStrokeWidth(LINE_1_WIDTH);
		mLinePaint2.setStyle(Paint.Style.FILL);
		
		mClearPaint = new Paint();
		mClearPaint.setColor(CLEAR_COLOR);
		mClearPaint.setStrokeWidth(LINE_1_WIDTH);
		mClearPaint.setStyle(Paint.Style.FILL);
		
		mTextPaint1 = new Paint();
		mTextPaint1.setColor(TEXT_COLOR);
		mTextPaint1.setTextSize(FONT_LARGE_SIZE);
		mTextPaint1.setStyle(Paint.Style.FILL);
		
		mTextPaint2 = new Paint();
		mTextPaint2.setColor(TEXT_COLOR);
		mTextPaint2.setTextSize(FONT_SMALL_SIZE);
		mTextPaint2.setStyle(Paint.Style.FILL);		
		
		mTextPaint3 = new Paint();
		mTextPaint3.setColor(TEXT_COLOR);
		mTextPaint3.setTextSize(FONT_HUGE_SIZE);
		mTextPaint3.setStyle(Paint.Style.FILL);
		
	}
	
	// Public methods
	
	@Override
	public void setValue(float value) {
		// Exact float comparison, so a repeated identical reading leaves the flag as it is.
		if(input_value != value) {
			input_value = value;
			need_update = true;
		}
	}
	
	@Override
	public void setDBValue(double value) {
		if(db_value != value) {
			db_value = value;
			need_update = true;
		}
	}
	
	@Override
	public void setSpectrum(float[] spectrum) {
		// Nothing to do in this class
	}
	
	@Override
	public void setGain(float value) {
		if(gain_value != value) {
			gain_value = value;
			need_update = true;
		}
	}
	
	@Override
	public void repaintScreen() {
		// Request View to redraw on main UI thread
		invalidate();
	}
	
	// Overridden methods	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
			
		// Order matters: clearing first wipes the previous frame, and the needle comes last so it
		// lies over the scale and text.
		if(need_update) {
			clearScreen(mCanvas);
			drawScale(mCanvas, mLinePaint1);
			drawText(mCanvas);
			drawIndicator(mCanvas, mLinePaint2);
			
			// Put Bitmap to actual canvas			
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
					
		myWidth = w;
		myHeight = h;
		
		// Release the old pixels before replacing them, since each size change allocates a new
		// bitmap.
		if(mBitmap != null) mBitmap.recycle();

		// Math.max keeps both sizes at least 1, because Bitmap.createBitmap rejects a zero width
		// or height.
		mBitmap = Bitmap.createBitmap(Math.max(myWidth, 1), Math.max(myHeight, 1), Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		
		need_update = true;
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// The switch has only a default branch, so every event is consumed (true is returned)
			// without any action.
			switch(event.getAction()) {
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}	
	
	// Private functions
	private void clearScreen(Canvas canvas) {
		drawSolidBlock(canvas, 0, 0, myWidth, myHeight, mClearPaint);
	} 
	
	private void drawSolidBlock(Canvas canvas, int x, int y, int w, int h, Paint paint) {
		Rect r = new Rect();
		r.top = y; r.left = x; r.right = x + w; r.bottom = y + h;
		canvas.drawRect(r, paint);		
	}	
	
	/**
	 * Ticks lie on a circle centred at (HALF_WIDTH, myHeight - LINE_PADDING). A point at angle a
	 * from vertical is at x = HALF_WIDTH ± r·sin(a), y = centre - r·cos(a), and each angle is
	 * drawn mirrored on both sides. Ticks are 5 px long, with 10 px ticks at the centre, at
	 * smallScaleEdge and at bigScaleEdge.
	 */
	private void drawScale(Canvas canvas, Paint paint) {
		double HALF_WIDTH = myWidth / 2;
		
		// Draw scale
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(LINE_2_WIDTH);
		
		// Arc radius is the pivot height less a third of the view and EDGE_PADDING; with myHeight
		// 600 it is 600 - 30 - (200 + 20) = 350.
		double heightFromCenter = myHeight - LINE_PADDING - (myHeight / 3 + EDGE_PADDING);
		// Angle at which the arc comes within EDGE_PADDING of a side; with myWidth 480 and radius
		// 350, asin(220 / 350) is about 0.68 rad.
		double bigScaleEdge = Math.asin((HALF_WIDTH - EDGE_PADDING) / heightFromCenter);
		// The inner section ends at three quarters of that horizontal reach; in the same example
		// asin(165 / 350) is about 0.49 rad.
		double smallScaleEdge = Math.asin((HALF_WIDTH - EDGE_PADDING) * 3 / 4 / heightFromCenter);
		double a = 0.0;
		double b = smallScaleEdge / 10.0;
		
		// Draw first line(center line)
		canvas.drawLine((float) HALF_WIDTH, (float) (myHeight - LINE_PADDING - heightFromCenter), (float) HALF_WIDTH, (float) (myHeight - LINE_PADDING - (heightFromCenter - 10.0)), paint);

		// Draw small line
		for(int n = 1; n <= 10; n++) {
			a = a + b;
			
			// The tenth step lands exactly on smallScaleEdge, so it gets the longer 10 px tick.
			if(n !=  10) {
				canvas.drawLine((float) (HALF_WIDTH - heightFromCenter * Math.sin(a)), (float) (myHeight - LINE_PADDING - heightFromCenter * Math.cos(a)), (float) (HALF_WIDTH - (heightFromCenter - 5.0) * Math.sin(a)), (float) (myHeight - LINE_PADDING - (heightFromCenter - 5.0) * Math.cos(a)), paint);
				canvas.drawLine((float) (heightFromCenter * Math.sin(a) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - heightFromCenter * Math.cos(a)), (float) ((heightFromCenter - 5.0) * Math.sin(a) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - (heightFromCenter - 5.0) * Math.cos(a)), paint);
			} else {
				canvas.drawLine((float) (HALF_WIDTH - heightFromCenter * Math.sin(a)), (float) (myHeight - LINE_PADDING - heightFromCenter * Math.cos(a)), (float) (HALF_WIDTH - (heightFromCenter - 10.0) * Math.sin(a)), (float) (myHeight - LINE_PADDING- (heightFromCenter - 10.0) * Math.cos(a)), paint);
				canvas.drawLine((float) (heightFromCenter * Math.sin(a) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - heightFromCenter * Math.cos(a)), (float) ((heightFromCenter - 10.0) * Math.sin(a) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - (heightFromCenter - 10.0) * Math.cos(a)), paint);
			}
		}
		// The second section takes ten equal steps from smallScaleEdge out to bigScaleEdge, again
		// with the tenth drawn long.
		a = smallScaleEdge;
		b = (bigScaleEdge - smallScaleEdge) / 10.0;
		for(int n = 1; n <= 10; n++) {
			a = a + b;

			if(n % 10 != 0) {
				canvas.drawLine((float) (HALF_WIDTH - heightFromCenter * Math.sin(a)), (float) (myHeight - LINE_PADDING - heightFromCenter * Math.cos(a)), (float) (HALF_WIDTH - (heightFromCenter - 5.0) * Math.sin(a)), (float) (myHeight - LINE_PADDING - (heightFromCenter - 5.0) * Math.cos(a)), paint);
				canvas.drawLine((float) (heightFromCenter * Math.sin(a) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - heightFromCenter * Math.cos(a)), (float) ((heightFromCenter - 5.0) * Math.sin(a) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - (heightFromCenter - 5.0) * Math.cos(a)), paint);
			} else {
				canvas.drawLine((float) (HALF_WIDTH - heightFromCenter * Math.sin(a)), (float) (myHeight - LINE_PADDING - heightFromCenter * Math.cos(a)), (float) (HALF_WIDTH - (heightFromCenter - 10.0) * Math.sin(a)), (float) (myHeight - LINE_PADDING - (heightFromCenter - 10.0) * Math.cos(a)), paint);
				canvas.drawLine((float) (heightFromCenter * Math.sin(a) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - heightFromCenter * Math.cos(a)), (float) ((heightFromCenter - 10.0) * Math.sin(a) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - (heightFromCenter - 10.0) * Math.cos(a)), paint);
			}
		}
		
		// Leaves mLinePaint1 in these settings after the scale; the next call sets colour and
		// width again at the top.
		paint.setColor(LINE_3_COLOR);
		paint.setStrokeWidth(LINE_1_WIDTH);
	}
	
	/**
	 * Draws the needle from the pivot out to radius heightFromCenter - FONT_LARGE_SIZE. Readings
	 * below the note give negative angles and point left of centre; readings above point right.
	 */
	private void drawIndicator(Canvas canvas, Paint paint) {
		double HALF_WIDTH = myWidth / 2;
		int nearestNoteIndex = calculateNearestIndex();
		
		// Draw indicator
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(LINE_2_WIDTH);
		
		double heightFromCenter = myHeight - LINE_PADDING - (myHeight / 3 + EDGE_PADDING);
		double bigScaleEdge = Math.asin((HALF_WIDTH - EDGE_PADDING) / heightFromCenter);
		double indicator_x;
		
		// The needle angle is deviation * bigScaleEdge / neighbouring gap, so a deviation of one
		// full gap reaches the scale edge. Below or on the note it reads the gap to index-1, so B8
		// needs no note above it; above the note, and on C0, the gap to index+1.
		if(nearestNoteIndex != -1) {
			// calculateNearestIndex picks the closer neighbour, so this deviation never exceeds
			// half the gap used below, and the needle stays within half of bigScaleEdge either
			// way. Example: note 200 Hz, lower neighbour 190 Hz and reading 195 Hz give -5 ×
			// bigScaleEdge / 10, which is half way to the left end.
			double data_val = input_value - NoteDataConst.Note_Freq_Table[nearestNoteIndex];
			
			if(data_val <= 0 && nearestNoteIndex > 0) { 
				indicator_x = (data_val * bigScaleEdge) 
					/ (NoteDataConst.Note_Freq_Table[nearestNoteIndex] - NoteDataConst.Note_Freq_Table[nearestNoteIndex - 1]);
			} else {
				indicator_x = (data_val * bigScaleEdge) 
				/ (NoteDataConst.Note_Freq_Table[nearestNoteIndex + 1] - NoteDataConst.Note_Freq_Table[nearestNoteIndex]);				
			}

		} else {
			// Readings outside the table pin the needle at the left end of the scale.
			indicator_x = -bigScaleEdge;
		}
		
		// Draw indicator
		canvas.drawLine((float) HALF_WIDTH, (float) (myHeight - LINE_PADDING), (float) ((heightFromCenter - FONT_LARGE_SIZE) * Math.sin(indicator_x) + HALF_WIDTH), (float) (myHeight - LINE_PADDING - (heightFromCenter - FONT_LARGE_SIZE) * Math.cos(indicator_x)), paint);
	}
	
	/**
	 * Note labels are Note_Name_Table[index % 12] followed by index / 12, which is a single digit
	 * from 0 to 8. fontHeight is measured before any enlargement, so each frequency line sits one
	 * FONT_HUGE_SIZE line height under the note baseline y.
	 */
	private void drawText(Canvas canvas) {
		// Calculate font height
		int fontHeight = -mTextPaint3.getFontMetricsInt().top + mTextPaint3.getFontMetricsInt().bottom;
		
		int nearestNoteIndex = calculateNearestIndex();
		String str;
		float data_val;
		int y = myHeight / 6;
		int x = 0;
		
		// Out of range, only the first table note and its frequency are shown, centred, with no
		// neighbours and no current reading.
		if(nearestNoteIndex == -1) {
			nearestNoteIndex = 0;
			str = new StringBuilder().append(NoteDataConst.Note_Name_Table[nearestNoteIndex]).append(nearestNoteIndex / 12).toString();
			
			x = (myWidth - getNoteWidth()) / 2;
			drawNote(canvas, str, x, y, mTextPaint3, mTextPaint1);
			
			str = new StringBuilder().append(Float.toString(NoteDataConst.Note_Freq_Table[nearestNoteIndex])).append("Hz").toString();
			
			// Draw freq
			x = (myWidth - (int) mTextPaint2.measureText(str)) / 2;
			canvas.drawText(str, x, y + fontHeight, mTextPaint2);
		} else {
			str = new StringBuilder().append(NoteDataConst.Note_Name_Table[nearestNoteIndex % 12]).append(nearestNoteIndex / 12).toString();
			
			// Check in match range
			data_val = input_value - NoteDataConst.Note_Freq_Table[nearestNoteIndex];
			
			// The match window is 0.2 % of the note frequency; for a 200 Hz entry, readings
			// strictly between 199.6 and 200.4 Hz turn the note orange and enlarge it.
			if(Math.abs(data_val / NoteDataConst.Note_Freq_Table[nearestNoteIndex]) < 0.002) {
				mTextPaint1.setColor(TEXT_MATCH_COLOR);
				mTextPaint1.setTextSize(FONT_HUGE_SIZE);
				mTextPaint3.setColor(TEXT_MATCH_COLOR);
				mTextPaint3.setTextSize(FONT_SUPER_HUGE_SIZE);			
			} 
			
			// Center the note name
			x = (myWidth - getNoteWidth()) / 2;
			drawNote(canvas, str, x, y, mTextPaint3, mTextPaint1);
			
			str = new StringBuilder().append(Float.toString(NoteDataConst.Note_Freq_Table[nearestNoteIndex])).append("Hz").toString();
			
			// Draw freq
			// Reset text color and size
			mTextPaint1.setColor(TEXT_COLOR);
			mTextPaint1.setTextSize(FONT_LARGE_SIZE);
			mTextPaint3.setColor(TEXT_COLOR);
			mTextPaint3.setTextSize(FONT_HUGE_SIZE);
			
			x = (myWidth - (int) mTextPaint1.measureText(str)) / 2;
			canvas.drawText(str, x, y + fontHeight, mTextPaint1);			
			
			// Draw next
			if(nearestNoteIndex < 107) {
				// Index 107 is the last table entry used, so a next note is shown only below it.
				str = new StringBuilder().append(NoteDataConst.Note_Name_Table[(nearestNoteIndex + 1) % 12]).append((nearestNoteIndex + 1) / 12).toString();
				
				x = myWidth - PADDING - getNoteWidth();
				drawNote(canvas, str, x, y, mTextPaint3, mTextPaint1);
				
				str = new StringBuilder().append(Float.toString(NoteDataConst.Note_Freq_Table[nearestNoteIndex + 1])).append("Hz").toString();
				
				// Draw freq
				x = myWidth - PADDING - (int) mTextPaint2.measureText(str);
				canvas.drawText(str, x, y + fontHeight, mTextPaint2);
			}
			
			// Draw prev
			if(nearestNoteIndex > 0) {
				// Adding 12 before subtracting keeps the modulo operand non-negative; the octave
				// uses index - 1, so stepping down from the first name in an octave gives the
				// previous octave number.
				str = new StringBuilder().append(NoteDataConst.Note_Name_Table[(nearestNoteIndex + 12 - 1) % 12]).append((nearestNoteIndex - 1) / 12).toString();
				x = PADDING;
				drawNote(canvas, str, x, y, mTextPaint3, mTextPaint1);
				
				str = new StringBuilder().append(Float.toString(NoteDataConst.Note_Freq_Table[nearestNoteIndex - 1])).append("Hz").toString();

				// Draw freq
				canvas.drawText(str, x, y + fontHeight, mTextPaint2);
			}
			
			// Draw current freq
			str = "Current : " + String.format("%.1f Hz ", input_value) + String.format("(%.2f dB)", db_value);
			x = (myWidth - (int) mTextPaint1.measureText(str)) / 2;
			// The reading line is coloured only for this draw and restored right after, since
			// mTextPaint1 is shared with the note drawing.
			mTextPaint1.setColor(LINE_2_COLOR);
			canvas.drawText(str, x, y + fontHeight + 40, mTextPaint1);	
			mTextPaint1.setColor(TEXT_COLOR);
		}

	}

	/**
	 * Width of a note block is a large base letter plus a small accidental column, matching how
	 * drawNote lays the characters out.
	 */
	private int getNoteWidth() {
		return (int) mTextPaint3.measureText("G") + (int) mTextPaint1.measureText("#");
	}
	
	/**
	 * Returns the table index (0 to 107) nearest to input_value, or -1 when the reading is below
	 * entry 0 or above entry 107.
	 */
	private int calculateNearestIndex() {
		int nearest_index = 0;
		// The search starts mid-table and moves one entry at a time until table[search_index - 1]
		// ≤ input ≤ table[search_index].
		int search_index = 36;
		boolean is_out_of_note_range = false;
		
		// Walk through the table until input lies between two neighbouring notes
		do {
			if(input_value > NoteDataConst.Note_Freq_Table[search_index]) search_index++;
			else if(input_value < NoteDataConst.Note_Freq_Table[search_index - 1]) search_index--;
			else break;
			
			// Checked before the next pass, so index 108 and index -1 are never read from the
			// table.
			if(search_index == 108) {
				// Cannot find note index
				is_out_of_note_range = true;
				search_index--;
				break;
			} else if(search_index == 0) {
				// Cannot find note index
				is_out_of_note_range = true;
				search_index = 0;
				break;
			}
			
		} while(true);
		
		if(is_out_of_note_range) nearest_index = -1;
		else {
			// Check which freq is more near
			if((input_value - NoteDataConst.Note_Freq_Table[search_index - 1]) 
					< (NoteDataConst.Note_Freq_Table[search_index] - input_value)) {
				// Ties go to the upper note because the comparison is strict; between 190 and 200
				// Hz, 194 picks 190 and 195 picks 200.
				search_index--;
				nearest_index = (search_index >=0)?search_index:0;
			} else {
				nearest_index = search_index;
			}			
		}
		
		return nearest_index;
	}
	
	/**
	 * Draws a three-character note label. The first character goes at (x, y) with note_paint; the
	 * second is raised one accidental line height above the third, and both sit w_offset to the
	 * right. str must be at least three characters long, so each name entry used must be two
	 * characters.
	 */
	private void drawNote(Canvas canvas, String str, int x, int y, 
			Paint note_paint, Paint acci_paint) {
		int w_offset = (int) note_paint.measureText("G");
		int fontHeight = -acci_paint.getFontMetricsInt().top + acci_paint.getFontMetricsInt().bottom;
		
		canvas.drawText(str, 0, 1, x, y, note_paint);
		canvas.drawText(str, 1, 2, x + w_offset, y - fontHeight, acci_paint);					
		canvas.drawText(str, 2, 3, x + w_offset, y, acci_paint);					
	}
}
