/*
 * Follows the real startup path: once the splash hands over to the launcher, it waits for the Top
 * grid and its thumbnails, prints the tabs and Top cells to standard output, and renders the
 * window to a PNG.
 */
package com.evsaro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host, Robolectric, as the README says: the splash runs its course to the
 * launcher, which is printed and saved as target/launcher.png. Not part of the test run.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        SPlash splash = SplashTest.launchFromHome();
        Intent next = waitForStart(splash, LauncherSCreen.class);
        // The launcher is built from the exact intent the splash sent, so any extras it carries
        // reach onCreate.
        LauncherSCreen launcher = Robolectric.buildActivity(LauncherSCreen.class, next).setup().get();
        GridView grid = launcher.findViewById(R.id.footergridview);
        waitUntil("the Top templates", () -> grid.getAdapter() != null);
        // The wait ends when the grid has cells and none of them shows its progressBar4 spinner.
        // Cells without that view count as loaded.
        waitUntil("the thumbnails", () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View spinner = grid.getChildAt(i).findViewById(R.id.progressBar4);
                if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            return grid.getChildCount() > 0;
        });

        TabLayout tabs = launcher.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView name = cell.findViewById(R.id.name);
            TextView desc = cell.findViewById(R.id.desc);
            // Cells without a name view are skipped, and desc is read only for cells that have
            // one.
            if (name != null) {
                boolean locked = cell.findViewById(R.id.lock_linear).getVisibility() == View.VISIBLE;
                System.out.println("Top: " + name.getText() + " - " + desc.getText() + (locked ? " (locked)" : ""));
            }
        }

        View root = launcher.getWindow().getDecorView();
        // Sized from the decor view, which the configured 360×640 dp xhdpi screen keeps the same
        // on every run. Drawing it relies on the native graphics mode set in AppTestSupport.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist or the stream throws. PNG is lossless, so the
        // quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
    }
}
