package com.ixlerel.dev470543.app722148;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast, without opening the track-info dialog.
 */
final class Audioplayer_1588640457_5fa08d37e3$19 implements Runnable {

    final Audioplayer_1588639699_46f8cebcfc this$0;

    Audioplayer_1588640457_5fa08d37e3$19(Audioplayer_1588639699_46f8cebcfc audioplayer_1588640457_5fa08d37e) {
        this$0 = audioplayer_1588640457_5fa08d37e;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
