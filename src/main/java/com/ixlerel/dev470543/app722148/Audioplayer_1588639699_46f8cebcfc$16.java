package com.ixlerel.dev470543.app722148;

/**
 * Forwards the lookup result for one item to the owning player.
 */
final class Audioplayer_1588639699_46f8cebcfc$16 implements UrlInfoTask.ResultListener
{

	final Audioplayer_1588639699_46f8cebcfc owner;

    final AudioItem val$item;

    Audioplayer_1588639699_46f8cebcfc$16(Audioplayer_1588639699_46f8cebcfc audioplayer, AudioItem item)
    {
        owner = audioplayer;
        val$item = item;
    }

    @Override
    public final void onResult(ResultData response)
    {
        owner.showTrackInfo(val$item, response);
    }

    @Override
    public final void onStatus(String htmlContent, int mode)
    {
        // Only modes -3 and -1 keep the HTML in lastBadHtml; other modes are ignored.
        if (mode == -3 || mode == -1)
            owner.lastBadHtml = htmlContent;
    }
}
