/*
 * Checks the theme picker and how each theme filters the three band values sent to a light. The
 * first test opens the cover flow with the aural button and follows the selection into
 * FancyCoverFlowSampleAdapter.themeType and the theme name. The second test sets themeType
 * directly, which is static state shared across tests. It then compares what AudioPlayer and
 * RecordAudio write, as read back through App.written.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothGatt;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalriza.zevo.adapter.FancyCoverFlowSampleAdapter;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    @Test
    public void coverFlowShowsSevenThemesAndSelectsOne() throws Exception {
        MainActivity activity = App.start(true);
        App.agree();
        activity.findViewById(R.id.button_aural).performClick();
        App.idle(8000);
        FancyCoverFlow flow = (FancyCoverFlow) activity.findViewById(R.id.fancyCoverFlow);
        // After the idle the cover flow holds seven items, and the selection starts on index 3,
        // named Melody.
        assertEquals(7, flow.getAdapter().getCount());
        assertNotNull(((ImageView) flow.getSelectedView()).getDrawable());
        assertEquals(3, FancyCoverFlowSampleAdapter.themeType);
        assertEquals("Melody", ((TextView) activity.findViewById(R.id.theme_name)).getText().toString());

        // The test idles briefly before it reads themeType and the name again for index 5.
        flow.setSelection(5);
        App.idle(100);
        assertEquals(5, FancyCoverFlowSampleAdapter.themeType);
        assertEquals("Evening Drop", ((TextView) activity.findViewById(R.id.theme_name)).getText().toString());
    }

    @Test
    public void eachThemeKeepsItsBands() throws Exception {
        BluetoothGatt light = App.startWithLight();
        MainActivity activity = App.controller.get();
        AudioPlayer player = new AudioPlayer(activity, App.adapter(activity));
        RecordAudio mic = new RecordAudio(App.adapter(activity));
        // Each row is the triple written for the input (90, 60, 30) under the theme with that
        // index, and a 0 marks a band the theme turns off. For example, theme 1 keeps only the
        // first band, and theme 6 turns the second value 60 into 90.
        int[][] expected = {{90, 0, 30}, {90, 0, 0}, {90, 60, 0}, {90, 60, 30}, {0, 60, 30}, {0, 60, 30}, {0, 90, 30}};
        for (int theme = 0; theme < expected.length; theme++) {
            FancyCoverFlowSampleAdapter.themeType = theme;
            player.applyThemes(90, 60, 30);
            // Only the player's write is followed by an idle before the check; the microphone's
            // write is read straight after applyThemes.
            App.idle(100);
            assertArrayEquals("music theme " + theme, expected[theme], App.written(light));
            mic.applyThemes(90, 60, 30);
            assertArrayEquals("mic theme " + theme, expected[theme], App.written(light));
        }
        // The microphone keeps a floor under the bands a theme shows.
        FancyCoverFlowSampleAdapter.themeType = 0;
        // Under theme 0, the microphone turns the input (5, 60, 1) into (10, 0, 3): the first and
        // third bands are raised to 10 and 3, and the middle band is off. The player below passes
        // 5 and 1 through unchanged.
        mic.applyThemes(5, 60, 1);
        assertArrayEquals(new int[]{10, 0, 3}, App.written(light));
        player.applyThemes(5, 60, 1);
        App.idle(100);
        assertArrayEquals(new int[]{5, 0, 1}, App.written(light));
    }
}
