/*
 * Shows a list of audio exercises, plays one of them at a time through a single shared
 * MediaPlayer, and sends rows that are not available to a subscription purchase dialog. onCreate
 * fills the list from local data and attaches OefeningenAdapter. It also registers two local
 * broadcast receivers, one that reloads the list and one that reports a purchase result, takes
 * audio focus and fetches the current RevenueCat offering that showBuyDialog needs later. Inside
 * the adapter, every row's listeners share playingCellPosition, shouldUpdate, shouldScroll and the
 * player. A play click prepares and starts the player, a one-second ticker updates the playing
 * row's time and seek bar, and stop, completion or a switch to another row resets that state.
 * Finished plays are counted in shared preferences, and showReviewPrompt uses the count to start
 * an in-app review at most once per app version name.
 */
package com.sydano.ymjod;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.SkuDetails;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.Period;

/**
 * Registers itself as the audio focus listener in onCreate, so focus losses reach
 * onAudioFocusChange and can pause the exercise that is playing.
 */
public class MainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Tag used by every log call in this class, including those inside the adapter.
     */
    static String TAG = "120TK"; // mainlogtag
    /**
     * Number of days before the reminder alarm fires; scheduleLocalNotification turns 4 into 4 *
     * 24 * 60 * 60 = 345600 seconds.
     */
    static Integer DAYSBEFORELOCALNOTIFICATION = 4;
    /**
     * Static; the item click handler sets it to the IabID of a tapped row whose getAvailable is
     * false.
     */
    static String ITEM_SKU = "";

    /**
     * Created once in populateListView; onAudioFocusChange and onDestroy reach the player through
     * this field, so they depend on onCreate having run.
     */
    OefeningenAdapter adapter;
    /**
     * The adapter reads this field on every getCount and getView call instead of the list it was
     * built with, so the receivers can assign a new list here and then call refreshListView.
     */
    public List<Oefening> myOefeningen = new ArrayList<>();
    OefeningenData oefeningenData;
    /**
     * True only between onResume and onPause; showReviewPrompt starts no review while it is false.
     */
    boolean activityIsVisible;
    public String mLanguage = "";
    Context mContext;
    Activity mActivity;
    /**
     * Used by onStart to check the subscription status and by showBuyDialog to buy the chosen
     * package.
     */
    PurchasesHelper mPurchasesHelper;
    /**
     * Stays null until getOfferings returns a current offering; showBuyDialog returns without a
     * dialog while it is null.
     */
    Offering offering;
    private AudioManager mAudioManager;
    public FirebaseAnalytics mFirebaseAnalytics;

    // -----------
    private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as true, so any OefeningenDataUpdated broadcast without the
            // flag reloads the local list and redraws the rows.
            if (intent.getBooleanExtra("shouldReloadWithLocalData", true)) {
                myOefeningen = oefeningenData.localOefeningen();
                refreshListView();
            }
        }
    };
    /**
     * The failure branch also runs when the purchasesSuccesful extra is missing, because its
     * default is false; the dialog then shows the error extra as its message.
     */
    private BroadcastReceiver mPurchasesFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getBooleanExtra("purchasesSuccesful", false)) {
                // Reloads the local list before the dialog appears, in the same way as
                // mDataChangedReceiver.
                myOefeningen = oefeningenData.localOefeningen();
                refreshListView();

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Abonnement afgesloten");
                builder.setMessage("Veel plezier met de oefeningen!");

                builder.setNegativeButton(R.string.understood, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Abonnement afsluiten mislukt.");
                builder.setMessage(intent.getStringExtra("error"));

                builder.setNegativeButton(R.string.understood, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }
    };
    // -----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in a fixed order: the list and adapter must exist before either receiver
        // can refresh them, and mPurchasesHelper must exist before onStart calls
        // checkSubscriptionStatus on it.
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mLanguage = mContext.getString(R.string.language);

        // Populate the listview
        oefeningenData = new OefeningenData(mContext);
        // execute starts OefeningenData's own loading, while the next line fills the list straight
        // away from local data; later changes come back through the OefeningenDataUpdated
        // broadcast registered below.
        oefeningenData.execute();
        myOefeningen = oefeningenData.localOefeningen();
        populateListView();
        registerClickCallback();

        // toolbar
        Toolbar tb = findViewById(R.id.my_toolbar);
        setSupportActionBar(tb);

        Button geenOefeningenBtn = findViewById(R.id.geenOefeningenBtn);
        geenOefeningenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same loading as onCreate again; any new data also arrives through the
                // OefeningenDataUpdated broadcast.
                oefeningenData.execute();
            }
        });

        // Notification receiver: OefeningenData -> MainActivity (IMPORTANT)
        LocalBroadcastManager.getInstance(this).registerReceiver(mDataChangedReceiver,
                new IntentFilter("OefeningenDataUpdated"));

        // Both receivers are registered with LocalBroadcastManager here and removed in onDestroy,
        // so they only fire while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPurchasesFinishedReceiver,
                new IntentFilter("purchasesFinished"));

        // Audio focus is requested once with AUDIOFOCUS_GAIN and given up in onDestroy; losses in
        // between go to onAudioFocusChange.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Request audio focus for playback
        mAudioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // This runs before onResume sets activityIsVisible, so it returns without prompting;
        // onResume makes the real attempt.
        showReviewPrompt();

        // ------- Purchases -------
        // Initialize Purchases
        mPurchasesHelper = new PurchasesHelper(this);
        // The answer arrives later on a callback; without a current offering, or on an error,
        // offering stays null and the buy dialog cannot open.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                if (offerings.getCurrent() != null) {
                    offering = offerings.getCurrent();
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                Log.d(TAG, "error: " + error.getCode().getDescription());
            }
        });
    }

    /**
     * Reads the play count that exerciseFinishedPlaying writes into the same preferences file, and
     * the version name that was last prompted. It starts the review only when the screen is
     * visible, at least 3 exercises have finished, and the installed version name differs from the
     * stored one.
     */
    public void showReviewPrompt() {
        SharedPreferences playedPrefs = mContext.getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);

        long played = playedPrefs.getLong("oefeningenPlayed", 0);
        String lastVersionPrompted = playedPrefs.getString("lastVersionPromptedForReview", "");
        String versionName;

        try {
            // The version name decides whether this version has already had its attempt; if the
            // package info can't be read, no prompt is tried.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        Log.d(TAG, "Played: " + played);
        Log.d(TAG, versionName);

        // Example: after two finished plays, nothing happens. When the third play finishes while
        // the screen is visible, and the stored version name differs from the current one, the
        // review request starts.
        if (activityIsVisible && played >= 3 && !versionName.equals(lastVersionPrompted)) {
            Log.d(TAG, "SHOW PROMPT");
            final ReviewManager manager = ReviewManagerFactory.create(mContext);
            // The request runs asynchronously; the review flow is launched only from its
            // completion callback, and only when the request succeeded.
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Succesful");
                        ReviewInfo reviewInfo = task.getResult();

                        Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.d(TAG, "Complete");
                            }
                        });
                    } else {
                        Log.d(TAG, "Not successful");
                    }
                }
            });
            // The version is stored right after the request is made, not after it completes, so a
            // failed request still uses up the single attempt for this version.
            playedPrefs.edit().putString("lastVersionPromptedForReview", versionName).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before showReviewPrompt so that the visibility check inside it passes on every
        // resume.
        activityIsVisible = true;
        showReviewPrompt();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityIsVisible = false;
    }

    /**
     * Called on every play start. The fixed request code 100 with FLAG_UPDATE_CURRENT gives an
     * equal PendingIntent each time, and AlarmManager.set replaces an alarm that has an equal
     * PendingIntent. Only the newest alarm remains, four days after the latest start.
     */
    public void scheduleLocalNotification() {
        // schedule a local notification
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        i.addCategory("android.intent.category.DEFAULT");
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 100, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        // Adds 345600 seconds, which is exactly 4 days, to the current time.
        cal.add(Calendar.SECOND, DAYSBEFORELOCALNOTIFICATION * 24 * 60 * 60);
        // RTC_WAKEUP uses wall-clock time and can wake the device when the alarm is due.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the subscription status is checked each time the screen returns;
        // it relies on mPurchasesHelper from onCreate.
        mPurchasesHelper.checkSubscriptionStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only info_button is handled here and opens InfoActivity; every other item goes to the
        // default handling.
        switch (item.getItemId()) {
            case R.id.info_button:
                goToInfo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goToInfo() {
        Intent intent = new Intent(mContext, InfoActivity.class);
        mContext.startActivity(intent);
    }

    //    *****************************************************************************************************************************
    private class OefeningenAdapter extends ArrayAdapter<Oefening> {

        /**
         * -999 means no row is selected. A paused row keeps its position here; only stop,
         * completion, a failed switch or choosing the video set -999 again.
         */
        private int playingCellPosition = -999; // empty cell = -999
        /**
         * One player is shared by all rows. It is released and replaced before a new exercise is
         * prepared, and released in onDestroy.
         */
        private MediaPlayer mp = new MediaPlayer();
        /**
         * Created on the main thread in the adapter, so the ticks posted to it run there.
         */
        private Handler handler = new Handler();
        /**
         * Controls updateDuurView: the ticker only reposts itself and redraws while this is true.
         */
        private boolean shouldUpdate = false;
        /**
         * False while a row is selected for playback. The touch listener then consumes list
         * touches, which keeps the playing row on screen where findViewAtPosition can still find
         * it.
         */
        private boolean shouldScroll = true;
        /**
         * Limits the "can't scroll" toast to once per adapter.
         */
        private boolean scrollNotificationHasBeenShown = false;

        public ListView listView;

        /**
         * super receives the list as it was at construction, but getCount and getView read the
         * myOefeningen field, so a list assigned later is the one that is shown.
         */
        public OefeningenAdapter() {
            super(mContext, R.layout.cell, myOefeningen);

            listView = findViewById(R.id.oefeningenListView);

            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only a move gesture made while scrolling is blocked shows the toast, and
                    // only the first time.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && !scrollNotificationHasBeenShown && !shouldScroll) {
                        Toast.makeText(mContext, R.string.text_cant_scroll_toast, Toast.LENGTH_LONG).show();
                        scrollNotificationHasBeenShown = true;
                    }
                    // Returning true consumes the event so the list can't scroll; false passes it
                    // on to normal ListView handling.
                    return shouldScroll ? false : true;
                }
            });

        }

        @Override
        public int getCount() {
            // Counts the current field value, matching the list that getView indexes into.
            return myOefeningen.size();
        }

        //    -------------
        private void setPlayingLayout(boolean isPlaying, View v) {
            // Purple text with a visible seek bar marks the playing row, and black text with a
            // hidden seek bar marks the others; callers pass whichever view currently shows that
            // row.
            TextView titelView = v.findViewById(R.id.cell_titel);
            TextView duurView = v.findViewById(R.id.cell_duur);
            TextView houdingView = v.findViewById(R.id.cell_houding);
            SeekBar seekBar = v.findViewById(R.id.cell_seekbar);

            if (isPlaying) {
                titelView.setTextColor(Color.parseColor("#b71393"));
                duurView.setTextColor(Color.parseColor("#b71393"));
                houdingView.setTextColor(Color.parseColor("#b71393"));
                seekBar.setVisibility(View.VISIBLE);
            } else {
                titelView.setTextColor(Color.BLACK);
                duurView.setTextColor(Color.BLACK);
                houdingView.setTextColor(Color.BLACK);
                seekBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Ignores convertView and inflates a new row on every call, so every row gets new
            // listeners whose closures hold that row's views and position. Code working on another
            // row reaches it only through findViewAtPosition.
            View workingView = null;
            final Oefening currentOefening = myOefeningen.get(position);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows with this IabID use a separate layout that has only a bold title and no play
            // controls.
            if (currentOefening.getIabID().equals("com.example.ymjod.koop_alles")) {
                workingView = inflater.inflate(R.layout.koop_alles_cell, null);

                Typeface boldFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueBold.ttf");

                TextView koopView = workingView.findViewById(R.id.koop_alles_cell_titelView);
                koopView.setTypeface(boldFont);

            } else {
                final View localWorkingView = inflater.inflate(R.layout.cell, null);
                workingView = localWorkingView;

                localWorkingView.setTag(position);

                TextView titelView = localWorkingView.findViewById(R.id.cell_titel);
                final TextView duurView = localWorkingView.findViewById(R.id.cell_duur);
                TextView houdingView = localWorkingView.findViewById(R.id.cell_houding);

                Typeface boldFont = Typeface.createFromAsset(getAssets(), "HelveticaNeueBold.ttf");
                titelView.setTypeface(boldFont);
                duurView.setTypeface(boldFont);
                houdingView.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueItalic.ttf"));

                titelView.setText(currentOefening.getTitle());
                duurView.setText(currentOefening.getDuration());
                houdingView.setText(currentOefening.getPosture());

                // youtube icon
                final ImageView videoIcon = localWorkingView.findViewById(R.id.cell_videoIcon);
                // The icon is shown only when YoutubeID is non-null and non-empty, the same test
                // the play click uses to offer the video choice.
                if (currentOefening.getYoutubeID() != null && !currentOefening.getYoutubeID().isEmpty()) {
                    videoIcon.setVisibility(View.VISIBLE);
                } else {
                    videoIcon.setVisibility(View.INVISIBLE);
                }

                final SeekBar seekBar = localWorkingView.findViewById(R.id.cell_seekbar);
                // Progress is in milliseconds because the max is set to getDuration. Only drags by
                // the user seek, so the ticker's setProgress calls never feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (mp != null && fromUser) {
                            mp.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Each tick looks up the row at playingCellPosition, not the row that created it,
                // then writes "mm:ss - total" and moves the seek bar. Example: at 125000 ms the
                // text starts with "02:05 - ", followed by the exercise's getDuration text.
                final Runnable updateDuurView = new Runnable() {
                    @Override
                    public void run() {
                        if (shouldUpdate) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Oefening oefening = myOefeningen.get(playingCellPosition);
                                    View v = findViewAtPosition(playingCellPosition, (ListView) parent);
                                    TextView tv = v.findViewById(R.id.cell_duur);
                                    tv.setText(getFormattedCurrent(mp.getCurrentPosition()) + " - " + oefening.getDuration());

                                    SeekBar seekBar1 = v.findViewById(R.id.cell_seekbar);
                                    seekBar1.setProgress(mp.getCurrentPosition());
                                }
                            });
                            // Reposts itself after SECOND (1000 ms); setting shouldUpdate to false
                            // together with removeCallbacks ends the chain.
                            handler.postDelayed(this, SECOND);
                        }
                    }
                };

                // buttons
                final ImageButton playButton = localWorkingView.findViewById(R.id.cell_playButton);
                final ImageButton stopButton = localWorkingView.findViewById(R.id.cell_stopButton);

                // -------
                // stopButton
                stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // Pauses instead of stopping. With playingCellPosition back at -999, the
                        // next play click takes the first branch, which releases this player and
                        // prepares a new one, so playback starts again from the beginning.
                        mp.pause();
                        handler.removeCallbacks(updateDuurView);
                        shouldUpdate = false;
                        shouldScroll = true;
                        v.setVisibility(View.INVISIBLE);
                        playButton.setBackgroundResource(R.drawable.play_oefening);
                        duurView.setText(currentOefening.getDuration());

                        setPlayingLayout(false, localWorkingView);

                        playingCellPosition = -999;
                        // Redraws every row, and each is rebuilt in its non-playing layout.
                        refreshListView();
                    }
                });

                // playButton
                playButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        Log.d(TAG, "Currentoefening.URL: " + currentOefening.getUrl());

                        // Puts the playback steps in one place so that both dialog choices and the
                        // direct taps run the same code. It branches on shared state: with no row
                        // selected it prepares a new player; with another row selected it resets
                        // that row and swaps the player; with the same row it pauses or resumes.
                        final AudioPlayer playAudioExercise = new AudioPlayer() {

                            public void playAudioExercise(final View v) {

                                // True only when nothing is playing and no row is selected; a
                                // paused row keeps its position, so a tap on it goes to the else
                                // branch and resumes.
                                if (!mp.isPlaying() && playingCellPosition == -999) {
                                    if (playingCellPosition != position) {

                                        try {
                                            // The last player is stopped, completed or never
                                            // started, so it is released before it is replaced.
                                            mp.release();
                                            mp = new MediaPlayer();
                                            // PARTIAL_WAKE_LOCK keeps the CPU running during
                                            // playback while the screen is off.
                                            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                            // Resets this row's buttons, text and layout and the
                                            // shared state, then counts a finished play, which can
                                            // start the review prompt.
                                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    handler.removeCallbacks(updateDuurView);
                                                    shouldUpdate = false;
                                                    shouldScroll = true;
                                                    v.setBackgroundResource(R.drawable.play_oefening);
                                                    stopButton.setVisibility(View.INVISIBLE);
                                                    duurView.setText(currentOefening.getDuration());

                                                    setPlayingLayout(false, localWorkingView);
                                                    playingCellPosition = -999;
                                                    refreshListView();
                                                    exerciseFinishedPlaying();
                                                }
                                            });

                                            // Returning false makes MediaPlayer call the
                                            // completion listener as well, so an error ends in the
                                            // same row reset.
                                            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                                @Override
                                                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                                    Toast.makeText(mContext, R.string.text_play_failed_you_connected, Toast.LENGTH_LONG).show();
                                                    return false;
                                                }
                                            });

                                            mp.setDataSource(currentOefening.getUrl());

                                            try {
                                                // prepare blocks until the source is ready, so
                                                // getDuration below gives the real length used as
                                                // the seek bar max.
                                                mp.prepare();

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // Both rethrows pass the failure to the outer catch,
                                                // which logs the analytics event and shows the
                                                // toast.
                                                throw e;

                                            } catch (IllegalStateException e) {
                                                e.printStackTrace();
                                                throw e;
                                            }
                                        } catch (Exception e) {
                                            Log.d(TAG, "2 - Exception: " + e.toString());
                                            Log.d(TAG, "Gewon dood: " + e.getLocalizedMessage());
                                            e.printStackTrace();

                                            Bundle bundle = new Bundle();
                                            // Apostrophes in the title are replaced with &apos;
                                            // before it is sent as the analytics parameter.
                                            bundle.putString("oefening", currentOefening.getTitle().replace("'", "&apos;"));
                                            mFirebaseAnalytics.logEvent("Afspelen_mislukt", bundle); // analytics: Play failed
                                            // An unprepared player can't start, so the row stays idle
                                            Toast.makeText(mContext, R.string.text_play_failed_you_connected, Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                    }

                                    mp.start();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("oefening", currentOefening.getTitle().replace("'", "&apos;"));
                                    mFirebaseAnalytics.logEvent("Afspelen", bundle); // analytics: Play start

                                    v.setBackgroundResource(R.drawable.pause_oefening);
                                    stopButton.setVisibility(View.VISIBLE);

                                    // The max in milliseconds matches the getCurrentPosition
                                    // values the ticker writes as progress.
                                    seekBar.setMax(mp.getDuration());

                                    // The ticker reads playingCellPosition and the touch listener
                                    // reads shouldScroll, so both are set before the ticker's
                                    // first post.
                                    playingCellPosition = position;
                                    shouldScroll = false;
                                    shouldUpdate = true;
                                    handler.post(updateDuurView);

                                    setPlayingLayout(true, localWorkingView);
                                    // Every play start moves the reminder alarm four days past
                                    // now.
                                    scheduleLocalNotification();

                                } else {
                                    // Ander oefening wordt al afgespeeld

                                    if (playingCellPosition != position) {

                                        // Another row is selected, either playing or paused. Its
                                        // ticker is stopped first so that no tick writes into the
                                        // row while it is being reset.
                                        handler.removeCallbacks(updateDuurView);
                                        shouldUpdate = false;

                                        // Oude cel
                                        Oefening oefening = myOefeningen.get(playingCellPosition);
                                        // The old row is found by position among the visible
                                        // children, so it must still be on screen; while it is
                                        // selected, list scrolling is blocked.
                                        View oldView = findViewAtPosition(playingCellPosition, (ListView) parent);
                                        oldView.findViewById(R.id.cell_playButton).setBackgroundResource(R.drawable.play_oefening);
                                        oldView.findViewById(R.id.cell_stopButton).setVisibility(View.INVISIBLE);

                                        TextView cellDuurView = oldView.findViewById(R.id.cell_duur);
                                        cellDuurView.setText(oefening.getDuration());

                                        setPlayingLayout(false, oldView);

                                        SeekBar oldSeekbar = oldView.findViewById(R.id.cell_seekbar);
                                        oldSeekbar.setVisibility(View.INVISIBLE);

                                        //    - Media player
                                        mp.stop();
                                        // The old player is stopped and released before a new one
                                        // replaces it; its completion listener belonged to the old
                                        // row.
                                        mp.release();

                                        try {
                                            mp = new MediaPlayer();
                                            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    handler.removeCallbacks(updateDuurView);
                                                    shouldUpdate = false;
                                                    shouldScroll = true;
                                                    v.setBackgroundResource(R.drawable.play_oefening);
                                                    duurView.setText(currentOefening.getDuration());

                                                    setPlayingLayout(false, localWorkingView);

                                                    playingCellPosition = -999;
                                                    refreshListView();
                                                    exerciseFinishedPlaying();
                                                }
                                            });

                                            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                                @Override
                                                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                                    Toast.makeText(mContext, R.string.text_play_failed_you_connected, Toast.LENGTH_LONG).show();
                                                    return false;
                                                }
                                            });

                                            mp.setDataSource(currentOefening.getUrl());

                                            mp.prepare();

                                        } catch (Exception e) {
                                            Log.d(TAG, "1 - Exception: " + e.toString());
                                            e.printStackTrace();
                                            // The old row is already reset, so nothing is playing now
                                            Toast.makeText(mContext, R.string.text_play_failed_you_connected, Toast.LENGTH_LONG).show();
                                            // The old row is already reset and the new player was
                                            // not started, so the shared state goes back to
                                            // "nothing selected" and scrolling is allowed again.
                                            playingCellPosition = -999;
                                            shouldScroll = true;
                                            return;
                                        }

                                        mp.start();

                                        Bundle bundle = new Bundle();
                                        bundle.putString("oefening", currentOefening.getTitle().replace("'", "&apos;"));
                                        mFirebaseAnalytics.logEvent("Afspelen", bundle); // analytics: Play start

                                        // The seek bar max is set only after prepare succeeded, so
                                        // getDuration returns the new exercise's length.
                                        seekBar.setMax(mp.getDuration());
                                        v.setBackgroundResource(R.drawable.pause_oefening);
                                        stopButton.setVisibility(View.VISIBLE);
                                        setPlayingLayout(true, localWorkingView);

                                        playingCellPosition = position;
                                        shouldUpdate = true;
                                        handler.post(updateDuurView);

                                    } else {

                                        // A tap on the selected row toggles pause.
                                        // playingCellPosition stays set, so the next tap resumes
                                        // from the same point.
                                        if (mp.isPlaying()) {
                                            mp.pause();
                                            handler.removeCallbacks(updateDuurView);
                                            shouldUpdate = false;
                                            v.setBackgroundResource(R.drawable.play_oefening);

                                        } else {
                                            mp.start();
                                            v.setBackgroundResource(R.drawable.pause_oefening);

                                            shouldUpdate = true;
                                            handler.post(updateDuurView);
                                        }
                                    }
                                    // Set after the toggle as well, so a paused row still blocks
                                    // list scrolling until stop or completion.
                                    shouldScroll = false;
                                }
                            }
                        };

                        // Rows with a video get a choice dialog, unless the tap is on the row that
                        // is already selected; rows without a video go straight to audio.
                        if (currentOefening.getYoutubeID() != null && !currentOefening.getYoutubeID().isEmpty()) {
                            // With no row selected, option 0 opens the video page and option 1
                            // plays the audio; the dismiss button does nothing.
                            if (!mp.isPlaying() && playingCellPosition == -999) { // niets wordt al gespeeld
                                Log.d(TAG, "Niets aan het afspelen");
                                final String[] optionList = new String[]{getString(R.string.watch_video), getString(R.string.listen_exercise)};

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.audio_or_video_question);
                                builder.setItems(optionList, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            Log.d(TAG, "Video");
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://www.youtube.com/watch?v=" + currentOefening.getYoutubeID())));
                                        } else if (which == 1) {
                                            Log.d(TAG, "Audio");
                                            playAudioExercise.playAudioExercise(v);
                                        }
                                    }
                                });
                                builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // shouldn't expect to do any thing, just dismiss
                                    }
                                });
                                builder.show();
                            } else { // een andere oefening wordt al gespeeld
                                Log.d(TAG, "Andere oefening wordt al afgespeeld");

                                // A tap on a different row while one is selected also offers the
                                // video or audio choice.
                                if (playingCellPosition != position) { // klik op een therapie die nog niet aan het afspelen was

                                    // video knop is beschikbaar
                                    final String[] optionList = new String[]{getString(R.string.watch_video), getString(R.string.listen_exercise)};

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(R.string.audio_or_video_question);
                                    builder.setItems(optionList, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == 0) {
                                                Log.d(TAG, "SELECTED: Video");

                                                // Choosing the video resets the old row and this row
                                                // and stops the player without releasing it. A later
                                                // play finds it idle with -999 and replaces it
                                                // through the first branch.
                                                handler.removeCallbacks(updateDuurView);
                                                shouldUpdate = false;

                                                // Oude cel
                                                Oefening oefening = myOefeningen.get(playingCellPosition);
                                                View oldView = findViewAtPosition(playingCellPosition, (ListView) parent);
                                                oldView.findViewById(R.id.cell_playButton).setBackgroundResource(R.drawable.play_oefening);
                                                oldView.findViewById(R.id.cell_stopButton).setVisibility(View.INVISIBLE);

                                                TextView cellDuurView = oldView.findViewById(R.id.cell_duur);
                                                cellDuurView.setText(oefening.getDuration());

                                                setPlayingLayout(false, oldView);

                                                mp.stop();
                                                handler.removeCallbacks(updateDuurView);
                                                shouldUpdate = false;
                                                shouldScroll = true;
                                                v.setBackgroundResource(R.drawable.play_oefening);
                                                stopButton.setVisibility(View.INVISIBLE);
                                                duurView.setText(currentOefening.getDuration());
                                                setPlayingLayout(false, localWorkingView);

                                                playingCellPosition = -999;
                                                refreshListView();

                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("http://www.youtube.com/watch?v=" + currentOefening.getYoutubeID())));

                                            } else if (which == 1) {
                                                Log.d(TAG, "SELECTED: Audio");
                                                playAudioExercise.playAudioExercise(v);
                                            }
                                        }
                                    });
                                    builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // shouldn't expect to do any thing, just dismiss
                                        }
                                    });
                                    builder.show();

                                } else { // de therapie die afspeelde is geklikt
                                    // The selected row skips the dialog and toggles pause or
                                    // resume directly.
                                    playAudioExercise.playAudioExercise(v);
                                }
                                shouldScroll = false;
                            }
                        } else {
                            playAudioExercise.playAudioExercise(v);
                        }
                    }
                });

                // Rows that are not available hide their play button; a tap on the row instead
                // goes through registerClickCallback to the subscription dialogs.
                if (!currentOefening.getAvailable()) {
                    playButton.setVisibility(View.INVISIBLE);
                }
            }
            return workingView;
        }

        /**
         * Example: with the first visible position 10 and no headers, position 12 maps to child 2,
         * and position 8 maps to -2, which returns null.
         */
        public View findViewAtPosition(int position, ListView lv) {
            /**
             * getChildAt gives us a child from our list. so the first visible position
             * is the first child we want to see, which is index 0, therefore; we minus
             * 'first' position from 'our' position to get our relative position from 0
             */

            /**
             * this check basically checks to see if we're either out of range, OR if we
             * just don't have a child at that position. we check first visible position
             * because if our first visible position is 10, and we want the child at position 8...
             * we should be asking the adapter if it can inflate it, not the listview
             * This check also confirms that the position given is within the visible view of the listview
             */
            int childPos = position - (lv.getFirstVisiblePosition() - lv.getHeaderViewsCount());

            if (childPos < 0 || childPos >= lv.getChildCount()) {
                Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
                return null;
            }

            // get the view we want
            return lv.getChildAt(childPos);
        }

        /**
         * Taps the selected row's play button, which goes to the same-row branch of
         * playAudioExercise and pauses or resumes. onAudioFocusChange calls it only while the
         * player plays, so that tap pauses.
         */
        public void togglePlayingCell() {
            // soms klikt men op de knop, en als het geen att focus heeft is de var soms wel -999
            if (playingCellPosition == -999) return;

            View v = findViewAtPosition(playingCellPosition, listView);
            ImageButton miniButton = v.findViewById(R.id.cell_playButton);
            miniButton.performClick();
        }

        /**
         * Converts milliseconds to minutes and seconds; hours are dropped. Example: 3725000 ms
         * gives 3725000 % 3600000 = 125000, then 125000 / 60000 = 2 minutes and 125000 % 60000 /
         * 1000 = 5 seconds, so the result is "02:05".
         */
        private String getFormattedCurrent(int duration) {
            int minutes = duration % HOUR / MINUTE;
            int seconds = duration % MINUTE / SECOND;
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }

        /**
         * All three values are in milliseconds; SECOND is also the ticker's repost delay.
         */
        final int HOUR = 60 * 60 * 1000;
        final int MINUTE = 60 * 1000;
        final int SECOND = 1000;
    }

    private void populateListView() {
        // The adapter constructor looks up the list view and sets its touch listener, so this must
        // run after setContentView.
        adapter = new OefeningenAdapter();
        ListView list = findViewById(R.id.oefeningenListView);
        list.setAdapter(adapter);
        refreshListView();
    }

    /**
     * Can be called from any thread, because notifyDataSetChanged is posted with runOnUiThread; an
     * empty list hides the list view instead.
     */
    private void refreshListView() {
        ListView list = findViewById(R.id.oefeningenListView);

        if (myOefeningen.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            list.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles taps on a row itself rather than its buttons. One fixed IabID opens a store listing,
     * rows that are not available lead to the subscription dialogs, and available rows do nothing
     * here.
     */
    private void registerClickCallback() {

        ListView list = findViewById(R.id.oefeningenListView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, final int position, long id) {

                // clicked 'therapie'
                Oefening oefening = myOefeningen.get(position);

                if (oefening.getIabID().equals("com.example.ymjod.meditatie_en_ontspanning")) {
                    // The market scheme needs a store app to handle it; if none does,
                    // ActivityNotFoundException falls back to the web page for the same listing.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.example.mediatie")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.mediatie")));
                    }

                    return;
                }

                if (!oefening.getAvailable()) {

                    // Remembers the tapped row's IabID before the dialogs open.
                    ITEM_SKU = oefening.getIabID();

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.use_pro);
                    builder.setMessage(R.string.subscription_info);

                    builder.setPositiveButton(R.string.understood, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The buy dialog opens only after the explanation is confirmed, and it
                            // returns at once if no offering has loaded.
                            showBuyDialog();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * The option order and the which checks must match: 0 buys the monthly package, 1 the annual
     * one, and 2 opens the information page.
     */
    private void showBuyDialog() {
        if (offering == null) return;

        Spanned[] optionList = new Spanned[]{createMonthlySubscriptionInfo(), createYearlySubscriptionInfo(), HtmlCompat.fromHtml("Meer informatie...", HtmlCompat.FROM_HTML_MODE_LEGACY)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.exercise_optionlist_choose);
        builder.setItems(optionList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    mPurchasesHelper.purchasePackage(offering.getMonthly());
                } else if (which == 1) {
                    mPurchasesHelper.purchasePackage(offering.getAnnual());
                } else if (which == 2) {
                    try {
                        // If no app can open the page, the exception is caught and nothing
                        // happens.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://yogastudio.example/informatie-abonnementen-android/")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
            }
        });
        builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // shouldn't expect to do any thing, just dismiss
            }
        });
        builder.show();
    }

    /**
     * Builds HTML text for three cases: no trial and no introductory price gives the plain monthly
     * price; an introductory price alone gives its cycle count and then the regular price; a free
     * trial gives its days and then the price. When both a trial and an introductory price exist,
     * only the trial is shown. Example: 3 introductory cycles gives "Eerste 3 maanden voor"
     * followed by the introductory price.
     */
    private Spanned createMonthlySubscriptionInfo() {
        StringBuilder text = new StringBuilder();
        text.append("<b>Maandelijks:</b><br/>");

        SkuDetails skuDetails = offering.getMonthly().getProduct();

        if (skuDetails.getFreeTrialPeriod().isEmpty() && skuDetails.getIntroductoryPrice().isEmpty()) {
            text.append(skuDetails.getPrice()).append(" per maand<br/>");
        } else {

            if (skuDetails.getFreeTrialPeriod().isEmpty()) {

                if (skuDetails.getIntroductoryPriceCycles() == 1) {
                    text.append("Eerste maand voor ").append(skuDetails.getIntroductoryPrice()).append("<br/>");
                } else {
                    text.append("Eerste ").append(skuDetails.getIntroductoryPriceCycles()).append(" maanden voor ").append(skuDetails.getIntroductoryPrice()).append("<br/>");
                }
                text.append("Daarna ").append(skuDetails.getPrice()).append(" per maand<br/>");

            } else {
                // The trial period is an ISO-8601 period; for example "P7D" parses to 7 days and
                // produces "Eerste 7 dagen gratis".
                Period period = Period.parse(skuDetails.getFreeTrialPeriod());
                text.append("Eerste ").append(period.getDays()).append(" dagen gratis<br/>");
                text.append("Daarna ").append(skuDetails.getPrice()).append(" per maand<br/>");
            }
        }

        return HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Same three cases as the monthly text, with yearly wording. Example: 1 introductory cycle
     * gives "Eerste jaar voor" followed by the introductory price, then the regular price per
     * year.
     */
    private Spanned createYearlySubscriptionInfo() {
        StringBuilder text = new StringBuilder();
        text.append("<b>Jaarlijks:</b><br/>");

        SkuDetails skuDetails = offering.getAnnual().getProduct();

        if (skuDetails.getFreeTrialPeriod().isEmpty() && skuDetails.getIntroductoryPrice().isEmpty()) {
            text.append(skuDetails.getPrice()).append(" per jaar<br/>");
        } else {

            if (skuDetails.getFreeTrialPeriod().isEmpty()) {

                if (skuDetails.getIntroductoryPriceCycles() == 1) {
                    text.append("Eerste jaar voor ").append(skuDetails.getIntroductoryPrice()).append("<br/>");
                } else {
                    text.append("Eerste ").append(skuDetails.getIntroductoryPriceCycles()).append(" jaren voor ").append(skuDetails.getIntroductoryPrice()).append("<br/>");
                }
                text.append("Daarna ").append(skuDetails.getPrice()).append(" per jaar<br/>");

            } else {
                Period period = Period.parse(skuDetails.getFreeTrialPeriod());
                text.append("Eerste ").append(period.getDays()).append(" dagen gratis<br/>");
                text.append("Daarna ").append(skuDetails.getPrice()).append(" per jaar<br/>");
            }
        }

        return HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Called from both completion listeners. Example: a stored count of 2 becomes 3, which meets
     * the threshold in showReviewPrompt on the call right after.
     */
    public void exerciseFinishedPlaying() {

        SharedPreferences prefs = mContext.getSharedPreferences("jsonOefeningen", MODE_PRIVATE);
        long played = prefs.getLong("oefeningenPlayed", 0);

        played += 1;
        // apply writes asynchronously, but the in-memory preferences already hold the new count
        // when showReviewPrompt reads it below.
        prefs.edit().putLong("oefeningenPlayed", played).apply();

        showReviewPrompt();
    }

    @Override
    public void onDestroy() {
        // Unregisters both local receivers so no broadcast reaches a destroyed activity, then
        // gives up the audio focus requested in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDataChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPurchasesFinishedReceiver);
        mAudioManager.abandonAudioFocus(this);
        // The player and its ticks end with the screen
        adapter.shouldUpdate = false;
        adapter.handler.removeCallbacksAndMessages(null);
        adapter.mp.release();
        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Audio focus loss codes (LOSS -1, LOSS_TRANSIENT -2, LOSS_TRANSIENT_CAN_DUCK -3) are all
        // negative and gains are positive, so every kind of loss taps the playing row's button.
        // A paused row stays paused, and with no row playing, togglePlayingCell returns early.
        if (focusChange <= 0 && adapter.mp.isPlaying()) adapter.togglePlayingCell();
    }

    /**
     * Lets playAudioExercise be defined once inside the play click and called from both dialog
     * choices and the direct paths.
     */
    interface AudioPlayer {
        void playAudioExercise(final View v);
    }
}
