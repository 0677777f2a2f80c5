/*
 * Tests three side effects of playing: a reminder alarm four days ahead whose notification opens
 * InfoActivity over MainActivity, a review prompt recorded after the third finished play, and
 * pausing when audio focus is lost.
 */
package com.sydano.ymjod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

public class ReminderReviewFocusTest extends AppTest {

    @Test
    public void aPlaySetsTheReminderWhoseNotificationOpensInfoAboveMain() throws Exception {
        MainActivity main = startMain();
        // now is taken before the click, and the alarm may differ from now plus four days by under
        // 60000 ms, one minute, which allows for the time the click takes.
        long now = System.currentTimeMillis();
        clickPlay(main, 0);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 4 × 24 × 60 × 60 × 1000 = 345600000 ms.
        long fourDays = 4L * 24 * 60 * 60 * 1000;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - fourDays) < 60000);

        // Sends the alarm's PendingIntent as if the alarm went off, then idles so the notification
        // gets posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Tijd om te ontspannen", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent holds an activity stack with MainActivity at the bottom and
        // InfoActivity on top, so going back from the info screen leads to the list.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(InfoActivity.class.getName(), stack[1].getComponent().getClassName());
    }

    @Test
    public void theReviewIsAskedForAfterTheThirdFinishedPlay() throws Exception {
        MainActivity main = startMain();
        for (int i = 1; i <= 3; i++) {
            // The key stays empty before each of the first three plays; each pass plays row 0 for
            // 61 seconds, past the one-minute track, so every play finishes.
            assertEquals("", main.getSharedPreferences("jsonOefeningen", 0).getString("lastVersionPromptedForReview", ""));
            clickPlay(main, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        assertEquals("2.1", main.getSharedPreferences("jsonOefeningen", 0).getString("lastVersionPromptedForReview", ""));
    }

    @Test
    public void losingAudioFocusPausesThePlayingRow() throws Exception {
        MainActivity main = startMain();
        clickPlay(main, 0);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Calls the app's registered focus listener directly with a transient loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(main).getState());
        assertEquals(R.drawable.play_oefening, background(row(main, 0).findViewById(R.id.cell_playButton)));
        // a paused row stays paused
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(main).getState());
    }
}
