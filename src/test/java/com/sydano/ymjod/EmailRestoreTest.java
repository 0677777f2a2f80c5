/*
 * Tests the restore by e-mail address behind a long press on InfoActivity's restore button: the
 * address is looked up under "users" in Firebase, a match sets the buy-all flag, and the title of
 * the answer dialog tells the outcome.
 */
package com.sydano.ymjod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class EmailRestoreTest extends AppTest {

    /** Long-presses the restore button, enters the address and returns the title of the answer. */
    static String restore(InfoActivity info, String email) {
        // A long press, not a plain click, opens the address dialog, whose view is taken as the
        // EditText.
        info.findViewById(R.id.info_restore_button).performLongClick();
        ((EditText) shadowOf(dialog()).getView()).setText(email);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // dialog() now gives the answer dialog, the latest one shown after the button click.
        return title(dialog());
    }

    static boolean allBought(InfoActivity info) {
        // Reads the same preference file and key that OefeningenData checks as KOOP_ALLES.
        return info.getSharedPreferences("oefeningen-available", 0).getBoolean("com.example.ymjod.koop_alles", false);
    }

    @Test
    public void aKnownAddressUnlocksEveryExercise() throws Exception {
        FirebaseDatabase.getInstance().getReference().child("users")
                .setValue(Collections.singletonMap("u1", "anna@example.com"));
        MainActivity main = startMain();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        assertEquals(info.getString(R.string.exercises_restored_title), restore(info, "anna@example.com"));
        assertTrue(allBought(info));
        // Row 2 is locked beforehand, so a visible play button shows that the open MainActivity
        // rebuilt its list after the flag was set.
        assertEquals(View.VISIBLE, row(main, 2).findViewById(R.id.cell_playButton).getVisibility());
    }

    @Test
    public void anUnknownOrEmptyAddressIsNotFoundAndAFailedReadSaysSo() throws Exception {
        FirebaseDatabase.getInstance().getReference().child("users")
                .setValue(Collections.singletonMap("u1", "anna@example.com"));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        assertEquals(info.getString(R.string.email_not_found_title), restore(info, "bob@example.com"));
        assertEquals(info.getString(R.string.email_not_found_title), restore(info, ""));
        // From here reads fail, so even the known address gets the check-failed title rather than
        // not-found, and nothing is unlocked.
        FirebaseDatabase.getInstance().failReadsForTesting("Permission denied");
        assertEquals(info.getString(R.string.email_check_failed_title), restore(info, "anna@example.com"));
        assertFalse(allBought(info));
    }
}
