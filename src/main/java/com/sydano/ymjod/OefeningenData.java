/*
 * Downloads the exercise list as JSON on a background thread, keeps the raw text in shared
 * preferences, and turns that stored text into Oefening objects on request. execute() and
 * localOefeningen() share only the string stored under "oefeningen", so callers read the list
 * again after the "OefeningenDataUpdated" local broadcast. Availability is worked out at read time
 * from purchase flags in two other preference files, so changed flags show on the next read
 * without a new download.
 */
package com.sydano.ymjod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * De lijst met oefeningen: execute() haalt hem van de oefeningenserver en bewaart hem op het
 * toestel, localOefeningen() geeft de bewaarde lijst.
 */
public class OefeningenData {

    static final String LIST_URL = "https://downloads.example/ymjod/oefeningen/oefeningen.json";
    static final String KOOP_ALLES = "com.example.ymjod.koop_alles";

    private final Context mContext;

    public OefeningenData(Context context) {
        mContext = context;
    }

    /**
     * Loads the list in the background, stores it and sends "OefeningenDataUpdated". When the
     * load fails, the stored list stays and nothing is sent.
     */
    public void execute() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String json = download();
                    // Parses only to validate: a response that is not a JSON array throws
                    // JSONException here, so it is never stored and the previous list survives.
                    new JSONArray(json);
                    // commit() writes synchronously, so the new text is in place before the
                    // broadcast tells receivers to read the list again.
                    storedList().edit().putString("oefeningen", json).commit();
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("OefeningenDataUpdated"));
                } catch (IOException | JSONException e) {
                    Log.d(MainActivity.TAG, "Oefeningen laden mislukt: " + e);
                }
            }
        }).start();
    }

    private String download() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(LIST_URL).openConnection();
        try (InputStream input = conn.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; each pass copies up
            // to 1024 bytes.
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
            return output.toString("UTF-8");
        } finally {
            // The connection is dropped whether the read succeeded or threw.
            conn.disconnect();
        }
    }

    private SharedPreferences storedList() {
        return mContext.getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);
    }

    /** The stored list, empty when nothing is stored yet. */
    public List<Oefening> localOefeningen() {
        List<Oefening> oefeningen = new ArrayList<>();
        SharedPreferences bought = mContext.getSharedPreferences("oefeningen-available", Context.MODE_PRIVATE);
        // A bought buy-all flag or an active subscription, as PurchasesHelper stores it, unlocks
        // every exercise.
        boolean all = bought.getBoolean(KOOP_ALLES, false)
                || mContext.getSharedPreferences(PurchasesHelper.PREFS, Context.MODE_PRIVATE).getBoolean(PurchasesHelper.ACTIVE, false);
        String language = mContext.getString(R.string.language);

        try {
            // With nothing stored the default "[]" gives an empty list; an unreadable stored value
            // ends the loop early, so exercises parsed before it are still returned.
            JSONArray list = new JSONArray(storedList().getString("oefeningen", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Oefening oefening = new Oefening(mContext);
                // optString gives an empty string for a missing key, so an absent field becomes ""
                // instead of failing the item.
                oefening.setTitle(item.optString("title"));
                oefening.setPosture(item.optString("posture"));
                oefening.setDuration(item.optString("duration"));
                oefening.setIabID(item.optString("iabID"));
                oefening.setYoutubeID(item.optString("youtubeID"));
                oefening.setFilename(item.optString("filename"));
                oefening.setLanguage(language);
                // Example: an item with free false and iabID "x" is available only when all is
                // true or the "oefeningen-available" preferences hold true under "x".
                oefening.setAvailable(all || item.optBoolean("free") || bought.getBoolean(oefening.getIabID(), false));
                oefeningen.add(oefening);
            }
        } catch (JSONException e) {
            Log.d(MainActivity.TAG, "Bewaarde oefeningen onleesbaar: " + e);
        }
        return oefeningen;
    }
}
