package com.ixlerel.dev470543.app722148;

final class Audioplayer_1588639699_46f8cebcfc$17 implements InfoCallback
{

	final Audioplayer_1588639699_46f8cebcfc owner;

    final AudioItem val$item;

    Audioplayer_1588639699_46f8cebcfc$17(Audioplayer_1588639699_46f8cebcfc audioplayer, AudioItem item)
    {
        owner = audioplayer;
        val$item = item;
    }

    /**
     * Dialog 3 is removed first. All fields are filled and the views refreshed before dialog 2
     * opens.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the looked-up info.
        owner.trackInfoDescription = val$item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
