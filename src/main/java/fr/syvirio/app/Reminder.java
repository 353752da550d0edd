/*
 * Carries one row of the reminder table between Database, the API's medications and the alarm
 * code, with plain getters and setters and no logic of its own.
 */
package fr.syvirio.app;

/**
 * A row of the reminder table.
 */
public class Reminder {
    /**
     * Row id; the alarm intent's reminderIds extra holds ids as Integer, so tests cast this long
     * to int.
     */
    private long id;
    /**
     * userId and customerId together name the owning account, as in Database.getAccountByIds;
     * tests use 5,0 for a user and 0,7 for a pharmacy's customer.
     */
    private int userId;
    private int customerId;
    private int medicationId;
    private String title;
    /**
     * Fixtures send "before"; with dinner at 19:0 and dinnerQuantity 1, tests expect the alarm at
     * 18:30.
     */
    private String position;
    /**
     * Amount to take at each habit time; tests expect no alarm at a time whose quantity is 0, so a
     * wakeup at 8:0 rings only once wakeupQuantity is 1.
     */
    private float wakeupQuantity;
    private float breakfastQuantity;
    private float lunchQuantity;
    private float dinnerQuantity;
    private float bedQuantity;
    /**
     * JSON array text of quantity and time pairs, such as [{"quantity": 1, "time": "0:0"}], for
     * times not tied to a habit; "[]" when there are none.
     */
    private String customTimes;
    private int duration;
    private String durationType;
    /**
     * Tests use "days", "weeks" and "months", read with daysStep, daysOfWeek and dayOfMonth.
     */
    private String recurrence;
    /**
     * Step between reminder days under "days", counted from created; a step of 3 set six days ago
     * rings two days ahead once today's time has passed.
     */
    private int daysStep;
    /**
     * JSON array text of weekday numbers 0 to 6, where 0 is Sunday, as Calendar.DAY_OF_WEEK minus
     * 1 gives.
     */
    private String daysOfWeek;
    private int dayOfMonth;
    /**
     * Disabled reminders drop out of the next alarm.
     */
    private boolean enabled;
    private String created;
    /**
     * Rows migrated from the version-3 schema, which had no such column, read 0.
     */
    private long cip;
    private int productId;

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

    public int getMedicationId() {
        return medicationId;
    }

    public void setMedicationId(int medicationId) {
        this.medicationId = medicationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public float getWakeupQuantity() {
        return wakeupQuantity;
    }

    public void setWakeupQuantity(float wakeupQuantity) {
        this.wakeupQuantity = wakeupQuantity;
    }

    public float getBreakfastQuantity() {
        return breakfastQuantity;
    }

    public void setBreakfastQuantity(float breakfastQuantity) {
        this.breakfastQuantity = breakfastQuantity;
    }

    public float getLunchQuantity() {
        return lunchQuantity;
    }

    public void setLunchQuantity(float lunchQuantity) {
        this.lunchQuantity = lunchQuantity;
    }

    public float getDinnerQuantity() {
        return dinnerQuantity;
    }

    public void setDinnerQuantity(float dinnerQuantity) {
        this.dinnerQuantity = dinnerQuantity;
    }

    public float getBedQuantity() {
        return bedQuantity;
    }

    public void setBedQuantity(float bedQuantity) {
        this.bedQuantity = bedQuantity;
    }

    public String getCustomTimes() {
        return customTimes;
    }

    public void setCustomTimes(String customTimes) {
        this.customTimes = customTimes;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDurationType() {
        return durationType;
    }

    public void setDurationType(String durationType) {
        this.durationType = durationType;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public int getDaysStep() {
        return daysStep;
    }

    public void setDaysStep(int daysStep) {
        this.daysStep = daysStep;
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public long getCip() {
        return cip;
    }

    public void setCip(long cip) {
        this.cip = cip;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
