/*
 * Every notification goes through builder, which attaches a PendingIntent for MainActivity keyed
 * by the notification id, and then through post, which hands it to the system NotificationManager
 * under that id. Downloads take fresh ids from getNotifID. Prayer notifications all share
 * PRAYER_NOTIF_ID, so each one replaces the one before it.
 */
package com.elteza.muslim.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;

import java.io.File;

/**
 * Builds and posts the app's notifications. A tap on any of them opens MainActivity with the extra
 * "msg" set to the notification's activity code (see MainActivity.EXTRA_CODE_*).
 */
public class MyNotificationManager {

    private static final int PRAYER_NOTIF_ID = 1;
    /**
     * Counter for getNotifID. Starting at 1000 keeps the ids it hands out apart from
     * PRAYER_NOTIF_ID.
     */
    private static int lastID = 1000;

    /**
     * What a queued download shows while it runs.
     */
    public static class MyNotif {
        /**
         * The queued download's notification reads icon, activitycode and content from these
         * fields.
         */
        public int icon;
        public int activitycode;
        public String content;
    }

    /**
     * Synchronized so that two threads never get the same id; the first call returns 1001.
     */
    public static synchronized int getNotifID() {
        return ++lastID;
    }

    private static NotificationCompat.Builder builder(Context c, int id, String title, String text, int icon, int activitycode) {
        Intent intent = new Intent(c, MainActivity.class);
        intent.putExtra("msg", activitycode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is also the request code, so each notification keeps its own intent.
        // FLAG_UPDATE_CURRENT makes a reused id carry the newest extras.
        PendingIntent pi = PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(c)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi);
    }

    private static void post(Context c, int id, Notification n) {
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
    }

    public static void getNotification(Context c, int id, String text, int icon, int activitycode) {
        // The app name is the title, and the notification is removed once tapped.
        post(c, id, builder(c, id, c.getString(R.string.app_name), text, icon, activitycode)
                .setAutoCancel(true).build());
    }

    /**
     * The ongoing notification a foreground service shows; the caller posts it with startForeground.
     */
    public static Notification getPermanentNotification(Context c, int id, String text, int icon, int activitycode) {
        // Unlike getNotification, nothing is posted here.
        return builder(c, id, c.getString(R.string.app_name), text, icon, activitycode)
                .setOngoing(true).build();
    }

    /**
     * athanPref is a prayer's athan setting: null or "0" posts nothing, "1" a silent notification,
     * "2" one with the default sound, anything else is the path of the sound file to play.
     */
    public static void withSound(Context c, String text, String title, String athanPref) {
        if (athanPref == null || athanPref.equals("0"))
            return;
        NotificationCompat.Builder b = builder(c, PRAYER_NOTIF_ID, title, text,
                R.drawable.ic_launcher, MainActivity.EXTRA_CODE_PRAYER_TIME).setAutoCancel(true);
        if (athanPref.equals("2"))
            b.setDefaults(Notification.DEFAULT_SOUND);
        else if (!athanPref.equals("1"))
            b.setSound(Uri.fromFile(new File(athanPref)));
        // Always posted under PRAYER_NOTIF_ID, so a later prayer's notification replaces an
        // earlier one.
        post(c, PRAYER_NOTIF_ID, b.build());
    }
}
