/*
 * Robolectric tests for the hue panel's preset tab, where tapping a slice of the pie chart starts
 * a light animation. Each test opens the tab on a ready light, collects every frame that
 * App.record captures from then on, taps by angle and radius through tapChart, and advances looper
 * time with App.idle to count and compare frames. Clearing the frame list before an idle makes the
 * count cover only that stretch of time. The tests also check how the speed buttons, the colour
 * tab, back, the mic and a disconnect start, stop or resume a preset.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    private MainActivity activity;
    private BluetoothGatt light;

    /** A ready light, and the hue panel on its preset tab. */
    private void startOnPresetTab() throws Exception {
        // The light must be ready before the activity is used; the preset radio is set after the
        // hue panel opens, and a second of looper time lets the tab settle.
        light = App.startWithLight();
        activity = App.controller.get();
        activity.findViewById(R.id.button_hue).performClick();
        ((RadioButton) activity.findViewById(R.id.preset_button)).setChecked(true);
        App.idle(1000);
    }

    /** Taps the pie chart at an angle (degrees, clockwise from the right) and a share of its radius. */
    private void tapChart(double angle, double share) {
        View chart = activity.findViewById(R.id.chart1);
        // r is half the chart's shorter side, so share 1.0 reaches the edge and 1.5 lands outside;
        // screen y grows downward, so angles run clockwise and 90 is the bottom.
        float r = Math.min(chart.getWidth(), chart.getHeight()) / 2f;
        float x = (float) (chart.getWidth() / 2f + share * r * Math.cos(Math.toRadians(angle)));
        float y = (float) (chart.getHeight() / 2f + share * r * Math.sin(Math.toRadians(angle)));
        // A down and an up at the same point form a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int[] rgb(int r, int g, int b) {
        return new int[]{r, g, b};
    }

    @Test
    public void sliceTapStartsFlashThroughAllSevenColoursAndTapBesideStopsIt() throws Exception {
        startOnPresetTab();
        List<int[]> frames = App.record(light);
        tapChart(90, 0.7);  // FLASH sits at the bottom
        // While it is selected, the FLASH slice at index 2 turns orange and its label turns white.
        assertEquals(activity.getResources().getColor(R.color.orange), (int) activity.colors.get(2));
        assertEquals(Color.WHITE, activity.getLabelsColors(2).get(2).intValue());
        frames.clear();
        // 150 + 6 × 1485 = 9060 ms must hold exactly the seven flash colours.
        App.idle(150 + 6 * 1485);
        int[][] flash = {rgb(255, 0, 0), rgb(0, 255, 0), rgb(0, 255, 255), rgb(0, 0, 255),
                rgb(255, 255, 0), rgb(255, 0, 255), rgb(255, 255, 255)};
        assertEquals(7, frames.size());
        for (int i = 0; i < flash.length; i++) {
            assertArrayEquals(flash[i], frames.get(i));
        }

        // Share 1.5 lands outside the pie, which stops the preset and writes black.
        tapChart(0, 1.5);
        assertArrayEquals(rgb(0, 0, 0), App.written(light));
        frames.clear();
        App.idle(5000);
        assertTrue(frames.isEmpty());
    }

    @Test
    public void fadeRampsRedGreenBlueMagentaWhiteRedWithoutABreak() throws Exception {
        startOnPresetTab();
        List<int[]> frames = App.record(light);
        tapChart(0, 0.7);  // FADE sits on the right
        // 9 × 5 × 255 + 100 = 11575 ms covers the five 255-step ramps that are checked below.
        App.idle(9 * 5 * 255 + 100);
        frames.remove(0);  // the stop frame that starts every preset
        assertArrayEquals(rgb(255, 0, 0), frames.get(0));
        assertArrayEquals(rgb(0, 0, 255), frames.get(2 * 255));
        assertArrayEquals(rgb(255, 0, 255), frames.get(3 * 255));
        assertArrayEquals(rgb(255, 255, 255), frames.get(4 * 255));
        assertArrayEquals(rgb(255, 0, 0), frames.get(5 * 255));
        // Each channel may move by at most 1 between neighbouring frames, so the ramps join
        // without a jump.
        for (int i = 1; i < 5 * 255; i++) {
            for (int c = 0; c < 3; c++) {
                assertTrue("frame " + i, Math.abs(frames.get(i)[c] - frames.get(i - 1)[c]) <= 1);
            }
        }
    }

    @Test
    public void strobePulsesTheLastColourAndSmoothStepsThroughItsColours() throws Exception {
        startOnPresetTab();
        // The strobe pulses this static colour, which the test expects as pure blue at frame 101.
        MainActivity.lastColorCode = "0;0;255;1.0;1.0;-16776961;100";
        List<int[]> frames = App.record(light);
        tapChart(270, 0.7);  // STROBE sits at the top
        // 24 × 201 = 4824 ms of frames 24 ms apart gives about 201 frames; black at frames 1 and
        // 201 with blue at 101 shows a 200-frame pulse.
        App.idle(24 * 201);
        assertArrayEquals(rgb(0, 0, 0), frames.get(1));
        assertArrayEquals(rgb(0, 0, 255), frames.get(101));
        assertArrayEquals(rgb(0, 0, 0), frames.get(201));

        frames.clear();
        tapChart(180, 0.7);  // SMOOTH sits on the left
        // 150 + 2 × 990 = 2130 ms is enough for the stop frame and the three smooth colours.
        App.idle(150 + 2 * 990);
        assertArrayEquals(rgb(0, 0, 0), frames.get(0));
        assertArrayEquals(rgb(255, 0, 0), frames.get(1));
        assertArrayEquals(rgb(0, 255, 0), frames.get(2));
        assertArrayEquals(rgb(0, 0, 255), frames.get(3));
    }

    @Test
    public void speedControlsRestartThePresetAndStopsAndResumesFollowTheTabs() throws Exception {
        startOnPresetTab();
        List<int[]> frames = App.record(light);
        tapChart(270, 0.7);
        App.idle(1000);
        frames.clear();
        App.idle(240);
        assertEquals(10, frames.size());  // turtle speed: a frame every 24 ms

        activity.findViewById(R.id.rabbit_button).performClick();
        frames.clear();
        App.idle(240);
        assertTrue(frames.size() >= 30);  // rabbit: a frame every 8 ms
        App.idle(1000);
        assertEquals(65, ((SeekBar) activity.findViewById(R.id.seekbar_preset)).getProgress());

        activity.findViewById(R.id.turtle_button).performClick();
        App.idle(1000);
        frames.clear();
        App.idle(240);
        assertTrue(frames.size() >= 10);

        ((RadioButton) activity.findViewById(R.id.color_button)).setChecked(true);
        // Checking the colour tab at once writes 178 on every channel, and no preset frames
        // follow.
        assertArrayEquals(new int[]{178, 178, 178}, App.written(light));
        frames.clear();
        App.idle(1000);
        assertTrue(frames.isEmpty());

        ((RadioButton) activity.findViewById(R.id.preset_button)).setChecked(true);
        App.idle(240);
        assertTrue(frames.isEmpty());  // the colour tab forgot the preset

        tapChart(270, 0.7);
        // Back also stops a running preset.
        activity.onBackPressed();
        App.idle(100);
        frames.clear();
        App.idle(1000);
        assertTrue(frames.isEmpty());

        ToggleButton mic = (ToggleButton) activity.findViewById(R.id.toggle_mic);
        mic.setChecked(true);
        // With the mic on, a slice tap starts nothing.
        tapChart(270, 0.7);
        frames.clear();
        App.idle(1000);
        assertTrue(frames.isEmpty());

        // With the mic off again, after a disconnect dropped the preset, the speed buttons start
        // nothing, and the hue panel resumes it.
        mic.setChecked(false);
        activity.onEvent();
        activity.findViewById(R.id.rabbit_button).performClick();
        activity.findViewById(R.id.turtle_button).performClick();
        frames.clear();
        App.idle(1000);
        assertTrue(frames.isEmpty());
        // Clicking the hue button twice resumes the preset that the disconnect dropped.
        activity.findViewById(R.id.button_hue).performClick();
        activity.findViewById(R.id.button_hue).performClick();
        frames.clear();
        App.idle(240);
        assertTrue(frames.size() >= 10);

        // So does a slice tap after another disconnect.
        activity.onEvent();
        tapChart(270, 0.7);
        frames.clear();
        App.idle(240);
        assertTrue(frames.size() >= 10);
    }
}
