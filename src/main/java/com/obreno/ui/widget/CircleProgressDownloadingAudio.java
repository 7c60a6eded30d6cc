/*
 * A circular progress view that shows how many of a package's words have downloaded audio, as a
 * percentage of the total.
 */
package com.obreno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.obreno.dictionary.Package;

public class CircleProgressDownloadingAudio extends com.b.a.CircleProgressView {

	private int downloadedWordsCount = 0;
	private float percentPerWord = 0; 
	private int totalWordsCount = 0 ;
	
	public CircleProgressDownloadingAudio(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachTo(Package pack) {
		pack.addAudioProgressView(this);
	}

	public void setCurrentDownloadedWordsCount(int downloadedWordsCount_) {
		this.downloadedWordsCount = downloadedWordsCount_;
		setProgress(downloadedWordsCount_ * percentPerWord);
	}

	/**
	 * Call before setCurrentDownloadedWordsCount, since percentPerWord stays 0 until then. With 40
	 * words each word is worth 2.5, so 10 downloaded gives 25.
	 */
	public void setTotalWordsCount(int totalWordsCount_) {
		this.totalWordsCount = totalWordsCount_;
		percentPerWord = 100f / totalWordsCount;
	}

}
