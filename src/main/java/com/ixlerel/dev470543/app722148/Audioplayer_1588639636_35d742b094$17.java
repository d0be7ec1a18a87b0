package com.ixlerel.dev470543.app722148;

/**
 * Fills the track info fields from the captured item and the fetched info, then shows dialog 2.
 */
final class Audioplayer_1588639636_35d742b094$17 implements InfoCallback {
	
	
	final Audioplayer_1588639699_46f8cebcfc outer;
	final AudioItem audioItem;
	
	Audioplayer_1588639636_35d742b094$17(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
		outer = player;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		
		outer.trackInfoTitle = audioItem.title;
		// With no info, artist, album and year are cleared so values from the previous track are
		// not kept.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		
		// These calls come only after every field has been assigned.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
