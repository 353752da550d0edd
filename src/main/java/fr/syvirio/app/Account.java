package fr.syvirio.app;

import org.json.JSONObject;

/**
 * A row of the account table, stored as "habit": the account's ids and tokens, and its daily
 * habits, whose times habitExceptions may change for given days.
 */
public class Account extends Habit {
    private long id;
    private int userId;
    private int customerId;
    private int pharmacyId;
    private String type;
    private String token;
    private String expire;
    private String refreshToken;
    // JSON text such as {"sunday": {"wakeUpTime": "10:0"}}, as the API gives it
    private String habitExceptions;

    /**
     * day is an English lowercase weekday, for example "sunday". The times of that day's entry in
     * habitExceptions, under the API's names, replace the account's own.
     */
    public Habit getHabitsForDay(String day) {
        Habit habit = new Habit();
        habit.setWakeup(getWakeup());
        habit.setBreakfast(getBreakfast());
        habit.setLunch(getLunch());
        habit.setDinner(getDinner());
        habit.setBed(getBed());

        JSONObject exceptions = null;
        try {
            exceptions = new JSONObject(habitExceptions).optJSONObject(day);
        } catch (Exception e) {
            // no exceptions
        }
        if (exceptions != null) {
            habit.setWakeup(exceptions.optString("wakeUpTime", habit.getWakeup()));
            habit.setBreakfast(exceptions.optString("breakfastTime", habit.getBreakfast()));
            habit.setLunch(exceptions.optString("lunchTime", habit.getLunch()));
            habit.setDinner(exceptions.optString("dinnerTime", habit.getDinner()));
            habit.setBed(exceptions.optString("bedTime", habit.getBed()));
        }
        return habit;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(int pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getHabitExceptions() {
        return habitExceptions;
    }

    public void setHabitExceptions(String habitExceptions) {
        this.habitExceptions = habitExceptions;
    }
}
