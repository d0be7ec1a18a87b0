/*
 * Passes the answer of a UrlInfoTask for one AudioItem to the player. A result is shown as track
 * info for that item. A status message is kept in lastBadHtml for two of the codes.
 */
package com.ixlerel.dev470543.app722148;

final class AudioplayerActivity$16 implements UrlInfoTask.ResultListener {
    final Audioplayer_1588639699_46f8cebcfc player;
    final AudioItem item;

    AudioplayerActivity$16(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData result) {
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                player.lastBadHtml = message;
                break;
        }
    }
}
