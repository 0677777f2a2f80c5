/*
 * Tests InfoActivity's download of every exercise file into the external files folder "nl": the
 * progress dialog's messages are collected per "AudioFileDownloading" broadcast, a second run
 * reports that all files are already there, and MainActivity then plays from the local file
 * instead of the server. A server that lacks some files ends the run with a failure message while
 * files already saved stay.
 */
package com.sydano.ymjod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.downloads.ExerciseServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class OfflineDownloadTest extends AppTest {

    /**
     * Clicks the download button and collects the dialog's messages, read after InfoActivity's
     * receiver has handled each broadcast, until it says done or failed.
     */
    static List<String> download(InfoActivity info) throws Exception {
        final List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(info).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                messages.add(shadowOf(dialog()).getMessage().toString());
            }
        }, new IntentFilter("AudioFileDownloading"));
        info.findViewById(R.id.info_downloadExercisesButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // (?s) lets the dot match line breaks, so a multi-line failure message still
                // matches; the wait ends at the first message that starts with "Alle" or
                // "Downloaden mislukt".
                return !messages.isEmpty() && messages.get(messages.size() - 1).matches("(?s)(Alle|Downloaden mislukt).*");
            }
        });
        return messages;
    }

    @Test
    public void downloadsEveryFileOnceAndThenPlaysFromIt() throws Exception {
        MainActivity main = startMain();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        List<String> messages = download(info);
        // Progress is shown as the exercise title with its place out of the file count, here 1 of
        // 3.
        assertTrue(messages.toString(), messages.contains("Adem en Ontspanning (1/3)"));
        assertEquals("Alle oefeningen zijn gedownload", messages.get(messages.size() - 1));
        File file = new File(info.getExternalFilesDir("nl"), "strandmeditatie.wav");
        // The saved file must have exactly the byte size of the server's copy, so a partial write
        // fails here.
        assertEquals(Files.size(ExerciseServer.DATA.resolve("ymjod/oefeningen/strandmeditatie.wav")), file.length());

        // The second run's first message already says nothing is left to fetch.
        assertEquals("Alle oefeningen zijn al gedownload", download(info).get(0));

        clickPlay(main, 0);
        File played = new File(info.getExternalFilesDir("nl"), "adem_en_ontspanning.wav");
        // Once the file exists, playing row 0 uses its local path as the data source.
        assertEquals(DataSource.toDataSource(played.getPath()), player(main).getDataSource());
    }

    @Test
    public void aFileTheServerLacksFailsTheDownload() throws Exception {
        startMain();
        server.stop();
        // The new server folder holds only adem_en_ontspanning.wav, so that file succeeds and the
        // others cannot be fetched.
        Path data = Files.createTempDirectory("server");
        Path folder = Files.createDirectories(data.resolve("ymjod/oefeningen"));
        Files.copy(ExerciseServer.DATA.resolve("ymjod/oefeningen/adem_en_ontspanning.wav"), folder.resolve("adem_en_ontspanning.wav"));
        server = ExerciseServer.start(data);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        List<String> messages = download(info);
        assertTrue(messages.get(messages.size() - 1).startsWith("Downloaden mislukt.\n\n"));
        // The file fetched before the failure is kept, and a file that failed is not left behind.
        assertTrue(new File(info.getExternalFilesDir("nl"), "adem_en_ontspanning.wav").exists());
        assertFalse(new File(info.getExternalFilesDir("nl"), "groet_aan_de_maan.wav").exists());
    }
}
