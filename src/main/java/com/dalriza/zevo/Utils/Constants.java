/*
 * Holds shared keys and the preset color table, where each color is a red;green;blue string of
 * decimal 0–255 values that PresetUtils splits on ';' and parses into bytes.
 */
package com.dalriza.zevo.Utils;

public class Constants {
    /**
     * The preference file name joins the package name and "devicelist" with a dot.
     */
    public static final String KEY_SHARED_PREFRENCE = "com.dalriza.zevo" + "." + "devicelist";
    public static final String KEY_DEVICES_SET = "devices";

    /**
     * Array lengths are tied to PresetUtils, which wraps its flash index at 7 and its smooth index
     * at 3.
     */
    public static class Colors{
        public static final String RED = "255;0;0";
        public static final String GREEN = "0;255;0";
        public static final String TURQUISE = "0;255;255";
        public static final String BLUE = "0;0;255";
        public static final String YELLOW = "255;255;0";
        public static final String MAGENTA = "255;0;255";
        public static final String WHITE = "255;255;255";

        // Flashing color options
        public static final String [] flashColorOptions = {RED, GREEN, TURQUISE, BLUE, YELLOW, MAGENTA, WHITE};

        // Fading colors options
        public static final String [] fadeColorOptions = {RED, GREEN, BLUE, WHITE};

        // Smooth colors options
        public static final String [] smoothColorOptions = {RED, GREEN, BLUE};

        // Strobe colors options
        public static final String [] strobeColorOptions = {RED, GREEN, BLUE};

    }
}
