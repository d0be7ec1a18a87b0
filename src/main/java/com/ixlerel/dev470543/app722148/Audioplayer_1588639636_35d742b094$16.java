package com.ixlerel.dev470543.app722148;

/**
 * Fetch callback that forwards a result to showTrackInfo for the captured item.
 */
final class Audioplayer_1588639636_35d742b094$16 implements UrlInfoTask.ResultListener {
	
	
	final Audioplayer_1588639699_46f8cebcfc outer;
	final AudioItem audioItem;
	
	Audioplayer_1588639636_35d742b094$16(Audioplayer_1588639699_46f8cebcfc audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}
	
	@Override
	public final void onResult(ResultData result) {
		outer.showTrackInfo(audioItem, result);
	}
	
	@Override
	public final void onStatus(String msg, int errorCode) {
		// Only these two codes record the message; other errors are dropped.
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.lastBadHtml = msg;
		}
	}

}
