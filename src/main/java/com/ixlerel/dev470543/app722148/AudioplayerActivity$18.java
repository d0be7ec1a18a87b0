package com.ixlerel.dev470543.app722148;

final class AudioplayerActivity$18 implements Runnable {
    final Audioplayer_1588639699_46f8cebcfc player;
    final AudioItem item;

    AudioplayerActivity$18(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Same flow as the info callback with no track info: only title and description come from the item.
     * Here prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        player.resetTrackInfo();
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
