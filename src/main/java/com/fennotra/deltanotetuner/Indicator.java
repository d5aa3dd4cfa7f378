package com.fennotra.deltanotetuner;

/**
 * 本ソフトで使用する表示領域のインターフェースを定義します。<br>
 *
 * @see Indicator
 */
public interface Indicator
{
	/**
	 * 現在の画面を再表示する時に呼び出します。<br>
	 */
	public void repaintScreen();
	/**
	 * インジケーターに表示する値を設定します。<br>
	 * @param value 表示する値
	 */
	public void setValue(float value);
	/**
	 * インジケーターに表示する dB 値を設定します。<br>
	 * @param dbValue 表示する dB 値
	 */
	public void setDBValue(double dbValue);
	/**
	 * インジケーターに表示する ゲイン値を設定します。<br>
	 * @param gain 表示する gain 値
	 */
	public void setGain(float gain);
	/**
	 * インジケーターに表示する FFT 結果の周波数を設定します。<br>
	 * @param spectrum 表示する スペクトラム 値
	 */
	public void setSpectrum(float[] spectrum);
}
