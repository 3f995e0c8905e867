// Stand-in for the jitl prayer-time library's Prayer (one time of day); the astronomy is handed
// to adhan.
package net.sourceforge.jitl;

public class Prayer {

    private final int hour;
    private final int minute;
    private final int second;

    Prayer(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    /** "HH:MM" */
    @Override
    public String toString() {
        return String.format("%02d:%02d", hour, minute);
    }
}
