package com.ixlerel.dev470543.app722148;

/**
 * Opens the edit dialog from fetched track info. When the info is null, title, artist and album
 * start empty. The url and type always come from the captured item.
 */
final class Audioplayer_1588640457_5fa08d37e3$17 implements InfoCallback {

    final Audioplayer_1588640457_5fa08d37e3 this$0;
    final AudioItem val$item;

    Audioplayer_1588640457_5fa08d37e3$17(Audioplayer_1588640457_5fa08d37e3 audioplayer_1588640457_5fa08d37e, AudioItem audioitem) {
        this$0 = audioplayer_1588640457_5fa08d37e;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1588640457_5fa08d37e3.access$5300(this$0);
        this$0.editUrl = val$item.url;
        if (trackinfo != null) {
            this$0.editTitle = trackinfo.title;
            this$0.editArtist = trackinfo.artist;
            this$0.editAlbum = trackinfo.album;
        } else {
            this$0.editTitle = "";
            this$0.editArtist = "";
            this$0.editAlbum = "";
        }
        this$0.editDescription = "";
        this$0.editType = val$item.type;
        Audioplayer_1588640457_5fa08d37e3.access$5100(this$0);
        this$0.editing = true;
        Audioplayer_1588640457_5fa08d37e3.access$5500(this$0);
        this$0.showDialog(2);
    }
}
