package com.ixlerel.dev470543.app722148;

/**
 * Passes search results to the owner together with the audio item the search was made for.
 */
final class TrackResultListener implements UrlInfoTask.ResultListener {
	
	final Audioplayer_1588639699_46f8cebcfc owner;
	final AudioItem audioItem;

	TrackResultListener(final Audioplayer_1588639699_46f8cebcfc activity, final AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final ResultData searchResult) {
		owner.showTrackInfo(this.audioItem, searchResult);
	}

	@Override
	public final void onStatus(final String errorText, final int errorCode) {
		// Only error codes -3 and -1 record the text. All other codes are dropped without action.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = errorText;
		}
	}
	
}
