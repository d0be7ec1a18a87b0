/*
 * Removes dialog 3 on the owner and shows a long toast of the unable_to_get_track_info string.
 */
package com.ixlerel.dev470543.app722148;

import android.widget.Toast;

final class Audioplayer_1588639699_46f8cebcfc$19 implements Runnable
{

	final Audioplayer_1588639699_46f8cebcfc owner;

    Audioplayer_1588639699_46f8cebcfc$19(Audioplayer_1588639699_46f8cebcfc audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
