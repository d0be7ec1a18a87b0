package com.ixlerel.dev470543.app722148;

/**
 * Passes station lookup results to the owner together with the audio item the search was made for.
 */
final class TrackResultListener implements UrlInfoTask.ResultListener {
	
	final Audioplayer_1588639699_46f8cebcfc owner;
	final AudioItem audioItem;

	TrackResultListener(final Audioplayer_1588639699_46f8cebcfc activity, final AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final ResultData result) {
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Only codes -3 and -1 record the message. All other codes are dropped without action.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = message;
		}
	}
	
}
