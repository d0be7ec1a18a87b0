/*
 * Holds a player and one audio item for a single fetch. onStatus only records certain messages on
 * the player and takes no other action.
 */
package com.ixlerel.dev470543.app722148;

/**
 * Fetch callback that forwards a result to showTrackInfo for the captured item.
 */
final class Audioplayer_1588639636_35d742b094$16 implements UrlInfoTask.ResultListener {
	
	
	final Audioplayer_1588639699_46f8cebcfc player;
	final AudioItem audioItem;
	
	Audioplayer_1588639636_35d742b094$16(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
		this.player = player;
		audioItem = item;
	}
	
	@Override
	public final void onResult(ResultData result) {
		player.showTrackInfo(audioItem, result);
	}
	
	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store the message, replacing any earlier one in lastBadHtml; every
		// other code is ignored.
		if ((code == -3) || (code == -1)) {
			player.lastBadHtml = message;
		}
	}

}
