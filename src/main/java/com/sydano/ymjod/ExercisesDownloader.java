/*
 * Downloads the audio files of exercises that are not yet stored in the app's external files
 * folder for the current language. The files are fetched one after another on a single background
 * thread, and progress is reported through local broadcasts with the action AudioFileDownloading.
 * downloadExercises builds the pending list from OefeningenData's local exercises and starts the
 * thread. downloadExercise fetches one file and then calls itself for the next, using
 * exercisesDownloaded as the index into that list. Progress broadcasts carry the title, the count
 * and the total, error broadcasts carry only the message, and stop sets a flag that is read before
 * each file starts.
 */
package com.sydano.ymjod;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ExercisesDownloader {

    private List<Oefening> oefeningenToDownload = new ArrayList<>();
    private int exercisesDownloaded = 0;
    /**
     * Volatile so that the worker thread sees a stop() made from the UI thread. The flag is read
     * only at the start of each file, so a file that is already streaming still completes.
     */
    private volatile boolean shouldStop;
    private String mLanguage;
    private Context mContext;

    public ExercisesDownloader(Context context) {
        mContext = context;
    }

    public void stop() {
        shouldStop = true;
    }

    public void downloadExercises() {

        OefeningenData oefeningenData = new OefeningenData(mContext);
        List<Oefening> oefeningen = oefeningenData.localOefeningen();
        // These are reset on every run, so the counts in the broadcasts always refer to the list
        // built below.
        shouldStop = false;
        oefeningenToDownload.clear();
        exercisesDownloaded = 0;

        mLanguage = mContext.getString(R.string.language);
        for (int i = 0; i < oefeningen.size(); i++) {
            Oefening oefening = oefeningen.get(i);

            // Only exercises with an audio file that isn't stored yet
            if (oefening.getFilename() != null && !oefening.getFilename().isEmpty()) {
                // Files live in a per-language subfolder named by the language string resource.
                // The same path is checked here and written in downloadExercise.
                File file = new File(mContext.getExternalFilesDir(mLanguage), oefening.getFilename());
                if (file.exists()) continue;

                oefeningenToDownload.add(oefening);
            }
        }

        // When nothing is missing, a broadcast reporting 0 of 0 is sent at once, and the receiver
        // reads that as all exercises already present.
        if (oefeningenToDownload.size() > 0) {

            new Thread(new Runnable() {
                public void run() {
                    Oefening oefening = oefeningenToDownload.get(0);
                    downloadExercise(oefening);
                }
            }).start();
        } else {
            sendAudioFileDownloadNotification();
        }
    }

    private void downloadExercise(Oefening oefening) {
        String fileName = oefening.getFilename();
        // The title is broadcast before the stop check, so after stop() the last message names a
        // file that was not fetched.
        sendAudioFileDownloadNotification(oefening.getTitle());
        if (shouldStop) return;

        int count;

        try {
            URL url = new URL("https://downloads.example/ymjod/oefeningen/" + fileName);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            conn.connect();

            // The server's answer comes first, so a failed download leaves no empty file behind
            InputStream input = conn.getInputStream();

            File file = new File(mContext.getExternalFilesDir(mLanguage), oefening.getFilename());
            FileOutputStream outputStream = new FileOutputStream(file);

            byte data[] = new byte[1024];

            // read returns -1 at the end of the stream, so the loop copies up to 1024 bytes per
            // pass until then.
            while ((count = input.read(data)) > 0) {
                outputStream.write(data, 0, count);
            }

            outputStream.close();
            input.close();

            exercisesDownloaded += 1;

            // Example: with three missing files, the counter is 2 after the second one completes,
            // so get(2) picks the third. After the third, the counter is 3, equal to the size, and
            // the completion broadcast is sent. Each file adds one level of recursion on the
            // worker thread.
            if (exercisesDownloaded == oefeningenToDownload.size())
                sendAudioFileDownloadNotification();
            else  {
                Oefening nextOefening = oefeningenToDownload.get(exercisesDownloaded);
                downloadExercise(nextOefening);
            }
        } catch (MalformedURLException e) {
            // Either failure ends the whole run, and the remaining files stay missing until the
            // next call of downloadExercises.
            e.printStackTrace();
            sendAudioFileDownloadNotificationError(e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file would count as downloaded, so it goes
            new File(mContext.getExternalFilesDir(mLanguage), fileName).delete();
            sendAudioFileDownloadNotificationError(e.getLocalizedMessage());
        }
    }

    private void sendAudioFileDownloadNotification() {
        sendAudioFileDownloadNotification("");
    }

    private void sendAudioFileDownloadNotification(final String exerciseTitle) {
        Intent intent = new Intent("AudioFileDownloading");

        // downloadedFile is the title of the file that is about to start, while
        // exercisesDownloaded counts only finished files, so the receiver adds one to show which
        // file is in progress.
        intent.putExtra("downloadedFile", exerciseTitle);
        intent.putExtra("exercisesDownloaded", exercisesDownloaded);
        intent.putExtra("exercisesToDownload", oefeningenToDownload.size());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendAudioFileDownloadNotificationError(final String error) {
        Intent intent = new Intent("AudioFileDownloading");

        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
