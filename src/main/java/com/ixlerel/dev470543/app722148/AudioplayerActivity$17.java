/*
 * Fills the player's track-info fields for one AudioItem from an InfoCallback answer, then shows
 * the info dialog. Title and description always come from the item, and the Shoutcast field is
 * always emptied. Artist, album and year come from trackInfo, or become empty strings when it is
 * null. Dialog 3 is removed first, and dialog 2 is shown only after the views are refreshed and
 * the dialog is prepared.
 */
package com.ixlerel.dev470543.app722148;

final class AudioplayerActivity$17 implements InfoCallback {
    final Audioplayer_1588639699_46f8cebcfc player;
    final AudioItem item;

    AudioplayerActivity$17(Audioplayer_1588639699_46f8cebcfc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.resetTrackInfo();
        player.trackInfoTitle = item.title;
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.refreshTrackInfoViews();
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
