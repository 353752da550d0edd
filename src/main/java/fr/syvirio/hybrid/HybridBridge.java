/*
 * Exposes reminder and account storage to a Cordova web layer. execute maps each action name to a
 * handler that reads positional arguments from the JSONArray and calls the shared App.db. After
 * every change to reminders or accounts, a handler calls recalculateAlarms with "HybridBridge" as
 * the source and the outcome. Read actions turn Reminder lists into JSON text. The account and
 * sync actions report their boolean result through the callback.
 */
package fr.syvirio.hybrid;

import android.content.Intent;

import fr.syvirio.app.App;
import fr.syvirio.app.Reminder;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridBridge extends CordovaPlugin {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * Two reply styles are used. initialize, addReminder, editReminder, deleteReminder and test
     * end in success() or error(). The read, sync and account actions send a PluginResult
     * themselves and return before that.
     */
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) {

        try {
            boolean result = false;

            // An unknown action leaves result false, so it falls through to error("Invalid
            // action").
            if (action.equals("initialize"))
                result = initializeAction(args);
            else if (action.equals("addReminder"))
                result = addReminderAction(args);
            else if (action.equals("editReminder"))
                result = editReminderAction(args);
            else if (action.equals("deleteReminder"))
                result = deleteReminderAction(args);
            else if (action.equals("getReminders")) {
                // args[0] is the user id and args[1] is the customer id; getInt throws when either
                // is missing.
                JSONArray reminders = getRemindersAction(args.getInt(0), args.getInt(1));
                PluginResult pr = new PluginResult(PluginResult.Status.OK, reminders.toString());
                callbackContext.sendPluginResult(pr);
                return true;
            } else if (action.equals("getReminder")) {
                JSONArray reminder = getReminderAction(args.getInt(0));
                // listToJsonArray always builds an array, so a reminder that is not found comes
                // back as an empty array.
                if (reminder == null) {
                    return false;
                }
                PluginResult pr = new PluginResult(PluginResult.Status.OK, reminder.toString());
                callbackContext.sendPluginResult(pr);
                return true;
            } else if (action.equals("syncReminders")) {
                result = syncRemindersAction(args);
                // The status is OK even when result is false; the boolean itself carries the
                // outcome to the web side.
                PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
                callbackContext.sendPluginResult(pr);
                return result;
            } else if (action.equals("getRemindersByIds")) {
                JSONArray reminders = getRemindersByIdsAction(args.getJSONArray(0));
                PluginResult pr = new PluginResult(PluginResult.Status.OK, reminders.toString());
                callbackContext.sendPluginResult(pr);
                return true;
            } else if (action.equals("addAccount")) {
                result = addAccount(args);
                PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
                callbackContext.sendPluginResult(pr);
                return result;
            } else if (action.equals("updateAccount")) {
                result = updateAccount(args);
                PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
                callbackContext.sendPluginResult(pr);
                return result;
            } else if (action.equals("deleteAccount")) {
                result = deleteAccount(args);
                PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
                callbackContext.sendPluginResult(pr);
                return result;
            } else if (action.equals("test"))
                result = testAction();

            // A handler that fails also gets the message "Invalid action", the same as an unknown
            // name.
            if (result) {
                callbackContext.success();
                return true;
            }
            callbackContext.error("Invalid action");

            return false;

        } catch (Exception e) {
            // Any exception, including a NumberFormatException from deleteReminder, returns false
            // and invokes neither callback method.
            return false;

        }

    }

    /**
     * Stores the trimmed first argument in the shared App.env; it always succeeds when args[0]
     * exists.
     */
    private boolean initializeAction(JSONArray args) {

        try {
            // env
            String envData = args.getString(0).trim();
            App.env = envData;

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean addReminderAction(JSONArray args) {

        try {
            // args[0] is the reminder as JSON text. createReminder signals failure with a negative
            // id, so only an id of 0 or more counts as success.
            String reminderData = args.getString(0);
            // convert to JSONObject
            JSONObject reminder = new JSONObject(reminderData.trim());
            // create reminder
            boolean result = (App.db.createReminder(reminder, false) >= 0);
            // Alarms are recalculated even after a failure, with result telling recalculateAlarms
            // the outcome.
            App.getWr().recalculateAlarms("HybridBridge", result);
            return result;
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean editReminderAction(JSONArray args) {

        try {
            // args[0] is the reminder id and args[1] holds the replacement fields as JSON text.
            long reminderId = args.getLong(0);
            String reminderData = args.getString(1);

            JSONObject reminder = new JSONObject(reminderData.trim());

            boolean result = App.db.editReminder(reminderId, reminder);
            App.getWr().recalculateAlarms("HybridBridge", result);

            return result;
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean deleteReminderAction(JSONArray args) {
        try {
            // The id arrives as text. A non-numeric value throws NumberFormatException, which is
            // caught in execute, not here.
            long reminderId = Long.parseLong(args.getString(0));
            boolean result = App.db.deleteReminder(reminderId);

            App.getWr().recalculateAlarms("HybridBridge", result);

            return result;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returns every reminder stored for the given user and customer pair.
     */
    private JSONArray getRemindersAction(int userId, int customerId) {
        return listToJsonArray(App.db.getAllRemindersForAccount(userId, customerId));
    }

    /**
     * Forwards the raw id array unchanged for the database to look up.
     */
    private JSONArray getRemindersByIdsAction(JSONArray ids) {
        return listToJsonArray(App.db.getRemindersByIds(ids));
    }

    private boolean syncRemindersAction(JSONArray args) {
        return syncReminders(args);
    }

    /**
     * Returns the matching reminder as an array of at most what the database returns, serialised
     * the same way as the lists.
     */
    private JSONArray getReminderAction(int reminderId) {
        return listToJsonArray(App.db.getReminderForAccountById(reminderId));
    }

    /**
     * Builds the object for each reminder field by field. A reminder whose put throws is left out,
     * so the output can be shorter than the input.
     */
    private JSONArray listToJsonArray(List<Reminder> reminders) {
        JSONArray output = new JSONArray();
        JSONObject reminderJson;
        for (int i = 0; i < reminders.size(); i++) {
            reminderJson = new JSONObject();
            Reminder reminder = reminders.get(i);
            try {
                reminderJson.put("id", reminder.getId());
                reminderJson.put("userId", reminder.getUserId());
                reminderJson.put("customerId", reminder.getCustomerId());
                reminderJson.put("medicationId", reminder.getMedicationId());
                reminderJson.put("title", reminder.getTitle());
                reminderJson.put("position", reminder.getPosition());
                reminderJson.put("wakeUpQuantity", floatToString(reminder.getWakeupQuantity()));
                reminderJson.put("breakfastQuantity", floatToString(reminder.getBreakfastQuantity()));
                reminderJson.put("lunchQuantity", floatToString(reminder.getLunchQuantity()));
                reminderJson.put("dinnerQuantity", floatToString(reminder.getDinnerQuantity()));
                reminderJson.put("bedQuantity", floatToString(reminder.getBedQuantity()));
                reminderJson.put("customTimes", reminder.getCustomTimes());
                reminderJson.put("duration", reminder.getDuration());
                reminderJson.put("durationType", reminder.getDurationType());
                reminderJson.put("recurrence", reminder.getRecurrence());
                reminderJson.put("daysStep", reminder.getDaysStep());
                reminderJson.put("daysOfWeek", reminder.getDaysOfWeek());
                reminderJson.put("dayOfMonth", reminder.getDayOfMonth());
                reminderJson.put("enabled", reminder.getEnabled());
                reminderJson.put("created", reminder.getCreated());
                reminderJson.put("cip", reminder.getCip());
                reminderJson.put("productId", reminder.getProductId());
            } catch (JSONException je) {
                continue;
            }

            output.put(reminderJson);
        }
        return output;
    }

    private String floatToString(float value) {
        // whole numbers without decimals, like 1 and 1.5 rather than 1.0 and 1.5
        if (value % 1 == 0) {
            // The remainder is 0 for whole values, for example 2.0f % 1 == 0 gives "2", while 2.5f
            // goes to Float.toString and gives "2.5".
            return "" + Math.round(value);
        } else {
            return Float.toString(value);
        }
    }

    /**
     * args holds the user id, the customer id, and the reminder array as JSON text. The database
     * replaces that account's reminders with this array.
     */
    private boolean syncReminders(JSONArray args) {
        try {
            int userId = args.getInt(0);
            int customerId = args.getInt(1);
            // The array is sent as a string, not as a nested JSONArray, so it is parsed here.
            JSONArray newReminders = new JSONArray(args.getString(2).trim());

            boolean result = App.db.syncRemindersWithMedications(userId, customerId, newReminders);

            App.getWr().recalculateAlarms("HybridBridge", result);

            return result;
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean addAccount(JSONArray args) {
        try {
            // Wrapping the text in brackets and taking element 0 means the text must parse as an
            // array whose first item is an object.
            String accountData = args.getString(0);
            // convert to JSONObject
            JSONObject account = new JSONArray("[" + accountData.trim() + "]").getJSONObject(0);
            // add account
            boolean result = (App.db.addAccount(account) >= 0);

            App.getWr().recalculateAlarms("HybridBridge", result);

            return result;
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean updateAccount(JSONArray args) {
        try {
            String accountData = args.getString(0);
            JSONObject account = new JSONObject(accountData.trim());

            // try to update the account
            boolean result = App.db.updateAccount(account);

            // A failed update is taken to mean the account is new, so the same JSON is inserted
            // instead.
            if (!result) {
                // the update failed, add the account instead
                result = (App.db.addAccount(account) >= 0);
            }

            App.getWr().recalculateAlarms("HybridBridge", result);

            return result;
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean deleteAccount(JSONArray args) {
        try {
            int userId = args.getInt(0);
            int customerId = args.getInt(1);
            boolean result = App.db.deleteAccount(userId, customerId);

            App.getWr().recalculateAlarms("HybridBridge", result);

            // The outcome of the delete only reaches recalculateAlarms. The web side receives true
            // whenever both ids parse.
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Lets the web layer check that the plugin responds; it always ends in success().
     */
    private boolean testAction() {
        return true;
    }
}
