/*
 * Schedules a single wake-up broadcast to a receiver class a given number of seconds ahead,
 * carrying an event code, and cancels it. Every call uses the same request code with
 * FLAG_UPDATE_CURRENT, so a new alarm replaces the pending one and cancelAlarm reaches whichever
 * was set last.
 */
package com.elteza.muslim.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MyAlarmManager
{
    public static final String EVENT_CODE = "eventcode";
    private static final int REQUEST_CODE = 123456;
    private static AlarmManager prayerAlarmManager;
    private static PendingIntent prayerPendingIntent;
    private static Intent prayerIntent;

    /**
     * time is in seconds from now; for example 25200 sets the alarm 25,200,000 ms, seven hours,
     * ahead.
     */
    public static void initAlarm(Context c, Class receiver, Integer code,Long time)
    {
        prayerIntent = new Intent(c, receiver);
        prayerIntent.putExtra(EVENT_CODE,code);
        prayerPendingIntent = PendingIntent.getBroadcast(c, REQUEST_CODE, prayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        prayerAlarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // From Android M the alarm also fires while the device idles; from KitKat setExact keeps
        // it exact; older versions fall back to plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            prayerAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time*1000, prayerPendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            prayerAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time*1000, prayerPendingIntent);
        else
            prayerAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time*1000, prayerPendingIntent);
    }

    public static void cancelAlarm(Context c)
    {
        // Before the first initAlarm of this process, the alarm an earlier process set is found
        // again by its receiver and REQUEST_CODE.
        if(prayerAlarmManager==null)
        {
            prayerPendingIntent = PendingIntent.getBroadcast(c, REQUEST_CODE, new Intent(c, MyReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            prayerAlarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        }
        prayerAlarmManager.cancel(prayerPendingIntent);
    }

}
