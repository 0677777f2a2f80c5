package com.sydano.ymjod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.downloads.ExerciseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    ExerciseServer server;

    @Before
    public void setUp() throws Exception {
        server = ExerciseServer.start(ExerciseServer.DATA);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensBothScreens() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.oefeningenListView);
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(main.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(main.getMainLooper()).idle();
        assertEquals(5, list.getAdapter().getCount());
        System.out.println("children " + list.getChildCount());
        TextView title = list.getChildAt(0).findViewById(R.id.cell_titel);
        assertEquals("Adem en Ontspanning", title.getText().toString());

        shadowOf(main).clickMenuItem(R.id.info_button);
        Intent next = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        TextView text = info.findViewById(R.id.info_textview);
        assertTrue(text.getText().toString().startsWith("Welkom"));
    }
}
