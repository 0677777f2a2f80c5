/*
 * Data holder for one exercise. It is filled through setters after the no-argument or Context
 * constructor, or through the two value constructors, which differ only in taking a YouTube id.
 * getUrl decides where the audio plays from: the local copy in the language's external files
 * folder when that file exists, otherwise the server address built from filename. mContext is set
 * only by the Context constructor, and filename only by setFilename.
 */
package com.sydano.ymjod;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Oefening {

    private String title;
    private String posture;
    private String duration;
    private boolean available;
    private String iabID;
    private String youtubeID;

    private String filename;
    private String language;
    
    /**
     * Needed only by getUrl. Every constructor except the Context one leaves it null.
     */
    private Context mContext;

    public Oefening() {
    }

    public Oefening(Context context) {
        mContext = context;
    }

    /**
     * Neither value constructor sets filename or mContext. getUrl therefore needs an instance made
     * with the Context constructor and given a filename.
     */
    public Oefening(String title, String posture,  String duration, boolean available, String iabID, String youtubeID, String language) {
        this.title = title;
        this.posture = posture;
        this.duration = duration;
        this.available = available;
        this.iabID = iabID;
        this.youtubeID = youtubeID;
        this.language = language;
    }
    public Oefening(String title, String posture,  String duration, boolean available, String iabID, String language) {
        this.title = title;
        this.posture = posture;
        this.duration = duration;
        this.available = available;
        this.iabID = iabID;
        this.language = language;
    }

    public String getTitle() { return title; }

    public String getPosture() { return posture; }

    public String getDuration() { return duration; }

    public boolean getAvailable() { return available; }

    public String getIabID() { return iabID; }

    public String getYoutubeID() { return youtubeID; }

    /**
     * This is the same folder that ExercisesDownloader writes to, so a downloaded copy takes
     * priority. Example: with filename x.mp3, an existing local file returns its path, and
     * otherwise the server address ending in x.mp3 is returned.
     */
    public String getUrl() {
        File file = new File(mContext.getExternalFilesDir(language), filename);
        if (file.exists()) {
            Log.d("ymjod", "Correct Path: " + file.getPath());
            return file.getPath();
        }
        Log.d("ymjod", "Correct Path: " + "https://downloads.example/ymjod/oefeningen/" + filename);
        return "https://downloads.example/ymjod/oefeningen/" + filename;
    }

    public String getFilename() { return filename; };

    public void setTitle(String inTitle) { title = inTitle; }

    public void setPosture(String inPosture) { posture = inPosture; }

    public void setDuration(String inDuration) { duration = inDuration; }

    public void setAvailable(boolean inAvailable) { available = inAvailable; }

    public void setIabID(String inIabID) { iabID = inIabID; }

    public void setYoutubeID(String inYoutubeID) { youtubeID = inYoutubeID;  }

    /**
     * Only logs the value and stores nothing. getUrl always derives the address from filename.
     */
    public void setURL(String inUrl) { Log.d("ymjod", "Set: " + inUrl);  }

    public void setFilename(String inFilename) { filename = inFilename;  }

    public void setLanguage(String inLanguage) { language = inLanguage;  }
}
