package com.ixlerel.dev470543.app722148;

/**
 * Result listener bound to one AudioItem. The result is passed to the outer activity along with
 * that item.
 */
final class Audioplayer_1588640457_5fa08d37e3$16 implements UrlInfoTask.ResultListener {

    final Audioplayer_1588639699_46f8cebcfc this$0;
    final AudioItem val$item;

    Audioplayer_1588640457_5fa08d37e3$16(Audioplayer_1588639699_46f8cebcfc audioplayer_1588640457_5fa08d37e, AudioItem audioitem) {
        this$0 = audioplayer_1588640457_5fa08d37e;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ResultData resultdata) {
        this$0.showTrackInfo(val$item, resultdata);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only message types -3 and -1 are kept.
        if (i == -3 || i == -1) {
            // A kept message replaces any earlier one. Other codes leave lastBadHtml unchanged.
            this$0.lastBadHtml = s;
        }
    }
}
