package com.ixlerel.dev470543.app722148;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * comment are cleared.
 */
final class Audioplayer_1588639636_35d742b094$18 implements Runnable {
	
	
	final Audioplayer_1588639699_46f8cebcfc outer;
	final AudioItem audioItem;
	
	Audioplayer_1588639636_35d742b094$18(Audioplayer_1588639699_46f8cebcfc audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
