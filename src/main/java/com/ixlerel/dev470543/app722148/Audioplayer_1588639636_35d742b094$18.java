package com.ixlerel.dev470543.app722148;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * Shoutcast text are cleared.
 */
final class Audioplayer_1588639636_35d742b094$18 implements Runnable {
	
	
	final Audioplayer_1588639699_46f8cebcfc player;
	final AudioItem audioItem;
	
	Audioplayer_1588639636_35d742b094$18(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
		this.player = player;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3);
		player.resetTrackInfo();
		player.prepareTrackInfoDialog();

		player.trackInfoTitle = audioItem.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = audioItem.description;
		
		player.refreshTrackInfoViews();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

}
