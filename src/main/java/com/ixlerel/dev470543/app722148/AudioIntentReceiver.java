/*
 * Receives broadcasts but takes no action, since onReceive is empty.
 */
package com.ixlerel.dev470543.app722148;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
