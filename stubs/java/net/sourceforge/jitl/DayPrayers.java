// Stand-in for the jitl prayer-time library's DayPrayers; the astronomy is handed to adhan.
package net.sourceforge.jitl;

/** One day's times: fajr, shuruq, dhuhr, asr, maghrib, isha, in that order. */
public class DayPrayers {

    private final Prayer[] prayers;

    DayPrayers(Prayer[] prayers) {
        this.prayers = prayers;
    }

    public Prayer[] getPrayers() {
        return prayers;
    }
}
