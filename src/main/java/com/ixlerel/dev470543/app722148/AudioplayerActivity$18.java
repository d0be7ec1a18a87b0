package com.ixlerel.dev470543.app722148;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    /**
     * Same flow as the info callback with no track info: only title and path come from the item.
     * Here access$5500 runs before the fields are set.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        AudioplayerActivity.access$5500(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoPath = item.path;
        AudioplayerActivity.access$5100(player);
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
