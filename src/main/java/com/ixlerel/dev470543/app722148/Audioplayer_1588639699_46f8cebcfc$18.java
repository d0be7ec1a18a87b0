/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and blanking
 * the artist, album, year and shoutcast fields. Here the dialog is prepared before the fields are
 * set and the views refreshed.
 */
package com.ixlerel.dev470543.app722148;

final class Audioplayer_1588639699_46f8cebcfc$18 implements Runnable
{

    final Audioplayer_1588639699_46f8cebcfc owner;

    final AudioItem item;

    Audioplayer_1588639699_46f8cebcfc$18(Audioplayer_1588639699_46f8cebcfc audioplayer, AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
