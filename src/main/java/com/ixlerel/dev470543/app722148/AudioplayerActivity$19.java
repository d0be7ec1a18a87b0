/*
 * Removes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev470543.app722148;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final Audioplayer_1588639699_46f8cebcfc player;

    AudioplayerActivity$19(Audioplayer_1588639699_46f8cebcfc player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
