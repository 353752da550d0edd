/*
 * Stores medication reminders and logged-in accounts in a local SQLite file; the account table's
 * SQL name is "habit", and each account row holds tokens and its wake-up, meal and bed times.
 * Incoming JSON objects pass through getReminderValues or accountJsonToValues, which build
 * ContentValues or return null when a required key is missing or unreadable, and the insert and
 * update methods then write those values. Reads go through queryReminders and fetchRemindersList,
 * or fetchAccountsList, which walk a cursor and map each row with cursorToReminder or
 * cursorToAccount. Every method shares the single handle kept in the database field; the
 * constructor opens it and creates any missing tables, and onUpgrade runs the numbered migration
 * steps from the stored version up to DATABASE_VERSION. syncRemindersWithMedications upserts a
 * server list of medications and then deletes that account's reminders for medications not in the
 * list.
 */
package fr.syvirio.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database extends SQLiteOpenHelper {

    /**
     * These names serve both as SQL column names and as the JSON keys read by getReminderValues
     * and accountJsonToValues, so renaming a constant changes the expected JSON field as well as
     * the schema.
     */
    public static final String TABLE_REMINDER = "reminder";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_CUSTOMER_ID= "customerId";
    public static final String COLUMN_MEDICATION_ID = "medicationId";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_WAKEUP = "wakeup";
    public static final String COLUMN_BREAKFAST = "breakfast";
    public static final String COLUMN_LUNCH = "lunch";
    public static final String COLUMN_DINNER = "dinner";
    public static final String COLUMN_BED = "bed";
    public static final String COLUMN_WAKEUP_QTE = "wakeUpQuantity";
    public static final String COLUMN_BREAKFAST_QTE = "breakfastQuantity";
    public static final String COLUMN_LUNCH_QTE = "lunchQuantity";
    public static final String COLUMN_DINNER_QTE = "dinnerQuantity";
    public static final String COLUMN_BED_QTE = "bedQuantity";
    public static final String COLUMN_CUSTOM_TIMES = "customTimes";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_DURATION_TYPE = "durationType";
    public static final String COLUMN_RECURRENCE = "recurrence";
    public static final String COLUMN_DAYS_STEP = "daysStep";
    public static final String COLUMN_DAYS_OF_WEEK = "daysOfWeek";
    public static final String COLUMN_DAY_OF_MONTH = "dayOfMonth";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_ENABLED = "enabled";
    public static final String COLUMN_SYNCED = "synced";
    public static final String COLUMN_TAKEN = "taken";
    public static final String COLUMN_CIP = "cip";
    public static final String COLUMN_PRODUCT_ID = "productId";

    /**
     * The account table is stored under the SQL name "habit"; any raw SQL or external inspection
     * must use that name.
     */
    public static final String TABLE_ACCOUNT = "habit";
    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_REFRESH_TOKEN = "refreshToken";
    public static final String COLUMN_EXPIRE= "expire";
    /**
     * This column exists only as something migrateFrom1To2 adds; CREATE_ACCOUNT_TABLE does not
     * list it, so the table rebuild in migrateFrom2To3 drops it again.
     */
    public static final String COLUMN_SYNC_FROM_SERVER= "syncFromServer";
    public static final String COLUMN_PHARMACY_ID = "pharmacyId";
    /**
     * Added to existing files by migrateFrom5To6, so older account tables lack it until that step
     * runs; cursorToAccount checks for it for that reason.
     */
    public static final String COLUMN_HABIT_EXCEPTIONS = "habitExceptions";

    private static final String DATABASE_NAME = "reminder.db";

    /**
     * SQLiteOpenHelper compares this with the file's stored version and passes the older value to
     * onUpgrade; raising it needs a matching case in migrate, where case n upgrades from n to n +
     * 1.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * IF NOT EXISTS lets createTables run on every construction without failing. renewAccountTable
     * also uses this statement after a drop, so it defines the account columns that survive a
     * rebuild.
     */
    private static final String CREATE_ACCOUNT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_USER_ID + " INTEGER,"
            + COLUMN_CUSTOMER_ID + " INTEGER,"
            + COLUMN_WAKEUP + " TEXT,"
            + COLUMN_BREAKFAST + " TEXT,"
            + COLUMN_LUNCH + " TEXT,"
            + COLUMN_DINNER + " TEXT,"
            + COLUMN_BED + " TEXT,"
            + COLUMN_TYPE + " TEXT,"
            + COLUMN_TOKEN + " TEXT,"
            + COLUMN_EXPIRE + " TEXT,"
            + COLUMN_REFRESH_TOKEN + " TEXT,"
            + COLUMN_PHARMACY_ID + " INTEGER,"
            + COLUMN_HABIT_EXCEPTIONS + " TEXT);";

    /**
     * No column has a default or a NOT NULL rule; the enabled, synced and taken flags are stored
     * as 0 or 1 integers, and the quantities as REAL.
     */
    private static final String CREATE_REMINDER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_REMINDER + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_USER_ID + " INTEGER,"
            + COLUMN_CUSTOMER_ID + " INTEGER,"
            + COLUMN_MEDICATION_ID + " INTEGER,"
            + COLUMN_TITLE + " TEXT,"
            + COLUMN_POSITION + " TEXT,"
            + COLUMN_WAKEUP_QTE + " REAL,"
            + COLUMN_BREAKFAST_QTE + " REAL,"
            + COLUMN_LUNCH_QTE + " REAL,"
            + COLUMN_DINNER_QTE + " REAL,"
            + COLUMN_BED_QTE + " REAL,"
            + COLUMN_CUSTOM_TIMES + " TEXT,"
            + COLUMN_DURATION + " INTEGER,"
            + COLUMN_DURATION_TYPE + " TEXT,"
            + COLUMN_RECURRENCE + " TEXT,"
            + COLUMN_DAYS_STEP + " INTEGER,"
            + COLUMN_DAYS_OF_WEEK + " TEXT,"
            + COLUMN_DAY_OF_MONTH + " INTEGER,"
            + COLUMN_ENABLED + " INTEGER,"
            + COLUMN_CREATED + " TEXT,"
            + COLUMN_SYNCED + " INTEGER,"
            + COLUMN_TAKEN + " INTEGER,"
            + COLUMN_CIP + " INTEGER,"
            + COLUMN_PRODUCT_ID + " INTEGER);";

    /**
     * The one connection every method uses; onUpgrade may set it before the constructor assigns
     * it.
     */
    private SQLiteDatabase database = null;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase can call onUpgrade before it returns; onUpgrade stores its own
        // handle in this field so the migration helpers, which use the field, work even though
        // this assignment has not happened yet.
        database = getWritableDatabase();
        // Runs after any migration; on a fresh file it creates both tables, because onCreate is
        // empty.
        createTables();
    }

    @Override
    public void close() {
        // Closes only the handle opened in the constructor; the helper's own close is not called.
        database.close();
    }

    /**    Reminder    **/

    public long createReminder(JSONObject values, boolean synced) {
        // The offset is quoted literal text, so every stamp ends in +0100 regardless of zone,
        // while the clock part comes from the formatter's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0100'");
        String currentDateAndTime = format.format(System.currentTimeMillis());
        ContentValues reminderValues = getReminderValues(values, synced, currentDateAndTime);
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return database.insert(TABLE_REMINDER, null, reminderValues);
    }

    public boolean editReminder(long id, JSONObject values) {
        // Passing synced false marks the edited row as not synced, and a null created leaves the
        // stored created value untouched because getReminderValues omits that key; the row's taken
        // flag is reset to 0.
        ContentValues reminderValues = getReminderValues(values, false, null);
        if (reminderValues == null) {
            return false;
        }
        // The long id is inlined, so no quoting is needed; true means at least one row changed,
        // false also covers invalid JSON.
        return database.update(TABLE_REMINDER, reminderValues, COLUMN_ID + "=" + id, null) > 0;
    }

    public boolean deleteReminder(long id) {
        return database.delete(TABLE_REMINDER, COLUMN_ID + "=" + id, null) > 0;
    }

    /**
     * Sets the taken flag on every listed reminder in one UPDATE and returns true if any row
     * changed.
     */
    public boolean setRemindersTaken(ArrayList<Integer> ids, boolean taken) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAKEN, taken ? 1 : 0);
        String[] selectionArgs = new String[ids.size()];
        for (int i = 0; i < selectionArgs.length; i++) {
            selectionArgs[i] = String.valueOf(ids.get(i));
        }
        // One placeholder per id, bound from selectionArgs; for ids [4, 9] the clause becomes "id
        // IN (?,?)" with arguments "4" and "9".
        String where = COLUMN_ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return database.update(TABLE_REMINDER, values, where, selectionArgs) > 0;
    }

    public List<Reminder> getAllRemindersForLoggedAccounts() {
        // The inner join keeps only reminders whose userId and customerId pair matches a stored
        // account, and a reminder appears once for each account row with that pair; "WHERE 1" is
        // always true.
        String query = "SELECT r.* FROM " + TABLE_REMINDER + " r INNER JOIN " + TABLE_ACCOUNT + " a ON ("
                + "r." + COLUMN_CUSTOMER_ID + " = a." + COLUMN_CUSTOMER_ID + " AND "
                + "r." + COLUMN_USER_ID + " = a." + COLUMN_USER_ID + ")"
                + " WHERE 1"
                + " ORDER BY " + COLUMN_TITLE + " ASC, "
                + COLUMN_ID + " ASC";
        String[] selectionArgs = {};
        return fetchRemindersList(query, selectionArgs);
    }

    /**
     * Returns the reminders of one account, sorted by title and then by local id.
     */
    public List<Reminder> getAllRemindersForAccount(int userId, int customerId) {
        String columns = "*";
        String where = COLUMN_USER_ID + " = ? AND " + COLUMN_CUSTOMER_ID + " = ?";
        String[] selectionArgs = {Integer.toString(userId), Integer.toString(customerId)};
        return queryReminders(columns, where, selectionArgs);
    }

    /**
     * Builds a literal comma list from the integers, so [3, 7] gives "id IN (3,7)"; unlike
     * getRemindersByIds, nothing is bound as an argument.
     */
    public List<Reminder> getRemindersFromIds(ArrayList<Integer> ids) {
        int listSize = ids.size();
        String idsList = "";
        for (int i = 0; i < listSize; i ++) {
            idsList += String.valueOf(ids.get(i));
            if ((i + 1) < listSize) {
                idsList += ",";
            }
        }

        String columns = "*";
        String where = COLUMN_ID + " IN (" + idsList + ")";
        String[] selectionArgs = {};

        return queryReminders(columns, where, selectionArgs);
    }

    /**
     * Binds each array entry as a string argument; the id column's INTEGER affinity makes an
     * argument such as "5" compare equal to the stored 5. For [5, 12] the clause is "id IN (?,?)".
     */
    public List<Reminder> getRemindersByIds(JSONArray ids) {
        String columns = "*";
        int max = ids.length();
        String[] selectionArgs = new String[max];
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < max; i ++) {
            selectionArgs[i] = String.valueOf(ids.opt(i));
            placeholders.append("?");
            if ((i + 1) < max) {
                placeholders.append(",");
            }
        }
        String where = COLUMN_ID + " IN (" + placeholders + ")";
        return queryReminders(columns, where, selectionArgs);
    }

    /**
     * Returns the account with this userId and customerId pair, or null when none matches; if
     * several rows match, the first returned by the unordered SELECT wins.
     */
    public Account getAccountByIds(int user_id, int customer_id) {
        String query = "SELECT * FROM " + TABLE_ACCOUNT + " WHERE " + COLUMN_USER_ID + " = ? AND "
                + COLUMN_CUSTOMER_ID + " = ?";
        String[] selectionArgs = {Integer.toString(user_id), Integer.toString(customer_id)};

        List<Account> list = fetchAccountsList(query, selectionArgs);
        if (list.size() >= 1) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns every account row in the order SQLite returns them.
     */
    public List<Account> getAccounts() {
        String query = "SELECT * FROM " + TABLE_ACCOUNT;
        String[] selectionArgs = {};
        return fetchAccountsList(query, selectionArgs);
    }

    /**
     * The id is the primary key, so the list holds at most one reminder.
     */
    public List<Reminder> getReminderForAccountById(long reminderId) {
        String columns = "*";
        String where = COLUMN_ID + " = ?";
        String[] selectionArgs = {Long.toString(reminderId)};
        return queryReminders(columns, where, selectionArgs);
    }

    /**
     * On an empty result moveToFirst leaves the cursor after the last row, so the loop never runs
     * and an empty list comes back.
     */
    public List<Account> fetchAccountsList(String query, String[] selectionArgs) {
        List<Account> accounts = new ArrayList<Account>();
        Cursor cursor = database.rawQuery(query, selectionArgs);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Account account = cursorToAccount(cursor);
            accounts.add(account);
            cursor.moveToNext();
        }
        // Close cursor
        cursor.close();
        return accounts;
    }

    /**
     * Each medication is written by insertOrReplace; an entry that throws, or that insertOrReplace
     * rejects by returning 0, is left out of ids, so the account's existing reminder for it falls
     * into the delete below. The method returns true whatever happened.
     */
    public boolean syncRemindersWithMedications(int mainUserId, int customerId, JSONArray medications) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        JSONObject medication;
        int medicationId;
        int len = medications.length();
        for (int i = 0; i < len; i++) {
            try {
                medication = medications.getJSONObject(i);
                medicationId = insertOrReplace(medication);
                if (medicationId > 0) {
                    ids.add(medicationId);
                }
            } catch (Exception e) {}
        }

        // For ids [12, 40] the clause ends "medicationId NOT IN (12, 40)"; the account's other
        // reminders are removed, leaving only those for medications in this batch.
        String whereClause = COLUMN_USER_ID + " = ? AND " + COLUMN_CUSTOMER_ID + " = ?"
                + " AND " + COLUMN_MEDICATION_ID + " NOT IN (" + TextUtils.join(", ", ids) + ")";
        String[] selectionArgs = {Integer.toString(mainUserId), Integer.toString(customerId)};
        database.delete(TABLE_REMINDER, whereClause, selectionArgs);

        return true;
    }

    /**
     * Writes one App.log line per reminder of the account, with its ids and title.
     */
    private void showReminders(int mainUserId, int customerId) {
        String columns = "*";
        String where = COLUMN_USER_ID + " = ? AND " + COLUMN_CUSTOMER_ID + " = ?";
        String[] selectionArgs = {Integer.toString(mainUserId), Integer.toString(customerId)};
        List<Reminder> list = queryReminders(columns, where, selectionArgs);

        Reminder r;
        for (int i = 0; i < list.size(); i++) {
            r = list.get(i);
            App.log("Reminder: id=" + r.getId() + ", medicationId=" + r.getMedicationId() + ", userId=" + r.getUserId() + ", customerId=" + r.getCustomerId() + ", title=" + r.getTitle());
        }
    }

    /**
     * Upserts one server medication. Its JSON "id" key becomes medicationId, and the subquery in
     * VALUES finds the local row for the same customer, user and medication. If a row is found,
     * INSERT OR REPLACE overwrites that row and keeps its local id; otherwise the subquery yields
     * NULL and AUTOINCREMENT assigns a new id. Returns the medication id, or 0 when nothing was
     * written.
     */
    private int insertOrReplace(JSONObject values) {
        String created = null;
        // Null means both user ids are zero or a required reminder key is missing; returning 0
        // tells syncRemindersWithMedications to skip this entry.
        ContentValues reminderValues = getReminderValues(values, true, null);
        if (reminderValues == null) {
            return 0;
        }

        int medicationId = 0;
        try {
            // "id" is read before "created", so a missing "created" leaves created null but keeps
            // the id; a missing "id" keeps medicationId at 0 and stops the method below.
            medicationId = values.getInt("id");
            created = values.getString("created");
        } catch (Exception e) {}

        if (medicationId == 0) {
            return 0;
        }

        String query = "INSERT OR REPLACE INTO " + TABLE_REMINDER + "(";

        query += COLUMN_ID + ", ";
        query += COLUMN_USER_ID + ", ";
        query += COLUMN_CUSTOMER_ID + ", ";
        query += COLUMN_MEDICATION_ID + ", ";
        query += COLUMN_TITLE + ", ";
        query += COLUMN_POSITION + ", ";
        query += COLUMN_WAKEUP_QTE + ", ";
        query += COLUMN_BREAKFAST_QTE + ", ";
        query += COLUMN_LUNCH_QTE + ", ";
        query += COLUMN_DINNER_QTE + ", ";
        query += COLUMN_BED_QTE + ", ";
        query += COLUMN_CUSTOM_TIMES + ", ";
        query += COLUMN_DURATION + ", ";
        query += COLUMN_DURATION_TYPE + ", ";
        query += COLUMN_RECURRENCE + ", ";
        query += COLUMN_DAYS_STEP + ", ";
        query += COLUMN_DAYS_OF_WEEK + ", ";
        query += COLUMN_DAY_OF_MONTH + ", ";
        query += COLUMN_ENABLED + ", ";
        query += COLUMN_CREATED + ", ";
        query += COLUMN_SYNCED + ", ";
        query += COLUMN_TAKEN + ", ";
        query += COLUMN_CIP + ", ";
        query += COLUMN_PRODUCT_ID;

        query += ") values (";

        query += "(SELECT " + COLUMN_ID + " FROM " + TABLE_REMINDER
                + " WHERE " + COLUMN_CUSTOMER_ID + " = " + reminderValues.get(COLUMN_CUSTOMER_ID)
                + " AND " + COLUMN_USER_ID + " = " + reminderValues.get(COLUMN_USER_ID)
                + " AND " + COLUMN_MEDICATION_ID + " = " + medicationId + "),";

        query += " " + reminderValues.get(COLUMN_USER_ID) + ",";
        query += " " + reminderValues.get(COLUMN_CUSTOMER_ID) + ",";
        query += " " + medicationId + ",";
        // sqlEscapeString wraps text in single quotes and doubles any inner quote, so it's becomes
        // 'it''s'; numeric values are inlined through their toString, for example 0.5.
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_TITLE))) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_POSITION))) + ",";
        query += " " + reminderValues.get(COLUMN_WAKEUP_QTE) + ",";
        query += " " + reminderValues.get(COLUMN_BREAKFAST_QTE) + ",";
        query += " " + reminderValues.get(COLUMN_LUNCH_QTE) + ",";
        query += " " + reminderValues.get(COLUMN_DINNER_QTE) + ",";
        query += " " + reminderValues.get(COLUMN_BED_QTE) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_CUSTOM_TIMES))) + ",";
        query += " " + reminderValues.get(COLUMN_DURATION) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_DURATION_TYPE))) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_RECURRENCE))) + ",";
        query += " " + reminderValues.get(COLUMN_DAYS_STEP) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_DAYS_OF_WEEK))) + ",";
        query += " " + reminderValues.get(COLUMN_DAY_OF_MONTH) + ",";
        // Enabled is always written as 1 here, whatever the JSON's enabled value; the row is
        // marked synced (1) and not taken (0).
        query += " 1,";
        query += " " + (created != null ? DatabaseUtils.sqlEscapeString(created) : "null") + ",";
        query += " 1,";
        query += " 0,";
        query += " " + reminderValues.get(COLUMN_CIP) + ",";
        query += " " + reminderValues.get(COLUMN_PRODUCT_ID) + ")";

        // execSQL reports no row count or id, which is why the medication id rather than the local
        // row id is returned.
        database.execSQL(query);

        return medicationId;
    }


    /**    Auth    **/

    public long addAccount(JSONObject values) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        ContentValues accountValues = accountJsonToValues(values);
        return database.insert(TABLE_ACCOUNT, null, accountValues);
    }

    /**
     * Writes an in-memory Account; COLUMN_ID is not among the values, so the row receives a fresh
     * AUTOINCREMENT id. renewAccountTable relies on this to copy rows back.
     */
    public long addAccount(Account account) {
        ContentValues accountValues = accountEntityToValues(account);
        return database.insert(TABLE_ACCOUNT, null, accountValues);
    }

    public boolean updateAccount(JSONObject values) {
        ContentValues accountValues = accountJsonToValues(values);
        // Null when the JSON lacks a required key
        if (accountValues == null) {
            return false;
        }
        return updateAccountFromContentValues(accountValues);
    }

    /**
     * Both ids are inlined with toString; if either key is absent, the clause compares with null,
     * matches no row and the method returns false.
     */
    public boolean updateAccountFromContentValues(ContentValues accountValues) {
        // Matches the one account with both the userId and the customerId, as getAccountByIds and
        // deleteAccount do.
        return database.update(TABLE_ACCOUNT, accountValues, COLUMN_USER_ID + "=" + accountValues.get(COLUMN_USER_ID)+ " AND " + COLUMN_CUSTOMER_ID + "=" +  accountValues.get(COLUMN_CUSTOMER_ID), null) > 0;
    }

    /**
     * Returns true when a row with this userId and customerId pair was removed.
     */
    public boolean deleteAccount(int user_id, int customer_id) {
        return database.delete(TABLE_ACCOUNT, COLUMN_USER_ID + "=" + user_id + " AND " + COLUMN_CUSTOMER_ID + "=" + customer_id, null) > 0;
    }

    /**
     * Loads and maps every account row only to count them, so the result equals
     * getAccounts().size().
     */
    public int countAccounts() {
        String query = "SELECT * FROM " + TABLE_ACCOUNT;
        String[] selectionArgs = {};
        return fetchAccountsList(query, selectionArgs).size();
    }

    /**
     * Targets one row by its own id, unlike updateAccountFromContentValues, which matches on
     * userId and customerId.
     */
    public boolean updateAccountTokens(long accountId, String token, String refreshToken) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TOKEN, token);
        values.put(COLUMN_REFRESH_TOKEN, refreshToken);

        return database.update(TABLE_ACCOUNT, values, COLUMN_ID + "=" + accountId, null) > 0;
    }

    /**
     * Copies every stored account field except the local id.
     */
    public ContentValues accountEntityToValues(Account account) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, account.getUserId());
        values.put(COLUMN_CUSTOMER_ID, account.getCustomerId());
        values.put(COLUMN_TYPE, account.getType());
        values.put(COLUMN_TOKEN, account.getToken());
        values.put(COLUMN_EXPIRE,  account.getExpire());
        values.put(COLUMN_REFRESH_TOKEN,  account.getRefreshToken());
        values.put(COLUMN_PHARMACY_ID,  account.getPharmacyId());
        values.put(COLUMN_WAKEUP,  account.getWakeup());
        values.put(COLUMN_BREAKFAST,  account.getBreakfast());
        values.put(COLUMN_LUNCH,  account.getLunch());
        values.put(COLUMN_DINNER,  account.getDinner());
        values.put(COLUMN_BED,  account.getBed());
        values.put(COLUMN_HABIT_EXCEPTIONS,  account.getHabitExceptions());

        return values;
    }

    /**    DB debug    **/

    private void showTable(String tableName) {
        Cursor c = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (c.moveToFirst()) {
            do {
                String col = "'" + c.getString(1) +"' " + c.getString(2) + " " + (c.getInt(3) == 0 ? "NULLABLE" : "NOTNULL");
                App.log(col);
            } while (c.moveToNext());
        }
        c.close();
    }

    private int getVersion() {
        Cursor c = database.rawQuery("PRAGMA user_version", null);
        if (c.moveToFirst()) {
            int version = c.getInt(0);
            c.close();
            return version;
        }
        c.close();
        return 1;
    }

    /**    Utils    **/

    private void setVersion(int version) {
        // Overwrites the stored user_version, which changes what version SQLiteOpenHelper sees on
        // the next open.
        database.execSQL("PRAGMA user_version = " + version);
    }

    /**
     * Inserts a reminder only when no row in the whole table already has this medication id,
     * whatever its account. The local id is left out, so AUTOINCREMENT picks it. Returns true
     * whenever the statement ran, whether or not a row was added, and false for invalid JSON or a
     * missing "id".
     */
    private boolean insertIfNotExists(JSONObject values, boolean synced) {
        String created = null;
        ContentValues reminderValues = getReminderValues(values, synced, null);
        if (reminderValues == null) {
            return false;
        }

        int medicationId = 0;
        try {
            medicationId = values.getInt("id");
            created = values.getString("created");
        } catch (Exception e) {}

        if (medicationId == 0) {
            return false;
        }

        String query = "INSERT INTO " + TABLE_REMINDER + "(";

        query += COLUMN_USER_ID + ", ";
        query += COLUMN_CUSTOMER_ID + ", ";
        query += COLUMN_MEDICATION_ID + ", ";
        query += COLUMN_TITLE + ", ";
        query += COLUMN_POSITION + ", ";
        query += COLUMN_WAKEUP_QTE + ", ";
        query += COLUMN_BREAKFAST_QTE + ", ";
        query += COLUMN_LUNCH_QTE + ", ";
        query += COLUMN_DINNER_QTE + ", ";
        query += COLUMN_BED_QTE + ", ";
        query += COLUMN_CUSTOM_TIMES + ", ";
        query += COLUMN_DURATION + ", ";
        query += COLUMN_DURATION_TYPE + ", ";
        query += COLUMN_RECURRENCE + ", ";
        query += COLUMN_DAYS_STEP + ", ";
        query += COLUMN_DAYS_OF_WEEK + ", ";
        query += COLUMN_DAY_OF_MONTH + ", ";
        query += COLUMN_ENABLED + ", ";
        query += COLUMN_CREATED + ", ";
        query += COLUMN_SYNCED + ", ";
        query += COLUMN_TAKEN + ", ";
        query += COLUMN_CIP + ", ";
        query += COLUMN_PRODUCT_ID;

        query += ") ";

        query += "SELECT";

        query += " " + reminderValues.get(COLUMN_USER_ID) + ",";
        query += " " + reminderValues.get(COLUMN_CUSTOMER_ID) + ",";
        query += " " + medicationId + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_TITLE))) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_POSITION))) + ",";
        query += " " + reminderValues.get(COLUMN_WAKEUP_QTE) + ",";
        query += " " + reminderValues.get(COLUMN_BREAKFAST_QTE) + ",";
        query += " " + reminderValues.get(COLUMN_LUNCH_QTE) + ",";
        query += " " + reminderValues.get(COLUMN_DINNER_QTE) + ",";
        query += " " + reminderValues.get(COLUMN_BED_QTE) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_CUSTOM_TIMES))) + ",";
        query += " " + reminderValues.get(COLUMN_DURATION) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_DURATION_TYPE))) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_RECURRENCE))) + ",";
        query += " " + reminderValues.get(COLUMN_DAYS_STEP) + ",";
        query += " " + DatabaseUtils.sqlEscapeString(String.valueOf(reminderValues.get(COLUMN_DAYS_OF_WEEK))) + ",";
        query += " " + reminderValues.get(COLUMN_DAY_OF_MONTH) + ",";
        query += " 1,";
        query += " " + (created != null ? DatabaseUtils.sqlEscapeString(created) : "null") + ",";
        query += " " + (synced ? "1" : "0") + ",";
        query += " 0,";
        query += " " + reminderValues.get(COLUMN_CIP) + ",";
        query += " " + reminderValues.get(COLUMN_PRODUCT_ID);

        // The NOT EXISTS guard makes the SELECT produce zero rows, and so insert nothing, when the
        // medication id is already present.
        query += " WHERE NOT EXISTS(SELECT 1 FROM " + TABLE_REMINDER
                + " WHERE " + COLUMN_MEDICATION_ID + " = " + medicationId + ")";

        database.execSQL(query);

        return true;
    }

    /**
     * Runs a raw query and maps each row with cursorToReminder; an empty result gives an empty
     * list, as in fetchAccountsList.
     */
    private List<Reminder> fetchRemindersList(String query, String[] selectionArgs) {
        List<Reminder> reminders = new ArrayList<Reminder>();
        Cursor cursor = database.rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        Reminder reminder;
        while (!cursor.isAfterLast()) {
            reminder = cursorToReminder(cursor);
            reminders.add(reminder);
            cursor.moveToNext();
        }
        // Close cursor
        cursor.close();

        return reminders;
    }

    /**
     * Every key except pharmacyId is required; any missing or unreadable key makes the method
     * return null. pharmacyId becomes 0 when absent or JSON null, because getString renders JSON
     * null as the text "null"; for {"pharmacyId": null} the check fails and 0 is stored.
     */
    private ContentValues accountJsonToValues(JSONObject values) {
        ContentValues accountValues = new ContentValues();

        int userId = 0;
        int customerId = 0;
        String type;
        String token;
        String expire;
        String refreshToken;
        int pharmacyId;
        String wakeup;
        String breakfast;
        String lunch;
        String dinner;
        String bed;
        String habitExceptions;

        try {
            userId = values.getInt(COLUMN_USER_ID);
            customerId = values.getInt(COLUMN_CUSTOMER_ID);
            type = values.getString(COLUMN_TYPE);
            token = values.getString(COLUMN_TOKEN);
            expire = values.getString(COLUMN_EXPIRE);
            refreshToken = values.getString(COLUMN_REFRESH_TOKEN);
            wakeup = values.getString(COLUMN_WAKEUP);
            breakfast = values.getString(COLUMN_BREAKFAST);
            lunch = values.getString(COLUMN_LUNCH);
            dinner = values.getString(COLUMN_DINNER);
            bed = values.getString(COLUMN_BED);
            habitExceptions = values.getString(COLUMN_HABIT_EXCEPTIONS);
            if (values.has(COLUMN_PHARMACY_ID) && !values.getString(COLUMN_PHARMACY_ID).equals("null")) {
                pharmacyId = values.getInt(COLUMN_PHARMACY_ID);
            } else {
                pharmacyId = 0;
            }
        } catch (Exception e) {
            return null;
        }

        accountValues.put(COLUMN_USER_ID, userId);
        accountValues.put(COLUMN_CUSTOMER_ID, customerId);
        accountValues.put(COLUMN_TYPE, type);
        accountValues.put(COLUMN_TOKEN, token);
        accountValues.put(COLUMN_EXPIRE,  expire);
        accountValues.put(COLUMN_REFRESH_TOKEN,  refreshToken);
        accountValues.put(COLUMN_PHARMACY_ID,  pharmacyId);
        accountValues.put(COLUMN_WAKEUP,  wakeup);
        accountValues.put(COLUMN_BREAKFAST,  breakfast);
        accountValues.put(COLUMN_LUNCH,  lunch);
        accountValues.put(COLUMN_DINNER,  dinner);
        accountValues.put(COLUMN_BED,  bed);
        accountValues.put(COLUMN_HABIT_EXCEPTIONS,  habitExceptions);

        return accountValues;
    }

    /**
     * Left empty; the constructor's createTables builds both tables after SQLiteOpenHelper has run
     * onCreate or onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Creates the account table first, then the reminder table; both statements are no-ops when
     * the table exists.
     */
    private void createTables() {
        database.execSQL(CREATE_ACCOUNT_TABLE);
        database.execSQL(CREATE_REMINDER_TABLE);
    }

    /**
     * Both columns and where are pasted into the SQL as given, so callers write ? placeholders for
     * their values and pass them in selectionArgs; results are sorted by title, then local id.
     */
    private List<Reminder> queryReminders(String columns, String where, String[] selectionArgs) {
        String query = "SELECT " + columns + " FROM " + TABLE_REMINDER
                + " WHERE " + where
                + " ORDER BY " + COLUMN_TITLE + " ASC, "
                + COLUMN_ID + " ASC";
        return fetchRemindersList(query, selectionArgs);
    }

    /**
     * getColumnIndex looks up each column by name, so the order of SELECT * columns does not
     * matter.
     */
    private Account cursorToAccount(Cursor cursor) {
        Account account = new Account();
        account.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        account.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
        account.setCustomerId(cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOMER_ID)));
        account.setType(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)));
        account.setToken(cursor.getString(cursor.getColumnIndex(COLUMN_TOKEN)));
        account.setExpire(cursor.getString(cursor.getColumnIndex(COLUMN_EXPIRE)));
        account.setRefreshToken(cursor.getString(cursor.getColumnIndex(COLUMN_REFRESH_TOKEN)));
        account.setWakeup(cursor.getString(cursor.getColumnIndex(COLUMN_WAKEUP)));
        account.setBreakfast(cursor.getString(cursor.getColumnIndex(COLUMN_BREAKFAST)));
        account.setLunch(cursor.getString(cursor.getColumnIndex(COLUMN_LUNCH)));
        account.setDinner(cursor.getString(cursor.getColumnIndex(COLUMN_DINNER)));
        account.setBed(cursor.getString(cursor.getColumnIndex(COLUMN_BED)));
        account.setPharmacyId(cursor.getInt(cursor.getColumnIndex(COLUMN_PHARMACY_ID)));

        // This column can be absent: renewAccountTable reads accounts through this method during
        // migrateFrom2To3 and migrateFrom4To5, before migrateFrom5To6 has added it; getColumnIndex
        // then returns -1 and the field is left unset.
        int columnIndex = cursor.getColumnIndex(COLUMN_HABIT_EXCEPTIONS);
        if (columnIndex >= 0) {
            account.setHabitExceptions(cursor.getString(columnIndex));
        }

        return account;
    }

    /**
     * Maps every reminder column except synced and taken, which are stored but not copied onto the
     * Reminder.
     */
    private Reminder cursorToReminder(Cursor cursor) {
        Reminder reminder = new Reminder();
        reminder.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        reminder.setUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID)));
        reminder.setCustomerId(cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOMER_ID)));
        reminder.setMedicationId(cursor.getInt(cursor.getColumnIndex(COLUMN_MEDICATION_ID)));
        reminder.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
        reminder.setPosition(cursor.getString(cursor.getColumnIndex(COLUMN_POSITION)));
        reminder.setWakeupQuantity(cursor.getFloat(cursor.getColumnIndex(COLUMN_WAKEUP_QTE)));
        reminder.setBreakfastQuantity(cursor.getFloat(cursor.getColumnIndex(COLUMN_BREAKFAST_QTE)));
        reminder.setLunchQuantity(cursor.getFloat(cursor.getColumnIndex(COLUMN_LUNCH_QTE)));
        reminder.setDinnerQuantity(cursor.getFloat(cursor.getColumnIndex(COLUMN_DINNER_QTE)));
        reminder.setBedQuantity(cursor.getFloat(cursor.getColumnIndex(COLUMN_BED_QTE)));
        reminder.setCustomTimes(cursor.getString(cursor.getColumnIndex(COLUMN_CUSTOM_TIMES)));
        reminder.setDuration(cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION)));
        reminder.setDurationType(cursor.getString(cursor.getColumnIndex(COLUMN_DURATION_TYPE)));
        reminder.setRecurrence(cursor.getString(cursor.getColumnIndex(COLUMN_RECURRENCE)));
        reminder.setDaysStep(cursor.getInt(cursor.getColumnIndex(COLUMN_DAYS_STEP)));
        reminder.setDaysOfWeek(cursor.getString(cursor.getColumnIndex(COLUMN_DAYS_OF_WEEK)));
        reminder.setDayOfMonth(cursor.getInt(cursor.getColumnIndex(COLUMN_DAY_OF_MONTH)));
        // Only a stored 1 counts as enabled; 0 or NULL give false.
        reminder.setEnabled(cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLED)) == 1);
        reminder.setCreated(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
        reminder.setCip(cursor.getLong(cursor.getColumnIndex(COLUMN_CIP)));
        reminder.setProductId(cursor.getInt(cursor.getColumnIndex(COLUMN_PRODUCT_ID)));

        return reminder;
    }

    /**
     * Closes the shared handle and removes the reminder.db file through the application context.
     */
    private void delete() {
        database.close();
        App.getContext().deleteDatabase(DATABASE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The migration helpers use the database field, which is still null when this runs from
        // inside the constructor's getWritableDatabase call, so the field takes this handle first.
        this.database = db;
        // The boolean from migrate is not examined; onCreate afterwards does nothing.
        migrate(oldVersion);
        onCreate(db);
    }

    /**
     * Builds reminder column values from JSON. userId and customerId default to 0, and null is
     * returned only when both are 0, so {userId: 0, customerId: 7} passes. title, position, the
     * five quantities, customTimes, duration, durationType, recurrence and enabled are required; a
     * missing one, or a quantity that Float.parseFloat cannot read, also gives null.
     */
    private ContentValues getReminderValues(JSONObject values, boolean synced, String created) {
        ContentValues reminderValues = new ContentValues();

        int userId;
        int customerId;
        int medicationId;
        String title;
        String position;
        float wakeUpQuantity;
        float breakfastQuantity;
        float lunchQuantity;
        float dinnerQuantity;
        float bedQuantity;
        String customTimes;
        int duration;
        String durationType;
        String recurrence;
        int daysStep;
        String daysOfWeek;
        int dayOfMonth;
        int enabled;
        long cip;
        int productId;

        try {
            userId = values.has(COLUMN_USER_ID) ? values.getInt(COLUMN_USER_ID) : 0;
            customerId = values.has(COLUMN_CUSTOMER_ID) ? values.getInt(COLUMN_CUSTOMER_ID) : 0;
            if (userId == 0 && customerId == 0) {
                return null;
            }

            medicationId = values.has(COLUMN_MEDICATION_ID) ? values.getInt(COLUMN_MEDICATION_ID) : 0;
            title = values.getString(COLUMN_TITLE);
            position = values.getString(COLUMN_POSITION);
            // Reading through getString accepts both the number 1.5 and the string "1.5"; a JSON
            // null becomes the text "null", which parseFloat rejects, so the whole method returns
            // null.
            wakeUpQuantity = Float.parseFloat(values.getString(COLUMN_WAKEUP_QTE));
            breakfastQuantity = Float.parseFloat(values.getString(COLUMN_BREAKFAST_QTE));
            lunchQuantity = Float.parseFloat(values.getString(COLUMN_LUNCH_QTE));
            dinnerQuantity = Float.parseFloat(values.getString(COLUMN_DINNER_QTE));
            bedQuantity = Float.parseFloat(values.getString(COLUMN_BED_QTE));
            customTimes = values.getString(COLUMN_CUSTOM_TIMES);
            duration = values.getInt(COLUMN_DURATION);
            durationType = values.getString(COLUMN_DURATION_TYPE);
            recurrence = values.getString(COLUMN_RECURRENCE);
            daysStep = values.has(COLUMN_DAYS_STEP) ? values.getInt(COLUMN_DAYS_STEP) : 0;
            daysOfWeek = values.has(COLUMN_DAYS_OF_WEEK) ? values.getString(COLUMN_DAYS_OF_WEEK) : "[]";
            dayOfMonth = values.has(COLUMN_DAY_OF_MONTH) ? values.getInt(COLUMN_DAY_OF_MONTH) : 0;
            // getString turns a JSON boolean true into "true", so both true and "true" give 1; any
            // other value, such as "1", gives 0.
            enabled = values.getString(COLUMN_ENABLED).equals("true") ? 1 : 0;
            cip = values.has(COLUMN_CIP) ? values.getLong(COLUMN_CIP) : 0;
            productId = values.has(COLUMN_PRODUCT_ID) ? values.getInt(COLUMN_PRODUCT_ID) : 0;
        } catch (Exception e) {
            return null;
        }

        reminderValues.put(COLUMN_USER_ID, userId);
        reminderValues.put(COLUMN_CUSTOMER_ID, customerId);
        reminderValues.put(COLUMN_MEDICATION_ID, medicationId);
        reminderValues.put(COLUMN_TITLE, title);
        reminderValues.put(COLUMN_POSITION, position);
        reminderValues.put(COLUMN_WAKEUP_QTE, wakeUpQuantity);
        reminderValues.put(COLUMN_BREAKFAST_QTE, breakfastQuantity);
        reminderValues.put(COLUMN_LUNCH_QTE, lunchQuantity);
        reminderValues.put(COLUMN_DINNER_QTE, dinnerQuantity);
        reminderValues.put(COLUMN_BED_QTE, bedQuantity);
        reminderValues.put(COLUMN_CUSTOM_TIMES, customTimes);
        reminderValues.put(COLUMN_DURATION, duration);
        reminderValues.put(COLUMN_DURATION_TYPE, durationType);
        reminderValues.put(COLUMN_RECURRENCE, recurrence);
        reminderValues.put(COLUMN_DAYS_STEP, daysStep);
        reminderValues.put(COLUMN_DAYS_OF_WEEK, daysOfWeek);
        reminderValues.put(COLUMN_DAY_OF_MONTH, dayOfMonth);
        reminderValues.put(COLUMN_ENABLED, enabled);

        // Omitting created when null lets editReminder and the upsert paths keep the stored value
        // instead of overwriting it.
        if (created != null) {
            reminderValues.put(COLUMN_CREATED, created);
        }
        // The Boolean is bound as 1 or 0 in SQLite; taken is always reset to 0 by these values.
        reminderValues.put(COLUMN_SYNCED, synced);
        reminderValues.put(COLUMN_TAKEN, 0);
        reminderValues.put(COLUMN_CIP, cip);
        reminderValues.put(COLUMN_PRODUCT_ID, productId);

        return reminderValues;
    }

    /**
     * Joins the array entries with commas in their toString form, so [3, 8] gives "3,8"; an entry
     * whose get throws is skipped together with its comma.
     */
    private String idListFromJsonArray(JSONArray ids) {
        int max = ids.length();
        String idsList = "";
        for (int i = 0; i < max; i ++) {
            try {
                idsList += ids.get(i);
                if ((i + 1) < max) {
                    idsList += ",";
                }
            } catch(Exception e) {}
        }

        return idsList;
    }


    /**    Migrations    **/

    private void addColumn(String table, String column, String type) throws SQLiteException {
        database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type + ";");
    }

    private void dropTable(String table) {
        // Throws SQLiteException if the table does not exist, which renewAccountTable catches.
        database.execSQL("DROP TABLE " + table + ";");
    }

    /**
     * Rebuilds the account table with the current CREATE_ACCOUNT_TABLE columns: all rows are read
     * into memory, the table is dropped and recreated, and each row is inserted again. Columns not
     * in that statement are lost, and each row receives a new local id.
     */
    private boolean renewAccountTable() {
        List<Account> accounts;
        try {
            accounts = getAccounts();
            dropTable(TABLE_ACCOUNT);
            database.execSQL(CREATE_ACCOUNT_TABLE);
            for (int i = 0; i < accounts.size(); i ++) {
                addAccount(accounts.get(i));
            }
        } catch (SQLiteException e) {
            return false;
        }

        return true;
    }

    private boolean migrate(int version) {
        boolean result = false;
        // Case i upgrades from version i to i + 1; for a stored version of 4 the loop runs cases 4
        // and 5. result keeps only the last step's outcome, and a failed step does not stop later
        // ones.
        for (int i = version; i < DATABASE_VERSION; i++) {
            switch (i) {
                case 1:
                    result = migrateFrom1To2();
                    break;
                case 2:
                    result = migrateFrom2To3();
                    break;
                case 3:
                    result = migrateFrom3To4();
                    break;
                case 4:
                    result = migrateFrom4To5();
                    break;
                case 5:
                    result = migrateFrom5To6();
                    break;
            }
        }

        return result;
    }

    /**
     * Adds the token, expiry, sync, refresh-token, type and pharmacy columns to the account table;
     * if one add throws, the adds after it in this step do not run.
     */
    private boolean migrateFrom1To2() {
        try {
            addColumn(TABLE_ACCOUNT, COLUMN_TYPE, "TEXT");
            addColumn(TABLE_ACCOUNT, COLUMN_TOKEN, "TEXT");
            addColumn(TABLE_ACCOUNT, COLUMN_EXPIRE, "TEXT");
            addColumn(TABLE_ACCOUNT, COLUMN_SYNC_FROM_SERVER, "INTEGER");
            addColumn(TABLE_ACCOUNT, COLUMN_REFRESH_TOKEN, "TEXT");
            addColumn(TABLE_ACCOUNT, COLUMN_PHARMACY_ID, "INTEGER");
        } catch (SQLiteException e) {
            return false;
        }

        return true;
    }

    /**
     * The rebuild drops syncFromServer, which the previous step added, because
     * CREATE_ACCOUNT_TABLE does not list it.
     */
    private boolean migrateFrom2To3() {
        return renewAccountTable();
    }

    /**
     * Adds the cip and productId columns that cursorToReminder reads from every reminder row.
     */
    private boolean migrateFrom3To4() {
        try {
            addColumn(TABLE_REMINDER, COLUMN_CIP, "INTEGER");
            addColumn(TABLE_REMINDER, COLUMN_PRODUCT_ID, "INTEGER");
        } catch (SQLiteException e) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the account table again with the current column set.
     */
    private boolean migrateFrom4To5() {
        return renewAccountTable();
    }

    /**
     * Adds habitExceptions; until this step runs, cursorToAccount finds no such column and skips
     * it.
     */
    private boolean migrateFrom5To6() {
        try {
            addColumn(TABLE_ACCOUNT, COLUMN_HABIT_EXCEPTIONS, "TEXT");
        } catch (SQLiteException e) {
            return false;
        }
        return true;
    }
}
