package fr.syvirio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restores the reminder alarm after a reboot. Enabled only while an alarm is set.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App.getWr().recalculateAlarms("BootReceiver", true);
    }
}
