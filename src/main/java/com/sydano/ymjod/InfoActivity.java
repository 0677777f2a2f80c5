/*
 * Info screen that plays a recorded introduction, shows subscription details, restores purchases
 * and downloads all exercise audio. Purchases can be restored through PurchasesHelper or by
 * looking up an e-mail address in Firebase Realtime Database. onCreate wires every button, builds
 * the dialog that ExercisesDownloader's broadcasts keep updating, and registers two local
 * receivers that onDestroy unregisters. The MediaPlayer in mp is shared by the play button and the
 * lifecycle methods. onPause releases it only while it is playing and then sets it to null, and
 * the click handler recreates it on the next press.
 */
package com.sydano.ymjod;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;

/**
 * Klasse voor de weergave van het informatiescherm.
 */
public class InfoActivity extends AppCompatActivity {

    /**
     * Null after onPause has released a playing player. The play button creates a new one on
     * demand, and onDestroy releases whatever is left.
     */
    private MediaPlayer mp;
    /**
     * Set to this activity in onCreate. The receivers and dialog builders below use it as their
     * Context.
     */
    Context mContext;
    /**
     * Created once in onCreate and reused for every download run. mMessageReceiver rewrites its
     * message as broadcasts arrive.
     */
    private AlertDialog alertDialog;
    PurchasesHelper mPurchasesHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Must be assigned before anything uses mContext, including the downloader created further
        // down and the play button handler.
        mContext = this;
        wrapTextAroundImageButton();
        setOnClickListenerForPlayButton();

