package com.fennotra.deltanotetuner;

/**
 * FFT の算出を行います。<br>
 *
 * @see FFT
 */
public class FFT
{
	private float xre[];
	private float xim[];
	private float mag[];
	private float fftSin[];
	private float fftCos[];
	private int fftBr[];
	private int mOriginalSampleRate;
	private int mSampleRate;
	private int mHalfSampleRate;
	private int priviousBase[][] = new int[3][3];
	private int priviousBase_index;
	private float mMag;
	private int nu;

	/**
	 * コンストラクタ
	 * @param samplerate	サンプルレート
	 */
	public FFT(int samplerate)
	{
		// getSampleRate() returns this caller's rate, while the transform itself runs on the
		// padded size mSampleRate.
		mOriginalSampleRate = samplerate;
		//FFT の高速化のためサンプルレートを FFT の N点に合わせる
		mSampleRate = getNearest2Rate(samplerate);
		// N点の半分を振幅スペクトルのサイズとして使用
		mHalfSampleRate = mSampleRate >> 1;

		// 内部計算用の float 配列を準備
		xre = new float[mSampleRate];
		xim = new float[mSampleRate];
		mag = new float[mHalfSampleRate];
		mMag = 0;

		// 基準音とする周波数を算出したバッファーを初期化
		priviousBase_index = 0;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				priviousBase[i][j] = -1;

		//xnの累乗表示で必要なテーブルを作成 FFFT のビット列を判断
		nu = (int)(Math.log(mSampleRate)/Math.log(2));
		// Must run after nu and mSampleRate are set, because the table sizes and angles depend on
		// both.
		prepareFFTTables();
	}

	/**
	 * サンプルレートを返します。
	 * @return	保有しているサンプルレートを返します。
	 */
	public int getSampleRate()
	{
		return mOriginalSampleRate;
	}

	/**
	 * 保有しているテーブルが利用しているメモリを開放します。
	 */
	public void close()
	{
		if (xre!=null)
			xre = null;
		if (xim!=null)
			xim = null;
		if (mag!=null)
			mag = null;
		if (fftSin!=null)
			fftSin = null;
		if (fftCos!=null)
			fftCos = null;
		if (fftBr!=null)
			fftBr = null;
	}

	/**
	 * FFT の計算を実行します。
	 * @param pSample	周波数を解析するサンプルデータ
	 * @param nSampleSize サンプルデータのサイズ
	 * @return 算出した基本周波数
	 */
	public float calculate(float[] pSample, int nSampleSize)
	{
		int n2;
		int k = 0;

		n2 = mHalfSampleRate;
		int sampleDataIndex = 0;
		int sampleIndex = 0;
		int offset = 0;

		// サンプリングしたデータからrealpartへサンプリング値を実数部に代入 虚数部は 0
		// CD (44100Hz)のような再生周波数を FFT 点数調整のため変換
		for (sampleIndex = 0; sampleIndex < nSampleSize;) {
			if (sampleDataIndex >= mSampleRate)
				break;
			xre[sampleDataIndex] = pSample[sampleIndex];
			xim[sampleDataIndex] = 0;
			offset += nSampleSize;
			sampleIndex += offset / mSampleRate;
			offset %= mSampleRate;
			++sampleDataIndex;
		}

		k = 0;
		// sin, cos テーブルの参照位置
		int twiddleIndex = 0;
		// butterflyのサイズを変えながら nu 回演算を繰り返す
		for (int l = 1; l <= nu; l++) {
			while (k < mSampleRate) {
				// 前半グループの処理をする
				for (int i = 1; i <= n2; i++) {
					// cosine, sine は実部・虚部に掛ける値
					float sine = fftSin[twiddleIndex];      // sine
					float cosine = fftCos[twiddleIndex];    // cosine
					// 後半グループの演算結果を求める
					int idx = k + n2;
					// 前半グループとの差分を求める
					float ad1r = (xre[idx] * cosine + xim[idx] * sine);
					float ad1i = (xim[idx] * cosine - xre[idx] * sine);

					// 前半グループの値を更新
					xre[idx] = xre[k] - ad1r;
					xim[idx] = xim[k] - ad1i;
					xre[k] += ad1r;
					xim[k] += ad1i;
					++k;
					++twiddleIndex;
				}
				k += n2;
			}
			n2 /= 2;
			k = 0;
		}

		// K=1..(N/2-1) は正の周波数で、 K=N/2..N-1 は負の周波数で対称的
		for (k = 0; k < mSampleRate; k++) {
			int idx = fftBr[k];
			if (idx > k) {
				// ビットの並び順を入れ替えし FFT の計算結果を正しい位置データとして更新
				float realPartTmp = xre[k];
				float imgPartTmp  = xim[k];
				xre[k] = xre[idx];
				xim[k] = xim[idx];
				xre[idx] = realPartTmp;
				xim[idx] = imgPartTmp;
			}
		}

		// 各関数の周波数成分に属している音の大きさを算出
		mag[0] = (float)Math.sqrt(xre[0] * xre[0] + (xim[0] * xim[0]));		//DC
		for(int i = 1; i < mHalfSampleRate; i++) {
			mag[i] = (float)Math.sqrt(xre[i] * xre[i] + xim[i] * xim[i]);
		}

		// 周波数成分のトップ 1 〜 3位の基準値を算出
		int base = 0;
		int base1 = 0;
		int base2 = 0;
		for(int i = 1; i < mHalfSampleRate; i++) {
			if (mag[base] < mag[i]) {
				base = i;
				mMag = mag[base];
			}
		}
		for(int i = 1; i < mHalfSampleRate; i++) {
			if (mag[base1] < mag[i] && i!= base)
				base1 = i;
		}
		for(int i = 1; i < mHalfSampleRate; i++) {
			if (mag[base2] < mag[i] && i!=base && i!= base1)
				base2 = i;
		}

		// ベースラインのバッファに記憶
		priviousBase[priviousBase_index][0]=  base;
		priviousBase[priviousBase_index][1] =  base1;
		priviousBase[priviousBase_index][2] =  base2;

		// 算出した値の内最小の位置にある値を基準値とする
		if(base>base1) base = base1;
		if(base>base2) base = base2;
		mMag = mag[base];
		// 直流成分だったら求め方を変更
		if (base== mHalfSampleRate || base == 0) {
			return (float) base * mOriginalSampleRate / nSampleSize;
		}

		// Find the frequency peaks by comparing the relative amplitudes
		// of mag[base]のベースとなる周波数を求める
		// mag(k)とmag(k+1)との振幅の大きい方を探す
		if (mag[base+1] > mag[base-1]) {
			base1 = base+1;
		}
		else
		{
			base1 = base-1;
		}

		// 1サンプルがで求まる周波数を算出
		// 1サンプルの周波数分解能　sampleFreq / inBlockSize
		float f0 = (float) base * mOriginalSampleRate / nSampleSize;
		float f1 = (float) base1 * mOriginalSampleRate / nSampleSize;

		//Return the "average" of these two frequencies weighted with their mag[] values
		float fm = ((f0 * mag[base]) / (mag[base] + mag[base1])) + ((f1 * mag[base1]) / (mag[base] + mag[base1]));
		// The slot advances only on this path, so after a bin-0 return the next call overwrites
		// it.
		priviousBase_index = (priviousBase_index + 1)%3;

		// 算出した周波数を返す
		return fm;
	}

