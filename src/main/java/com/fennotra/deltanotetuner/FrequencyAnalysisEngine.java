/*
 * Estimates the dominant frequency of each 16-bit PCM block: operate scales the samples to about
 * ±1, takes their peak, applies the enabled filters (low-gain cut, averaging, Hann window, in that
 * order), records the block's dB from the raw samples, then runs the FFT when the peak passes the
 * noise gate. The getters return whatever the last operate stored.
 */
package com.fennotra.deltanotetuner;

public class FrequencyAnalysisEngine implements BaseEngine {
	// 利得検出の閾値
	private static final int			LOW_GAIN_LEVEL					= 32;

    private FFT mFFT;
    private float[] mBuffer;
    private float[] mHanWindow;
    private int     mBufferSize;
    private float   mFreq;
    private float   mMag;
    private double  mDB;
    private float[] mSpectrum;
    private boolean ENABLE_MOVING_AVERAGE_FILTER = false;
    private boolean ENABLE_FILTER_LOW_GAIN_OUT = false;
    private boolean ENABLE_HAN_WINDOW = false;

	public FrequencyAnalysisEngine()
	{
        // 変数の初期化
        mFFT = null;
        mBuffer = null;
        mHanWindow = null;
        mBufferSize = 0;
        mFreq = 0;
        mMag = 0;
	}

	@Override
    public void operate(short[] inputbuffer, int buffer_size, int samplerate) {
		if (mFFT == null) {
			// Built once from the first call's samplerate; a later call with a different rate
			// keeps using this instance.
			mFFT = new FFT(samplerate);
		}
		if (mBufferSize != buffer_size) {
			// Buffers and window are rebuilt only when the block length changes. The window is
			// 0.5*(1 - cos(2πi/(N-1))), so both ends are 0 and the middle reaches 1; N=5 gives 0,
			// 0.5, 1, 0.5, 0.
			mBuffer = new float[buffer_size];
			mHanWindow = new float[buffer_size];
			mBufferSize = buffer_size;
			// Hann 窓の準備
			for (int i = 0; i < buffer_size; ++i) {
				double NX2PI = 2 * Math.PI * i / (buffer_size - 1);
				float a0 = 0.5f;
				mHanWindow[i] = a0 * (1.0f - (float) Math.cos(NX2PI));
			}
		}
		float pcmMax = 0;
		// The peak is taken before any filter, so the noise gate below sees the raw level.
		for (int i = 0; i < buffer_size; i++) {
			mBuffer[i] = inputbuffer[i] / 32767.0f;
			if(mBuffer[i] > 0)
			{
				if(pcmMax < mBuffer[i])
					pcmMax = mBuffer[i];
			}
			else
			{
				if(pcmMax < -mBuffer[i])
					pcmMax = -mBuffer[i];
			}
		}

		// 利得の低い部分を 0にする
		if (ENABLE_FILTER_LOW_GAIN_OUT) {
			// LOW_GAIN_LEVEL raw units on mBuffer's scale.
			float pcmLowGainLevel = LOW_GAIN_LEVEL / 32767.0f;
			for (int i = 1; i < buffer_size; ++i) {
				// Samples strictly between -32 and 32 raw units become 0.
				mBuffer[i] = (mBuffer[i] > -pcmLowGainLevel && mBuffer[i] < pcmLowGainLevel) ? 0 : mBuffer[i];
			}
		}

		if (ENABLE_MOVING_AVERAGE_FILTER) {
			// 移動平均フィルターを適用して、周波数解析しやすいデータを用意
			float prevValue = mBuffer[0];
			for (int i = 1; i < buffer_size; ++i) {
				// Each sample is averaged with the previous filtered output, so an input of 1, 0,
				// 0 becomes 1, 0.5, 0.25.
				mBuffer[i] += prevValue;
				mBuffer[i] /= 2;
				prevValue = mBuffer[i];
			}
		}

		if (ENABLE_HAN_WINDOW) {
			// Hann 窓でフィルタリング
			for (int i = 0; i < buffer_size; ++i) {
				mBuffer[i] *= mHanWindow[i];
			}
		}

        // サウンドインプットデータのデシベルを算出
		mDB = SoundDBPower.calculatePowerDb(inputbuffer, 0, buffer_size);

		// PCM データの最大値が、雑音カットレベル以上であれば周波数を検出、未満であれば周波数を 0 に設定
		if (pcmMax >= 0.03f) {
		    // The 0.03 gate is about 983 raw units. The returned spectrum is the FFT's own
		    // magnitude array, which its next calculate overwrites.
		    mFreq = mFFT.calculate(mBuffer, buffer_size);
		    mMag = mFFT.getMag();
		    mSpectrum = mFFT.getSpectrum();
		} else {
		    mFreq = 0;
            mMag = 0;
            mSpectrum = null;
		}
	}

	@Override
	public int getPitchIndex() {
		return 0;
	}

	@Override
	public float getFrequency() {
        return mFreq;
	}

	@Override
	public float getGain() {
        return mMag;
	}

    @Override
    public float[] getSpectrum() {
        return mSpectrum;
    }

	@Override
	public void setAttribute(Attribute attr, int value) {
		if (attr == Attribute.ENABLE_MOVING_AVERAGE_FILTER) {
			// Only the value 1 turns a flag on; any other value turns it off, and other attributes
			// are ignored.
			ENABLE_MOVING_AVERAGE_FILTER = (value == 1);
		} else if (attr == Attribute.ENABLE_HAN_WINDOW) {
			ENABLE_HAN_WINDOW = (value == 1);
		} else if (attr == Attribute.ENABLE_FILTER_LOW_GAIN_OUT) {
			ENABLE_FILTER_LOW_GAIN_OUT = (value == 1);
		}
	}

    @Override
    public double getDB() {
        return mDB;
    }
}
