/*
 * Syncs every stored account with the server in the background, then has alarms recalculated on
 * the UI thread. doInBackground waits 15 seconds and loads the accounts. It runs
 * updateHabitsAndReminders on each one: that method fetches the habit times and stores them, then
 * fetches the medication reminders and syncs them into the database. A failed request or a 403
 * makes updateHabitsAndReminders call itself again, and a 403 first tries refreshAccountTokens.
 * onPostExecute passes the overall outcome and the caller's source to recalculateAlarms.
 */
package fr.syvirio.app;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes no progress values in practice; the String parameters of doInBackground are ignored.
 */
public class SyncTask extends AsyncTask<String, String, Boolean> {
    // name of the caller, passed on when alarms are recalculated
    private String source = null;

    public SyncTask() {
    }

    /**
     * The no-argument constructor leaves source null, so recalculateAlarms then receives null as
     * the caller.
     */
    public SyncTask(String source) {
        this.source = source;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected Boolean doInBackground(String... args) {
        // An interrupt is swallowed and the sync goes ahead straight away.
        try { // wait 15 seconds before syncing
            Thread.sleep(15000);
        } catch (InterruptedException ie) {
        }
        // get all accounts
        List<Account> accounts = App.db.fetchAccountsList("SELECT * FROM habit WHERE 1", new String[]{});
        // The condition WHERE 1 matches every row, so every stored account is synced.
        int nbAccounts = accounts.size();
        // With no accounts nothing is requested, and onPostExecute still runs with false.
        if (nbAccounts < 1) {
            return false;
        }
        // sync all accounts
        for (int i = 0; i < nbAccounts; i++) {
            // The per-account result is ignored, so the task reports true whenever at least one
            // account exists, even if every sync failed.
            updateHabitsAndReminders(accounts.get(i), 0);
        }
        return true;
    }

    protected void onPostExecute(Boolean result) {
        // result is never null here, because doInBackground only returns true or false.
        App.getWr().recalculateAlarms(this.source, result.booleanValue());
    }

    // failures starts at 0 and grows with each retry; gives up once it exceeds 2
    private boolean updateHabitsAndReminders(Account account, int failures) {

        // prefix for queries
        String prefix = "";
        // A customer id takes precedence over a user id. With neither id set the prefix stays
        // empty and the root path is requested.
        if (account.getCustomerId() > 0) {
            prefix = "/pharmacies/" + account.getPharmacyId() + "/customers/" + account.getCustomerId();
        } else if (account.getUserId() > 0) {
            prefix = "/users/" + account.getUserId();
        }

        // get the habits on the wap
        Response response = App.request("GET", prefix, "", account.getToken());

        // failures starts at 0, so attempts are made at 0, 1, 2 and 3, and the fourth consecutive
        // failure returns false. Each retry restarts from the habits request.
        if (response == null) { // an exception occured
            if (failures > 2) {
                return false;
            }
            return updateHabitsAndReminders(account, failures + 1);
        }

        // On a 403 the tokens are refreshed at most once per retry, and they share the same
        // failure counter as network errors.
        if (response.getCode() == 403) { // invalid token!
            if (failures > 2) {
                return false;
            }
            // try to refresh the tokens, otherwise retry with the old ones
            String[] tokens = refreshAccountTokens(account);
            if (tokens != null) {
                account.setToken(tokens[0]);
                account.setRefreshToken(tokens[1]);
            }
            return updateHabitsAndReminders(account, failures + 1);
        }

        // get habits from JSON

        try {
            // Any status other than 403 reaches the parser. An error body that is not a JSON
            // object, or that lacks one of the six keys, throws and makes the method return false.
            JSONObject habits = new JSONObject(response.getContent().trim());
            // build ContentValues
            ContentValues habitsValues = App.db.accountEntityToValues(account);
            habitsValues.put("wakeup", habits.getString("wakeUpTime"));
            habitsValues.put("breakfast", habits.getString("breakfastTime"));
            habitsValues.put("lunch", habits.getString("lunchTime"));
            habitsValues.put("dinner", habits.getString("dinnerTime"));
            habitsValues.put("bed", habits.getString("bedTime"));
            habitsValues.put("habitExceptions", habits.getString("habitExceptions"));
            // If the habits cannot be saved, the reminders are not fetched at all.
            if (!App.db.updateAccountFromContentValues(habitsValues)) {
                // the update failed
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // get reminders on the wap
        response = App.request("GET", prefix + "/medications", "", account.getToken());

        // A retry at this stage fetches and stores the habits again before it returns to the
        // reminders.
        if (response == null) { // an exception occured
            if (failures > 2) {
                return false;
            }
            return updateHabitsAndReminders(account, failures + 1);
        }

        if (response.getCode() == 403) { // invalid token!
            if (failures > 2) {
                return false;
            }
            // try to refresh the tokens, otherwise retry with the old ones
            String[] tokens = refreshAccountTokens(account);
            if (tokens != null) {
                account.setToken(tokens[0]);
                account.setRefreshToken(tokens[1]);
            }
            return updateHabitsAndReminders(account, failures + 1);
        }

        // store reminders in DB

        try {
            // This body is parsed untrimmed, unlike the habits body.
            JSONArray reminders = new JSONArray(response.getContent());
            // add missing custom data
            for (int i = 0; i < reminders.length(); i++) {
                // Each element must be an object with a dayOfMonth key; otherwise getString throws
                // and the whole reminder sync returns false.
                JSONObject reminder = reminders.getJSONObject(i);
                // Tags each reminder with the account's ids so the database can scope them to this
                // account.
                reminder.put("userId", account.getUserId());
                reminder.put("customerId", account.getCustomerId());
                // fix dayOfMonth
                if (reminder.getString("dayOfMonth").equals("null")) {
                    reminder.remove("dayOfMonth");
                }
            }
            // The database result becomes the outcome for this account.
            return App.db.syncRemindersWithMedications(account.getUserId(), account.getCustomerId(), reminders);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns {token, refreshToken} on success and null on any failure. The caller then retries
     * with the tokens it already has.
     */
    private String[] refreshAccountTokens(Account account) {

        String prefix, root;

        // Unlike the sync prefix, an account with no customer id always uses the user endpoint,
        // whatever its user id is.
        if (account.getCustomerId() > 0) {
            prefix = "/pharmacies/" + account.getPharmacyId() + "/customers";
            root = "customerloginrefresh";
        } else {
            prefix = "/users";
            root = "userloginrefresh";
        }

        // create post data
        String postData = "{\"" + root + "\": {\"refreshToken\":\"" + account.getRefreshToken() + "\"}}";

        // send login request

        Response response = App.request("POST", prefix + "/login-refresh", postData, account.getToken());

        // The POST carries the current, possibly expired token along with the refresh token in the
        // body.
        if (response == null) {
            return null;
        }

        // parse JSON

        try {
            JSONObject json = new JSONObject(response.getContent());
            // The response must contain both keys, so a partial answer changes nothing in the
            // database.
            if (!json.has("token") || !json.has("refreshToken")) {
                return null;
            }

            String token = json.getString("token");
            String refreshToken = json.getString("refreshToken");

            // update account tokens in DB
            App.db.updateAccountTokens(account.getId(), token, refreshToken);

            // The tokens are saved to the database before they are returned. The caller reads
            // index 0 as the token and index 1 as the refresh token.
            String tokens[] = new String[2];
            tokens[0] = token;
            tokens[1] = refreshToken;

            return tokens;

        } catch (Exception e) {
        }
        // A body that does not parse, or a database error, ends up here as null.
        return null;
    }
}