	/**
	 * FFT 用のテーブルを設定します。
	 */
	private void prepareFFTTables()
	{
		//fftSinとfftCos、fftBrはあらかじめ計算しておく。
		//sinとcos値は指定された FFT のポイントで利用する角速度 W （２π)を算出して
		//各点のサンプリングポイントでの sin と cos 値を用意しておく
		//fftSin[] fftCos[] は利用するsin, cos値を保有
		//fftBr[]は サンプリング点で利用する実数と虚数の係数を使用する位置ポインタ関数

		//次のループで利用する初期化
		int n2 = mHalfSampleRate;
		int le;
		//ループ用のポインタ値
		int  k = 0;
		//xnの累乗表示
		int  nu1 = nu - 1;
		double twoPi = 6.283185;

		// One row of n2 entries per stage, e.g. 16 × 32768 for 65536 points.
		fftSin = new float[nu*n2];
		fftCos = new float[nu*n2];
		int idx_sc = 0;
		// fm = SampleFreq * m/N (Frequency(Hz) = Sampling Rate(Hz) * Index / Block Size)
		for(int l = 1; l <= nu; l++) {
            le = n2;
			while (k < mSampleRate)
			{
				for (int i = 1; i <= n2; i++)
				{
					//サンプリング位置
					int p = bitrev(k >> nu1, nu);

					//要素の大きさにNyquist間隔でサンプリング位置をP倍して、2πで割り取得した算出点の位置
					double arg = twoPi * p / mSampleRate;
					fftSin[idx_sc] = (float)Math.sin(arg);//sin 値
					fftCos[idx_sc] = (float)Math.cos(arg);//cos値
					k++;
					idx_sc++;
				}
				k += le;
			}
			nu1--;
			n2= n2>>1; //次の演算は１つづずれるので、nを半分にする
			k  = 0;
		}

		//fft_brの配列のインデックスの付替え
		fftBr = new int[mSampleRate];
		for (k = 0; k < mSampleRate; k++)
		{
			fftBr[k] = bitrev(k, nu);
		}

	}

	/**
	 * テーブルのインデックス用にビットを逆転します。
	 * @param j	処理するインデックス
	 * @param nu 処理のビット
	 * @return 処理結果
	 */
	private int bitrev(int j, int nu)
	{
		int i, j1, j2;
		int ret1 = 0;
		j1 = j;
		for (i = 1; i <= nu; i++) {
			j2 = j1 >> 1;
			// Appends the lowest bit of j1, which reverses the low nu bits. With nu = 3, 1 (001)
			// becomes 4 (100), and higher bits are dropped.
			ret1 = (ret1 << 1) + (j1 - (j2 << 1));
			j1 = j2; // 演算途中の値を退避
		}
		return ret1;
	}

	/**
	 * FFT の高速化に利用する 2の累乗で高速に近い値を求めます。<br>
	 * @param baseSampleRate サンプリングレート
	 * @return 算出結果を呼び出し元に返します。
	 */
	private int getNearest2Rate(int baseSampleRate)
	{
		int num = (int)(Math.log(baseSampleRate)/Math.log(2));
		int x = 2;
		for (int i=1; i<num; i++)
		{
			x *= 2;
		}
		if (x<baseSampleRate) {
			x *= 2;
		}
		return x;
	}

	/**
	 * 算出された Magnitude を取得します。<br>
	 * @return 算出された Magnitude を返します。
	 */
	public float getMag()
	{
		return mMag;
	}

	/**
	 * Returns the internal array, which the next calculate() overwrites.
	 */
	public float[] getSpectrum()
	{
		return mag;
	}
}
