/*
 * Records 16-bit mono microphone audio at 44100 Hz on its own thread and feeds it, one fixed-size
 * block at a time, to an analysis engine chosen by the mode given at construction. The constructor
 * starts the thread. run() fills a short array in chunks until it is full, scales it into a float
 * copy, has the engine operate on the shorts, and reports the results to the note or frequency
 * listener that matches the mode. close() or a failed read sets stopped, which ends the loop; the
 * finally block then releases the recorder and drops the listeners and engine.
 */
package com.fennotra.deltanotetuner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class VoiceInputThread extends Thread {
    public static enum ENGINE_MODE { MODE_PITCH_DETECTION, MODE_FREQ_ANALYSIS };

    private ENGINE_MODE mMode;
    private volatile boolean stopped = false;
    private BaseEngine mEngine;
    private NoteChangeListener mNoteChangeListener;
    private FreqChangeListener mFreqChangeListener;
    /**
     * Requested block length in samples; run() compares it to the current array length on each
     * pass and reallocates when they differ.
     */
    private volatile int Buffer_Size;
    private short[] Buffers;
    private float[] BuffersF;
    /**
     * Number of samples already written into the current block; it returns to 0 after each full
     * block and on every resize.
     */
    private int Buffer_Saved;
    private static final int SampleRate = 44100;

    public interface NoteChangeListener {
        public void onNoteChange(int index);
        public void onDBChange(double dB);
        public void onWaveDataIn(float[] data);
    }

    public interface FreqChangeListener {
        public void onFreqChange(float frequency, float gain, float[] data);
        public void onDBChange(double dB);
        public void onWaveDataIn(float[] data);
    }

    /**
     * Capture begins as soon as this returns, because start() is called here once an engine
     * exists.
     */
    public VoiceInputThread(ENGINE_MODE mode) {
        super();

        mNoteChangeListener = null;
        mFreqChangeListener = null;

        mMode = mode;
        Buffer_Size = 4096;
        Buffer_Saved = 0;
        Buffers = new short[Buffer_Size];
        BuffersF = new float[Buffer_Size];

        switch( mMode ) {
            case MODE_PITCH_DETECTION:
                mEngine = new PitchAnalysisEngine();
                break;
            case MODE_FREQ_ANALYSIS:
                mEngine = new FrequencyAnalysisEngine();
                break;
            default:
                mEngine = null;
        }

        if( mEngine != null ) {
            start();
        }
    }

    public void run() {
        AudioRecord mAudioRecord = null;
        int minBufferSize_IN;
        int spaceLeft;
        int readCount;
        short[] mBuffers;
        float[] mBuffersF;

        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.i("Audio", "Running Audio Thread");
            minBufferSize_IN = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The recorder's internal buffer is ten times the minimum, so audio can keep arriving
            // while a full block is being analysed.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize_IN*10);
            mAudioRecord.startRecording();

            while (keepContinue() == 1) {
                // A new size from setBufferSize is taken up here, between reads, so the arrays
                // and Buffer_Saved never change under a read or a block.
                if( Buffers.length != Buffer_Size ) {
                    Buffer_Saved = 0;
                    Buffers = new short[Buffer_Size];
                    BuffersF = new float[Buffers.length];
                }
                mBuffers = getCurrentBuffer();
                mBuffersF = getCurrentBufferF();

                spaceLeft = mBuffers.length - Buffer_Saved;
                if( mAudioRecord == null )
                    break;

                // Each read asks for at most minBufferSize_IN samples and never more than the room
                // left, so the array is not overrun; with a 4096 block, 3500 saved and a minimum
                // of 1024, it asks for 596.
                readCount = mAudioRecord.read(mBuffers, Buffer_Saved, spaceLeft >= minBufferSize_IN ? minBufferSize_IN : spaceLeft);
                if( readCount > 0 )
                {
                    Buffer_Saved += readCount;
                }
                else
                {
                    // A zero or negative result ends capture; the finally block still stops and
                    // releases the recorder.
                    break;
                }

                if( Buffer_Saved == mBuffers.length )
                {
                    for( int i = 0  ; i< Buffer_Saved ; i++ ) {
                        // Dividing by 32767 maps the 16-bit range to roughly -1.0..1.0; listeners
                        // get this same float array, which is overwritten by later blocks.
                        mBuffersF[i] = mBuffers[i] / 32767.0f;
                    }
                    // The engine receives the raw shorts, not the scaled floats.
                    mEngine.operate( mBuffers, Buffer_Saved, SampleRate );
                    if( mMode == VoiceInputThread.ENGINE_MODE.MODE_PITCH_DETECTION )
                    {
                        notifyListener(mEngine.getPitchIndex(),mEngine.getDB(), mBuffersF);
                    }
                    else {
                        notifyListener(mEngine.getFrequency(), mEngine.getGain(), mEngine.getSpectrum(), mEngine.getDB(), mBuffersF);
                    }
                    Buffer_Saved = 0;
                }

                Thread.yield();
            }
        }catch(Throwable x) {
            Log.w("Audio", "Error reading voice audio", x);
            // Setting stopped here keeps keepContinue() at 0 after any failure.
            stopped = true;
        }finally {
            if( mAudioRecord != null ) {
                // A recorder that failed to initialise cannot be stopped, only released.
                if( mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED )
                    mAudioRecord.stop();
                mAudioRecord.release();
                stopped = true;
            }

            mNoteChangeListener = null;
            mFreqChangeListener = null;
            mEngine = null;
        }
    }

    /**
     * Returns 1 while running and 0 once stopped is set.
     */
    private int keepContinue() {
        if( stopped == true )
            return 0;

        return 1;
    }

    private short[] getCurrentBuffer() {
        return Buffers;
    }

    private float[] getCurrentBufferF() {
        return BuffersF;
    }

    // Stop thread.
    public void close() {
        stopped = true;
    }

    /**
     * The loop replaces both arrays and discards any partly filled block on its next pass.
     */
    public void setBufferSize( int size ) {
        Buffer_Size = size;
    }

    /**
     * The flag is passed to the engine as 1 or 0; the same pattern is used by the other two enable
     * methods.
     */
    public void enableAVGMeanFilter( boolean b ) {
        if( b == true ) {
            mEngine.setAttribute( BaseEngine.Attribute.ENABLE_MOVING_AVERAGE_FILTER, 1 );
        }
        else {
            mEngine.setAttribute( BaseEngine.Attribute.ENABLE_MOVING_AVERAGE_FILTER, 0 );
        }
    }
    public void enableHanWindow( boolean b ) {
        if( b == true ) {
            mEngine.setAttribute( BaseEngine.Attribute.ENABLE_HAN_WINDOW, 1 );
        }
        else {
            mEngine.setAttribute( BaseEngine.Attribute.ENABLE_HAN_WINDOW, 0 );
        }
    }

    public void enableLowGainFilter( boolean b ) {
        if( b == true ) {
            mEngine.setAttribute( BaseEngine.Attribute.ENABLE_FILTER_LOW_GAIN_OUT, 1 );
        }
        else {
            mEngine.setAttribute( BaseEngine.Attribute.ENABLE_FILTER_LOW_GAIN_OUT, 0 );
        }
    }

    public void setNoteChangeListener(NoteChangeListener l ) {
        mNoteChangeListener = l;
    }

    public void setFreqChangeListener(FreqChangeListener l ) {
        mFreqChangeListener = l;
    }

    /**
     * Pitch-mode callbacks fire in this order: wave data, note index, then dB.
     */
    private void notifyListener(int noteValue, double dB, float[] waveData) {
        if( mNoteChangeListener != null ) {
            mNoteChangeListener.onWaveDataIn(waveData);
            mNoteChangeListener.onNoteChange(noteValue);
            mNoteChangeListener.onDBChange(dB);
        }
    }

    /**
     * Frequency-mode callbacks fire in this order: wave data, frequency with gain and spectrum,
     * then dB.
     */
    private void notifyListener(float frequency, float gain, float[] spectrum,double db, float[] waveData) {
        if( mFreqChangeListener != null ) {
            mFreqChangeListener.onWaveDataIn(waveData);
            mFreqChangeListener.onFreqChange(frequency ,gain, spectrum);
            mFreqChangeListener.onDBChange(db);
        }
    }
}
