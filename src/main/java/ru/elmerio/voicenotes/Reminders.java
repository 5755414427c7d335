/*
 * Keeps the device's alarms in step with the reminder list the page sends, and shows a
 * notification when one fires. sync first cancels every alarm whose id was stored last time. It
 * then schedules each entry that is still in the future and stores those ids in shared
 * preferences, so the next sync can cancel them. Each alarm is a broadcast to Alarm whose intent
 * carries the id in its data and the text as an extra. Alarm turns that broadcast into a
 * notification on the channel that ensureChannel creates.
 */
package ru.elmerio.voicenotes;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Системные напоминания: канал уведомлений, будильники AlarmManager и приёмник, который их показывает.
 */
final class Reminders {

    private static final String CHANNEL = "reminders";
    private static final String PREFS = "voicenotes-reminders";
    private static final String IDS = "ids";

    private Reminders() {}

    /** Создать канал напоминаний (Android 8 и новее). */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Заменить все запланированные напоминания списком со страницы: [{id, text, at}]. */
    static void sync(Context ctx, String json) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Старые будильники снимаются все; те, что остались в списке, ставятся заново.
        for (String id : prefs.getStringSet(IDS, new HashSet<String>())) {
            // cancel matches PendingIntents by intent data and component, not extras, so an empty
            // text still finds the alarm set for this id.
            am.cancel(alarm(ctx, id, ""));
        }
        Set<String> scheduled = new HashSet<String>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                String id = r.getString("id");
                long at = r.getLong("at");
                // Entries at or before now are skipped and not stored, so a reminder in the past
                // is dropped.
                if (at <= System.currentTimeMillis()) continue;
                // Неточный будильник: особое разрешение не нужно.
                am.set(AlarmManager.RTC_WAKEUP, at, alarm(ctx, id, r.optString("text", "")));
                scheduled.add(id);
            }
        } catch (Exception e) {
            Log.w("Aido", "список напоминаний не прочитался: " + e.getClass().getSimpleName());
        }
        // If parsing fails part way, the entries read before the failure stay scheduled and their
        // ids are stored; later entries are lost.
        prefs.edit().putStringSet(IDS, scheduled).apply();
    }

    private static PendingIntent alarm(Context ctx, String id, String text) {
        Intent i = new Intent(ctx, Alarm.class)
                .setData(Uri.fromParts("reminder", id, null))
                .putExtra("text", text);
        // Request code 0 is shared by all reminders, so the reminder:id data URI is what keeps
        // their PendingIntents apart. FLAG_UPDATE_CURRENT makes rescheduling an id replace its
        // text.
        return PendingIntent.getBroadcast(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Срабатывание будильника: показать уведомление с текстом напоминания. */
    public static class Alarm extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            PendingIntent open = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            // Android 8 and newer need the channel id, and older releases take no channel.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            Notification n = b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("Напоминание")
                    .setContentText(intent.getStringExtra("text"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            // The notification id is the hash of the data URI, so a reminder that fires again
            // replaces its earlier notification rather than adding a second one.
            ctx.getSystemService(NotificationManager.class)
                    .notify(String.valueOf(intent.getData()).hashCode(), n);
        }
    }
}
