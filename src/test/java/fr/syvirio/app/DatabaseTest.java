/*
 * Builds a version-3 database by hand, with one account and one reminder, then opens it through
 * Database to check that the rows survive the upgrade and that the columns added since,
 * habitExceptions and cip, can be read and written.
 */
package fr.syvirio.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void schemaOfVersion3IsMigratedKeepingItsRows() {
        Application app = RuntimeEnvironment.getApplication();
        // App.db holds the file open; closing it first lets deleteDatabase remove it so the old
        // schema starts from nothing.
        App.db.close();
        app.deleteDatabase("reminder.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("reminder.db"), null);
        // The version-3 habit table has no habitExceptions column and the reminder table no cip or
        // productId, which is what the upgrade must add.
        old.execSQL("CREATE TABLE habit(id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, customerId INTEGER,"
                + " wakeup TEXT, breakfast TEXT, lunch TEXT, dinner TEXT, bed TEXT, type TEXT, token TEXT,"
                + " expire TEXT, refreshToken TEXT, pharmacyId INTEGER)");
        old.execSQL("CREATE TABLE reminder(id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, customerId INTEGER,"
                + " medicationId INTEGER, title TEXT, position TEXT, wakeUpQuantity REAL, breakfastQuantity REAL,"
                + " lunchQuantity REAL, dinnerQuantity REAL, bedQuantity REAL, customTimes TEXT, duration INTEGER,"
                + " durationType TEXT, recurrence TEXT, daysStep INTEGER, daysOfWeek TEXT, dayOfMonth INTEGER,"
                + " enabled INTEGER, created TEXT, synced INTEGER, taken INTEGER)");
        old.execSQL("INSERT INTO habit(userId, customerId, dinner, token) VALUES (?, ?, ?, ?)", new Object[]{5, 0, "19:0", "t5"});
        old.execSQL("INSERT INTO reminder(userId, customerId, title) VALUES (?, ?, ?)", new Object[]{5, 0, "Aspirine"});
        // The stored version 3 is what Database upgrades from when it opens the file.
        old.setVersion(3);
        old.close();

        Database database = new Database(app);
        Account account = database.getAccountByIds(5, 0);
        assertEquals("t5", account.getToken());
        // Writing and rereading habitExceptions proves the new column exists on the migrated
        // table.
        account.setHabitExceptions("{}");
        database.updateAccountFromContentValues(database.accountEntityToValues(account));
        assertEquals("{}", database.getAccountByIds(5, 0).getHabitExceptions());
        List<Reminder> reminders = database.getAllRemindersForAccount(5, 0);
        assertEquals("Aspirine", reminders.get(0).getTitle());
        // The row predates cip, so 0 is expected.
        assertEquals(0, reminders.get(0).getCip());
    }
}
