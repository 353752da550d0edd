/*
 * Checks SyncTask against the stub ApiServer: each test stores accounts in App.db, gives the stub
 * the token, refresh token, habits and medications to serve at an account's path, runs one sync on
 * the test thread and reads back what Database holds. The last test instead starts syncs through
 * SyncJob and SyncReceiver, whose AsyncTasks wait in syncs until run by hand.
 */
package fr.syvirio.app;

import static fr.syvirio.app.Fixtures.account;
import static fr.syvirio.app.Fixtures.reminder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> syncs = new ArrayList<>();
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        api = new ApiServer();
        // Every App.request in these tests goes to the stub.
        App.env = api.url();
        // AsyncTasks started by the code under test are held in syncs instead of running.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
    }

    @After
    public void stopApi() {
        // Stopping the stub after each test frees it; a test may stop it earlier to make requests
        // fail.
        api.stop();
    }

    /** Runs a sync at once: an interruption ends SyncTask's 15 s wait. */
    private static void sync() {
        Thread.currentThread().interrupt();
        SyncTask task = new SyncTask("SyncTaskTest");
        // Both steps run in order on this thread, so the sync has ended when sync() returns.
        task.onPostExecute(task.doInBackground());
    }

    private static JSONObject habits(String dinner) throws Exception {
        // Habits under the API's names; JSONObject.NULL serialises as JSON null.
        return new JSONObject().put("wakeUpTime", "7:0").put("breakfastTime", "7:30").put("lunchTime", "12:0")
                .put("dinnerTime", dinner).put("bedTime", "22:0").put("habitExceptions", JSONObject.NULL);
    }

    private static JSONObject medication(int id, String title) throws Exception {
        // id is the API's medication id, which a later sync sends again for the same medication.
        return reminder(0, 0, title).put("id", id).put("created", "2026-01-01T08:00:00+0100").put("dayOfMonth", JSONObject.NULL);
    }

    @Test
    public void syncStoresEachAccountsHabitsAndMedications() throws Exception {
        App.db.addAccount(account(5, 0, "t5"));
        App.db.addAccount(account(6, 0, "t6"));
        // Account 0,7 carries pharmacyId 3, so its data is served at /pharmacies/3/customers/7,
        // while a user's is at /users/5.
        App.db.addAccount(account(0, 7, "t7").put("pharmacyId", 3));
        api.addAccount("/users/5", "t5", "r5", habits("20:0"),
                new JSONArray().put(medication(41, "Aspirine")).put(medication(42, "Zinc")));
        api.addAccount("/pharmacies/3/customers/7", "t7", "r7", habits("21:0"), new JSONArray().put(medication(43, "Fer")));

        sync();
        assertEquals("20:0", App.db.getAccountByIds(5, 0).getDinner());
        assertEquals("21:0", App.db.getAccountByIds(0, 7).getDinner());
        // The stub serves nothing for account 6, which keeps its stored token and dinner.
        assertEquals("t6", App.db.getAccountByIds(6, 0).getToken());
        assertEquals("19:0", App.db.getAccountByIds(6, 0).getDinner());
        List<Reminder> reminders = App.db.getAllRemindersForAccount(5, 0);
        assertEquals(2, reminders.size());
        assertEquals("Fer", App.db.getAllRemindersForAccount(0, 7).get(0).getTitle());

        // A second sync sends only medication 41, renamed: its row keeps its id and takes the new
        // title, Zinc's row goes, and account 0,7 still has its one reminder.
        api.addAccount("/users/5", "t5", "r5", habits("20:0"), new JSONArray().put(medication(41, "Aspirine 500")));
        sync();
        List<Reminder> synced = App.db.getAllRemindersForAccount(5, 0);
        assertEquals(1, synced.size());
        assertEquals(reminders.get(0).getId(), synced.get(0).getId());
        assertEquals("Aspirine 500", synced.get(0).getTitle());
        assertEquals(1, App.db.getAllRemindersForAccount(0, 7).size());
    }

    @Test
    public void refusedTokenIsRefreshedAndTheSyncRetried() throws Exception {
        // The stored token is not the one the stub accepts, but the refresh token r5 is.
        App.db.addAccount(account(5, 0, "old").put("refreshToken", "r5"));
        api.addAccount("/users/5", "current", "r5", habits("20:0"), new JSONArray().put(medication(41, "Aspirine")));

        sync();
        Account account = App.db.getAccountByIds(5, 0);
        // Both tokens changed and the data was stored, so the refused request was followed by a
        // refresh and a second try.
        assertNotEquals("old", account.getToken());
        assertNotEquals("r5", account.getRefreshToken());
        assertEquals("20:0", account.getDinner());
        assertEquals(1, App.db.getAllRemindersForAccount(5, 0).size());
    }

    @Test
    public void unknownRefreshTokenOrNoServerStoresNothing() throws Exception {
        App.db.addAccount(account(5, 0, "old").put("refreshToken", "unknown"));
        api.addAccount("/users/5", "current", "r5", habits("20:0"), new JSONArray().put(medication(41, "Aspirine")));

        // An unknown refresh token leaves the token and habits as they were.
        sync();
        assertEquals("old", App.db.getAccountByIds(5, 0).getToken());
        assertEquals("19:0", App.db.getAccountByIds(5, 0).getDinner());

        api.addAccount("/users/5", "old", "unknown", habits("20:0"), new JSONArray().put(medication(41, "Aspirine")));
        // With the stub stopped, App.request returns null and the sync stores nothing.
        api.stop();
        sync();
        assertEquals("19:0", App.db.getAccountByIds(5, 0).getDinner());
        assertTrue(App.db.getAllRemindersForAccount(5, 0).isEmpty());
    }

    @Test
    public void periodicSyncStartsASyncTask() {
        SyncJob job = Robolectric.setupService(SyncJob.class);
        job.onStartJob(null);
        List<Intent> ended = new ArrayList<>();
        // The ordered broadcast's final receiver runs only once SyncReceiver's part of the
        // broadcast is over, so ended shows when it ends.
        app.sendOrderedBroadcast(new Intent(app, SyncReceiver.class), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended.add(intent);
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // One sync from the job and one from the broadcast.
        assertEquals(2, syncs.size());

        // The job and the broadcast last until their syncs end
        assertFalse(shadowOf(job).getIsJobFinished());
        assertTrue(ended.isEmpty());
        for (Runnable sync : syncs) {
            // Each held sync runs with the interrupt set, ending its wait at once.
            Thread.currentThread().interrupt();
            sync.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        // The job finished without asking to be rescheduled.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(1, ended.size());

        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        new SyncReceiver().setNextSyncAlarm(app);
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // The fallback alarm repeats every fifteen minutes and targets SyncReceiver.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        assertEquals(SyncReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
