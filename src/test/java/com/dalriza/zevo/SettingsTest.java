/*
 * Robolectric tests for the footer tabs, the settings links and document dialogs, and the daily
 * log file. A tab counts as selected when its icon came from the expected drawable resource and
 * its label is orange. A panel counts as open when its top edge lies above the display's bottom.
 * Document links are followed into their dialog, and the web view's URL is mapped back to an asset
 * that must contain the dialog title. The log test rewrites LogCreator's static file and date by
 * reflection, as if the process had started the day before.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalriza.zevo.logger.LogCreator;
import com.dalriza.zevo.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * This is the label colour of the selected tab.
     */
    private static final int ORANGE = Color.parseColor("#FF6600");

    private static void assertTab(MainActivity activity, int image, int text, int drawable, boolean selected) {
        assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(image)).getDrawable()).getCreatedFromResId());
        assertEquals(selected, ((TextView) activity.findViewById(text)).getCurrentTextColor() == ORANGE);
    }

    private static boolean open(MainActivity activity, int panel) {
        // A closed panel sits at or below the display height, so a top edge above it means the
        // panel is showing.
        return activity.findViewById(panel).getY() < activity.getResources().getDisplayMetrics().heightPixels;
    }

    @Test
    public void footerTabsOpenOnePanelAtATime() throws Exception {
        MainActivity activity = App.start(true);
        App.agree();
        activity.findViewById(R.id.button_hue).performClick();
        App.idle(1000);
        assertTrue(open(activity, R.id.pannel_hue));
        assertTab(activity, R.id.buttonimage_hue, R.id.buttontext_hue, R.drawable.color_selected, true);
        assertTab(activity, R.id.buttonimage_devices, R.id.buttontext_devices, R.drawable.devices_w, false);

        activity.findViewById(R.id.button_aural).performClick();
        App.idle(1000);
        assertFalse(open(activity, R.id.pannel_hue));
        assertTrue(open(activity, R.id.pannel_aural));
        assertTab(activity, R.id.buttonimage_hue, R.id.buttontext_hue, R.drawable.colorw, false);
        assertTab(activity, R.id.buttonimage_aural, R.id.buttontext_aural, R.drawable.note_selected, true);

        activity.findViewById(R.id.button_settings).performClick();
        App.idle(1000);
        assertFalse(open(activity, R.id.pannel_aural));
        assertTrue(open(activity, R.id.pannel_settings));
        assertTab(activity, R.id.buttonimage_settings, R.id.buttontext_settings, R.drawable.settings_selected, true);

        activity.findViewById(R.id.button_devices).performClick();
        App.idle(1000);
        assertFalse(open(activity, R.id.pannel_settings));
        assertTab(activity, R.id.buttonimage_settings, R.id.buttontext_settings, R.drawable.settingsw, false);
        assertTab(activity, R.id.buttonimage_devices, R.id.buttontext_devices, R.drawable.devices_o, true);
    }

    /** Taps a link and returns the URL that the dialog's web view loads, after checking the asset. */
    private static String documentOf(MainActivity activity, android.view.View link, String title) throws Exception {
        link.performClick();
        // This reads the dialog that the click just showed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        String url = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl();
        // Removing the asset URL prefix opens the same file through AssetManager, and the \A
        // delimiter makes next() return the whole stream.
        try (Scanner asset = new Scanner(activity.getAssets().open(url.replace("file:///android_asset/", "")))) {
            assertTrue(asset.useDelimiter("\\A").next().contains(title));
        }
        // Closing the dialog lets the next link's dialog become the latest one.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return url;
    }

    @Test
    public void settingsLinksDocumentsAndVersion() throws Exception {
        MainActivity activity = App.start(true);
        // The terms link is reached from the warning popup before the user agrees.
        assertEquals("file:///android_asset/termsofuse.htm", documentOf(activity,
                App.warning().getContentView().findViewById(R.id.warningtermsofuse), "Terms of Use"));
        App.agree();
        activity.findViewById(R.id.button_settings).performClick();

        activity.findViewById(R.id.onlinedoclink).performClick();
        // The online docs link starts an ACTION_VIEW intent for a browser instead of opening a
        // dialog.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.lighting-docs.example/ledambient-documents", browser.getDataString());

        assertEquals("file:///android_asset/foss.htm",
                documentOf(activity, activity.findViewById(R.id.acknowledgements), "Acknowledgements"));
        assertEquals("file:///android_asset/termsofuse.htm",
                documentOf(activity, activity.findViewById(R.id.termsofuse), "Terms of Use"));
        assertEquals("Version: 1.5.31", ((TextView) activity.findViewById(R.id.zevoversion)).getText().toString());
    }

    private static String today(long offsetMillis) {
        // The name is dd-MM-yyyy between Zevo_Logs_ and .txt, for the current time shifted by
        // offsetMillis; an offset of −86400000 gives yesterday's name.
        return "Zevo_Logs_" + new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() + offsetMillis)) + ".txt";
    }

    /** Waits for the logger's threads to write the line into the file. */
    private static boolean logged(File file, String line) throws Exception {
        // Up to 100 polls, 20 ms apart, wait about 2 s for the line to appear.
        for (int i = 0; i < 100 && !(file.exists() && new String(Files.readAllBytes(file.toPath())).contains(line)); i++) {
            Thread.sleep(20);
        }
        return file.exists() && new String(Files.readAllBytes(file.toPath())).contains(line);
    }

    @Test
    public void startLinesLandInTodaysLogUnderRootAndTheFileRollsDaily() throws Exception {
        MainActivity activity = App.start(true);
        assertEquals(activity.getExternalFilesDir(null), LogCreator.root);
        // Opening the app writes its start line into today's file under the external files
        // directory.
        assertTrue(logged(new File(LogCreator.root, today(0)), "ZEVO App is opened at "));

        // A process started yesterday still writes today's lines to today's file.
        File yesterday = new File(LogCreator.root, today(-24 * 3600 * 1000L));
        for (String name : new String[]{"logFile", "date"}) {
            Field field = LogCreator.class.getDeclaredField(name);
            field.setAccessible(true);
            // substring(10, 20) cuts the ten-character date out of the name, after the ten
            // characters of Zevo_Logs_.
            field.set(null, name.equals("date") ? yesterday.getName().substring(10, 20) : yesterday);
        }
        // The next line must notice the stale date and go to today's file, and no file may appear
        // under yesterday's name.
        Logger.i("ZEVO", "a new day");
        assertTrue(logged(new File(LogCreator.root, today(0)), "ZEVO a new day"));
        assertFalse(yesterday.exists());
    }
}
