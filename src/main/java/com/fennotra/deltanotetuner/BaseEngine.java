package com.fennotra.deltanotetuner;

/**
 * VoiceInputThread が使用する音声解析エンジンのインターフェースを定義します。<br>
 */
public interface BaseEngine
{
	public static enum Attribute { ENABLE_MOVING_AVERAGE_FILTER, ENABLE_HAN_WINDOW, ENABLE_FILTER_LOW_GAIN_OUT };

	/**
	 * サンプリングデータを解析して結果を保持します。<br>
	 * @param inputbuffer サンプリングデータ
	 * @param buffer_size サンプリングデータ数
	 * @param samplerate サンプリングデータレート
	 */
	public void operate(short[] inputbuffer, int buffer_size, int samplerate);
	public int getPitchIndex();
	public float getFrequency();
	public float getGain();
	public float[] getSpectrum();
	/**
	 * 解析の設定を変更します。1 で有効、それ以外で無効です。<br>
	 */
	public void setAttribute(Attribute attr, int value);
	public double getDB();
}
