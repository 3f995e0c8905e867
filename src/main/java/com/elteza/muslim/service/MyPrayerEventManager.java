/*
 * Computes the day's six prayer times as seconds since midnight, with each user offset added, and
 * schedules one alarm for the next of them. updateAlarm caches the times in prayersId, picks the
 * earliest one still ahead of now and hands its delay to MyAlarmManager; when none remain it
 * computes tomorrow's times and targets fajr. MyReceiver calls updateAlarm after each alarm, so
 * the chain advances one prayer at a time.
 */
package com.elteza.muslim.service;

import android.content.Context;

import com.elteza.muslim.fragment.pref.PrayerOffsetListActivity;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.Utils;

import java.util.Calendar;

import net.sourceforge.jitl.Prayer;

import org.joda.time.DateTime;

public class MyPrayerEventManager
{

    /**
     * Index of the prayer the alarm is set for, or -1 before any is scheduled; getNextPrayer reads
     * it.
     */
    private static int waitingFor = -1;
    /**
     * Six times in prayer order, matching event codes 0 to 5; null until computed or after a
     * reset.
     */
    private static long[] prayersId;
    /**
     * Day of month prayersId was computed for; getInterval compares it to detect tomorrow's
     * times.
     */
    private static int day = -1;

    public static void resetAlarm(Context c)
    {
        prayersId = null;
        updateAlarm(c);
    }

    public static void updateAlarm(Context c)
    {
        Calendar now = Calendar.getInstance();
        long nowId = toId(now);
        if (prayersId == null)
            initPrayers(c, false);
        if (prayersId != null)
        {
            waitingFor = -1;
            // Only strictly later times count, so a prayer due this very second is skipped. E.g.
            // now 50000 with times 18000, 23000, 45000, 58000, 66000, 72000 picks index 3, 8000 s
            // ahead.
            for (int i = 0; i < 6; i++)
                if (prayersId[i] > nowId && ((waitingFor == -1) || prayersId[i] < prayersId[waitingFor]))
                    waitingFor = i;
            if (waitingFor != -1)
                MyAlarmManager.initAlarm(c, MyReceiver.class, waitingFor, getInterval(prayersId[waitingFor], nowId, now.get(Calendar.DAY_OF_MONTH)));
            else
            {
                // all prayers of today have passed: schedule tomorrow's fajr
                prayersId = null;
                // day now names tomorrow, so getInterval adds a day: now 79200 and fajr 18000
                // give 18000 - 79200 + 86400 = 25200 s.
                initPrayers(c, true);
                waitingFor = 0;
                MyAlarmManager.initAlarm(c, MyReceiver.class, waitingFor, getInterval(prayersId[waitingFor], nowId, now.get(Calendar.DAY_OF_MONTH)));
            }
        }
    }

    public static EventTime getNextPrayer()
    {
        if (waitingFor == -1 || prayersId == null)
            return null;

        Calendar now = Calendar.getInstance();
        long nowId = toId(now);
        EventTime et = new EventTime();
        et.code = waitingFor;
        et.time = getInterval(prayersId[waitingFor], nowId, now.get(Calendar.DAY_OF_MONTH));
        return et;
    }

    private static void initPrayers(Context c, boolean tom)
    {
        Calendar dd = Calendar.getInstance();
        if (tom)
            dd.add(Calendar.DAY_OF_MONTH, 1) ;
        day = dd.get(Calendar.DAY_OF_MONTH);
        // If the calculation yields null, prayersId stays as it was.
        Prayer p[] = Utils.getPrayerTimes(c,new DateTime(dd.getTimeInMillis()));
        if (p != null)
        {
            prayersId = new long[6];
            for (int i = 0; i < 6; i++)
            {
                // The offset is minutes read from the preference at the same index; e.g. 05:30:00
                // with offset 2 gives 19800 + 120 = 19920.
                prayersId[i] = toId(p[i], Utils.getPrefs(c).getInt(c.getString(PrayerOffsetListActivity.prefs[i]),0));
                LOG.e("initPrayers", p[i] + " " + prayersId[i]);
            }
        }
    }

    // seconds from now until the prayer, adding a day when prayers were computed for another day
    private static long getInterval(long prayerid, long nowid, int d)
    {
        return (day == d) ? prayerid - nowid : (prayerid - nowid + 60 * 60 * 24);
    }

    // seconds since midnight, including the offset in minutes
    private static long toId(Prayer p,int offset)
    {
        return p.getHour() * 60 * 60 + p.getMinute() * 60 + p.getSecond()+offset*60;
    }

    private static long toId(Calendar c)
    {
        // Milliseconds are dropped, so now is truncated to the whole second.
        return c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }
}
