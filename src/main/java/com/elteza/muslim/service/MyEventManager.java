/*
 * Holds the event codes and forwards alarm requests to the prayer scheduler and the alarm manager.
 */
package com.elteza.muslim.service;

import android.content.Context;

/**
 * Manages every event in a static way.
 */

public class MyEventManager
{

    //event codes
    public static final byte FAJR = 0 ;
    public static final byte SHURUQ = 1;
    public static final byte DHUHR = 2 ;
    public static final byte ASR = 3;
    public static final byte MAGHRIB = 4;
    public static final byte ISHA = 5;
    /**
     * MyReceiver's switch handles only the six prayer codes above, so codes from here on trigger
     * nothing there.
     */
    public static final byte IslamicNewYear = 6 ;
    public static final byte Ashura = 7;
    public static final byte MawlidAnNabi = 8;
    public static final byte IsraAndMiraj = 9;
    public static final byte MidShaban = 10;
    public static final byte StartOfRamadan = 11;
    public static final byte LastThirdOfRamadan = 12;
    public static final byte EidAlFitr = 13;
    public static final byte EidAlAdha = 14;

    /**
     * Drops the cached prayer times and recomputes them before scheduling.
     */
    public static void resetAllAlarm(Context c)
    {
        MyPrayerEventManager.resetAlarm(c);
    }

    /**
     * Reuses cached prayer times when present.
     */
    public static void updateAllAlarm(Context c)
    {
        MyPrayerEventManager.updateAlarm(c);
    }

    public static void cancelAllAlarm(Context c)
    {
        MyAlarmManager.cancelAlarm(c);
    }
}
