/*
 * Receives the prayer alarm, posts a notification with sound for the prayer whose code it carries,
 * then has MyPrayerEventManager schedule the following one.
 */
package com.elteza.muslim.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.Utils;

public class MyReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context c, Intent intent)
    {
         // A missing extra gives -1, which matches no case, so nothing is shown and no further
         // alarm is set.
         int code = intent.getIntExtra(MyAlarmManager.EVENT_CODE, -1);
        LOG.e("MyReceiver",code+" ");
        // Indexed by event code 0 to 5; each preference holds the sound for that prayer and is
        // passed as null when unset.
        String[] prefnames = {"fajrathan","shuruqathan","dhuhrathan","asrathan","maghribathan","ishaathan"};
        switch(code)
        {
            case MyEventManager.FAJR:
                MyNotificationManager.withSound(c,c.getString(R.string.time_for_fajr),c.getString(R.string.app_name), Utils.getPrefs(c).getString(prefnames[0],null));
                // Rescheduling here keeps the chain going, since each alarm is set only for the
                // next prayer.
                MyPrayerEventManager.updateAlarm(c);
                break;
            case MyEventManager.SHURUQ:
                MyNotificationManager.withSound(c,c.getString(R.string.time_for_shuruq),c.getString(R.string.app_name), Utils.getPrefs(c).getString(prefnames[1],null));
                MyPrayerEventManager.updateAlarm(c);
                break;
            case MyEventManager.DHUHR:
                MyNotificationManager.withSound(c,c.getString(R.string.time_for_dhuhr),c.getString(R.string.app_name), Utils.getPrefs(c).getString(prefnames[2],null));
                MyPrayerEventManager.updateAlarm(c);
                break;
            case MyEventManager.ASR:
                MyNotificationManager.withSound(c,c.getString(R.string.time_for_asr),c.getString(R.string.app_name), Utils.getPrefs(c).getString(prefnames[3],null));
                MyPrayerEventManager.updateAlarm(c);
                break;
            case MyEventManager.MAGHRIB:
                MyNotificationManager.withSound(c,c.getString(R.string.time_for_maghrib),c.getString(R.string.app_name), Utils.getPrefs(c).getString(prefnames[4],null));
                MyPrayerEventManager.updateAlarm(c);
                break;
            case MyEventManager.ISHA:
                MyNotificationManager.withSound(c,c.getString(R.string.time_for_isha),c.getString(R.string.app_name), Utils.getPrefs(c).getString(prefnames[5],null));
                MyPrayerEventManager.updateAlarm(c);
                break;
        }
    }
}
