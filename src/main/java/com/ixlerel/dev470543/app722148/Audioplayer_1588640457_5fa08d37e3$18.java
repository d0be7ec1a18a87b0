package com.ixlerel.dev470543.app722148;

/**
 * The same edit setup as the track-info path, but with title, artist, album and Shoutcast text blank and
 * the item's description. Here prepareTrackInfoDialog runs before the fields are filled rather than after.
 */
final class Audioplayer_1588640457_5fa08d37e3$18 implements Runnable {

    final Audioplayer_1588639699_46f8cebcfc player;
    final AudioItem item;

    Audioplayer_1588640457_5fa08d37e3$18(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.resetTrackInfo();
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoTitle = "";
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
