/*
 * Fills the owner's track-info fields when track info arrives, then shows dialog 2 after removing
 * dialog 3. The title and description come from the item, while artist, album and year come from
 * trackInfo. The shoutcast field is always blanked, and the views are refreshed before the dialog
 * is prepared and shown.
 */
package com.ixlerel.dev470543.app722148;

final class Audioplayer_1588639699_46f8cebcfc$17 implements InfoCallback
{

	final Audioplayer_1588639699_46f8cebcfc owner;

    final AudioItem item;

    Audioplayer_1588639699_46f8cebcfc$17(Audioplayer_1588639699_46f8cebcfc audioplayer, AudioItem item)
    {
        owner = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
