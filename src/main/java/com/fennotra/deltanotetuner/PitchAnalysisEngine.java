/*
 * Picks the nearest of 108 note pitches for each PCM block: operate scales the samples, measures
 * every table frequency with a Goertzel filter in dB, and keeps the index of the loudest one. The
 * index changes only when that level exceeds -50 dB, so a quiet block leaves the previous note in
 * place; only getPitchIndex and getDB return measured values.
 */
package com.fennotra.deltanotetuner;

public class PitchAnalysisEngine implements BaseEngine {

	private double mDB;

	// 最も近い音の Index
	private int ApproachNoteIndex;

	// ゲインフィルター閾値
    private static final float GAIN_FILTER_VALUE = -50.0f;		// ゲインの閾値

    // メディアンパスフィルター用の絶対値の上限・下限
    private static final int MEDIAN_ABS_HIGH_BOUND_VALUE = 28 * 1024;
    private static final int MEDIAN_ABS_LOW_BOUND_VALUE = 128 * 10;

    // メディアンパスフィルターが有効かを設定
    private static final boolean		USE_MEDIAN_PASS_FILTER			= true;

        /**
	 * コンストラクタ
	 */
	public PitchAnalysisEngine()
	{
        // 音の解析結果変数を初期化
        ApproachNoteIndex = 0;
	}

	/**
	 * Goertzelを実行します。<br>
	 * @param floats 計算に利用するサンプリングデータ
	 * @param count サンプリングデータ数
	 * @param frequency 計算する基本周波数
	 * @param samplerate サンプリングデータレート
	 * @return Goertzel計算結果のデシベル値
	 */
	private float Goertzel(float[] floats, int count, float frequency, int samplerate)
	{
		// The recurrence u[n] = x[n] + 2cos(θ)u[n-1] - u[n-2] leaves the last two states in u2 and
		// u0, from which yr and yi form the complex response. The rotation by θ(count-1) changes
		// phase, not magnitude. The result is 20·log10(|y|/count), so a full-scale sine on
		// frequency gives about -6 dB and all-zero input gives negative infinity.
		double theta = 2 * Math.PI * frequency/samplerate;
		double cos_value = Math.cos(theta);
		double sin_value = Math.sin(theta);
		double coeff = 2 * cos_value;
		double CN = Math.cos(theta * (count - 1));
		double SN = Math.sin(theta * (count - 1));
		float u0 = 0;
		float u1 = 0;
		float u2 = 0;
		for(int i = 0 ; i < count ; i++) {
			u2 = ((floats[i]) + (float)(u1 * coeff) - u0);
			u0 = u1;
			u1 = u2;
		}
		float yr = u2 - (float)(u0*cos_value);
		float yi = (float)(u0*sin_value);
		double Qr = yr*CN + yi*SN;
		double Qi = yi*CN - yr*SN;
		float value = (float)Math.sqrt(Qr*Qr + Qi*Qi);
		return (float)(20* Math.log10(value / count));
	}

	/**
	 * 周波数解析エンジンを実行して結果をメンバに保持します。<br>
	 * @param inputbuffer サンプリングデータ
	 * @param buffer_size サンプリングデータ数
	 * @param samplerate サンプリングデータレート
	 */
	@Override
	public void operate(short[] inputbuffer, int buffer_size, int samplerate)
	{
		int 	tone1index		= 0;
		// buffer_size must not exceed 88200, and the conversion loop consumes eight samples per
		// pass.
		float[] 	float_buffer	= new float[88200];	// サンプルデータを実数に変換したバッファー
		float[] 	gain			= new float[108];	// 各周波数のデシベルポイント

		// サウンドインプットデータのデシベルを算出
		mDB = SoundDBPower.calculatePowerDb(inputbuffer, 0, buffer_size);

		// float データに変換
		for(int count = 0 ; count < buffer_size ; count += 8)
		{
			// Dividing by 32768 maps raw 16384 to 0.5 and -32768 to -1.
			float_buffer[count]     = (float)(inputbuffer[count]      * 2.0 / 65536 );
			float_buffer[count + 1] = (float)(inputbuffer[count + 1]  * 2.0 / 65536 );
			float_buffer[count + 2] = (float)(inputbuffer[count + 2]  * 2.0 / 65536 );
			float_buffer[count + 3] = (float)(inputbuffer[count + 3]  * 2.0 / 65536 );
			float_buffer[count + 4] = (float)(inputbuffer[count + 4]  * 2.0 / 65536 );
			float_buffer[count + 5] = (float)(inputbuffer[count + 5]  * 2.0 / 65536 );
			float_buffer[count + 6] = (float)(inputbuffer[count + 6]  * 2.0 / 65536 );
			float_buffer[count + 7] = (float)(inputbuffer[count + 7]  * 2.0 / 65536 );
		}

		// ここからは音程を算出する
		// i -> オクターブ, j -> オクターブ内の音階
		for (int i=0;i < 9;i++)
		{
			for (int j=0;j < 12;j++)
			{
				// The index i*12+j walks the table from 0 to 107, twelve steps per octave i.
				gain[i*12+j]=Goertzel(float_buffer, buffer_size,NoteDataConst.Note_Freq_Table[i*12+j],samplerate);
			}
		}

		// gain の最大値を見つけ、それに最も近い音程を結果とする
		for(int i=1;i < 108;i++)
		{
			// The strict comparison keeps the lowest index on ties.
			if(gain[i] > gain[tone1index]) tone1index = i;
		}

		// ゲインがフィルター閾値を超えている場合のみ解析結果を更新
		if (gain[tone1index] > GAIN_FILTER_VALUE) ApproachNoteIndex = tone1index;
	}

	@Override
	public int getPitchIndex() {
		return ApproachNoteIndex;
	}

	@Override
	public float getFrequency() {
		return 0;
	}

	@Override
	public float getGain() {
		return 0;
	}

    @Override
    public float[] getSpectrum() {
        return null;
    }

	@Override
	public void setAttribute(Attribute attr, int value) {
	}

	@Override
	public double getDB() {
		return mDB;
	}

}
