/*
 * Shows a tuner readout above a nine-band level meter. setValue, setDBValue and setSpectrum feed
 * the view. setSpectrum folds the first 200 spectrum bins into nine bands, each bounded by every
 * twelfth note-table entry, and updates per-band cell heights with peak hold; a Handler runnable
 * lowers the bars once spectra stop arriving. onDraw paints the text, axes and bars into an
 * offscreen bitmap allocated in onSizeChanged and then copies it to the view. The note text comes
 * from calculateNearestIndex, which walks the note frequency table starting at index 36.
 */
package com.fennotra.deltanotetuner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScaleEQFrequencyIndicator extends View implements Indicator {

	private static final int PADDING = 2;
	private static final int LINE_1_WIDTH = 1;
	private static final int LINE_2_WIDTH = 3;
	/**
	 * Margin around the plot on every side; the axes, bars and labels are all positioned from it.
	 */
	private static final int LINE_PADDING = 30;
	private static final int MAX_FRAME_SIZE = 9;
	private static final int FONT_SMALL_SIZE = 18;
	private static final int FONT_LARGE_SIZE = 25;
	private static final int FONT_HUGE_SIZE = 50;
	private static final int FONT_SUPER_HUGE_SIZE = 90;
	/**
	 * Cells per bar: setSpectrum scales band levels to this height and drawGraph divides the plot
	 * height by it.
	 */
	private static final int MAX_FRAME_HEIGHT_SIZE = 10;
	
	private final int LINE_COLOR = 0xffaaaaaa;
	private final int CLEAR_COLOR = 0xff000000;
	private final int LINE_2_COLOR = 0xffaaffff;
	private final int LINE_3_COLOR = 0xff7f7f7f;
	
	private final int TEXT_COLOR = 0xffffffff;
	private final int TEXT_MATCH_COLOR = 0xffff8500;
	
	private final float[] FRAME_Diff_Table = { -0.05f, -0.02f, -0.01f, -0.002f, 0.002f, 0.01f, 0.02f, 0.04f, 0.05f };
	/**
	 * Delay in milliseconds between decay steps, and before the first step after a spectrum
	 * arrives.
	 */
	private final int TIMER_VALUE = 500;
	
	//  디스플레이 변수
	private int myWidth;
	private int myHeight;
	/**
	 * Set by the pitch, dB and gain setters and by onSizeChanged; onDraw paints only while it is
	 * true.
	 */
	private boolean need_update = true;
	
	//  주파수 관련 변수
	private float input_value = 0;
	private float gain_value = 0;
	private float mMaxValueInData=1;
	private int mMaxIndexInData = 0;
	private float[] mData;
	private int mDataLength;
	private double db_value = 0.0d;
	/**
	 * setSpectrum converts a bin index to Hz from this, so it has to equal the block size the
	 * spectrum was computed from.
	 */
	private int mBlockSize = 4096;
	/**
	 * Displayed height of each band in cells; drawGraph truncates it to an int.
	 */
	private float [] FRAME_Gain = new float[MAX_FRAME_SIZE];
	/**
	 * Per-band peak of the current spectrum, zeroed and rebuilt on each setSpectrum call.
	 */
	private float [] FRAME_NewGain = new float[MAX_FRAME_SIZE];
	
	//  모눈종이 계산
	private int mGraphDrawWidth;
	private int mGraphDrawHeight;
	
	private Bitmap mBitmap;
	private Canvas mCanvas;

	private Paint mLinePaint1;
	private Paint mLinePaint2;
	private Paint mClearPaint;
	private Paint mTextPaint1;
	private Paint mTextPaint2;
	private Paint mTextPaint3;
	
	private Handler mHandler;
	private Runnable mRunnable;
	
	/**
	 * Builds the paints and the decay timer; new Handler() binds to the looper of the thread that
	 * constructs the view.
	 */
	public ScaleEQFrequencyIndicator(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		//  몇가지 그리기 변수들 준비
		mLinePaint1 = new Paint();
		mLinePaint1.setColor(LINE_COLOR);
		mLinePaint1.setStrokeWidth(LINE_1_WIDTH);
		mLinePaint1.setStyle(Style.STROKE);
		
		mLinePaint2 = new Paint();
		mLinePaint2.setColor(TEXT_MATCH_COLOR);
		mLinePaint2.setStrokeWidth(LINE_1_WIDTH);
		mLinePaint2.setStyle(Style.FILL);
		
		mClearPaint = new Paint();
		mClearPaint.setColor(CLEAR_COLOR);
		mClearPaint.setStrokeWidth(LINE_1_WIDTH);
		mClearPaint.setStyle(Style.FILL);
		
		mTextPaint1 = new Paint();
		mTextPaint1.setColor(TEXT_COLOR);
		mTextPaint1.setTextSize(FONT_LARGE_SIZE);
		mTextPaint1.setStyle(Style.FILL);
		
		mTextPaint2 = new Paint();
		mTextPaint2.setColor(TEXT_COLOR);
		mTextPaint2.setTextSize(FONT_SMALL_SIZE);
		mTextPaint2.setStyle(Style.FILL);
		
		mTextPaint3 = new Paint();
		mTextPaint3.setColor(TEXT_COLOR);
		mTextPaint3.setTextSize(FONT_HUGE_SIZE);
		mTextPaint3.setStyle(Style.FILL);
		
		mHandler = new Handler();
		mRunnable = new Runnable() {
                // Runs only after TIMER_VALUE ms pass with no new spectrum, because setSpectrum
                // cancels and re-posts it. Once running, it re-posts itself and keeps lowering
                // bars by one cell every 500 ms until every bar is down.
                public void run() {
                	boolean standing = false;
                	
                	//  TIMER_VALUE(0.5초) 마다 막대를 한 칸씩 내리자
					for(int i=0;i<MAX_FRAME_SIZE;i++) {
						FRAME_Gain[i] -= 1.0f;
						// Values under half a cell snap to 0, so the loop can end instead of
						// decaying fractional remainders forever.
						if(FRAME_Gain[i]< 0.5f) {
							FRAME_Gain[i] = 0;
						}
						standing |= FRAME_Gain[i] > 0;
					}
					invalidate();
					if(standing) {
						mHandler.postDelayed(this, TIMER_VALUE);
					}
                }
            };
	}	
	
	/**
	 * Stores the detected pitch in Hz for calculateNearestIndex and the readout; only a changed
	 * value marks the view for repaint.
	 */
	@Override
	public void setValue(float value) {
		if (input_value != value) {
			input_value = value;
			need_update = true;
		}
	}
	
	@Override
	public void setDBValue(double value) {
		if (db_value != value) {
			db_value = value;
			need_update = true;
		}
	}
	
	public void setBlockSize(int size) {
		mBlockSize = size;
	}
	
	@Override
	public void setSpectrum(float[] data) {
		// A null spectrum leaves the previous data, bars and timer untouched.
		if(data == null) return;
		
		//  비효율적이니까 앞쪽 200개만 사용하자.
		mData = data;
		// With 4096-sample blocks the last bin scanned, 199, is about 2143 Hz.
		mDataLength = data.length > 200 ? 200 : data.length;
		
		mMaxValueInData = 0.0f;	
		mMaxIndexInData = 0;
		
		for(int j=0;j<MAX_FRAME_SIZE;j++) {
			FRAME_NewGain[j] = 0.0f;
		}
		
		for (int i = 0; i < mDataLength; i++){
			if(mMaxValueInData < data[i]) {
				mMaxValueInData = data[i];
				mMaxIndexInData = i;
			}
			
			// Each bin is 44100 / block size Hz wide, so bin 41 maps to 441 Hz at 4096.
			float xx = i * 44100f / mBlockSize;
			int j=0;
			// Finds the first band whose upper bound, note-table entry j*12+11, lies above the bin
			// frequency; at 4096 samples bin 100 is about 1076.7 Hz and goes to the first band
			// whose bound exceeds that.
			for(j=0;j<MAX_FRAME_SIZE;j++) {
				if(xx < NoteDataConst.Note_Freq_Table[j*12+11]) {
					break;
				}
			}
			// Bins at or above the ninth band's bound leave j equal to MAX_FRAME_SIZE and are
			// dropped.
			if(j != MAX_FRAME_SIZE) {
				if(FRAME_NewGain[j] < data[i]) {
					FRAME_NewGain[j] = data[i];
				}
			}
		}
		
		// A spectrum with no bin above zero leaves the max at 0; substituting 1 avoids a division
		// by zero below.
		if(mMaxValueInData == 0) {
			mMaxValueInData = 1.0f;
		}
		for(int j=0;j<MAX_FRAME_SIZE;j++) {
			// Scales each band to a 10-cell column relative to the strongest bin, then shrinks it
			// by a loudness tier: a max of 3500 gives 0.6, so the peak band shows 6 cells, and a
			// max of 100 or less gives 0 cells.
			FRAME_NewGain[j] = (FRAME_NewGain[j]/mMaxValueInData)*MAX_FRAME_HEIGHT_SIZE;
			
			if(mMaxValueInData > 5000) {
				if(mMaxValueInData > 10000) {
					FRAME_NewGain[j] *= 1.0f;
				}
				else if(mMaxValueInData > 8000) {
					FRAME_NewGain[j] *= 0.9f;
				}
				else {
					FRAME_NewGain[j] *= 0.8f;
				}
			}
			else if(mMaxValueInData > 1000) {
				if(mMaxValueInData > 4000) {
					FRAME_NewGain[j] *= 0.7f;
				}
				else if(mMaxValueInData > 3000) {
					FRAME_NewGain[j] *= 0.6f;
				}
				else if(mMaxValueInData > 2000) {
					FRAME_NewGain[j] *= 0.5f;
				}
				else {
					FRAME_NewGain[j] *= 0.4f;
				}
			}
			else {
				if(mMaxValueInData > 8000) {
					FRAME_NewGain[j] *= 0.3f;
				}
				else if(mMaxValueInData > 500) {
					FRAME_NewGain[j] *= 0.2f;
				}
				else if(mMaxValueInData > 100) {
					FRAME_NewGain[j] *= 0.1f;
				}
				else {
					FRAME_NewGain[j] *= 0.0f;
				}
			}
			
			// Peak hold: a louder band jumps straight up, otherwise the bar drops one cell per
			// spectrum; a negative value draws no cells in drawGraph.
			if(FRAME_Gain[j] < FRAME_NewGain[j]) {
				FRAME_Gain[j] = FRAME_NewGain[j];
			}
			else {
				FRAME_Gain[j] -= 1.0f;
			}
		}
		
		// Removing before posting keeps a single pending runnable, so repeated spectra don't stack
		// decay timers.
		mHandler.removeCallbacks(mRunnable);
	    mHandler.postDelayed(mRunnable,TIMER_VALUE);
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
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		//  내용물이 바뀌었을 경우만 비트맵을 지우고 그리자.
		if(need_update == true) {
			// mCanvas exists only after onSizeChanged, which the framework calls during layout
			// before the first draw.
			clearScreen(mCanvas);
		
			drawCoordinate(mCanvas, mLinePaint1);
			drawText(mCanvas);
			if(mData != null) {
				drawGraph(mCanvas, mLinePaint2);
			}
			
			// The whole bitmap is rebuilt and then copied, so the view shows a complete frame.
			canvas.drawBitmap(mBitmap, 0,0, null);
		}
	}

	/**
	 * Reallocates the offscreen bitmap for the new size, clamped to at least 1x1 because
	 * createBitmap rejects zero dimensions, and recycles the old one first to free its pixels.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		myWidth = w;
		myHeight = h;
		
		if(mBitmap != null) {
			mBitmap.recycle();
		}
		
		mBitmap = Bitmap.createBitmap(Math.max(myWidth, 1), Math.max(myHeight, 1), Bitmap.Config.ARGB_8888); 
		mCanvas = new Canvas(mBitmap);
		
		need_update = true;
		
		mGraphDrawWidth = myWidth - LINE_PADDING * 2 -1;
		// The plot uses the lower two thirds of the view and the top third holds the note text; a
		// 480x600 view gives a 419 by 339 plot.
		mGraphDrawHeight = myHeight*2/3 - LINE_PADDING * 2 - 1;
	}
	
	/**
	 * Consumes every touch; no event type triggers any action.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {


		try {  
			switch (event.getAction()) {  
				case MotionEvent.ACTION_DOWN:  
					break;  
				case MotionEvent.ACTION_UP:  
					break;  
				case MotionEvent.ACTION_MOVE:  
					break;  
			}  
		}
		catch (Exception e) {  
			e.printStackTrace();  
		}  
		return true;  
	}
	
	
	private void clearScreen(Canvas canvas) {
		drawSolidBlock(canvas, 0, 0, myWidth, myHeight, mClearPaint);
	}
	
	
	private void drawSolidBlock(Canvas canvas,int x,int y,int width,int height,Paint paint) {
		Rect rect = new Rect();
		
		rect.top = y;
		rect.left = x;
		rect.right = x + width;
		rect.bottom = y + height;
		
		canvas.drawRect(rect, paint);
	}
	
	/**
	 * Draws the left and bottom axes shifted out by the thick stroke width, so they sit just
	 * outside the plot; the vertical axis starts below the top-third text band.
	 */
	private void drawCoordinate(Canvas canvas, Paint paint) {
		//  그라프 틀
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(LINE_2_WIDTH);
		canvas.drawLine(LINE_PADDING-LINE_2_WIDTH, myHeight/3 + LINE_PADDING, LINE_PADDING-LINE_2_WIDTH, myHeight - LINE_PADDING+LINE_2_WIDTH, paint);
		canvas.drawLine(LINE_PADDING-LINE_2_WIDTH, myHeight - LINE_PADDING+LINE_2_WIDTH, myWidth - LINE_PADDING, myHeight - LINE_PADDING+LINE_2_WIDTH, paint);
		
		//  그라프 라인
		paint.setColor(LINE_3_COLOR);
		paint.setStrokeWidth(LINE_1_WIDTH);
	}
	
	/**
	 * Draws one vertical line per bin, with height proportional to the bin's share of the maximum.
	 */
	private void drawDetailGraph(Canvas canvas, Paint paint) {
		int i;
		
		if(mData == null) return;
		
		int steps = 0, xoffset=0;
		for (i = 0; i < mDataLength; i++){
			float graphHeight = (mGraphDrawHeight * mData[i] / mMaxValueInData);
	
			//  그라프를 전에 너비를 하나씩 늘려 주자..
			steps += mGraphDrawWidth;
			while(steps > mDataLength) {
				xoffset++;
				steps -= mDataLength;
			}
			
			canvas.drawLine(xoffset+LINE_PADDING+1, myHeight - LINE_PADDING - 1 - (int)graphHeight, xoffset+LINE_PADDING+1, myHeight - LINE_PADDING - 1, paint);
		}
	}
	
	/**
	 * Draws nine columns of stacked cells from left to right, with cells 1 up to the truncated
	 * FRAME_Gain value filled.
	 */
	private void drawGraph(Canvas canvas, Paint paint) {

		if(mData == null) return;
		
		int xoffset=LINE_PADDING+1;
		// An 8-pixel gap separates columns and cells; a 419 by 339 plot gives 38-pixel columns on
		// a 46-pixel stride and 25-pixel cells on a 33-pixel stride.
		int frameWidth = mGraphDrawWidth / MAX_FRAME_SIZE - 8;
		int frameHeight = mGraphDrawHeight / MAX_FRAME_HEIGHT_SIZE - 8;


		for(int i=0;i<MAX_FRAME_SIZE;i++) {
			int graph = myHeight-LINE_PADDING - 1 - mGraphDrawHeight;			
			int celCount = (int)FRAME_Gain[i];
			while(celCount >= 0) {
				if(celCount != 0) {
					// Cell 10 sits at the top edge of the plot and cell 1 nine strides lower, so
					// bars grow upward from the bottom.
					drawSolidBlock(canvas, xoffset, graph + (frameHeight+8)*(MAX_FRAME_HEIGHT_SIZE-celCount), frameWidth, frameHeight, paint);
				}
				celCount--;
			}
			xoffset += frameWidth + 8;
		}
		
	}
	
	
	private void drawText(Canvas canvas) {
		
		int x, w, font_height;

		// 글씨 크기 확보
		font_height = -mTextPaint3.getFontMetricsInt().top + mTextPaint3.getFontMetricsInt().bottom;
		// index is -1 when the pitch falls outside the note table.
		int index = calculateNearestIndex();
		
		//  음정 Text (도레미파)
		int note_text_offset = myHeight*1/6;
		int note_frequency_offset = myHeight*1/6+font_height;
		// 범위를 벗어나면 첫 음을 가운데 표시
		if(index == -1 ) {
			index = 0;
			
			String note = NoteDataConst.Note_Name_Table[index] + index/12;
	    	x = (myWidth-getNoteWidth())/2;
	    	drawNote(canvas, note, x, note_text_offset, mTextPaint3, mTextPaint1);
	    	
			note = Float.toString(NoteDataConst.Note_Freq_Table[index]) + "Hz";
	    	w = (int)mTextPaint2.measureText(note);
	    	x = (myWidth - w)/2;
	    	canvas.drawText(note, x, note_frequency_offset, mTextPaint2);
		}
		else {
			//  현재 음표(중간에 들어가는 것)
			String note = NoteDataConst.Note_Name_Table[index%12] + index/12;
			
			float diff = this.input_value - NoteDataConst.Note_Freq_Table[index];
			// Within 0.2 percent of the note, for example 0.88 Hz either side of a 440 Hz note,
			// the center note is drawn orange and enlarged; the paints are reset right after it,
			// so the neighbors and labels stay normal.
			if(Math.abs(diff / NoteDataConst.Note_Freq_Table[index]) < 0.002) {
				mTextPaint1.setColor(TEXT_MATCH_COLOR);
				mTextPaint1.setTextSize(FONT_HUGE_SIZE);
				mTextPaint3.setColor(TEXT_MATCH_COLOR);
				mTextPaint3.setTextSize(FONT_SUPER_HUGE_SIZE);
			}
	    	// getNoteWidth is measured after any enlargement, so centering follows the size
	    	// actually drawn.
	    	x = (myWidth-getNoteWidth())/2;
	    	drawNote(canvas, note, x, note_text_offset, mTextPaint3, mTextPaint1);
			
	    	//  현재 음표(밑에 들어가는 것)
	    	note = Float.toString(NoteDataConst.Note_Freq_Table[index])+"Hz";
	    	mTextPaint1.setColor(TEXT_COLOR);
	    	mTextPaint1.setTextSize(FONT_LARGE_SIZE);
	    	mTextPaint3.setColor(TEXT_COLOR);
			mTextPaint3.setTextSize(FONT_HUGE_SIZE);
	    	w = (int)mTextPaint1.measureText(note);
	    	x = (myWidth - w)/2;
	    	canvas.drawText(note, x, note_frequency_offset, mTextPaint1);
	    	
	    	
			//  오른쪽 음표
			if(index < 107) {
		    	note = NoteDataConst.Note_Name_Table[(index+1) %12] + ((index+1)/12);
		    	w = getNoteWidth();
	    		x = myWidth - PADDING - w;
		    	drawNote(canvas, note, x, note_text_offset, mTextPaint3, mTextPaint1);
		    	
		    	note = Float.toString(NoteDataConst.Note_Freq_Table[index+1])+"Hz";
		    	w = (int)mTextPaint2.measureText(note);
		    	x = myWidth - PADDING - w;
		    	canvas.drawText(note, x, note_frequency_offset, mTextPaint2);
			}
			
			
			//  왼편에 들어갈 것
			if(index > 0) {
		    	// Adding 12 before the modulo keeps the name index non-negative; the octave uses
		    	// index-1 directly because index is at least 1 here.
		    	note = NoteDataConst.Note_Name_Table[(index+12-1) %12] + ((index-1)/12);
		    	x = PADDING;
		    	drawNote(canvas, note, x, note_text_offset, mTextPaint3, mTextPaint1);
		    	
		    	note = Float.toString(NoteDataConst.Note_Freq_Table[index-1])+"Hz";
		    	canvas.drawText(note, x, note_frequency_offset, mTextPaint2);
			}
			
			//  현재 주파수와 dB 표시
			note =  "Current : " + String.format("%.1f Hz ", 
					this.input_value) + 
					String.format("(%.2f dB)", 
					this.db_value);
			x = (myWidth - (int) mTextPaint1.measureText(note)) /2;
			mTextPaint1.setColor(LINE_2_COLOR);
			canvas.drawText(note, x,  myHeight/6+font_height+40, mTextPaint1);
			mTextPaint1.setColor(TEXT_COLOR);
			
			
			
			//  바닥에는 막대별 옥타브 이름을...
			x = LINE_PADDING + 1;
	    	// Uses the same column stride as drawGraph, so each label starts under its bar.
	    	int frameWidth = mGraphDrawWidth / MAX_FRAME_SIZE - 8;
			font_height = -mTextPaint2.getFontMetricsInt().top + mTextPaint2.getFontMetricsInt().bottom;
			
			for(int i=0;i<MAX_FRAME_SIZE;i++) {
		    	// Labels read C0 through C8, one per band in band order.
		    	note = "C" + i;
		    	
		    	canvas.drawText(note, x, myHeight-LINE_PADDING+font_height, mTextPaint2);
		    	x += frameWidth + 8;
			}
			
			
		}
	}
    
    /**
     * Draws the dB reading in cyan at the left edge on the top-third line, then restores white on
     * the paint passed in.
     */
    private void drawDB(Canvas canvas, Paint paint){
			
			String db = String.format("%.2f dB",db_value);
			
			paint.setColor(LINE_2_COLOR);
			canvas.drawText(db,  0, myHeight/3, paint);
			paint.setColor(TEXT_COLOR);
    }
    
    /**
     * Draws the first character in the large paint, the second raised by one small-font line
     * height and the third on the baseline beside it, so the string needs at least three
     * characters.
     */
    private void drawNote(Canvas canvas, String note, int x, int y, Paint paint_large, Paint paint_small) {
    	
    	int largeFontWidth = (int)paint_large.measureText("G");
    	int smallFontHeight = -paint_small.getFontMetricsInt().top + paint_small.getFontMetricsInt().bottom;
    	
    	canvas.drawText(note, 0, 1, x, y, paint_large);
    	canvas.drawText(note, 1, 2, x+largeFontWidth, y - smallFontHeight, paint_small);
    	canvas.drawText(note, 2, 3, x+largeFontWidth, y, paint_small);
    }
    
    
    /**
     * Width reserved for a drawn note (one large letter plus one small accidental), used to center
     * the note and to right-align the right neighbor.
     */
    private int getNoteWidth() {
    	return (int)mTextPaint3.measureText("G") + (int)mTextPaint1.measureText("#");
    }
    
    /**
     * Returns the table index nearest the pitch, or -1 when the pitch is below entry 0 or above
     * entry 107. Starting at 36, it steps up while the pitch exceeds entry i and down while it is
     * under entry i-1, stopping once entry i-1 <= pitch <= entry i; this relies on the table
     * rising with index.
     */
    private int calculateNearestIndex() {
    	int i;
    	boolean isOutofBounds = false;
    	
    	// 중간(36)에서부터 한 칸씩 옮겨가며 찾자
    	for(i=36;i<108;) {
    		if(this.input_value > NoteDataConst.Note_Freq_Table[i]) {
    			++i;
    			if(i==108) {
    				i--;
    				isOutofBounds = true;
    				break;
    			}
    		}
    		else if(this.input_value < NoteDataConst.Note_Freq_Table[i-1]) {
    			--i;
    			if(i==0) {
    				i=0;
    				isOutofBounds = true;
    				break;
    			}
    		}
    		else {
    			break;
    		}
    	} 

    	if(isOutofBounds) {
    		i = -1;
    	}
    	else {
    		// Picks the closer of the two bracketing entries: a pitch 3 Hz above entry i-1 and 5
    		// Hz below entry i returns i-1, and a tie keeps i.
    		if(input_value - NoteDataConst.Note_Freq_Table[i-1] < NoteDataConst.Note_Freq_Table[i] - input_value) {
    			i--;
    			if(i < 0) i=0;
    		}
    	}
    	
    	return i;
    }
}
