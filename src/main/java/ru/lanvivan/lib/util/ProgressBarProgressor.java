/*
 * Shows task progress on a progress bar and ignores the text.
 */
package ru.lanvivan.lib.util;

import android.widget.ProgressBar;

public class ProgressBarProgressor extends Progressor
{
	private final ProgressBar progressBar;

	public ProgressBarProgressor(ProgressBar progressBar)
	{
		assert progressBar != null;
		this.progressBar = progressBar;
	}
	
	@Override
	public void onProgress(float done, String message) {
		// Scales the fraction to whole percent, so 0.375 sets 38.
		progressBar.setProgress(Math.round(100 * done));
	}

}
