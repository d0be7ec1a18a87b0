/*
 * Passes a URL-info task's result to the owner's showTrackInfo for the item given at construction,
 * and keeps some status messages in the owner's lastBadHtml field.
 */
package com.ixlerel.dev470543.app722148;

final class Audioplayer_1588639699_46f8cebcfc$16 implements UrlInfoTask.ResultListener
{

	final Audioplayer_1588639699_46f8cebcfc owner;

    final AudioItem item;

    Audioplayer_1588639699_46f8cebcfc$16(Audioplayer_1588639699_46f8cebcfc audioplayer, AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(ResultData result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1)
            owner.lastBadHtml = message;
    }
}
