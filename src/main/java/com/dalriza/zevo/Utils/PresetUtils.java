/*
 * Plays repeating light animations by posting a self-rescheduling Runnable to one Handler. Each
 * preset first calls stopPreset(), which cancels the queued runnable and sends black, and then
 * stores a new runnable in the shared field. Every step sends three color bytes through sendData
 * to the BLE_Manager instance and posts itself again after the delay. The static isStopped flag is
 * checked after each step to cancel the pending post. The Handler is created on first use with the
 * calling thread's Looper, so presets must start on a thread that has one.
 */
package com.dalriza.zevo.Utils;

import android.content.Context;
import android.os.Handler;

import com.dalriza.zevo.BLE_Manager;
import com.dalriza.zevo.MainActivity;

public class PresetUtils {
    private Handler handler;
    private Runnable runnable;
    /**
     * Nothing in this class clears it; while it is true, a newly started preset runs one step and
     * then cancels itself.
     */
    public static boolean isStopped=false;

    private BLE_Manager bleManager;

    public PresetUtils(Context context){
        bleManager = BLE_Manager.getInstance(context);
    }

    public void applyFlash(int delay){
        stopPreset();
        if(handler == null)
            handler = new Handler();

        runnable = new Runnable() {
            // Index into flashColorOptions; wrapping at 7 matches that array's seven entries.
            int color = 0;
            @Override
            public void run() {
                // Get the String of the current color
                String[] strColor = Constants.Colors.flashColorOptions[color].split(";");
                // Send the int values ot bulb sending through BLE_Device.
                sendData(new byte[]{(byte)Integer.parseInt(strColor[0]), (byte)Integer.parseInt(strColor[1]), (byte)Integer.parseInt(strColor[2])});
                // increment color
                color++;
                // repeat loop
                if (color == 7) {
                    color = 0;
                }

                // Rescheduling happens before the isStopped check, so the removal cancels the post
                // just queued.
                handler.postDelayed(this, delay);
                // Check if runnable in queue was stopped
                if(isStopped)
                    handler.removeCallbacks(runnable);
            }
        };

        // Start by flashing red
        handler.postDelayed(runnable, 150);
    }

    public void applyFade(int delay) {
        fade(delay != 0 ? delay : 1);
    }

    private void fade(int delay) {
        stopPreset();
        if(handler == null)
            handler = new Handler();

        runnable = new Runnable() {
            // innerModes selects one of five stages, and colorCode counts from 255 down to 1
            // within a stage; for example, stage 0 sends (255,0,0) first and (1,254,0) last. A
            // full cycle is 5 × 255 = 1275 steps, about 12.8 s at 10 ms.
            int innerModes=0, colorCode = 255;

            @Override
            public void run() {
                try {
                    synchronized (this) {

                        switch (innerModes) {
                            // Red to Green
                            case 0:
                                sendData(new byte[]{((byte) colorCode), ((byte) (255 - colorCode)), 0});
                                colorCode--;
                                handler.postDelayed(this, delay);
                                break;

                            // Green to Blue
                            case 1:
                                sendData(new byte[]{0, ((byte) colorCode), ((byte) (255 - colorCode))});
                                colorCode--;
                                handler.postDelayed(this, delay);
                                break;

                            // Blue to Magenta
                            case 2:
                                sendData(new byte[]{((byte) (255 - colorCode)), 0, ((byte) 255)});
                                colorCode--;
                                handler.postDelayed(this, delay);
                                break;

                            // Magenta to White
                            case 3:
                                sendData(new byte[]{((byte) 255), ((byte) (255 - colorCode)), ((byte) 255)});
                                colorCode--;
                                handler.postDelayed(this, delay);
                                break;

                            // White to Red
                            case 4:
                                sendData(new byte[]{((byte) 255), ((byte) colorCode), ((byte) colorCode)});
                                colorCode--;
                                handler.postDelayed(this, delay);
                                break;
                        }
                        // Checked after the decrement, so when colorCode reaches 0 the next stage
                        // starts at 255 and no zero step is sent.
                        if (colorCode == 0) {
                            innerModes++;
                            colorCode = 255;
                        }
                        if (innerModes == 5) {
                            innerModes = 0;
                        }
                    }
                }catch(Exception e){
                    // An exception from sendData skips that case's postDelayed, so the fade stops
                    // after the trace is printed.
                    e.printStackTrace();
                }
                if(isStopped)
                    handler.removeCallbacks(runnable);
            }
        };
        // Unlike flash and smooth, the first fade step runs without the 150 ms wait.
        handler.post(runnable);
    }

