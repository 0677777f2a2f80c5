/*
 * Prints each child of the main ListView as the buy-all row, a locked row or a playable row, then
 * draws the whole window into a bitmap. The NATIVE graphics mode on the class is what lets draw
 * put real pixels into that bitmap.
 */
package com.sydano.ymjod;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=Start): opens
 * MainActivity as a user does, with the stand-ins running, prints what the list shows and writes
 * target/main-screen.png. Its name keeps it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = startMain();
        ListView list = list(main);
        // Only the rows the ListView has laid out are its children, so rows below the visible
        // screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.cell_titel);
            // A row without cell_titel is taken as the buy-all row, whose title sits in a view of
            // its own.
            if (title == null) {
                System.out.println("[koop alles] " + ((TextView) row.findViewById(R.id.koop_alles_cell_titelView)).getText());
            } else {
                // Locked means the play button is not VISIBLE, so INVISIBLE and GONE both count as
                // locked.
                boolean locked = row.findViewById(R.id.cell_playButton).getVisibility() != View.VISIBLE;
                System.out.println((locked ? "[op slot] " : "[speel] ") + title.getText() + " - "
                        + ((TextView) row.findViewById(R.id.cell_duur)).getText() + ", "
                        + ((TextView) row.findViewById(R.id.cell_houding)).getText());
            }
        }

        View screen = main.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws
        // IllegalArgumentException if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Scherm: target/main-screen.png");
    }
}
