package com.ixlerel.dev470543.app722148;

/**
 * Opens the track-info dialog from fetched track info. When the info is null, title, artist and album
 * start empty. The description always comes from the captured item.
 */
final class Audioplayer_1588640457_5fa08d37e3$17 implements InfoCallback {

    final Audioplayer_1588639699_46f8cebcfc this$0;
    final AudioItem val$item;

    Audioplayer_1588640457_5fa08d37e3$17(Audioplayer_1588639699_46f8cebcfc audioplayer_1588640457_5fa08d37e, AudioItem audioitem) {
        this$0 = audioplayer_1588640457_5fa08d37e;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoTitle = trackinfo.title;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
        } else {
            this$0.trackInfoTitle = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
