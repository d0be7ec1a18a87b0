package com.ixlerel.dev470543.app722148;

/**
 * Result listener bound to one AudioItem. The result is passed to the player along with
 * that item.
 */
final class Audioplayer_1588640457_5fa08d37e3$16 implements UrlInfoTask.ResultListener {

    final Audioplayer_1588639699_46f8cebcfc player;
    final AudioItem item;

    Audioplayer_1588640457_5fa08d37e3$16(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData result) {
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only message types -3 and -1 are kept.
        if (code == -3 || code == -1) {
            // A kept message replaces any earlier one. Other codes leave lastBadHtml unchanged.
            player.lastBadHtml = message;
        }
    }
}
