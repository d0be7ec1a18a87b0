package com.ixlerel.dev470543.app722148;

/**
 * The same edit setup as the track-info path, but with every text field blank. Here prepareTrackInfoDialog
 * runs before the fields are filled rather than after.
 */
final class Audioplayer_1588640457_5fa08d37e3$18 implements Runnable {

    final Audioplayer_1588639699_46f8cebcfc this$0;
    final AudioItem val$item;

    Audioplayer_1588640457_5fa08d37e3$18(Audioplayer_1588639699_46f8cebcfc audioplayer_1588640457_5fa08d37e, AudioItem audioitem) {
        this$0 = audioplayer_1588640457_5fa08d37e;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoTitle = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
