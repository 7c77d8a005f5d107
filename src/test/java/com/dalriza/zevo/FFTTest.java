/*
 * A sine of 37 cycles over n samples must put magnitude n/2 in bins 37 and n-37 and nothing
 * elsewhere, for two sizes; under the negative-exponent kernel bin 37's imaginary part is -n/2.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {
    @Test
    public void sineEnergyLandsInItsBins() {
        for (int n : new int[]{1024, 2048}) {
            double[] re = new double[n], im = new double[n];
            for (int i = 0; i < n; i++) {
                re[i] = Math.sin(2 * Math.PI * 37 * i / n);
            }
            new FFT(n).fft(re, im);
            for (int k = 0; k < n; k++) {
                double expected = k == 37 || k == n - 37 ? n / 2.0 : 0;
                assertEquals("n " + n + " bin " + k, expected, Math.hypot(re[k], im[k]), 1e-6);
            }
            assertEquals(-n / 2.0, im[37], 1e-6);
        }
    }
}
