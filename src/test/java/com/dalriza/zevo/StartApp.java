/*
 * Runs the app's main screen under Robolectric with native graphics, prints the visible texts of
 * each view tree and saves each tree as a PNG image. start builds the activity with
 * App.start(true) and calls App.idle(1000). It then passes first the window's root view and then
 * the warning popup's root view to show. show prints the texts through print and draws the same
 * root into a bitmap.
 */
package com.dalriza.zevo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches MainActivity as the app starts (Bluetooth LE on), prints
 * what the screen and the warning popup show, and writes a screenshot of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = App.start(true);
        App.idle(1000);
        show("screen", activity.getWindow().getDecorView().getRootView());
        // The popup has its own window, so its views are not under the activity's decor view and
        // need a separate pass.
        show("warning popup", App.warning().getContentView().getRootView());
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name + " ==");
        print(root);
        // The bitmap takes the root's laid-out size, and Bitmap.createBitmap throws an
        // IllegalArgumentException when the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels rather than Robolectric's legacy
        // canvas, which records calls without drawing.
        root.draw(new Canvas(bitmap));
        // Spaces become hyphens, so "warning popup" is saved as target/warning-popup.png. The
        // target folder must already exist, because FileOutputStream does not create folders.
        File file = new File("target", name.replace(' ', '-') + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order and prints each shown TextView with non-empty
     * text, indented by two spaces. When a view is skipped, its whole subtree is skipped too.
     */
    private static void print(View view) {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        // Closed panels are moved below the screen, not hidden.
        if (!view.isShown() || place[1] >= view.getRootView().getHeight()) {
            // A view whose top edge is at or below the window's bottom is treated as off screen,
            // for example y = 1920 in a root 1920 pixels high.
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
