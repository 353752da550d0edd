/*
 * Holds one day's five habit times as text; Account extends it with the account's own times, and
 * Account.getHabitsForDay fills a new instance from them, then lets an entry of habitExceptions
 * replace any of the five.
 */
package fr.syvirio.app;

/**
 * The times of one day, each as "H:m".
 */
public class Habit {
    /**
     * No format check is made here, so a value such as "8:xx" is stored as given.
     */
    private String wakeup;
    private String breakfast;
    private String lunch;
    private String dinner;
    private String bed;

    public String getWakeup() {
        return wakeup;
    }

    public void setWakeup(String wakeup) {
        this.wakeup = wakeup;
    }

    public String getBreakfast() {
        return breakfast;
    }

    public void setBreakfast(String breakfast) {
        this.breakfast = breakfast;
    }

    public String getLunch() {
        return lunch;
    }

    public void setLunch(String lunch) {
        this.lunch = lunch;
    }

    public String getDinner() {
        return dinner;
    }

    public void setDinner(String dinner) {
        this.dinner = dinner;
    }

    public String getBed() {
        return bed;
    }

    public void setBed(String bed) {
        this.bed = bed;
    }
}
