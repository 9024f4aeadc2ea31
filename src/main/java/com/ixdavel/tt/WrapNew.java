/*
 * Gathers static helpers that call platform APIs behind API-level checks: turning off the text
 * selection action bar, building an auto-cancelling notification with sound, forcing sensor
 * landscape, detecting a menu key, getting English-locale Resources, choosing a Chinese variant ID
 * from the system locale, and thin MotionEvent accessors.
 */
package com.ixdavel.tt;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

import java.util.Locale;

public class WrapNew {

    /**
     * Returning false from onCreateActionMode stops the selection action mode from starting, so no
     * cut, copy or paste bar appears.
     */
    public static void disableCopyAndPaste(EditText obj) {
        obj.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });
    }


    /**
     * The channel id is used only on API 26 and later. The timestamp is set 3 seconds ahead of
     * now. Default sound and auto-cancel are applied to the built Notification on both paths.
     */
    static Notification showNotification(Context context, String channelId, PendingIntent contentIntent, String notificationTitle, String notificationText, int icon) {

        Notification notification;

        // On O and later the channel id is required. On this path the title is set as the
        // content title and the ticker text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(icon)
                    .setTicker(notificationTitle)
                    .setContentTitle(notificationTitle)
                    .setWhen(System.currentTimeMillis() + 3000)
                    .setAutoCancel(true)
                    .setContentText(notificationText)
                    .setChannelId(channelId);
            notification = builder.build();

        } else {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(contentIntent)
                    .setSmallIcon(icon)
                    .setTicker(notificationTitle)
                    .setWhen(System.currentTimeMillis() + 3000)
                    .setAutoCancel(true)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText);
            // Builder.build exists only from API 16, so older versions use getNotification.
            if (android.os.Build.VERSION.SDK_INT < 16) {
                notification = builder.getNotification();
            } else {
                notification = builder.build();
            }
        }

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    /**
     * Allows either landscape direction, following the sensor.
     */
    static void setTabOrientation(Activity obj) {
        obj.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    static boolean hasPermanentMenuKey(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * On API 17 and later, builds Resources from a copy of the current configuration with an
     * English locale, leaving the app's own configuration unchanged. On older versions the current
     * Resources are returned as they are.
     */
    static Resources getEnglishResources(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration conf = context.getResources().getConfiguration();
            Configuration englishConf = new Configuration(conf);
            englishConf.setLocale(Locale.ENGLISH);
            return context.createConfigurationContext(englishConf).getResources();
        } else {
            return context.getResources();
        }
    }

    /**
     * Reads the first adjusted default locale. LanguageRange lowercases the tag, so "zh-Hans-CN"
     * gives 2052 and "zh-Hant-TW" gives 1028, the IDs SystemMessage maps to zh-CN and zh-TW. A tag
     * without a script, such as "zh-CN", or any API level below 26, returns cmbLanguages
     * unchanged.
     */
    static int getChineseLanguage(int cmbLanguages) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocaleList adjustedDefault = LocaleList.getAdjustedDefault();
            if (adjustedDefault.size() > 0) {
                Locale locale = adjustedDefault.get(0);
                Locale.LanguageRange hant = new Locale.LanguageRange(locale.toLanguageTag());
                if (hant.getRange().contains(("zh-hans"))) {
                    return 2052;
                } else if (hant.getRange().contains(("zh-hant"))) {
                    return 1028;
                }
            }
        }
        return cmbLanguages;
    }

    /**
     * Plain pass-throughs to MotionEvent.
     */
    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    public static float getX(MotionEvent event, int index) {
        return event.getX(index);
    }

    public static float getY(MotionEvent event, int index) {
        return event.getY(index);
    }

    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
