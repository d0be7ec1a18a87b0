/*
 * Fills the player's track-info fields from the fetched TrackInfo and the captured item's title
 * and description, then removes dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album
 * and year empty, and the Shoutcast text is always cleared.
 */
package com.ixlerel.dev470543.app722148;

final class Audioplayer_1588639636_35d742b094$17 implements InfoCallback {
	
	
	final Audioplayer_1588639699_46f8cebcfc player;
	final AudioItem audioItem;
	
	Audioplayer_1588639636_35d742b094$17(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
		this.player = player;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		player.resetTrackInfo();
		
		player.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = audioItem.description;
		
		player.refreshTrackInfoViews();
		player.showingTrackInfo = true;
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}

}
