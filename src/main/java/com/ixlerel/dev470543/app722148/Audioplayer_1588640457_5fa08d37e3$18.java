package com.ixlerel.dev470543.app722148;

/**
 * The same edit setup as the track-info path, but with every text field blank. Here access$5500
 * runs before the fields are filled rather than after.
 */
final class Audioplayer_1588640457_5fa08d37e3$18 implements Runnable {

    final Audioplayer_1588640457_5fa08d37e3 this$0;
    final AudioItem val$item;

    Audioplayer_1588640457_5fa08d37e3$18(Audioplayer_1588640457_5fa08d37e3 audioplayer_1588640457_5fa08d37e, AudioItem audioitem) {
        this$0 = audioplayer_1588640457_5fa08d37e;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1588640457_5fa08d37e3.access$5300(this$0);
        Audioplayer_1588640457_5fa08d37e3.access$5500(this$0);
        this$0.editUrl = val$item.url;
        this$0.editTitle = "";
        this$0.editArtist = "";
        this$0.editAlbum = "";
        this$0.editDescription = "";
        this$0.editType = val$item.type;
        Audioplayer_1588640457_5fa08d37e3.access$5100(this$0);
        this$0.editing = true;
        this$0.showDialog(2);
    }
}
