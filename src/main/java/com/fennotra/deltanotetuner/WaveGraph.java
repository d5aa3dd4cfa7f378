/*
 * A view that plots a float array as a line trace between two axes, with a centred text line
 * giving a frequency in Hz and a dB level. Each frame is drawn into an offscreen bitmap that
 * onSizeChanged creates at the view's size, and onDraw copies that bitmap to the screen. The
 * value, gain and dB setters mark need_update only when the value changes. setSpectrum stores the
 * array by reference and shows up on the next draw. repaintScreen requests that draw.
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

public class WaveGraph extends View implements Indicator {
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private Paint   mLinePaint1;
    private Paint   mLinePaint2;
    private Paint   mClearPaint;
    private Paint   mTextPaint2;
    private int     myWidth;
    private int     myHeight;
    private boolean need_update;

    private int     mMaxIndexInData;
    private float   mMaxValueInData;

    private float   input_value;
    private float   gain_value;
    private float[] mData;
    private double  db_value;

    /**
     * Width and height of the plotting area, which is the view minus 30 pixels of padding on each
     * side and one line width.
     */
    private int     mGraphDrawWidth;
    private int     mGraphDrawHeight;

    private final static int FONT_SMALL_SIZE = 25;
    private final static int LINE_PADDING = 30;

    private final static int LINE_1_WIDTH = 1;
    private final static int LINE_2_WIDTH = 3;

    private final int TEXT_COLOR = 0xFFFFFFFF;

    private final int LINE_COLOR =  0xFFFFAAAA;
    private final int LINE_2_COLOR =  0xFFAAFFFF;
    private final int LINE_3_COLOR =  0xFF7F7F7F;
    private final int CLEAR_COLOR = 0xFF000000;


    public WaveGraph(Context context, AttributeSet attrs ) {
        super(context, attrs);

        need_update = true;
        input_value = 0.0f;
        gain_value = 0.0f;
        mMaxValueInData = 1.0f;
        mMaxIndexInData = 0;

        mLinePaint1 = new Paint();
        mLinePaint1.setColor(LINE_COLOR);
        mLinePaint1.setStrokeWidth(LINE_1_WIDTH);
        mLinePaint1.setStyle(Paint.Style.STROKE);

        mLinePaint2 = new Paint();
        mLinePaint2.setColor(LINE_2_COLOR);
        mLinePaint2.setStrokeWidth(LINE_1_WIDTH);
        mLinePaint2.setStyle(Paint.Style.STROKE);

        mClearPaint = new Paint();
        mClearPaint.setColor(CLEAR_COLOR);
        mClearPaint.setStrokeWidth(LINE_1_WIDTH);
        mClearPaint.setStyle(Paint.Style.FILL);

        mTextPaint2 = new Paint();
        mTextPaint2.setColor(TEXT_COLOR);
        mTextPaint2.setTextSize(FONT_SMALL_SIZE);
        mTextPaint2.setStyle(Paint.Style.FILL);
    }

    public void setValue(float value) {
        if( input_value != value ) {
            input_value = value;
            need_update = true;
        }
    }

    public void setDBValue(double value) {
        if( db_value != value ) {
            db_value = value;
            need_update = true;
        }
    }

    public void setSpectrum( float[] data ) {
        if( data != null )
            mData = data;
    }

    public void setGain(float value) {
        if( gain_value != value ) {
            gain_value = value;
            need_update = true;
        }
    }

    public void repaintScreen() {
        this.invalidate();
    }

    /**
     * All drawing goes into mBitmap through mCanvas, so both must already exist from
     * onSizeChanged.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( need_update ) {
            clearScreen(mCanvas);
            drawCoordinate(mCanvas, mLinePaint1);
            drawGraph(mCanvas, mLinePaint2);

            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        myWidth = w;
        myHeight = h;

        if( mBitmap != null ) {
            mBitmap.recycle();
        }

        // Each dimension is kept at 1 or more because createBitmap rejects zero sizes.
        mBitmap = Bitmap.createBitmap(Math.max(myWidth, 1), Math.max(myHeight, 1), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        need_update = true;

        // For a 1080-pixel-wide view this gives 1080 - 60 - 1 = 1019.
        mGraphDrawWidth = myWidth - LINE_PADDING*2 - LINE_1_WIDTH;
        mGraphDrawHeight = myHeight - LINE_PADDING*2 - LINE_1_WIDTH;
    }

    /**
     * Every touch is consumed by returning true, but neither action does anything.
     */
    public boolean onTouchEvent(MotionEvent message) {
        try {
            switch (message.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    break;

                case MotionEvent.ACTION_UP:

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private void clearScreen(Canvas canvas) {
        drawSolidBlock( canvas, 0, 0, myWidth, myHeight, mClearPaint);
    }

    private void drawSolidBlock(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        Rect rect = new Rect();
        rect.top = y;
        rect.left = x;
        rect.right = x+width;
        rect.bottom = y+height;
        canvas.drawRect( rect ,paint);
    }

    /**
     * Changes the colour and stroke width of the paint it is given, so mLinePaint1 stays at width
     * 3 afterwards.
     */
    private void drawCoordinate(Canvas canvas, Paint paint) {
        paint.setColor(LINE_COLOR);
        paint.setStrokeWidth(LINE_2_WIDTH);

        // Y-Axis
        canvas.drawLine( LINE_PADDING - LINE_2_WIDTH, LINE_PADDING, LINE_PADDING - LINE_2_WIDTH,
                myHeight - LINE_PADDING + LINE_2_WIDTH, paint );

        // X-Axis (Time)
        canvas.drawLine( LINE_PADDING - LINE_2_WIDTH,
                myHeight - LINE_PADDING + LINE_2_WIDTH,
                myWidth - LINE_PADDING,
                myHeight - LINE_PADDING + LINE_2_WIDTH,
                paint );
    }

    /**
     * The trace's baseline is the vertical middle of the plotting area, with one sample per pixel
     * to the right. For a 500-pixel-high view the draw height is 439 and the baseline is 469 - 219
     * = 250. A sample of 0.5 gives (int)(219.5) / 2 = 109, so it is drawn at y = 141.
     */
    private void drawGraph( Canvas canvas, Paint paint ) {
        int coord_x;
        int coord_y;
        int prev_x;
        int prev_y;
        int display_x_pos = (LINE_PADDING + LINE_1_WIDTH);
        int display_y_pos = myHeight - LINE_PADDING - LINE_1_WIDTH;

        display_y_pos -= (mGraphDrawHeight/2);

        if( mData != null ) {
            prev_x = display_x_pos;
            prev_y = display_y_pos - (int)(mGraphDrawHeight*mData[0]) / 2;

            // Drawing stops at the end of the data or once x would reach the view width, so longer
            // arrays are clipped.
            for( int idx=1 ; idx < mData.length && (idx + display_x_pos) < myWidth ; idx++ ) {
                coord_x = prev_x + 1;
                coord_y = display_y_pos - (int)(mGraphDrawHeight*mData[idx]) / 2;

                canvas.drawLine( prev_x, prev_y, coord_x, coord_y, paint );

                prev_x = coord_x;
                prev_y = coord_y;
            }
            // The top font metric is negative, so negating it and adding the bottom gives the full
            // line height.
            int font_height = -mTextPaint2.getFontMetricsInt().top + mTextPaint2.getFontMetricsInt().bottom;

            String disp_msg = "Current : ";
            disp_msg += String.format("%.1f Hz ", input_value);
            disp_msg += String.format("(%.2f dB)", db_value);

            // The text is centred horizontally and its baseline sits two line heights above the
            // bottom of the plotting area.
            coord_x = (myWidth - (int)mTextPaint2.measureText(disp_msg))/2;
            coord_y = myHeight - LINE_PADDING - LINE_1_WIDTH - font_height*2;
            // The text paint is switched to the trace colour only for this line and restored
            // below. The text appears only when data has been set.
            mTextPaint2.setColor(LINE_2_COLOR);
            canvas.drawText( disp_msg, coord_x, coord_y, mTextPaint2);

            mTextPaint2.setColor(TEXT_COLOR);

        }
    }
}
