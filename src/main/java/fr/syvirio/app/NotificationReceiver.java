package fr.syvirio.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Takes the answer to a reminder notification: "yes" or "no" for one reminder, "content" to open
 * the app where the user confirms several.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ArrayList<Integer> reminderIds = intent.getIntegerArrayListExtra("reminderIds");

        if ("yes".equals(action) || "no".equals(action)) {
            App.getDb(context).setRemindersTaken(reminderIds, "yes".equals(action));
            // The notification is ongoing and its id is not in the intent
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
        else if ("content".equals(action)) {
            Intent activity = new Intent(context, MainActivity.class);
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activity);
        }
    }
}
