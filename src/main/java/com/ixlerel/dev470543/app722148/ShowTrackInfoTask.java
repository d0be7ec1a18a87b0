package com.ixlerel.dev470543.app722148;

/**
 * Shows the track info dialog using only the item's title and description. The fetched fields are
 * cleared to empty strings.
 */
final class ShowTrackInfoTask implements Runnable {
	
	final Audioplayer_1588639699_46f8cebcfc owner;
	final AudioItem audioItem;

	ShowTrackInfoTask(final Audioplayer_1588639699_46f8cebcfc activity, final AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the fetching progress, dialog 2 the track info.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before showingTrackInfo is set to true.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
