package com.ixlerel.dev470543.app722148;

/**
 * Result listener bound to one AudioItem. The result is passed to the outer activity along with
 * that item.
 */
final class Audioplayer_1588640457_5fa08d37e3$16 implements UrlInfoTask.ResultListener {

    final Audioplayer_1588640457_5fa08d37e3 this$0;
    final AudioItem val$item;

    Audioplayer_1588640457_5fa08d37e3$16(Audioplayer_1588640457_5fa08d37e3 audioplayer_1588640457_5fa08d37e, AudioItem audioitem) {
        this$0 = audioplayer_1588640457_5fa08d37e;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ResultData resultdata) {
        Audioplayer_1588640457_5fa08d37e3.access$3300(this$0, val$item, resultdata);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only message types -3 and -1 are kept.
        if (i == -3 || i == -1) {
            // A kept message replaces any earlier one. Other codes leave infoMessage unchanged.
            this$0.infoMessage = s;
        }
    }
}
