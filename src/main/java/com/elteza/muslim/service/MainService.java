/*
 * Runs a background service that keeps the prayer alarm scheduled and runs queued worker threads
 * one at a time. On creation it schedules the next alarm and listens for clock changes, preference
 * edits and its own local broadcasts; on destruction it undoes these and cancels the alarm.
 * Threads enter through addThread, which keys them in the static ths and notifs maps, and a local
 * broadcast carries the key to start_threads, which starts the thread. The thread must call
 * threadFinish when done, which clears in_progress and starts another queued thread if one
 * remains.
 */
package com.elteza.muslim.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.Utils;

import java.util.HashMap;

public class MainService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Set in onCreate; the static thread methods use it, so the service must be created before
     * they are called.
     */
    public static MainService instance;
    public static final int  NOTIF_ID = 991166;
    public static final String THREAD_REF = "startthread";


    /**
     * Threads waiting to run, keyed by the hex identity hash addThread gives them; each is removed
     * when it starts.
     */
    public static HashMap<String ,Thread> ths = new HashMap<>();
    /**
     * A null entry under a key means that thread runs without a foreground notification.
     */
    public static HashMap<String ,MyNotificationManager.MyNotif> notifs = new HashMap<>();
    /**
     * Key of the running thread, or null when none runs; it keeps a second thread from starting
     * before threadFinish.
     */
    public static String in_progress = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        LOG.e("MainService","Created");
        instance = this;
        Utils.getPrefs(this).registerOnSharedPreferenceChangeListener(this);
        MyEventManager.updateAllAlarm(this);
        registerReceiver(m_timeChangedReceiver, s_intentFilter);
        // The action is the package name, the same one startThread puts on its intent, so those
        // broadcasts reach start_threads.
        LocalBroadcastManager.getInstance(instance).registerReceiver(start_threads,new IntentFilter(instance.getApplicationContext().getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LOG.e("MainService","Started");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LOG.e("MainService","Destroyed");
        unregisterReceiver(m_timeChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(start_threads);
        Utils.getPrefs(this).unregisterOnSharedPreferenceChangeListener(this);
        MyEventManager.cancelAllAlarm(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }




    private static IntentFilter s_intentFilter = null;
    static
    {
        s_intentFilter = new IntentFilter();
        s_intentFilter.addAction(Intent.ACTION_TIME_TICK);
        s_intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        s_intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }


    private final BroadcastReceiver m_timeChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only clock and time zone changes act here; the alarm was set as a delay from the old
            // clock, so the times are recomputed.
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED))
            {
                MyEventManager.cancelAllAlarm(MainService.this);
                MyEventManager.resetAllAlarm(MainService.this);
            }
        }
    };

    // Starts a queued thread when none is running and shows its foreground notification
    private BroadcastReceiver start_threads = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (in_progress == null) {
                String ref = intent.getStringExtra(MainService.THREAD_REF);
                // A key already taken, or one never queued, finds no thread, and nothing happens.
                if (ref != null && !ths.isEmpty()) {
                    Thread t = ths.remove(ref);
                    if (t != null) {
                        in_progress = ref;
                        MyNotificationManager.MyNotif notif = notifs.remove(ref);
                        if (notif != null) {
                            // Every thread shares NOTIF_ID, so each foreground notification
                            // replaces the last. It is shown before the thread starts, so the
                            // thread's threadFinish always comes after it.
                            Notification not = MyNotificationManager.getPermanentNotification(instance, NOTIF_ID, notif.content, notif.icon, notif.activitycode);
                            startForeground(NOTIF_ID, not);
                        }
                        t.start();
                    }
                }
            }
        }
    };





    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Only location, method and offset keys change prayer times; other keys, and the null key
        // of a cleared file, are ignored.
        if (key != null && (key.equals(getString(R.string.pref_loc_id)) || key.equals(getString(R.string.pref_methods_id))  ||
                key.equals(getString(R.string.pref_offset_fajr)) ||
                key.equals(getString(R.string.pref_offset_shuruq)) ||
                key.equals(getString(R.string.pref_offset_dhuhr)) ||
                key.equals(getString(R.string.pref_offset_asr)) ||
                key.equals(getString(R.string.pref_offset_maghrib)) ||
                key.equals(getString(R.string.pref_offset_isha))) )
        {
            MyPrayerEventManager.resetAlarm(this);
        }
    }





    private static void startThread(String ref)
    {
        Intent intent = new Intent(instance.getPackageName());
        intent.putExtra(MainService.THREAD_REF, ref);
        // LocalBroadcastManager delivers this on the main thread after the call returns, so
        // start_threads runs later, not inside addThread or threadFinish.
        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
    }

    public static void threadFinish()
    {
        in_progress = null;
        instance.stopForeground(true);
        try
        {
            // Takes whichever key the HashMap iterator yields first, so threads need not run in
            // the order they were added; an empty map throws here and the catch ends the chain.
            String ref = ths.keySet().iterator().next();
            if (ref != null)
                startThread(ref);
        } catch (Exception e)
        {
            // no queued thread left
        }
    }

    public static void addThread(Thread t,MyNotificationManager.MyNotif n)
    {
        if(t!=null)
        {
            // Adding the same thread twice gives the same key, so the later notification replaces
            // the earlier and the thread is queued once.
            String tref = Integer.toHexString(System.identityHashCode(t));
            ths.put(tref, t);
            notifs.put(tref, n);
            // If a thread is running, this one waits until threadFinish picks it up.
            if (in_progress == null)
                startThread(tref);
        }
    }

}
