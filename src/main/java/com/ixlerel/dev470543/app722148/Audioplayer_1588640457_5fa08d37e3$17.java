package com.ixlerel.dev470543.app722148;

/**
 * Opens the track-info dialog from fetched track info. When the info is null, title, artist and album
 * start empty. The description always comes from the captured item.
 */
final class Audioplayer_1588640457_5fa08d37e3$17 implements InfoCallback {

    final Audioplayer_1588639699_46f8cebcfc player;
    final AudioItem item;

    Audioplayer_1588640457_5fa08d37e3$17(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        player.resetTrackInfo();
        player.trackInfoTitle = item.title;
        if (trackInfo != null) {
            player.trackInfoTitle = trackInfo.title;
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
        } else {
            player.trackInfoTitle = "";
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfoViews();
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
