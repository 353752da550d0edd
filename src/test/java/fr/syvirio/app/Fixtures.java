/*
 * Builds the JSON objects that tests hand to Database, shaped as the web app sends them, so each
 * test changes only the keys it needs with put.
 */
package fr.syvirio.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test data: a reminder and an account as the web app sends them.
 */
public final class Fixtures {

    /** Taken once a day, 30 minutes before dinner. */
    public static JSONObject reminder(int userId, int customerId, String title) throws JSONException {
        // Quantities are strings and customTimes is JSON text, not an array, matching the web
        // app's form.
        return new JSONObject().put("userId", userId).put("customerId", customerId).put("title", title)
                .put("position", "before").put("wakeUpQuantity", "0").put("breakfastQuantity", "0")
                .put("lunchQuantity", "0").put("dinnerQuantity", "1").put("bedQuantity", "0")
                .put("customTimes", "[]").put("duration", 0).put("durationType", "days")
                .put("recurrence", "days").put("daysStep", 1).put("enabled", true);
    }

    public static JSONObject account(int userId, int customerId, String token) throws JSONException {
        // habitExceptions is the string "null": new JSONObject("null") throws in
        // Account.getHabitsForDay, which then keeps the account's own times.
        return new JSONObject().put("userId", userId).put("customerId", customerId).put("type", "user")
                .put("token", token).put("expire", "").put("refreshToken", "refresh-" + token)
                .put("wakeup", "7:0").put("breakfast", "7:30").put("lunch", "12:0").put("dinner", "19:0")
                .put("bed", "22:0").put("habitExceptions", "null");
    }
}
