package com.ixlerel.dev470543.app722148;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * comment are cleared.
 */
final class Audioplayer_1588639636_35d742b094$18 implements Runnable {
	
	
	final Audioplayer_1588639636_35d742b094 outer;
	final AudioItem audioItem;
	
	Audioplayer_1588639636_35d742b094$18(Audioplayer_1588639636_35d742b094 audio, AudioItem item) {
		outer = audio;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.reloadOptionsMenu();
		outer.startStatusUpdateTimer();

		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = audioItem.description;
		
		outer.setupTrackInfoController();
		outer.trackInfoRequested = true;
		outer.showDialog(2);
	}

}
