/*
 * Exercises the HybridBridge Cordova plugin under Robolectric by starting MainActivity, taking the
 * plugin from its web view's plugin manager and calling execute with the same actions and JSON
 * arguments the web app sends. Each result is caught by a CallbackContext that records it into a
 * shared list instead of sending it to the web view, and exec reads the first recorded result.
 * Each action must therefore send its result before execute returns, or results.get(0) throws. The
 * tests cover reminders (add, edit, get, delete, sync), accounts (checked through App.db),
 * initialize, test and an unknown action.
 */
package fr.syvirio.hybrid;

import static fr.syvirio.app.Fixtures.account;
import static fr.syvirio.app.Fixtures.reminder;
import static org.junit.Assert.assertEquals;

import fr.syvirio.app.Account;
import fr.syvirio.app.App;
import fr.syvirio.app.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HybridBridgeTest {
    /**
     * Written by the callback's sendPluginResult and cleared and read by exec.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private CordovaPlugin plugin;
    private CallbackContext callback;

    @Before
    public void launch() {
        // setup() runs the activity through its start-up lifecycle so the web view and its plugins
        // exist before they are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        plugin = webView.getPluginManager().getPlugin("HybridBridge");
        // Overriding sendPluginResult keeps each result in the list, so nothing is delivered to
        // the web view.
        callback = new CallbackContext("HybridBridge1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
    }

    /** The plugin's result, as the web app's callbacks get it. */
    private PluginResult exec(String action, Object... args) throws Exception {
        // Clearing first makes index 0 this call's result, not one left from an earlier action.
        results.clear();
        // The varargs become the action's argument array in order, e.g. exec("getReminders", 5, 0)
        // passes [5,0].
        plugin.execute(action, new JSONArray(Arrays.asList(args)), callback);
        return results.get(0);
    }

    private JSONArray reminders(int userId, int customerId) throws Exception {
        // The message is parsed as a JSON array of reminder objects for the given userId and
        // customerId pair.
        return new JSONArray(exec("getReminders", userId, customerId).getStrMessage());
    }

    @Test
    public void addAndGetRemindersOrderedByTitle() throws Exception {
        // Zinc sets dinnerQuantity to "0.5", while Aspirine keeps the fixture's value, which the
        // test expects back as "1".
        exec("addReminder", reminder(5, 0, "Zinc").put("dinnerQuantity", "0.5").toString());
        exec("addReminder", reminder(5, 0, "Aspirine").toString());
        // A reminder without a title must fail and must not be stored, which is why only two are
        // listed below.
        JSONObject noTitle = reminder(5, 0, "");
        noTitle.remove("title");
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("addReminder", noTitle.toString()).getStatus());

        // Aspirine comes first although it was added second, so the list must be sorted by title,
        // not by insertion.
        JSONArray list = reminders(5, 0);
        assertEquals(2, list.length());
        assertEquals("Aspirine", list.getJSONObject(0).getString("title"));
        assertEquals("1", list.getJSONObject(0).getString("dinnerQuantity"));
        assertEquals("0.5", list.getJSONObject(1).getString("dinnerQuantity"));
        // The same reminders are invisible to user 6, so lists are kept per account pair.
        assertEquals(0, reminders(6, 0).length());
    }

    @Test
    public void editGetAndDeleteReminders() throws Exception {
        exec("addReminder", reminder(5, 0, "Aspirine").toString());
        exec("addReminder", reminder(5, 0, "Zinc").toString());
        // Thanks to title order, first is Aspirine's id and second is Zinc's.
        long first = reminders(5, 0).getJSONObject(0).getLong("id");
        long second = reminders(5, 0).getJSONObject(1).getLong("id");

        assertEquals(PluginResult.Status.OK.ordinal(),
                exec("editReminder", first, reminder(5, 0, "Vitamine C").toString()).getStatus());
        // A single reminder also comes back wrapped in an array.
        JSONArray edited = new JSONArray(exec("getReminder", first).getStrMessage());
        assertEquals("Vitamine C", edited.getJSONObject(0).getString("title"));
        JSONObject noTitle = reminder(5, 0, "");
        noTitle.remove("title");
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("editReminder", first, noTitle.toString()).getStatus());
        // The ids go as one array argument in reverse order, and only the count is checked.
        JSONArray byIds = new JSONArray(exec("getRemindersByIds", new JSONArray().put(second).put(first)).getStrMessage());
        assertEquals(2, byIds.length());

        // The id is passed as a string here, while editReminder receives it as a number.
        exec("deleteReminder", String.valueOf(first));
        assertEquals(second, reminders(5, 0).getJSONObject(0).getLong("id"));
        assertEquals(1, reminders(5, 0).length());
    }

    @Test
    public void syncRemindersReplacesTheAccountsReminders() throws Exception {
        exec("addReminder", reminder(5, 0, "Ancien").toString());
        exec("addReminder", reminder(6, 0, "Autre compte").toString());
        // The id values 41 and 42 are expected to come back as medicationId on the stored
        // reminders.
        JSONArray medications = new JSONArray()
                .put(reminder(5, 0, "Doliprane").put("id", 41).put("created", "2026-01-01T08:00:00+0100"))
                .put(reminder(5, 0, "Smecta").put("id", 42).put("created", "2026-01-01T08:00:00+0100"));

        // getMessage gives the encoded message, so a boolean true reads as "true".
        assertEquals("true", exec("syncReminders", 5, 0, medications.toString()).getMessage());
        JSONArray list = reminders(5, 0);
        // "Ancien" is gone: syncing replaces account 5/0's reminders, while account 6's reminder
        // stays (checked below).
        assertEquals(2, list.length());
        assertEquals(41, list.getJSONObject(0).getInt("medicationId"));
        assertEquals("Smecta", list.getJSONObject(1).getString("title"));
        assertEquals(1, reminders(6, 0).length());
    }

    @Test
    public void addUpdateAndDeleteAccounts() throws Exception {
        assertEquals("true", exec("addAccount", account(5, 0, "t5").toString()).getMessage());
        exec("updateAccount", account(5, 0, "t5-new").toString());
        // Updating the unknown pair 0/7 is expected to create it, giving two accounts.
        exec("updateAccount", account(0, 7, "t7").toString());

        List<Account> accounts = App.db.getAccounts();
        assertEquals(2, accounts.size());
        assertEquals("t5-new", App.db.getAccountByIds(5, 0).getToken());
        assertEquals("t7", App.db.getAccountByIds(0, 7).getToken());
        // Without habitExceptions both addAccount and updateAccount must answer false and leave
        // the stored token unchanged.
        JSONObject noExceptions = account(5, 0, "t5-bad");
        noExceptions.remove("habitExceptions");
        assertEquals("false", exec("addAccount", noExceptions.toString()).getMessage());
        assertEquals("false", exec("updateAccount", noExceptions.toString()).getMessage());
        assertEquals("t5-new", App.db.getAccountByIds(5, 0).getToken());

        assertEquals("true", exec("deleteAccount", 5, 0).getMessage());
        assertEquals(1, App.db.getAccounts().size());
    }

    @Test
    public void initializeTestAndUnknownActions() throws Exception {
        // The padded URL is expected to be trimmed before being stored in App.env.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("initialize", " http://127.0.0.1:8080 ").getStatus());
        assertEquals("http://127.0.0.1:8080", App.env);
        assertEquals(PluginResult.Status.OK.ordinal(), exec("test").getStatus());

        PluginResult unknown = exec("unknown");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals("Invalid action", unknown.getStrMessage());
    }
}
