package com.fennotra.deltanotetuner;

/**
 * サウンドインプットデータの音量を算出します。<br>
 */
public class SoundDBPower
{
	/**
	 * data[off .. off+len) の二乗平均から、16bit のフルスケールに対するデシベル値を算出します。<br>
	 * @param data サンプリングデータ
	 * @param off 開始位置
	 * @param len サンプリングデータ数
	 * @return デシベル値 (無音は -Infinity)
	 */
	public static double calculatePowerDb(short[] data, int off, int len)
	{
		double sum = 0;
		for (int i = off; i < off + len; i++) {
			sum += (double) data[i] * data[i];
		}
		return 10 * Math.log10(sum / len / (32768.0 * 32768.0));
	}
}
