/*
 * Base for the Robolectric tests: before each test it starts ExerciseServer with its DATA folder,
 * makes every MediaPlayer report a one-minute track, and resets Purchases and the Firebase "users"
 * node; after each test it stops the server. The static helpers drive MainActivity through its
 * list rows and read results through shadows. Background work runs apart from the main looper, so
 * tests poll with waitFor and idle the looper after clicks so that posted work runs before
 * asserting.
 */
package com.sydano.ymjod;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.example.downloads.ExerciseServer;
import com.google.firebase.database.FirebaseDatabase;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts the app as a user opens it, with the exercise server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ExerciseServer server;

    @Before
    public void startStandIns() throws Exception {
        // Tests may stop and replace this server midway; stopServer stops whichever one is current
        // and skips it when a test left the field null.
        server = ExerciseServer.start(ExerciseServer.DATA);
        // Robolectric's MediaPlayer plays what it is told is a one-minute track
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // The stand-ins live as long as the test JVM: each test starts unpaid and with no purchasers
        Purchases.configure(RuntimeEnvironment.getApplication(), "test");
        FirebaseDatabase.getInstance().getReference().child("users").setValue(null);
        FirebaseDatabase.getInstance().failReadsForTesting(null);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms each pass, so a
        // condition gets roughly ten seconds; the final assert fails the test if it never turned
        // true.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** MainActivity with the server's list loaded. */
    static MainActivity startMain() throws Exception {
        // setup() takes the activity through create, start and resume before the wait for rows.
        return startMain(Robolectric.buildActivity(MainActivity.class).setup());
    }

    static MainActivity startMain(ActivityController<MainActivity> screen) throws Exception {
        final MainActivity main = screen.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Rows exist only once the list has loaded and been laid out, so a non-zero child
                // count means the list arrived.
                return list(main).getChildCount() > 0;
            }
        });
        return main;
    }

    static ListView list(MainActivity main) {
        return main.findViewById(R.id.oefeningenListView);
    }

    static View row(MainActivity main, int position) {
        // getChildAt counts only the views on screen, so a position matches the adapter position
        // only while the list is unscrolled.
        return list(main).getChildAt(position);
    }

    static void clickPlay(MainActivity main, int position) {
        row(main, position).findViewById(R.id.cell_playButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowMediaPlayer player(MainActivity main) throws Exception {
        Object adapter = main.adapter;
        // Reads the adapter's private field mp by reflection; the field must keep that name for
        // the tests to reach the current player.
        Field field = adapter.getClass().getDeclaredField("mp");
        field.setAccessible(true);
        return shadowOf((android.media.MediaPlayer) field.get(adapter));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
