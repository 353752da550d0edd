/*
 * Drives ReminderReceiver through Robolectric's AlarmManager, NotificationManager and broadcasts.
 * Each test stores an account and reminders in App.db, asks recalculate() for the next alarm and
 * compares its minute, its reminderIds and the BootReceiver state with values that minute() and
 * day() build from the same now. fire() sets off that alarm and returns the notification shown,
 * whose intents are sent back to NotificationReceiver to check the taken column. AsyncTasks wait
 * in syncs rather than run, so a test can count the syncs an alarm starts.
 */
package fr.syvirio.app;

import static fr.syvirio.app.Fixtures.account;
import static fr.syvirio.app.Fixtures.reminder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.ApiServer;

/**
 * The code reads the real clock, so times are built from now.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    /**
     * Each AsyncTask execution lands here as an unrun Runnable once holdSyncs has set the
     * executor.
     */
    private final List<Runnable> syncs = new ArrayList<>();
    /**
     * Read once per test; every expected time derives from this instant, so the tests compare
     * against one clock reading.
     */
    private final Calendar now = Calendar.getInstance();

    @Before
    public void holdSyncs() {
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
    }

    private ScheduledAlarm recalculate() {
        App.getWr().recalculateAlarms("ReminderReceiverTest", true);
        // null when ReminderReceiver has left no alarm set.
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }

    private static ArrayList<Integer> ids(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getIntegerArrayListExtra("reminderIds");
    }

    /** Today plus days, at hour:minute, in minutes since the epoch. */
    private long minute(int days, int hour, int minute) {
        Calendar at = (Calendar) now.clone();
        at.add(Calendar.DATE, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Dividing by 60000 drops seconds, matching triggerAtTime / 60000; minute(1, 18, 30) is
        // tomorrow at 18:30 in whole minutes since the epoch.
        return at.getTimeInMillis() / 60000;
    }

    /** 0 while hour:minute is still ahead today, else 1. */
    private int day(int hour, int minute) {
        // At 18:10, day(18, 30) compares 1090 < 1110 and gives 0; at 18:30 exactly it gives 1,
        // since the current minute counts as passed.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < hour * 60 + minute ? 0 : 1;
    }

    private long alarmMinute(JSONObject medication) {
        // The medication becomes account 5,0's only reminder, as after a sync, so each call
        // measures just that one.
        App.db.syncRemindersWithMedications(5, 0, new JSONArray().put(medication));
        return recalculate().triggerAtTime / 60000;
    }

    /** A synced medication taken at the current minute, which counts as passed, created days ago. */
    private JSONObject medicationNow(int daysAgo) throws Exception {
        // Unpadded H:m like the habit times, for example 9:5.
        String time = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
        // The extra hour puts created before now minus the given days; daysAgo 6 gives six days
        // and one hour ago.
        long created = now.getTimeInMillis() - daysAgo * 86400000L - 3600000L;
        // dinnerQuantity 0 leaves the custom time as the reminder's only time.
        return reminder(5, 0, "Fer").put("id", 9).put("dinnerQuantity", "0")
                .put("created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0100'").format(created))
                .put("customTimes", "[{\"quantity\": 1, \"time\": \"" + time + "\"}]");
    }

    private Notification fire() {
        // Clearing first makes get(0) the notification of this fire.
        notificationManager.cancelAll();
        shadowOf(alarmManager).fireAlarm(recalculate());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private int bootReceiverState() {
        // BootReceiver's component state follows whether an alarm is set.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class));
    }

    private long taken(long id) {
        // Reminder has no taken field, so the column is read with SQL; the tests expect 1 after
        // "yes" and 0 after "no".
        Cursor cursor = App.db.getReadableDatabase().rawQuery("SELECT taken FROM reminder WHERE id = ?",
                new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        long taken = cursor.getLong(0);
        cursor.close();
        return taken;
    }

    @Test
    public void nextAlarmCarriesTheRemindersDueAtTheEarliestMinute() throws Exception {
        App.db.addAccount(account(5, 0, "t5"));
        long first = App.db.createReminder(reminder(5, 0, "Aspirine"), false);
        // Account 6 has no stored row, and its reminder at 0:0 is left out of the expected ids.
        App.db.createReminder(reminder(6, 0, "Compte absent").put("dinnerQuantity", "0")
                .put("customTimes", "[{\"quantity\": 1, \"time\": \"0:0\"}]"), false);

        ScheduledAlarm alarm = recalculate();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Fixture dinner 19:0 with position "before" gives 18:30, today or tomorrow as day()
        // decides.
        assertEquals(minute(day(18, 30), 18, 30), alarm.triggerAtTime / 60000);
        assertEquals(Arrays.asList((int) first), ids(alarm));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        long second = App.db.createReminder(reminder(5, 0, "Zinc"), false);
        // A second reminder due at the same minute joins the same alarm, its id after the first.
        assertEquals(Arrays.asList((int) first, (int) second), ids(recalculate()));

        App.db.editReminder(first, reminder(5, 0, "Aspirine").put("enabled", false));
        // Disabling the first reminder removes only its id.
        assertEquals(Arrays.asList((int) second), ids(recalculate()));
        App.db.deleteReminder(second);
        // With no enabled reminder left, no alarm is set and BootReceiver is disabled again.
        assertNull(recalculate());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void habitExceptionOfTheAlarmsDayChangesItsTime() throws Exception {
        Calendar alarmDay = (Calendar) now.clone();
        alarmDay.add(Calendar.DATE, day(18, 30));
        // Lowercase English weekday of the alarm's day, the key Account.getHabitsForDay looks up.
        String dayName = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(alarmDay.getTime()).toLowerCase();
        App.db.addAccount(account(5, 0, "t5").put("habitExceptions",
                new JSONObject().put(dayName, new JSONObject().put("dinnerTime", "20:0")).toString()));
        App.db.createReminder(reminder(5, 0, "Aspirine"), false);

        // The exception moves that day's dinner to 20:0 and the alarm to 19:30; today's 18:30 is
        // unchanged, so between 18:30 and 19:30 the alarm still falls tomorrow.
        assertEquals(minute(day(18, 30), 19, 30), recalculate().triggerAtTime / 60000);
    }

    @Test
    public void everyThreeDaysRingsOnTheNextThirdDay() throws Exception {
        App.db.addAccount(account(5, 0, "t5"));
        int hour = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
        // nbDays 7, 8 and 9, with today's time passed: the next reminder days are 9, 9 and 12
        assertEquals(minute(2, hour, min), alarmMinute(medicationNow(6).put("daysStep", 3)));
        assertEquals(minute(1, hour, min), alarmMinute(medicationNow(7).put("daysStep", 3)));
        assertEquals(minute(3, hour, min), alarmMinute(medicationNow(8).put("daysStep", 3)));
    }

    @Test
    public void severalDaysAWeekRingOnTheNextListedDay() throws Exception {
        App.db.addAccount(account(5, 0, "t5"));
        int hour = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs 1 to 7 from Sunday; minus 1 gives the 0 to 6 that daysOfWeek uses.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        JSONArray days = new JSONArray().put((today + 5) % 7).put(today).put((today + 2) % 7);

        // Listed days are today, today+2 and today+5; today's minute counts as passed, so today+2
        // comes next, two days ahead.
        assertEquals(minute(2, hour, min), alarmMinute(medicationNow(0).put("recurrence", "weeks").put("daysOfWeek", days)));
        // With today alone listed, the next ring is the same weekday a week later.
        assertEquals(minute(7, hour, min), alarmMinute(medicationNow(0).put("recurrence", "weeks")
                .put("daysOfWeek", new JSONArray().put(today))));
    }

    @Test
    public void monthlyReminderOfALaterMonthRingsAtThatDaysFirstTime() throws Exception {
        App.db.addAccount(account(5, 0, "t5"));
        int date = now.get(Calendar.DAY_OF_MONTH);
        // Yesterday's date, or 28 on the 1st, so the due day always lies ahead: on the 15th, the
        // 14th falls next month; on the 1st, the 28th falls this month.
        int dayOfMonth = date > 1 ? date - 1 : 28;
        Calendar expected = (Calendar) now.clone();
        expected.set(Calendar.DAY_OF_MONTH, 1);
        expected.add(Calendar.MONTH, dayOfMonth < date ? 1 : 0);
        expected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Rounding to whole days absorbs an hour gained or lost to a daylight-saving change
        // between the two dates.
        int days = (int) Math.round((expected.getTimeInMillis() - now.getTimeInMillis()) / 86400000.0);

        // The due day has custom times 0:0 and 23:59; the alarm is expected at 0:0, that day's
        // first time.
        assertEquals(minute(days, 0, 0), alarmMinute(medicationNow(0).put("recurrence", "months").put("dayOfMonth", dayOfMonth)
                .put("customTimes", "[{\"quantity\": 1, \"time\": \"0:0\"}, {\"quantity\": 1, \"time\": \"23:59\"}]")));
    }

    @Test
    public void unreadableMinuteIsReadAsZeroAndReported() throws Exception {
        ApiServer api = new ApiServer();
        // App.request sends to env, so the report goes to the stub server.
        App.env = api.url();
        App.db.addAccount(account(5, 0, "t5").put("wakeup", "8:xx"));
        long id = App.db.createReminder(reminder(5, 0, "Aspirine").put("dinnerQuantity", "0").put("wakeUpQuantity", "1"), false);

        // The unreadable "8:xx" rings at 8:00, its minute taken as 0.
        assertEquals(minute(day(8, 0), 8, 0), recalculate().triggerAtTime / 60000);
        // The report arrives later; this waits up to 100 times 50 ms, five seconds, for the stub
        // to log it.
        for (int i = 0; i < 100 && api.logs.isEmpty(); i++) {
            Thread.sleep(50);
        }
        api.stop();
        assertEquals(1, api.logs.size());
        // The logged body holds log.message, itself JSON text, so it is parsed twice.
        JSONObject report = new JSONObject(new JSONObject(api.logs.get(0)).getJSONObject("log").getString("message"));
        assertEquals(id, report.getJSONObject("reminder").getLong("ReminderId"));
        // The first message quotes the unreadable value as '8:xx'.
        assertTrue(report.getJSONArray("messages").getString(0).contains("'8:xx'"));
    }

    @Test
    public void alarmShowsOneNotificationWakesTheScreenAndSyncs() throws Exception {
        // Account 0,7 is a pharmacy's customer, whose notification carries the two answer actions.
        App.db.addAccount(account(0, 7, "t7"));
        App.db.createReminder(reminder(0, 7, "Aspirine"), false);
        // Screen off, so the fire is expected to take a wake lock.
        shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(false);

        Notification one = fire();
        // With one reminder due the title names the medication; with two it gives the count
        // instead.
        assertEquals("Vous devez prendre Aspirine", title(one));
        assertEquals("J'ai pris", one.actions[0].title.toString());
        assertEquals("Je n'ai pas pris", one.actions[1].title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The fire queues exactly one sync.
        assertEquals(1, syncs.size());

        App.db.createReminder(reminder(0, 7, "Zinc"), false);
        assertEquals("Vous avez 2 médicaments à prendre.", title(fire()));
    }

    @Test
    public void answersSetTakenOrOpenTheApp() throws Exception {
        App.db.addAccount(account(0, 7, "t7"));
        long id = App.db.createReminder(reminder(0, 7, "Aspirine"), false);
        Notification one = fire();

        // Android keeps a copy of the intent of each action; Robolectric keeps the one intent that
        // both share, so each answer is sent as that intent with its action.
        Intent answer = shadowOf(one.actions[0].actionIntent).getSavedIntent();
        app.sendBroadcast(new Intent(answer).setAction("yes"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, taken(id));
        // NotificationReceiver cancels every notification after an answer.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        app.sendBroadcast(new Intent(answer).setAction("no"));
        shadowOf(Looper.getMainLooper()).idle();
        // A later "no" overwrites the earlier answer with 0.
        assertEquals(0, taken(id));

        App.db.createReminder(reminder(0, 7, "Zinc"), false);
        // With two reminders due, tapping the notification opens MainActivity rather than
        // answering.
        fire().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachNotificationAnswersForItsOwnReminder() throws Exception {
        App.db.addAccount(account(0, 7, "t7"));
        long first = App.db.createReminder(reminder(0, 7, "Aspirine"), false);
        Notification older = fire();
        App.db.editReminder(first, reminder(0, 7, "Aspirine").put("enabled", false));
        long second = App.db.createReminder(reminder(0, 7, "Zinc"), false);
        // Fired without clearing, so both notifications stay shown.
        shadowOf(alarmManager).fireAlarm(recalculate());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());
        // The older notification's action intents hold only the first reminder's id, so answering
        // yes on them marks only the first, while Zinc's stays untaken.
        for (Notification.Action action : older.actions) {
            app.sendBroadcast(new Intent(shadowOf(action.actionIntent).getSavedIntent()).setAction("yes"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, taken(first));
        assertEquals(0, taken(second));
    }

    @Test
    public void notificationWithoutAnswersCanBeSwipedAway() throws Exception {
        App.db.addAccount(account(5, 0, "t5"));
        App.db.createReminder(reminder(5, 0, "Aspirine"), false);
        // For user account 5,0 the notification lacks FLAG_ONGOING_EVENT.
        assertEquals(0, fire().flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void bootRestoresTheAlarm() throws Exception {
        App.db.addAccount(account(5, 0, "t5"));
        App.db.createReminder(reminder(5, 0, "Aspirine"), false);
        // Cancelling leaves no alarm set, as after a reboot.
        alarmManager.cancel(recalculate().operation);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        // The explicit component delivers boot completion to BootReceiver, which sets the 18:30
        // alarm again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, BootReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(minute(day(18, 30), 18, 30), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime / 60000);
    }
}
