package me.clique.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Receives phone state changes; onTalking runs when the phone goes off-hook.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the off-hook state triggers onTalking. Ringing, idle and a missing extra are
        // ignored.
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            onTalking();
        }
    }

    protected abstract void onTalking();
}
