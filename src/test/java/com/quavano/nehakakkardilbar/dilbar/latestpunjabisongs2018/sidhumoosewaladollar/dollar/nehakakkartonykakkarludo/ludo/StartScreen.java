/*
 * Lays the opened screen's decor view out at exactly 480 by 800 pixels so the list creates its
 * rows and every view gets a size. Then it reads the laid-out tree: the action bar title, one line
 * per attached list row, and one line of playback text followed by the buttons currently shown.
 * Finally it draws the same tree into a bitmap of that size and saves it as a PNG.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README "Start"): opens the screen (ScreenHarness does only the system's
 * part), prints what it shows and writes it to target/screen.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Rule
    public final ScreenHarness h = new ScreenHarness();

    @Test
    public void start() throws Exception {
        Audio441193 screen = h.open(null);
        View root = screen.getWindow().getDecorView();
        // Without this measure and layout pass, views keep zero size, the RecyclerView has no
        // child rows to loop over, and the drawn image would be blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows attached as children are printed, which means those that fit in the 800 pixel
        // height, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The row whose row_current view is VISIBLE gets a "> " mark, and every other row gets
            // two spaces so the titles line up, giving for example "> Title | Description".
            System.out.println((row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? "> " : "  ")
                    + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        String controls = "Controls: " + text(root, R.id.track_title) + " " + text(root, R.id.time_current)
                + "/" + text(root, R.id.time_total);
        // This array and names are parallel, so index i in one matches index i in the other and
        // both must change together.
        int[] buttons = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        String[] names = {"play", "pause", "prev", "next", "shuffle", "repeat"};
        for (int i = 0; i < buttons.length; i++) {
            // isShown is true only when the view and all its ancestors are visible, so a button
            // inside a hidden container is left out of the printed line.
            if (root.findViewById(buttons[i]).isShown()) {
                controls += " [" + names[i] + "]";
            }
        }
        System.out.println(controls);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; FileOutputStream throws if the
        // target folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    /**
     * Throws ClassCastException when the id is not a TextView, or NullPointerException when no
     * view has that id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