        // Het afspelen van het voorstelrecord wordt mogelijk gemaakt.
        mp = MediaPlayer.create(this,R.raw.evenvoorstellen);		//De mediaplayer koppelt 'intern' aan een R.raw
        // Both exceptions are only printed, so a failure here leaves the rest of the screen
        // working.
        try {
            mp.prepare();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        mPurchasesHelper = new PurchasesHelper(this);

        final LinearLayout subscriptionView = findViewById(R.id.info_subscriptionView);
        // The subscription block is shown only while PurchasesHelper reports an active
        // subscription. Each of its two lines joins a localized label with the helper's renewal
        // cycle or latest expiration date.
        if (mPurchasesHelper.isSubscriptionActive()) {
            subscriptionView.setVisibility(View.VISIBLE);
            ((TextView) subscriptionView.findViewById(R.id.info_renewalPeriodTitleView)).setText(getString(R.string.renewal_period) + ": " + mPurchasesHelper.getRenewalCycle());
            ((TextView) subscriptionView.findViewById(R.id.info_renewalDateTitleView)).setText(getString(R.string.renewal_date) + ": " + mPurchasesHelper.getLatestSubscriptionExpirationDate());
        }
        else {
            subscriptionView.setVisibility(View.GONE);
        }

        // This button is wired even when its block is hidden. It opens a store help page in a
        // browser, and the empty catch leaves the screen as it is when no app can show the link.
        Button subscriptionCancelButton = subscriptionView.findViewById(R.id.info_subscriptionCancelButton);
        subscriptionCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=nl"));
                    startActivity(browserIntent);
                }
                catch (ActivityNotFoundException e) {
                    // no app available to open the link
                }
            }
        });

        Button restorePurchasesButton = findViewById(R.id.info_restore_button);
        restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks PurchasesHelper to restore store purchases. Any purchasesRestored broadcast
                // is handled by mPurchasesRestoredReceiver.
                mPurchasesHelper.restorePurchases();
            };
        });
        // A long press offers restoring by e-mail address instead. Returning true marks the long
        // press as consumed, so the short-press restore does not also run.
        restorePurchasesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showRestorePurchasesDialog();
                return true;
            }
        });

        // One downloader per activity instance, shared by the download button and the dialog's
        // dismiss button so that dismissing can stop the run in progress.
        final ExercisesDownloader downloader = new ExercisesDownloader(mContext);

        // Initialize our alertdialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.downloading_exercises);
        builder.setMessage(R.string.start_download);

        // The dialog closes at once. The download stops only before the next file starts, and any
        // later broadcasts still update the hidden dialog.
        builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                downloader.stop();
            }
        });

        alertDialog = builder.create();

        Button downloadExercisesButton = findViewById(R.id.info_downloadExercisesButton);
        downloadExercisesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts before the dialog is shown. The start_download text stays
                // visible until the first progress broadcast arrives through mMessageReceiver.
                downloader.downloadExercises();
                alertDialog.show();
            }
        });

        // Receive messages from ExercisesDownloader about the download
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("AudioFileDownloading"));

        // Receive messages about restoring purchases
        LocalBroadcastManager.getInstance(this).registerReceiver(mPurchasesRestoredReceiver,
                new IntentFilter("purchasesRestored"));


        // Making the toolbar the action bar is what lets the menu inflated in onCreateOptionsMenu
        // appear on it.
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Stop player als de app in pause gezet wordt
        if(mp != null && mp.isPlaying()) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPurchasesRestoredReceiver);
        // A paused intro outlives onPause, so its player is released here
        if (mp != null) mp.release();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    public void wrapTextAroundImageButton() {

        // The string is used as plain text in a SpannableString, so any markup in it is not
        // interpreted.
        String html = getString(R.string.infotext);

        Drawable playimage = getResources().getDrawable(R.drawable.play_oefening);

        // De tekst laat links ruimte vrij voor de afspeelknop
        int lMargin = playimage.getIntrinsicWidth() + 10;
        SpannableString ss = new SpannableString(html);
        ss.setSpan(new MyLeadingMarginSpan2(3, lMargin), 0, ss.length(), 0);
        TextView tv = findViewById(R.id.info_textview);
        tv.setText(ss);
    }

    /**
     * Each press toggles between start and pause and swaps the button image to match. Because
     * pause keeps the player, the next press resumes from the same position.
     */
    private void setOnClickListenerForPlayButton  () {

        final ImageButton playButton = findViewById(R.id.info_playbutton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // De player is bij het pauzeren van de app vrijgegeven
                if (mp == null) {
                    mp = MediaPlayer.create(mContext, R.raw.evenvoorstellen);
                }

                //controle player + aanpassing knop
                if (mp.isPlaying()) {
                    mp.pause();
                    playButton.setBackgroundResource(R.drawable.play_oefening);
                } else {
                    mp.start();
                    playButton.setBackgroundResource(R.drawable.stop_oefening);
                }
            }
        });
    }

    // Dit is om de 'actie'-knoppen toe te kunnen voegen aan de actionbar
    // Deze krijg je met een action menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflating the 'Menu' to the 'Toolbar'
        getMenuInflater().inflate(R.menu.info, menu);
        return super.onCreateOptionsMenu(menu);
    }
    // Deze doet wat extra bij het selecteren van een menu iteam
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info menu item is handled here, and it closes this screen. Every other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case R.id.info_button:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Receive messages from ExercisesDownloader about the download
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Error broadcasts carry only the error extra, so they are checked first. Their
            // message replaces whatever progress the dialog showed.
            if (intent.hasExtra("error")) {
                alertDialog.setMessage(mContext.getString(R.string.download_failed) + ".\n\n" + intent.getStringExtra("error"));
            }
            else {
                int exercisesDownloaded = intent.getIntExtra("exercisesDownloaded", 0);
                int exercisesToDownload = intent.getIntExtra("exercisesToDownload", 0);

                // Equal counts mean the run has ended: 0 of 0 means nothing was missing, and any
                // other equal pair means all files finished. Otherwise the number shown is the
                // file in progress. With 1 of 4 done, the title appears with (2/4).
                if (exercisesDownloaded == exercisesToDownload) {
                    if (exercisesToDownload == 0)
                        alertDialog.setMessage(mContext.getString(R.string.exercises_already_downloaded));
                    else
                        alertDialog.setMessage(mContext.getString(R.string.download_complete));
                }
                else {
                    String downloadedFile = intent.getStringExtra("downloadedFile");
                    alertDialog.setMessage(downloadedFile + " (" + (exercisesDownloaded + 1) + "/" + exercisesToDownload + ")");
                }
            }
        }
    };

    // Dit is de BroadcastReceiver
    private BroadcastReceiver mPurchasesRestoredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default is true, so a broadcast without the extra counts as a successful
            // restore. Only an explicit false skips the dialog.
            boolean restored = intent.getBooleanExtra("purchasesRestored", true);
            Log.d("ymjod", "restored: " + restored);
            if (restored) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Aankopen hersteld.")
                        .setMessage("Als u eerder oefeningen hebt gekocht of een actief abonnement heeft dan is uw toegang tot de oefeningen hersteld.")
                        .setNegativeButton(R.string.understood, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        }
    };

    /**
     * Collects an e-mail address and passes it to restorePurchases when Restore is pressed. The
     * input type only chooses the keyboard, and no format check is made.
     */
    private void showRestorePurchasesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);

        builder.setTitle(R.string.restore_purchases);
        builder.setMessage(R.string.restore_purchases_message);

        final EditText input = new EditText(InfoActivity.this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);

        builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restorePurchases(input.getText().toString());
            }
        });

        builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Compares each child value under users with the entered text using equals. Only an exact
     * string match unlocks the exercises, so differences in letter case or extra spaces count as
     * not found.
     */
    private void restorePurchases(final String email) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

        final ProgressDialog progressDialog = ProgressDialog.show(InfoActivity.this, getString(R.string.email_checking_progress_title), getString(R.string.email_checking_progress_message), true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // addValueEventListener keeps this listener attached, so onDataChange runs for the first
        // read and again whenever the users node changes.
        ValueEventListener userListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressDialog.hide();
                boolean emailFound = false;
                for (DataSnapshot user : dataSnapshot.getChildren()) {
                    Object userEmail = user.getValue();

                    // On a match, the buy-everything flag is stored, a confirmation is shown and
                    // OefeningenDataUpdated is broadcast so that receivers reload from local data.
                    // The break stops the search at the first match.
                    if (userEmail.equals(email)) {
                        emailFound = true;

                        // Store boolean in sharedpreferences
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("oefeningen-available", mContext.MODE_PRIVATE).edit();
                        editor.putBoolean("com.example.ymjod.koop_alles", true);
                        // commit writes synchronously, so the flag is already stored when the
                        // reload broadcast below is sent and a receiver reading the preferences
                        // sees it.
                        editor.commit(); //Immediate!

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.exercises_restored_title)
                                .setMessage(R.string.exercises_restored_message)
                                .setNegativeButton(R.string.understood, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.show();

                        Intent restoreLocalDataIntent = new Intent("OefeningenDataUpdated");
                        restoreLocalDataIntent.putExtra("shouldReloadWithLocalData", true);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(restoreLocalDataIntent);

                        break;
                    }
                }
                // Also reached when the users node is empty, because the loop then never runs.
                if (!emailFound) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.email_not_found_title)
                            .setMessage(R.string.email_not_found_message)
                            .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
            }

            // Called when the read is refused or fails. The spinner is closed and a dialog
            // explains that the address could not be checked.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting users failed, log a message
                Log.w("ymjod", "loadUsers:onCancelled", databaseError.toException());
                progressDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.email_check_failed_title)
                        .setMessage(R.string.email_check_failed_message)
                        .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        };

        // Check if this email is in the list of purchasers
        databaseReference.child("users").addValueEventListener(userListener);

        progressDialog.show();
    }
}
