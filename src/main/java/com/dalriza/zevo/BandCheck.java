package com.dalriza.zevo;

/**
 * Remembers which brand the app runs as; it picks the default light name and the documents link.
 */
public class BandCheck {
    private static boolean isOSRAM = false;

    public static boolean isOSRAM() {
        return isOSRAM;
    }

    public static void setIsOSRAM(boolean val) {
        isOSRAM = val;
    }
}
