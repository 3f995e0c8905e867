// Stand-in for the jitl prayer-time library's SimpleDate; the astronomy is handed to adhan.
package net.sourceforge.jitl.astro;

public class SimpleDate {

    private final int day;
    private final int month;
    private final int year;

    /** month 1..12 */
    public SimpleDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