    public void applyStrobe(int delay){
        strobe(delay != 0 ? delay : 1);
    }

    private void strobe(int delay){
        stopPreset();
        if(handler == null)
            handler = new Handler();

        runnable = new Runnable() {
            int brightness = 0;
            boolean isMovingUp = true;

            @Override
            public void run() {
                // Get all the color componants from current running preset color
                String[] latestColor = MainActivity.lastColorCode.split(";");

                // Brightness ramps 0→100→0. At the top, one call runs both blocks: it sends 99,
                // reaches 100, flips direction, then sends 100 and drops to 99. The
                // removeCallbacks before each postDelayed keeps that double pass from queueing two
                // steps. At the bottom, the flip upward takes effect on the next call, which sends
                // 0 once.
                if (isMovingUp) {
                    // MainActivity.lastColorCode is reread on every step, so a color change shows
                    // on the next tick; it must hold three ';'-separated integers.
                    applyPresetMode(Integer.valueOf(latestColor[0]), Integer.valueOf(latestColor[1]), Integer.valueOf(latestColor[2]), brightness);
                    brightness++;
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(this, delay);
                }

                if (brightness == 100) isMovingUp = false;

                if (!isMovingUp) {
                    applyPresetMode(Integer.valueOf(latestColor[0]), Integer.valueOf(latestColor[1]), Integer.valueOf(latestColor[2]), brightness);
                    brightness--;
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(this, delay);
                }

                if (brightness == 0) isMovingUp = true;

                if(isStopped)
                    handler.removeCallbacks(runnable);
            }
        };
        handler.post(runnable);
    }


    public void applySmooth(int delay) {
        stopPreset();
        if (handler == null)
            handler = new Handler();

        runnable = new Runnable() {
            // Same pattern as applyFlash over smoothColorOptions, wrapping at its three entries;
            // here a delay of 0 is passed through unchanged.
            int color = 0;
            @Override
            public void run() {
                // Get the String of the current color
                String[] strColor = Constants.Colors.smoothColorOptions[color].split(";");
                // Send the int values ot bulb sending through BLE_Device.
                sendData(new byte[]{(byte) Integer.parseInt(strColor[0]), (byte) Integer.parseInt(strColor[1]), (byte) Integer.parseInt(strColor[2])});
                // increment color
                color++;
                // repeat loop
                if (color == 3) {
                    color = 0;
                }

                handler.postDelayed(this, delay);
                // Check if runnable in queue was stopped
                if (isStopped)
                    handler.removeCallbacks(runnable);
            }
        };

        // Start by flashing red
        handler.postDelayed(runnable, 150);
    }


    private void applyPresetMode(int r, int g, int b, int brightnessProgress){
        int tempr= r,tempb= b,tempg= g;
        // Brightness acts as a percentage: 200 at 50 gives 100, computed in double and then
        // truncated.
        tempr = (int)(1.0 * tempr * brightnessProgress/100);
        tempg = (int)(1.0 * tempg * brightnessProgress/100);
        tempb = (int)(1.0 * tempb * brightnessProgress/100);

        //We want to limit the maximum brightness but this limitation should be nicer even if all three leds receive maximum
        double rgb_budget = 1.0 * (3 * 0xFF) * 0.7;
        // The budget is 70% of 3 × 255 = 535.5. Above it, every channel is cut by the same
        // fraction (sum − budget)/sum, keeping the hue. For example, white at 100% gives sum 765,
        // excess 229.5 and fraction 0.3, so each channel becomes 255 − 76.5 → 178.
        double rgb_sum = 1.0* (tempr+tempg+tempb);
        double proportional_energy_more_than_budget = (rgb_sum - rgb_budget);
        if (proportional_energy_more_than_budget>0) {
            double proportionalysed = proportional_energy_more_than_budget/rgb_sum;
            tempr = (int)(1.0*tempr - (tempr) * proportionalysed) ;
            tempg = (int)(1.0*tempg - (tempg) * proportionalysed) ;
            tempb = (int)(1.0*tempb - (tempb) * proportionalysed) ;
        }

        sendData(new byte[]{(byte)tempr, (byte)tempg, (byte)tempb});
    }


    /**
     * Every preset calls this first, so switching presets always blanks the light; isStopped is
     * left as it is.
     */
    public void stopPreset(){
        if(handler != null)
            handler.removeCallbacks(runnable);
        sendData(new byte[] {0, 0, 0});
    }

    /**
     * Single exit for every color byte array this class sends.
     */
    public void sendData(byte[] data) {
        bleManager.sendData(data);
    }
}
