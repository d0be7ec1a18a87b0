package com.ixlerel.dev470543.app722148;

/**
 * Passes search results to the owner together with the audio item the search was made for.
 */
final class TrackResultListener implements TrackSearch.ResultListener {
	
	final Audioplayer_1588640050_6025e8b60f owner;
	final AudioItem audioItem;

	TrackResultListener(final Audioplayer_1588640050_6025e8b60f activity, final AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final ResultData searchResult) {
		owner.onTrackSearchResult(this.audioItem, searchResult);
	}

	@Override
	public final void onError(final String errorText, final int errorCode) {
		// Only error codes -3 and -1 record the text. All other codes are dropped without action.
		if (errorCode == -3 || errorCode == -1) {
			owner.trackInfoError = errorText;
		}
	}
	
}
