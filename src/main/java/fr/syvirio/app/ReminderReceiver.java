/*
 * Schedules and delivers medication reminder notifications. setNextReminderAlarm loads every
 * reminder of the logged accounts and works out each one's next time from its recurrence and the
 * account's daily habits: wakeup, meals, bed and custom times. It then sets one exact alarm for
 * the earliest minute, carrying the ids of all reminders due at that minute. When the alarm fires,
 * onReceive looks those ids up, posts one notification, wakes the screen if it is off and starts a
 * SyncTask. Parse problems met along the way collect in the errors list and are sent as a POST to
 * /logs through App.request, one report per reminder.
 */
package fr.syvirio.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderReceiver extends WakefulBroadcastReceiver {
    /**
     * Format arguments are the part that failed, then the whole time string, e.g. 'x' from 'x:15'.
     */
    private final String msgParseIntError = "Cannot parse '%s' as integer from '%s'";
    /**
     * Each setAlarm and cancelAlarm call overwrites this field from the context it is given.
     */
    private AlarmManager mAlarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Releases any wake lock that a startWakefulService call attached to this intent; it runs
        // before the work below, which takes its own timed locks when the screen is off.
        completeWakefulIntent(intent);

        // The list comes from the extra setAlarm stores under this key and names every reminder
        // due at the alarm's minute.
        ArrayList<Integer> reminderIds = intent.getExtras().getIntegerArrayList("reminderIds");
        List<Reminder> reminders = App.db.getRemindersFromIds(reminderIds);
        // A null or empty lookup ends the call with no notification and no sync.
        if (reminders != null && reminders.size() >= 1) {
            String contentTitle = "", contentText = "";
            int numberOfReminders = reminders.size();

            // One reminder gets its title named; several get only their count.
            if (numberOfReminders == 1) {
                contentTitle = "Vous devez prendre " + reminders.get(0).getTitle();
                contentText = "Merci de confirmer ou non la prise de ce médicament";
            }
            else {
                contentTitle = "Vous avez " + numberOfReminders + " médicaments à prendre.";
                contentText = "Appuyez ici pour confirmer la prise de vos médicaments";
            }

            displayNotification(context, contentTitle, contentText, reminders);

            // If screen is off, turn it on
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Acquired with a 10,000 ms timeout, the locks release themselves.
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it
            // on a little after release.
            if (!pm.isScreenOn()) {
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "syvirio:MyLock");
                wl.acquire(10000);

                // Also put CPU on
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syvirio:MyCpuLock");
                // The partial lock keeps the CPU running for the same 10 seconds even if the
                // screen goes off again.
                wl_cpu.acquire(10000);
            }

            // This runs for any non-empty lookup, whatever the screen state was.
            SyncTask syncTask = new SyncTask("ReminderReceiver");
            syncTask.execute();
        }
    }

    /**
     * Rebuilds the single reminder alarm through setNextReminderAlarm. With forced true it always
     * recalculates; with forced false the reasons tested below end the call at once. The reasons
     * are compared with == on the reference, so a match needs the very same String instance, as
     * equal string literals are in Java because they are interned.
     */
    public void recalculateAlarms(String reason, boolean forced) {
        if (!forced) {
            if (reason == "HybridBridge") {
                return;
            }
            else if (!forced && (reason == "SyncReceiver" || reason == "SyncJob" || reason == "ForegroundService")) {
                return;
            }
        }
        try {
            // Any exception from the database or from scheduling is caught and dropped, and the
            // caller learns nothing of it.
            Context context = App.getContext();
            setNextReminderAlarm(context);
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Sets one exact wall-clock alarm that wakes the device and broadcasts the id list back to
     * this receiver. month is 0-based as in Calendar.MONTH and year is the full year;
     * setNextReminderAlarm passes 1900 + Date.getYear().
     */
    public void setAlarm(Context context, int year, int month, int day, int hour, int min, ArrayList<Integer> reminderIds) {
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putIntegerArrayListExtra("reminderIds", reminderIds);

        // Request code 0 and the same component yield the same PendingIntent on each call, because
        // extras play no part in intent matching. FLAG_UPDATE_CURRENT swaps in the new id list, so
        // a new alarm replaces the previous one and only one reminder alarm exists at a time.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Set the alarm to start at date time
        Calendar calendar = Calendar.getInstance();
        // Starting from now leaves the milliseconds, which are not set below, at the current
        // instant's value; seconds are zeroed so the alarm fires on the minute.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);

        // RTC_WAKEUP fires at the wall-clock time even while the device sleeps.
        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

        // Enable BootReceiver to restore the alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Enabled on every call. cancelAlarm disables it again, and SyncReceiver.setNextSyncAlarm
        // enables the same component.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The intent built here matches setAlarm's under request code 0, because extras play no part
     * in intent matching. So the null reminder that setNextReminderAlarm passes targets the same
     * alarm as a given one would.
     */
    public void cancelAlarm(Context context, Reminder reminder) {
        // If the alarm has been set, cancel it.
        mAlarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ReminderReceiver.class);
        if (reminder != null) {
            intent.putExtra("reminderId", reminder.getId());
            intent.putExtra("medicationId", reminder.getMedicationId());
            intent.putExtra("userId", reminder.getUserId());
            intent.putExtra("customerId", reminder.getCustomerId());
        }

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        mAlarmManager.cancel(alarmIntent);

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // Disabled here whichever alarm was cancelled; SyncReceiver.setNextSyncAlarm also enables
        // this component.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Keeps the earliest next datetime that is not before now and collects the ids of all
     * reminders that fall on that same minute, then sets the alarm for it or cancels. Example: A
     * due 8:00, B due 8:00 and C due 7:30, in that order, give [A], then [A, B] as B ties, then
     * [C] because C is sooner.
     */
    private void setNextReminderAlarm(Context context) {
        List<Reminder> reminders = App.getDb(context).getAllRemindersForLoggedAccounts();
        Account account;
        Reminder reminder;
        Date next = null, nextReminder;
        ArrayList<Integer> nextReminderIds = new ArrayList<>();

        Date current = new Date();
        current.setSeconds(0); // Needed to compare date time with precision of minute and with dateIsEqual()

        for (int i = 0; i < reminders.size(); i++) {
            reminder = reminders.get(i);

            // Reminder must be valid
            if (reminder.getId() < 1 || reminder.getEnabled() == false ||
                (reminder.getRecurrence().length() == 0) || reminder.getCreated() == null) {
                continue;
            }

            // The account falls back to default habits when none is stored for the pair.
            account = getAccountByIds(reminder.getUserId(), reminder.getCustomerId());
            nextReminder = calculateNextReminderDateTime(account, reminder);

            // errors holds the messages timeStringToDate added while computing this reminder.
            // reportErrors sends and clears them, so each report holds only what was collected
            // since the previous one.
            if (hasErrors()) {
                reportErrors(account, reminder);
            }

            if (nextReminder != null) {
                nextReminder.setSeconds(0); // Needed to compare date time with dateIsEqual()

                // Times earlier than now are dropped. A tie with the current best at minute
                // precision, via dateIsEqual, adds an id, and a strictly earlier time restarts the
                // list.
                if (!nextReminder.before(current)) {
                    final boolean isTheFirst = next == null;
                    if (isTheFirst || nextReminder.before(next) || dateIsEqual(nextReminder, next)) {
                        if (!isTheFirst && nextReminder.before(next)) {
                            // If this nextReminder is sooner than all other, clear all other reminders ids
                            nextReminderIds.clear();
                        }
                        // Ids are narrowed to int for the alarm's integer list extra.
                        nextReminderIds.add((int) reminders.get(i).getId());
                        next = nextReminder;
                    }
                }
            }
        }

        if (next != null && next.after(current)) {
            // Date.getYear counts from 1900 and getMonth from 0, which match setAlarm's
            // parameters.
            int year = 1900 + next.getYear();
            int month = next.getMonth();
            int day = next.getDate();
            int hours = next.getHours();
            int minutes = next.getMinutes();
            setAlarm(context, year, month, day, hours, minutes, nextReminderIds);
        }
        else {
            // Means no alarm is needed, so cancel all the scheduled
            cancelAlarm(context, null);
        }
    }

    /**
     * Returns the stored account for the pair. Otherwise it returns an unsaved Account whose habit
     * times are 'H:m' strings, the format timeStringToDate splits on the colon.
     */
    private Account getAccountByIds(int userId, int customerId) {
        Account account = App.db.getAccountByIds(userId, customerId);

        if (account == null) {
            account = new Account();
            // The account holds its habits, so the defaults are set on it
            account.setWakeup("8:0");
            account.setBreakfast("8:30");
            account.setLunch("12:0");
            account.setDinner("20:0");
            account.setBed("23:0");
        }
        return account;
    }

    /**
     * Turns the date's weekday into its lowercase English name, e.g. 'monday', whatever the device
     * locale, and asks the account for that day's habit. A null date means now.
     */
    private Habit getHabitFromAccountByDate(Account account, Date date) {
        if (date == null) {
            date = Calendar.getInstance().getTime();
        }

        String dateformat = "EEEE";
        SimpleDateFormat simpleDateformat = new SimpleDateFormat(dateformat, Locale.ENGLISH);
        String dayString = simpleDateformat.format(date.getTime()).toLowerCase();

        return account.getHabitsForDay(dayString);
    }

    /**
     * Computes a reminder's next datetime in two passes. The first uses today's habit to pick the
     * next time of day, then shifts the date by the recurrence. The second recomputes the time
     * from the habit of the target day. Returns null when the creation date cannot be read, the
     * treatment is over, the recurrence data is unusable, or today has no habit or applicable
     * time. An unknown recurrence leaves the date on today.
     */
    private Date calculateNextReminderDateTime(Account account, Reminder reminder) {
        Habit habit = getHabitFromAccountByDate(account, null);
        Date dateCreation;
        Date current = new Date();

        dateCreation = dateFromString(reminder.getCreated());
        if (dateCreation == null) {
            return null;
        }

        // Counts whole days since creation plus one, so the creation day itself is day 1. Example:
        // created 2.5 days ago gives 2 + 1 = 3. The day length in ms, 86,400,000, fits in an int.
        int nbDays = (int) ((current.getTime() - dateCreation.getTime()) / (1000 * 60 * 60 * 24) + 1);

        // Check if treatment duration is over
        if (reminder.getDuration() > 0) {
            // A duration of 0 or less means no end, as does any other durationType. Example: 7
            // days ends once nbDays reaches 8, and weeks count 7 days each.
            if ("days".equals(reminder.getDurationType()) && nbDays > reminder.getDuration()) {
                return null;
            }
            else if ("weeks".equals(reminder.getDurationType()) && nbDays > reminder.getDuration() * 7) {
                return null;
            }
            else if ("months".equals(reminder.getDurationType()) && (nbDays > reminder.getDuration() * 30 || nbDays > reminder.getDuration() * 31)) {
                // Reached once nbDays passes duration × 30, the smaller of the two bounds; e.g. 2
                // months end at nbDays 61.
                return null;
            }
        }

        // First pass with today's habit. It is null when the habit is missing or the reminder has
        // no time of day.
        ReminderTimeResult rtResult = calculateReminderTime(reminder, habit);
        if (rtResult == null) {
            return null;
        }
        Date datetimeNextReminder = rtResult.datetime;
        List<Date> dates = rtResult.times;
        Date dateNextReminder = rtResult.time;
        // True when now's time of day is at or past the chosen time. That also happens when
        // calculateReminderTime wrapped to the first time because all of today's times are gone,
        // so the branches below then move past today.
        boolean timeIsPassed = timeIsPassed(current, datetimeNextReminder);

        if (reminder.getRecurrence().equals("days")) {
            if (reminder.getDaysStep() < 1) {
                return null;
            }
            // The reminder days are those where nbDays is a multiple of the step, so the date moves
            // by the days left to the next of them. Example: step 3 and nbDays 7 give dayDiff 2.
            // Date.setDate past the month's end rolls into the next month.
            int dayDiff = (reminder.getDaysStep() - nbDays % reminder.getDaysStep()) % reminder.getDaysStep();

            // Today is a reminder day but all its times have passed, so the next one is a full
            // step away. Example: step 2 and nbDays 4 give dayDiff 0, which becomes 2 when
            // timeIsPassed.
            if (dayDiff == 0 && timeIsPassed) {
                dayDiff = reminder.getDaysStep();
            }
            datetimeNextReminder.setDate(datetimeNextReminder.getDate() + dayDiff);
        }
        else if (reminder.getRecurrence().equals("weeks")) {
            JSONArray daysOfWeek = null;
            try {
                daysOfWeek = new JSONArray(reminder.getDaysOfWeek());
            }
            catch (JSONException e) {}

            if (daysOfWeek == null || daysOfWeek.length() < 1) {
                return null;
            }
            int nbDaysOfWeek = daysOfWeek.length();
            // Date.getDay numbers Sunday 0 to Saturday 6, and the listed days use that numbering.
            // Starting at 7 caps the shift at one week. Example: on a Wednesday (3) with [1, 5],
            // the diffs are 5 and 2, so the reminder moves 2 days, to Friday.
            int currentDayOfWeek = datetimeNextReminder.getDay();
            int dayDiff = 7;
            int diff;

            // The next listed weekday: today while its time is still ahead, else the nearest one
            // after today, wrapping to the next week. The order of the list does not matter.
            for (int i=0; i<nbDaysOfWeek; i++) {
                try {
                    diff = (daysOfWeek.getInt(i) - currentDayOfWeek + 7) % 7;
                }
                catch (JSONException e) {
                    // An entry that is not an int counts as today, or as a week ahead once today's
                    // time has passed.
                    diff = 0;
                }

                if (diff == 0 && timeIsPassed) {
                    diff = 7;
                }
                dayDiff = Math.min(dayDiff, diff);
            }
            datetimeNextReminder.setDate(datetimeNextReminder.getDate() + dayDiff);
        }
        else if (reminder.getRecurrence().equals("months")) {
            if (reminder.getDayOfMonth() < 1) {
                return null;
            }

            if (reminder.getDayOfMonth() < datetimeNextReminder.getDate() ||
                (reminder.getDayOfMonth() == datetimeNextReminder.getDate() && timeIsPassed)) {
                // Here the day is already behind in this month, or it is today with its time
                // passed. setMonth(12) rolls into January of the following year.
                int nextMonth = datetimeNextReminder.getMonth() + 1;
                // From the 1st, so that a 31st does not roll past a shorter next month
                datetimeNextReminder.setDate(1);
                datetimeNextReminder.setMonth(nextMonth);
            }
            // In a month shorter than dayOfMonth the date rolls over; e.g. 31 in a 30-day month
            // lands on the 1st of the month after.
            datetimeNextReminder.setDate(reminder.getDayOfMonth());
        }

        // Schedule should be valid for this dateNextReminder now
        // Re-calculate the exact time, taking into account habits exception of this date
        Habit habitDatetime = getHabitFromAccountByDate(account, datetimeNextReminder);
        // The target day's habit can differ from today's. When it yields null, the first pass's
        // hours and times list stay.
        rtResult = calculateReminderTime(reminder, habitDatetime); // Calculate again
        if (rtResult != null) {
            dates = rtResult.times;
            datetimeNextReminder.setHours(rtResult.datetime.getHours());
            datetimeNextReminder.setMinutes(rtResult.datetime.getMinutes());
        }

        // dateIsPassed compares year, then month, then day, and holds when the target lies on a
        // later day than now. The first pass chose the time after now's clock, which fits only
        // today, so a later day takes its earliest time, as dates is sorted. Example: at 10:00
        // with times 8:00 and 20:00 and the reminder moved to tomorrow, 20:00 becomes 8:00.
        if (dateIsPassed(datetimeNextReminder, current)) {
            // if the next reminder is on the previous day because habit of this day was changed to earlier this day
            // so use the first reminder of the following
            datetimeNextReminder.setHours(dates.get(0).getHours());
            datetimeNextReminder.setMinutes(dates.get(0).getMinutes());
        }

        return datetimeNextReminder;
    }

    /**
     * Collects today's times of day for each intake slot with a positive quantity, sorts them and
     * picks the first one the clock has not reached, wrapping to the earliest when all have
     * passed. Meal slots shift by the reminder's position; wakeup and bed do not. Returns null for
     * a null habit or when no slot applies.
     */
    private ReminderTimeResult calculateReminderTime(Reminder reminder, Habit habit) {
        if (habit == null) {
            return null;
        }

        List<Date> dates = new ArrayList<>();
        Date current = new Date();
        current.setSeconds(0);

        if (reminder.getWakeupQuantity() > 0) {
            Date wakeup = timeStringToDate(habit.getWakeup());
            dates.add(wakeup);
        }

        if (reminder.getBedQuantity() > 0) {
            Date bed = timeStringToDate(habit.getBed());
            dates.add(bed);
        }

        if (reminder.getBreakfastQuantity() > 0) {
            Date breakfast = timeStringToDate(habit.getBreakfast());
            breakfast = alterFromPosition(breakfast, reminder.getPosition());
            dates.add(breakfast);
        }

        if (reminder.getLunchQuantity() > 0) {
            Date lunch = timeStringToDate(habit.getLunch());
            lunch = alterFromPosition(lunch, reminder.getPosition());
            dates.add(lunch);
        }

        if (reminder.getDinnerQuantity() > 0) {
            Date dinner = timeStringToDate(habit.getDinner());
            dinner = alterFromPosition(dinner, reminder.getPosition());
            dates.add(dinner);
        }

        JSONArray customTimes;
        try {
            // customTimes is a JSON array of objects with 'quantity' and 'time' in 'H:m' form. A
            // JSON error stops the reading but keeps the times added before it, and a string that
            // is not an array adds none.
            customTimes = new JSONArray(reminder.getCustomTimes());

            for (int i =0; i<customTimes.length(); i++) {
                JSONObject cTimes = (JSONObject) customTimes.get(i);
                int customQty = cTimes.getInt("quantity");
                String customTime = cTimes.getString("time");
                if (customQty >= 1) {
                    dates.add(timeStringToDate(customTime));
                }
            }
        }
        catch (JSONException e) {}

        if (dates.size() < 1) {
            return null;
        }

        // Sort dates list
        Collections.sort(dates, new Comparator< Date >() {
            @Override
            public int compare(Date date1, Date date2) {
                return date1.compareTo(date2);
            }
        });

        int cpt = 0, numberOfDates = dates.size();
        current.setSeconds(0); // Needed to compare date time with dateIsEqual()
        // Example: at 13:00 with 8:00, 12:30 and 20:00, index 2 (20:00) is chosen. At 21:00 all
        // have passed and cpt wraps to 0, 8:00, for the next day.
        while (cpt < numberOfDates) {
            if (!timeIsPassed(current, dates.get(cpt))) {
                break;
            }
            else if (++cpt == numberOfDates) {
                cpt = 0;
                break;
            }
        }

        Date dateNextReminder = dates.get(cpt); // Only care about time
        // current is reused, not copied, so datetime is today at the chosen hour and minute, and
        // calculateNextReminderDateTime changes it in place.
        Date datetimeNextReminder = current;
        datetimeNextReminder.setSeconds(0); // Needed to compare date time with dateIsEqual()
        if (dateNextReminder != null) {
            datetimeNextReminder.setHours(dateNextReminder.getHours());
            datetimeNextReminder.setMinutes(dateNextReminder.getMinutes());
        }

        // times keeps the sorted list, which calculateNextReminderDateTime reads for the earliest
        // time; time is the chosen entry.
        ReminderTimeResult result = new ReminderTimeResult();
        result.times = dates;
        result.time = dateNextReminder;
        result.datetime = datetimeNextReminder;
        return result;
    }

    /**
     * 'before' moves the time 30 minutes earlier and 'after' 30 minutes later; any other position
     * leaves it as is. Example: breakfast 8:30 with 'before' gives 8:00.
     */
    private Date alterFromPosition(Date date, String position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if (position.equals("before")) {
            calendar.add(Calendar.MINUTE, -30);
        }
        else if (position.equals("after")) {
            calendar.add(Calendar.MINUTE, 30);
        }

        return calendar.getTime();
    }

    /**
     * Compares hour and minute only, ignoring the date, and is true when date1's time of day
     * equals or follows date2's. Example: 9:30 against 9:30 is true, 9:29 against 9:30 false.
     */
    private boolean timeIsPassed(Date date1, Date date2) {
        return (date1.getHours() > date2.getHours() ||
                ((date1.getHours() == date2.getHours() && date1.getMinutes() >= date2.getMinutes())));
    }

    /**
     * Only reminders with a customer id and no user id get take/not-taken handling through
     * NotificationReceiver. Other notifications have no tap action and can be swiped away.
     */
    private void displayNotification(Context context, String contentTitle, String contentText, List<Reminder> reminders) {
        ArrayList<Integer> customerReminderIds = new ArrayList<>();
        for (int i = 0; i < reminders.size(); i++) {
            Reminder reminder = reminders.get(i);
            // Only these ids go to NotificationReceiver. A reminder with a user id still counts in
            // the title but gets no action.
            if (reminder.getCustomerId() > 0 && reminder.getUserId() == 0) {
                customerReminderIds.add((int) reminder.getId());
            }
        }

        // Create intent
        Intent intent = new Intent(context, NotificationReceiver.class)
                .putExtra("reminderIds", customerReminderIds);

        // Create notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext(), "syviRioChannel")
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOngoing(customerReminderIds.size() > 0) // Cannot be swipe to dismiss while it waits for an answer
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Sound, vibration and lights. Before Android O, priority sets how the notification
            // pops; from O the channel does.
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // If customer reminder, allow user to take or not the medication
        if (customerReminderIds.size() > 0) {
            // Several reminders share one tap action, with request code 0, that carries all their
            // ids.
            if (customerReminderIds.size() > 1) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, 0, intent.setAction("content"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                builder.setContentIntent(pendingIntent);
            }
            else {
                // The actions differ, so the two intents stay distinct PendingIntents. The
                // reminder's id as request code keeps another reminder's notification its own.
                PendingIntent pendingIntentYes = PendingIntent.getBroadcast(
                        context, customerReminderIds.get(0), intent.setAction("yes"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                PendingIntent pendingIntentNo = PendingIntent.getBroadcast(
                        context, customerReminderIds.get(0), intent.setAction("no"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                builder.addAction(
                        R.drawable.yes,
                        "J'ai pris",
                        pendingIntentYes);
                builder.addAction(
                        R.drawable.no,
                        "Je n'ai pas pris",
                        pendingIntentNo);
            }
        }

        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Generate a new ID to be sure the notification will be displayed
        UUID uuid = UUID.randomUUID();
        // A fresh id per call means a new notification does not replace the earlier reminder
        // notifications still shown.
        int notificationId = uuid.toString().hashCode();

        // Create channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "syviRioChannel";
            NotificationChannel channel = new NotificationChannel(channelId, "SyviRio Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setBypassDnd(false);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        manager.notify(notificationId, builder.build());
    }

    /**
     * Reads creation timestamps shaped yyyy-MM-ddTHH:mm:ss followed by '+'. parse(String) stops
     * there, so any offset after the '+' is not read and the time is taken in the device's default
     * time zone. Text that does not match gives null, which calculateNextReminderDateTime turns
     * into no next time.
     */
    private Date dateFromString(String dateString) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+'");
        try {
            return df.parse(dateString);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * True when date1 falls on a later day than date2; the time of day plays no part.
     */
    private boolean dateIsPassed(Date date1, Date date2) {
        return date1.getYear() > date2.getYear() ||
                (date1.getYear() == date2.getYear() && date1.getMonth() > date2.getMonth()) ||
                (date1.getMonth() == date2.getMonth() && date1.getDate() > date2.getDate());
    }

    /**
     * Equal to the minute: year, month, day, hour and minute match, while seconds and milliseconds
     * are ignored.
     */
    private boolean dateIsEqual(Date date1, Date date2) {
        return (date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth() &&
                date1.getDate() == date2.getDate()) && (date1.getHours() == date2.getHours() &&
                date1.getMinutes() == date2.getMinutes());
    }

    /**
     * Builds a Date for today with the 'H:m' string's hour and minute. A part that is not an
     * integer becomes 0 and adds a message to errors; e.g. 'x:15' gives 00:15 and one message.
     * Date is lenient, so '25:0' rolls into the next day.
     */
    private Date timeStringToDate(String timeString) {
        String[] arr = timeString.split(":");
        Date date = new Date();

        try {
            date.setHours(Integer.parseInt(arr[0]));
        }
        catch (NumberFormatException e) {
            date.setHours(0);
            addError(String.format(msgParseIntError, arr[0], timeString));
        }

        try {
            date.setMinutes(Integer.parseInt(arr[1]));
        }
        catch (NumberFormatException e) {
            date.setMinutes(0);
            addError(String.format(msgParseIntError, arr[1], timeString));
        }

        date.setSeconds(0); // Needed for dateIsEqual()
        return date;
    }

    /* Errors collected while computing reminders, reported to check the reminders manually */
    private List<String> errors = new ArrayList<>();

    /**
     * Result of calculateReminderTime: times is the sorted list of candidate times of day, time
     * the chosen one, and datetime today's date at that time.
     */
    final class ReminderTimeResult {
        List<Date> times;
        Date time;
        Date datetime;
    }

    private void addError(String msgError) {
        errors.add(msgError);
    }

    private Boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Serializes the account, the reminder and the collected messages into one JSON string. It
     * wraps that as the message of an error-level log and posts it to /logs on a new thread with
     * the account's token. If building fails, content stays empty and an empty message is still
     * sent.
     */
    private void reportErrors(Account account, Reminder reminder) {
        JSONObject data;
        String content = "";
        try {
            data = new JSONObject();
            JSONObject accountData = new JSONObject();
            accountData.put("UserId", account.getUserId());
            accountData.put("CustomerId", account.getCustomerId());
            accountData.put("PharmacyId", account.getPharmacyId());
            accountData.put("Exceptions", account.getHabitExceptions());
            data.put("account", accountData);

            JSONObject reminderData = new JSONObject();
            reminderData.put("MedicationId", reminder.getMedicationId());
            reminderData.put("ReminderId", reminder.getId());
            reminderData.put("CustomTimes", reminder.getCustomTimes());
            data.put("reminder", reminderData);

            JSONArray messages = new JSONArray();
            for (int i=0; i<errors.size(); i++) {
                messages.put(errors.get(i));
            }

            data.put("messages", messages);

            content = data.toString();
        }
        catch (Exception e) {
            // Fail silently
        }

        // content is quoted as one JSON string, so the nested JSON reaches the server as text
        // inside the message field.
        final String log = "{\"log\": {\"level\":\"error\",\"message\":" + quote(content) + "}}";

        // The request runs off the calling thread. A null response ends it quietly; otherwise the
        // code and body are logged.
        Thread threadPost = new Thread(new Runnable() {
            public void run() {
                Response response = App.request("POST", "/logs", log, account.getToken());
                if (response == null) {
                    return;
                }

                App.log("/Logs: code=" + response.getCode() + " / content=" + response.getContent());
            }
        });
        threadPost.start();

        // Cleared right after start, since the thread uses only log, built beforehand; the next
        // reminder then starts with an empty list.
        errors.clear();
    }

    static public String quote(String string) {
        if (string == null || string.length() == 0) {
            return "\"\"";
        }

        char c = 0;
        int i;
        int len = string.length();
        StringBuilder sb = new StringBuilder(len + 4);
        String t;

        sb.append('"');
        for (i = 0; i < len; i += 1) {
            c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '/':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ') {
                        // Pads to at least four hex digits, then keeps the last four.
                        t = "000" + Integer.toHexString(c);
                        sb.append("\\u" + t.substring(t.length() - 4));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
