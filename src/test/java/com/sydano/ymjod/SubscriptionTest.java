package com.sydano.ymjod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.Purchases;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class SubscriptionTest extends AppTest {

    /** Taps the locked row and the pro dialog's button, which opens the offer list. */
    static AlertDialog offers(MainActivity main) {
        list(main).performItemClick(row(main, 2), 2, 2);
        assertEquals(main.getString(R.string.use_pro), title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    /**
     * Builds a Package whose SkuDetails come from a JSON object of the given fields. The type must
     * name a PackageType constant such as MONTHLY, or valueOf throws IllegalArgumentException. An
     * empty trial or intro string gives an offer text without that line, as the expected texts
     * below show.
     */
    static Package aPackage(String type, String price, String trial, String intro, int cycles) throws Exception {
        return new Package(PackageType.valueOf(type).getIdentifier(), PackageType.valueOf(type), new SkuDetails(new JSONObject().put("productId", type).put("type", "subs")
                .put("price", price).put("freeTrialPeriod", trial).put("introductoryPrice", intro)
                .put("introductoryPriceCycles", cycles).toString()), "test");
    }

    @Test
    public void theOffersShowTheirPricesAndAnUnpaidPurchaseFails() throws Exception {
        MainActivity main = startMain();
        CharSequence[] items = shadowOf(offers(main)).getItems();
        assertEquals("Maandelijks:\nEerste 7 dagen gratis\nDaarna € 4,99 per maand", items[0].toString().trim());
        assertEquals("Jaarlijks:\nEerste jaar voor € 29,99\nDaarna € 39,99 per jaar", items[1].toString().trim());

        // Setting main.offering directly makes the next offer list use these packages. Monthly,
        // with no trial and no intro price, gives a single price line. Annual, with an intro price
        // of € 40 for 2 cycles, gives "Eerste 2 jaren voor € 40" and then the regular € 50.
        main.offering = new Offering("test", "", Arrays.asList(aPackage("MONTHLY", "€ 5", "", "", 0),
                aPackage("ANNUAL", "€ 50", "", "€ 40", 2)));
        items = shadowOf(offers(main)).getItems();
        assertEquals("Maandelijks:\n€ 5 per maand", items[0].toString().trim());
        assertEquals("Jaarlijks:\nEerste 2 jaren voor € 40\nDaarna € 50 per jaar", items[1].toString().trim());

        shadowOf(dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Abonnement afsluiten mislukt.", title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().length() > 0);
        assertEquals(View.INVISIBLE, row(main, 2).findViewById(R.id.cell_playButton).getVisibility());
    }

    @Test
    public void aPurchaseUnlocksTheListAndShowsOnTheInfoScreen() throws Exception {
        MainActivity main = startMain();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Before any purchase the subscription panel is GONE, not just hidden.
        assertEquals(View.GONE, info.findViewById(R.id.info_subscriptionView).getVisibility());

        Purchases.getSharedInstance().allowPurchasesForTesting(true);
        shadowOf(offers(main)).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Abonnement afgesloten", title(dialog()));
        assertEquals(View.VISIBLE, row(main, 2).findViewById(R.id.cell_playButton).getVisibility());

        // A new InfoActivity is built to read the state after the purchase. The renewal date must
        // be a day number, a month word and a four-digit year.
        info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_subscriptionView).getVisibility());
        assertEquals("Verlengingsperiode: Jaarlijks",
                ((TextView) info.findViewById(R.id.info_renewalPeriodTitleView)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.info_renewalDateTitleView)).getText().toString()
                .matches("Verlengingsdatum: \\d+ \\p{L}+ \\d{4}"));

        // The status check on start finds the subscription again where nothing was recorded
        main.getSharedPreferences(PurchasesHelper.PREFS, 0).edit().clear().commit();
        // The new MainActivity starts with emptied preferences, so only the answer posted at
        // start, delivered by idle, can unlock row 2 again.
        main = startMain();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row(main, 2).findViewById(R.id.cell_playButton).getVisibility());
    }

    @Test
    public void theRestoreButtonShowsTheRestoredDialog() throws Exception {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        info.findViewById(R.id.info_restore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aankopen hersteld.", title(dialog()));
    }
}
