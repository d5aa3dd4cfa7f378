/*
 * Plots a raw spectrum as one vertical line per bin, scaled to the frame's largest bin, over a
 * four-column grid, with the peak bin's index and value printed along the bottom. setSpectrum
 * stores the array and finds its maximum, and repaintScreen invalidates the view. onDraw rebuilds
 * the offscreen bitmap created in onSizeChanged and copies it to the view. The pitch, dB and gain
 * setters do nothing here.
 */
package com.fennotra.deltanotetuner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SpectrumGraph extends View implements Indicator {

	private static final int LINE_1_WIDTH = 1;
	private static final int LINE_2_WIDTH = 3;
	private static final int LINE_PADDING = 30;
	private static final int FONT_SMALL_SIZE = 18;
	
	private final int TEXT_COLOR = 0xffffffff;
	private final int LINE_COLOR = 0xffffaaaa;
	private final int LINE_2_COLOR = 0xffaaffff;
	private final int LINE_3_COLOR = 0xff7f7f7f;
	private final int CLEAR_COLOR = 0xff000000;
	
	//  디스플레이 변수
	private int myWidth;
	private int myHeight;
	/**
	 * Set only at construction and by onSizeChanged; onDraw paints only while it is true.
	 */
	private boolean need_update = true;
	
	//  주파수 관련 변수
	private float[] mData;
	private float mMaxValueInData=1;
	private int mMaxIndexInData = 0;
	
	//  모눈종이 계산
	private int mGraphDrawWidth;
	private int mGraphDrawHeight;
	
	private Bitmap mBitmap;
	private Canvas mCanvas;

	private Paint mLinePaint1;
	private Paint mLinePaint2;
	private Paint mClearPaint;
	private Paint mTextPaint2;

	public SpectrumGraph(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		//  몇가지 그리기 변수들 준비
		mLinePaint1 = new Paint();
		mLinePaint1.setColor(LINE_COLOR);
		mLinePaint1.setStrokeWidth(LINE_1_WIDTH);
		mLinePaint1.setStyle(Style.STROKE);
		
		mLinePaint2 = new Paint();
		mLinePaint2.setColor(LINE_2_COLOR);
		mLinePaint2.setStrokeWidth(LINE_1_WIDTH);
		mLinePaint2.setStyle(Style.STROKE);
		
		mClearPaint = new Paint();
		mClearPaint.setColor(CLEAR_COLOR);
		mClearPaint.setStrokeWidth(LINE_1_WIDTH);
		mClearPaint.setStyle(Style.FILL);
		
		mTextPaint2 = new Paint();
		mTextPaint2.setColor(TEXT_COLOR);
		mTextPaint2.setTextSize(FONT_SMALL_SIZE);
		mTextPaint2.setStyle(Style.FILL);
	}	
	
	@Override
	public void setValue(float value) {
		
	}
	
	@Override
	public void setDBValue(double value) {
		
	}
	
	/**
	 * Keeps the caller's array by reference and scans every bin for the peak; a null spectrum
	 * keeps the previous data.
	 */
	@Override
	public void setSpectrum(float[] data) {
		if(data == null) return;
		
		mData=data;
		
		mMaxValueInData = 0.0f;	
		mMaxIndexInData = 0;
		for (int i = 0; i < data.length; i++){
			if(mMaxValueInData < data[i]) {
				mMaxValueInData = data[i];
				mMaxIndexInData = i;
			}
		}
		
		// Falls back to 1 when no bin is above zero, so drawGraph never divides by zero.
		if(mMaxValueInData == 0) {
			mMaxValueInData = 1.0f;
		}
	}
	
	@Override
	public void setGain(float value) {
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
			clearScreen(mCanvas);
		
			drawCoordinate(mCanvas, mLinePaint1);
			drawText(mCanvas);
			drawGraph(mCanvas, mLinePaint2);
		
			canvas.drawBitmap(mBitmap, 0,0, null);
		}
	}

	/**
	 * Same bitmap setup as the tuner view, but the plot spans the full height; a 480x600 view
	 * gives a 419 by 539 plot.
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
		
		mGraphDrawWidth = myWidth - LINE_PADDING * 2 - 1;
		mGraphDrawHeight = myHeight - LINE_PADDING * 2 - 1;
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
	 * Shifts the axes out by the thick stroke width, then draws three grey lines that split the
	 * plot into four equal columns, 104 pixels each for a 419-pixel plot.
	 */
	private void drawCoordinate(Canvas canvas, Paint paint) {
		int i;
		//  그라프형태...
		int columnWidth = mGraphDrawWidth / 4;
		
		//  그라프 틀
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(LINE_2_WIDTH);
		canvas.drawLine(LINE_PADDING-LINE_2_WIDTH, LINE_PADDING, LINE_PADDING-LINE_2_WIDTH, myHeight - LINE_PADDING+LINE_2_WIDTH, paint);
		canvas.drawLine(LINE_PADDING-LINE_2_WIDTH, myHeight - LINE_PADDING+LINE_2_WIDTH, myWidth - LINE_PADDING, myHeight - LINE_PADDING+LINE_2_WIDTH, paint);
		
		//  그라프 라인
		paint.setColor(LINE_3_COLOR);
		paint.setStrokeWidth(LINE_1_WIDTH);
		for(i=1;i<4;i++)
			canvas.drawLine(columnWidth*i + LINE_PADDING, LINE_PADDING, columnWidth*i + LINE_PADDING, myHeight - LINE_PADDING, paint);
	}
	
	/**
	 * Spreads all bins across the plot width with an integer accumulator: each bin adds the width,
	 * and every whole bin count taken back out moves x one pixel, so 1024 bins over 419 pixels
	 * advance x about once every 2.4 bins.
	 */
	private void drawGraph(Canvas canvas, Paint paint) {
		int i;
		
		if(mData == null) return;
		
		int steps = 0, xoffset=0;
		for (i = 0; i < mData.length; i++){
			// Height is the bin's share of the peak times the plot height, so the peak bin reaches
			// the top edge of the plot.
			float graphHeight = (mGraphDrawHeight * mData[i] / mMaxValueInData);
	
			//  그라프를 전에 너비를 하나씩 늘려 주자..
			steps += mGraphDrawWidth;
			while(steps > mData.length) {
				xoffset++;
				steps -= mData.length;
			}
			
			canvas.drawLine(xoffset+LINE_PADDING+1, myHeight - LINE_PADDING - 1 - (int)graphHeight, xoffset+LINE_PADDING+1, myHeight - LINE_PADDING - 1, paint);
		}
	}
	
	/**
	 * Prints the peak bin index and raw peak value centered 10 pixels above the bottom edge; the
	 * value reads 1.0 when the spectrum had no positive bin.
	 */
	private void drawText(Canvas canvas) {
		
	    	String text = "Index " + mMaxIndexInData + " Value=" + mMaxValueInData;
	    	
	    	int x = (myWidth - (int)mTextPaint2.measureText(text))/2;
	    	int y = myHeight - 10;
	    	canvas.drawText(text, x, y, mTextPaint2);
	}
}
