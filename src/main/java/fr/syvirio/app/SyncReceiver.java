/*
 * Runs a SyncTask each time a repeating 15-minute alarm broadcasts to it. setNextSyncAlarm sets
 * that alarm and enables BootReceiver. onReceive keeps the broadcast alive with goAsync until the
 * task's onPostExecute calls finish.
 */
package fr.syvirio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class SyncReceiver extends WakefulBroadcastReceiver {
    /**
     * Each setNextSyncAlarm call sets this field again.
     */
    private AlarmManager mAlarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        completeWakefulIntent(intent);
        // The broadcast is kept, and with it the process, until the sync ends
        final PendingResult pendingResult = goAsync();
        SyncTask syncTask = new SyncTask("SyncReceiver") {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                pendingResult.finish();
            }
        };
        syncTask.execute();
    }

    public void setNextSyncAlarm(Context context) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncReceiver.class);
        // Request code 0 on the same component returns the same PendingIntent on each call, so
        // setting the alarm again replaces the previous repeating one rather than adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Date date = new Date();
        // Set the alarm to start at sync date time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.YEAR, 1900 + date.getYear());
        calendar.set(Calendar.MONTH, date.getMonth());
        calendar.set(Calendar.DATE, date.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, date.getHours());
        calendar.set(Calendar.MINUTE, date.getMinutes());
        // The first trigger is this minute at second 15, which may already be past, and
        // AlarmManager then fires it at once. RTC does not wake the device, and an inexact repeat
        // lets delivery drift.
        calendar.set(Calendar.SECOND, 15);

        // Repeat every 15 minutes
        mAlarmManager.setInexactRepeating(
                AlarmManager.RTC,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                alarmIntent);

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // This is the same BootReceiver that ReminderReceiver.cancelAlarm disables.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
