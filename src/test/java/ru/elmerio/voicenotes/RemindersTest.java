/*
 * Checks Reminders through the bridge's syncReminders call against Robolectric's alarm and
 * notification shadows: which alarms a sync leaves behind, and what a fired alarm shows.
 */
package ru.elmerio.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

public class RemindersTest extends AppHarness {

    /**
     * Builds one list entry with the text inserted unescaped, so the text must not contain quotes.
     */
    private static String reminder(String id, String text, long at) {
        return "{\"id\":\"" + id + "\",\"text\":\"" + text + "\",\"at\":" + at + "}";
    }

    @Test
    public void syncSchedulesWhatIsAheadAndCancelsWhatWasDropped() throws Exception {
        long now = System.currentTimeMillis();
        call("syncReminders", "[" + reminder("a", "хлеб", now + 60000) + "," + reminder("b", "молоко", now + 120000)
                + "," + reminder("c", "вчера", now - 60000) + "]");
        List<ScheduledAlarm> alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Only a and b are ahead of now; c, one minute in the past, is skipped.
        assertEquals(2, alarms.size());

        call("syncReminders", "[" + reminder("b", "молоко", now + 120000) + "]");
        alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // The second sync cancels a, which is no longer listed, and sets b again at the same time.
        assertEquals(1, alarms.size());
        assertEquals(now + 120000, alarms.get(0).triggerAtTime);
    }

    @Test
    public void firedAlarmShowsItsTextOnTheChannel() throws Exception {
        call("syncReminders", "[" + reminder("a", "купить хлеб", System.currentTimeMillis() + 60000) + "]");
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Sending the alarm's PendingIntent delivers the broadcast, and idling the looper runs the
        // receiver.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("купить хлеб", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's channel must exist for it to show on Android 8 and newer.
        assertNotNull(nm.getNotificationChannel(shown.get(0).getChannelId()));
        assertNotNull(shown.get(0).contentIntent);
    }
}
