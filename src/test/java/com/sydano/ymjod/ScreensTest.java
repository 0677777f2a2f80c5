/*
 * Opens MainActivity under Robolectric and checks the first row's title. It then follows the info
 * menu item into InfoActivity, handing the Intent that the shadow caught to buildActivity so the
 * screen starts as the app would start it. On that screen it checks the text's leading-margin
 * span, the play button's background toggling, and that the same menu item closes the screen.
 */
package com.sydano.ymjod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

    @Test
    public void theInfoButtonOpensTheInfoScreenWhoseButtonsPlayAndClose() throws Exception {
        MainActivity main = startMain();
        assertEquals("Adem en Ontspanning", ((TextView) row(main, 0).findViewById(R.id.cell_titel)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.info_button);
        Intent next = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();

        // the text leaves room beside the play button on its first three lines
        TextView text = info.findViewById(R.id.info_textview);
        assertTrue(text.getText().toString().startsWith("Welkom"));
        LeadingMarginSpan.LeadingMarginSpan2 span = ((Spanned) text.getText()).getSpans(0, 1, LeadingMarginSpan.LeadingMarginSpan2.class)[0];
        assertEquals(3, span.getLeadingMarginLineCount());
        int width = info.getResources().getDrawable(R.drawable.play_oefening).getIntrinsicWidth();
        // The first three lines are indented by the play drawable's intrinsic width plus 10, so a
        // 48-pixel drawable gives 58; the lines after them get 0, as the next assertion checks.
        assertEquals(width + 10, span.getLeadingMargin(true));
        assertEquals(0, span.getLeadingMargin(false));

        View playButton = info.findViewById(R.id.info_playbutton);
        playButton.performClick();
        // The background is read after each click, so the second click must bring the play
        // drawable back rather than leave stop showing.
        assertEquals(R.drawable.stop_oefening, background(playButton));
        playButton.performClick();
        assertEquals(R.drawable.play_oefening, background(playButton));

        shadowOf(info).clickMenuItem(R.id.info_button);
        assertTrue(info.isFinishing());
    }
}
