package com.ixlerel.dev470543.app722148;

/**
 * Track-load callback tied to one player and item.
 */
final class AudioplayerActivity$16 implements UrlInfoTask.ResultListener {
    final Audioplayer_1588639699_46f8cebcfc player;
    final AudioItem item;

    AudioplayerActivity$16(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData track) {
        player.showTrackInfo(item, track);
    }

    @Override
    public final void onStatus(String path, int cacheState) {
        // Only states -3 and -1 record the path in lastBadHtml. All other states are ignored.
        switch (cacheState) {
            case -3:
            case -1:
                player.lastBadHtml = path;
                break;
        }
    }
}
