package com.ixlerel.dev470543.app722148;

final class AudioplayerActivity$17 implements InfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        player.infoTitle = item.title;
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoYear = trackInfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;
        AudioplayerActivity.access$5100(player);
        player.infoDialogShown = true;
        AudioplayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
