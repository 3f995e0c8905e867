// Stand-in for the jitl prayer-time library's entry point: it hands the astronomy to adhan and
// gives the times at the location's clock (UTC + gmtDiff + dst hours).
package net.sourceforge.jitl;

import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.Qibla;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Date;

import net.sourceforge.jitl.astro.Dms;
import net.sourceforge.jitl.astro.Location;
import net.sourceforge.jitl.astro.SimpleDate;

public class Jitl {

    private final Location loc;
    private final Method method;

    public Jitl(Location loc, Method method) {
        this.loc = loc;
        this.method = method;
    }

    public DayPrayers getPrayerTimes(SimpleDate date) {
        PrayerTimes t = new PrayerTimes(new Coordinates(loc.getDegreeLat(), loc.getDegreeLong()),
                new DateComponents(date.getYear(), date.getMonth(), date.getDay()), method.toParameters());
        return new DayPrayers(new Prayer[] { at(t.fajr), at(t.sunrise), at(t.dhuhr), at(t.asr), at(t.maghrib), at(t.isha) });
    }

    /**
     * Qibla direction in degrees from north, positive to the west (jitl's sign, which the compass
     * relies on when it turns its image by -(azimuth + qibla)): Cairo, 136 degrees east of north,
     * gives -136.
     */
    public static Dms getNorthQibla(Location loc) {
        return new Dms(-new Qibla(new Coordinates(loc.getDegreeLat(), loc.getDegreeLong())).direction);
    }

    // adhan gives no times (null) where the sun does not rise or set that day; they show as 00:00.
    private Prayer at(Date d) {
        if (d == null)
            return new Prayer(0, 0, 0);
        long offset = Math.round((loc.getGmtDiff() + loc.getDst()) * 3600);
        long s = Math.floorMod(d.getTime() / 1000 + offset, 86400L);
        return new Prayer((int) (s / 3600), (int) (s / 60 % 60), (int) (s % 60));
    }
}
