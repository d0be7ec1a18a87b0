/*
 * Runnable that closes the owner activity's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.ixlerel.dev470543.app722148;

import android.widget.Toast;

final class ToastNotFoundTask implements Runnable {
	
	final Audioplayer_1588639699_46f8cebcfc owner;

	ToastNotFoundTask(final Audioplayer_1588639699_46f8cebcfc activity) {
		this.owner = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 shows the fetching progress.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
