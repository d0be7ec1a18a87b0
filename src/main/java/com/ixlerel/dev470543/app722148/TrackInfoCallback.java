package com.ixlerel.dev470543.app722148;

final class TrackInfoCallback implements InfoCallback {
	
	final Audioplayer_1588639699_46f8cebcfc owner;
	final AudioItem audioItem;

	TrackInfoCallback(final Audioplayer_1588639699_46f8cebcfc activity, final AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}
	
	/**
	 * A null info leaves artist, album and year empty. showingTrackInfo is set after the views are
	 * updated and before prepareTrackInfoDialog.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 shows the fetching progress, dialog 2 the track info.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = audioItem.title;

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
	
}
