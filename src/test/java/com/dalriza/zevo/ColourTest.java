/*
 * Drives the colour screen with one ready light: each test starts the app with Desk connected,
 * opens the hue view and checks the bytes the light received last. The wheel test touches points
 * the picker computes itself, so it checks the angle-to-colour path and the stored record without
 * fixed pixel values. The brightness test pins down scaling and the on and off buttons; the
 * favourites test covers the default swatches, applying one with a tap, saving one with a long
 * hold and reading it back after a restart.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.dalriza.zevo.Utils.Constants;
import com.dalriza.zevo.view.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColourTest {
    private MainActivity activity;
    private BluetoothGatt light;

    private void startWithLight() throws Exception {
        light = App.startWithLight();
        activity = App.controller.get();
        // The second of idle lets the hue view lay out, so the picker has a size before any point
        // on it is computed.
        activity.findViewById(R.id.button_hue).performClick();
        App.idle(1000);
    }

    private static void touch(View view, int action, float x, float y) {
        // downTime, eventTime and metaState are 0; the views here use only the action and the
        // position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Touches the wheel at the thumb's place for a hue angle and lets go. */
    private void touchWheel(int angle) {
        ColorPickerView picker = (ColorPickerView) activity.findViewById(R.id.colorPicker);
        float x = picker.calculateXCordinate(angle), y = picker.calculateYCordinate(angle);
        // DOWN, MOVE and UP in turn; UP is the action the picker reports as a final choice.
        touch(picker, MotionEvent.ACTION_DOWN, x, y);
        touch(picker, MotionEvent.ACTION_MOVE, x, y);
        touch(picker, MotionEvent.ACTION_UP, x, y);
    }

    private static int swatch(MainActivity activity, int id) {
        // Reads the solid colour of a favourite's background, which must be a GradientDrawable for
        // this cast.
        return ((GradientDrawable) activity.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void wheelSendsItsHueAndStoresItForTheLight() throws Exception {
        startWithLight();
        // A positive radius shows the picker was laid out, so the computed touch points lie on the
        // ring.
        assertTrue(ColorPickerView.mColorWheelradius > 0);
        touchWheel(120);
        // Angle 120 is pure green, written as r, g and b at brightness 100.
        assertArrayEquals(new int[]{0, 255, 0}, App.written(light));
        // The one stored record now carries the new colour after the address and name: r, g, b,
        // thumb x and y, the colour int and brightness 100.
        String record = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, Context.MODE_PRIVATE)
                .getStringSet(Constants.KEY_DEVICES_SET, null).iterator().next();
        ColorPickerView picker = (ColorPickerView) activity.findViewById(R.id.colorPicker);
        assertEquals("AA:BB:CC:DD:EE:01;Desk;0;255;0;" + picker.calculateXCordinate(120) + ";"
                + picker.calculateYCordinate(120) + ";" + Color.GREEN + ";100", record);

        // Each hue angle's thumb place turns back into that hue.
        int[][] frames = {{255, 0, 0}, {255, 255, 0}, {0, 0, 255}, {255, 0, 255}};
        // 0 is red, 60 yellow, 240 blue and 300 magenta; each must come back as the frame at the
        // same index.
        int[] angles = {0, 60, 240, 300};
        for (int i = 0; i < angles.length; i++) {
            touchWheel(angles[i]);
            assertArrayEquals("angle " + angles[i], frames[i], App.written(light));
        }
    }

    @Test
    public void brightnessScalesAndCapsTheFrame() throws Exception {
        startWithLight();
        SeekBar brightness = (SeekBar) activity.findViewById(R.id.seekbar_brightness);
        // Half brightness turns 255 into 127 (255 * 50 / 100 = 127.5), so the fraction is dropped.
        brightness.setProgress(50);
        assertArrayEquals(new int[]{127, 127, 127}, App.written(light));

        // The on button sets the slider to 100, yet each channel is written as 178, not 255.
        activity.findViewById(R.id.on_button).performClick();
        App.idle(1000);
        assertEquals(100, brightness.getProgress());
        assertArrayEquals(new int[]{178, 178, 178}, App.written(light));

        // The off button sets the slider to 0 and writes an all-zero frame.
        activity.findViewById(R.id.off_button).performClick();
        App.idle(1000);
        assertEquals(0, brightness.getProgress());
        assertArrayEquals(new int[]{0, 0, 0}, App.written(light));
    }

    @Test
    public void favouritesShowApplyAndKeepTheHeldColour() throws Exception {
        startWithLight();
        // The four default swatches: red, green, blue and magenta.
        assertEquals(Color.RED, swatch(activity, R.id.fav1));
        assertEquals(Color.GREEN, swatch(activity, R.id.fav2));
        assertEquals(Color.BLUE, swatch(activity, R.id.fav3));
        assertEquals(Color.MAGENTA, swatch(activity, R.id.fav4));

        View fav3 = activity.findViewById(R.id.fav3);
        // DOWN then UP with no idle between is a short tap, which applies the favourite instead of
        // saving it.
        touch(fav3, MotionEvent.ACTION_DOWN, 5, 5);
        touch(fav3, MotionEvent.ACTION_UP, 5, 5);
        assertArrayEquals(new int[]{0, 0, 255}, App.written(light));
        assertTrue(MainActivity.lastColorCode.startsWith("0;0;255;"));

        // Holding the first favourite through the save animation stores the colour in use.
        touchWheel(60);
        View fav1 = activity.findViewById(R.id.fav1);
        touch(fav1, MotionEvent.ACTION_DOWN, 5, 5);
        // Two seconds held outlasts the save animation, after which the swatch turns yellow and
        // the stored favourites begin with r, g, b and brightness.
        App.idle(2000);
        touch(fav1, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(Color.YELLOW, swatch(activity, R.id.fav1));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(Constants.KEY_SHARED_PREFRENCE, 0)
                .getString("favorites", "").startsWith("255,255,0,100,"));

        // start resets statics but not SharedPreferences, so the saved favourite must come back
        // from storage while the second keeps its default.
        MainActivity restarted = App.start(true);
        restarted.findViewById(R.id.button_hue).performClick();
        assertEquals(Color.YELLOW, swatch(restarted, R.id.fav1));
        assertEquals(Color.GREEN, swatch(restarted, R.id.fav2));
    }
}
