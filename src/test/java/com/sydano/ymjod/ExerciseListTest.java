/*
 * Tests MainActivity's list against the data ExerciseServer serves: five rows with a locked
 * exercise, a buy-all row and a row for another app, their texts and icons, loading again after a
 * failed start, and the life of the shared MediaPlayer from play through pause, seek, stop and
 * completion to release when the screen closes. Rows with a video first ask in a dialog whether to
 * watch or listen; item 0 watches and item 1 listens.
 */
package com.sydano.ymjod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.downloads.ExerciseServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

public class ExerciseListTest extends AppTest {

    /**
     * Streams are set up as this prefix plus the exercise's file name, so expected data sources
     * are built from it.
     */
    static final String URL = "https://downloads.example/ymjod/oefeningen/";

    @Test
    public void listShowsTheServersRows() throws Exception {
        MainActivity main = startMain();
        assertEquals(5, list(main).getAdapter().getCount());
        assertEquals("Adem en Ontspanning", ((TextView) row(main, 0).findViewById(R.id.cell_titel)).getText().toString());
        assertEquals("12 min", ((TextView) row(main, 0).findViewById(R.id.cell_duur)).getText().toString());
        assertEquals("Liggend", ((TextView) row(main, 0).findViewById(R.id.cell_houding)).getText().toString());
        // Row 0 has no video and row 1 has one, so only row 1 shows the video icon.
        assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.cell_videoIcon).getVisibility());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.cell_videoIcon).getVisibility());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.cell_playButton).getVisibility());
        // locked, and the buy-all row in its own layout
        assertEquals(View.INVISIBLE, row(main, 2).findViewById(R.id.cell_playButton).getVisibility());
        assertTrue(row(main, 3).findViewById(R.id.koop_alles_cell_titelView) != null);
    }

    @Test
    public void withNoServerTheListHidesAndTheRetryButtonLoadsIt() throws Exception {
        // Stopping the server before the activity starts makes the first list download fail; the
        // field is cleared so that stopServer skips it.
        server.stop();
        server = null;
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, list(main).getVisibility());

        server = ExerciseServer.start(ExerciseServer.DATA);
        // The retry button must start a new download; waitFor covers the background thread and the
        // broadcast that follows.
        main.findViewById(R.id.geenOefeningenBtn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list(main).getVisibility() == View.VISIBLE && list(main).getChildCount() > 0;
            }
        });
        assertEquals(5, list(main).getAdapter().getCount());
    }

    @Test
    public void playPauseResumeSeekStopAndCompletion() throws Exception {
        MainActivity main = startMain();
        View playButton = row(main, 0).findViewById(R.id.cell_playButton);
        clickPlay(main, 0);
        ShadowMediaPlayer player = player(main);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(URL + "adem_en_ontspanning.wav"), player.getDataSource());
        // While playing, the play button shows the pause drawable, and it shows the play drawable
        // again after a pause.
        assertEquals(R.drawable.pause_oefening, background(playButton));
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.cell_stopButton).getVisibility());

        // 2100 ms of looper time lets the progress updates run; the duration text then starts with
        // the elapsed time as minutes and seconds, 00:02, before the listed length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:02 - 12 min", ((TextView) row(main, 0).findViewById(R.id.cell_duur)).getText().toString());

        // the list is locked while playing
        list(main).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertEquals(main.getString(R.string.text_cant_scroll_toast), ShadowToast.getTextOfLatestToast());

        clickPlay(main, 0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.play_oefening, background(playButton));
        clickPlay(main, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        SeekBar seekBar = row(main, 0).findViewById(R.id.cell_seekbar);
        assertEquals(60000, seekBar.getMax());
        // Calls the listener as if the user dragged to 30000 of 60000, halfway, and the player
        // must then be at or past that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPositionRaw() >= 30000);

        // Stop pauses the player instead of releasing it, hides the stop button and puts the plain
        // duration text back.
        row(main, 0).findViewById(R.id.cell_stopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.cell_stopButton).getVisibility());
        assertEquals("12 min", ((TextView) row(main, 0).findViewById(R.id.cell_duur)).getText().toString());

        clickPlay(main, 0);
        // the stopped player is released when the next one takes its place
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        player = player(main);
        // 61 seconds passes the 60-second length every track gets, so the player completes and the
        // played counter in "jsonOefeningen" reads 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        assertEquals(1, main.getSharedPreferences("jsonOefeningen", 0).getLong("oefeningenPlayed", 0));
        assertEquals(R.drawable.play_oefening, background(row(main, 0).findViewById(R.id.cell_playButton)));
    }

    @Test
    public void aStreamThatFailsToLoadLeavesTheRowsIdle() throws Exception {
        // Preparing this stream throws IOException, so choosing listen on row 1 fails with the
        // connection toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "groet_aan_de_maan.wav"), new IOException("no network"));
        MainActivity main = startMain();
        clickPlay(main, 1);
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.text_play_failed_you_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, row(main, 1).findViewById(R.id.cell_stopButton).getVisibility());

        // switching from a playing row to the failing one
        clickPlay(main, 0);
        clickPlay(main, 1);
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, row(main, 1).findViewById(R.id.cell_stopButton).getVisibility());
        // Neither failed attempt counts as a played exercise, and row 0 can still start
        // afterwards.
        assertEquals(0, main.getSharedPreferences("jsonOefeningen", 0).getLong("oefeningenPlayed", 0));
        clickPlay(main, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player(main).getState());
    }

    @Test
    public void closingTheScreenEndsThePlayingExercise() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = startMain(screen);
        clickPlay(main, 0);
        ShadowMediaPlayer player = player(main);
        // Taking the activity through pause, stop and destroy must end the player; two seconds of
        // idling lets delayed cleanup run.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aRowWithAVideoAsksWatchOrListen() throws Exception {
        MainActivity main = startMain();
        clickPlay(main, 1);
        // Choosing item 0 starts an activity for the row's YouTube id instead of playing audio.
        shadowOf(dialog()).clickOnItem(0);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("http://www.youtube.com/watch?v=dQ9maanG", video.getData().toString());

        clickPlay(main, 0);
        clickPlay(main, 1);
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // switched from the first row to the second
        assertEquals(DataSource.toDataSource(URL + "groet_aan_de_maan.wav"), player(main).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(main).getState());
        assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.cell_stopButton).getVisibility());
    }

    @Test
    public void theOtherAppsRowOpensItsStorePage() throws Exception {
        MainActivity main = startMain();
        // Position 4 is the other-app row; clicking it opens that app's store page instead of
        // playing anything.
        list(main).performItemClick(null, 4, 4);
        assertEquals("market://details?id=com.example.mediatie", shadowOf(main).getNextStartedActivity().getData().toString());
    }
}
