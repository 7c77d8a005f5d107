/*
 * Turns microphone audio into a three-byte color. start() spawns a thread whose run() allocates
 * buffers in prepare(), records 44.1 kHz mono 16-bit PCM and, block by block, runs an FFT, takes
 * bin magnitudes and passes them to sendData. sendData averages three frequency bands into red,
 * green and blue, and scales them by MainActivity's sliders. applyThemes then masks them per theme
 * before handing them to the adapter. stop() only sets a flag, which the loop checks once per
 * block.
 */
package com.dalriza.zevo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dalriza.zevo.adapter.FancyCoverFlowSampleAdapter;

public class RecordAudio implements Runnable {

    private static double[] fft_mag;
    private ListViewAdapter mAdapter;
    private final int BLOCK_SIZE = 1024;
    private boolean isRecording;
    private int FREQUENCY = 44100;
    private int bufferSize;
    private static FFT fft;
    private static double[] re;
    private static double[] im;
    /**
     * Volatile because stop() writes it on the caller's thread while the recording loop reads it.
     */
    private volatile boolean doStop = false;

    public RecordAudio(ListViewAdapter mAdapter) {
        this.isRecording = false;
        this.mAdapter = mAdapter;
    }

    public void run() {
        prepare();
        AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audio.startRecording();
        short[] buffer = new short[BLOCK_SIZE];
        while (!doStop) {
            int bufferReadResult = audio.read(buffer, 0, BLOCK_SIZE);
            for (int i = 0; i < BLOCK_SIZE && i < bufferReadResult; i++) {
                // Scales a signed 16-bit sample into about -1.0..1.0; for example, 16384 becomes
                // 0.5.
                re[i] = buffer[i] / 32768.0;
                im[i] = 0;
            }

            // The result is read back from re and im, so the transform writes its output into
            // those arrays.
            fft.fft(re, im);

            // Only the lower half is kept because a real signal's magnitude spectrum mirrors; each
            // bin spans 44100/1024 ≈ 43 Hz.
            for (int i = 0; i < re.length / 2; i++) {
                fft_mag[i] = Math.sqrt(re[i] * re[i] + im[i] * im[i]);
            }

            sendData(fft_mag);
        }
        audio.stop();
        audio.release();
        isRecording = false;
    }

    private void prepare() {
        fft = new FFT(BLOCK_SIZE);
        fft_mag = new double[BLOCK_SIZE / 2];
        re = new double[BLOCK_SIZE];
        im = new double[BLOCK_SIZE];
        bufferSize = AudioRecord.getMinBufferSize(FREQUENCY,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    private void sendData(final double[] mag) {
        double r = 0;
        double g = 0;
        double b = 0;

        int r_count = 0;
        int g_count = 0;
        int b_count = 0;

        // Split the lower half of the spectrum into low, middle and high bands
        for (int i = 0; i < fft_mag.length / 2; i++) {
            double value = fft_mag[i];
            // Only bins 0–255 are visited: bins 0–5 (up to about 258 Hz) feed red, 6–179 (to about
            // 7.7 kHz) feed green, and 180–255 (to about 11 kHz) feed blue.
            if (i >= 180) {
                if (value < 0) value = 0;
                b += value;
                b_count++;
            } else if (i >= 6) {
                if (value < 0) value = 0;
                g += value;
                g_count++;
            } else {
                // Red drops 2 from each of its 6 bins before clamping; sqrt magnitudes are never
                // negative, so only this clamp can change a value.
                value = value - 2;
                if (value < 0) value = 0;
                r += value;
                r_count++;
            }
        }

        // Averages are boosted and then capped at 255; for example, a green average of 50 gives
        // 150, and a green slider of 80 then makes it 120.
        r = (r / r_count) * 3;
        g = (g / g_count) * 3;
        b = (b / b_count) * 4;

        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;

        r = (r / 100.0) * (MainActivity.redSliderValue);
        g = (g / 100.0) * (MainActivity.greenSliderValue);
        b = (b / 100.0) * (MainActivity.blueSliderValue);

        applyThemes((int)r, (int)g, (int)b);
    }

    void applyThemes(int r, int g, int b){
        // Subtracting 255 drives a channel of up to 255 to zero at the final clamp, so each case
        // chooses which channels survive. Case 1 keeps only the strongest (green on ties), and
        // case 2 keeps the larger of green and blue (blue on ties). Themes 3, 7, 8 and unlisted
        // values change nothing.
        switch (FancyCoverFlowSampleAdapter.themeType) {
            case 0:
                if (r < 10)
                    r = 10;
                if (b < 3)
                    b = 3;
                g = g - 255;
                break;
            case 1:
                if (r > b && r > g) {
                    b = b - 255;
                    g = g - 255;
                } else if (b > g && b > r) {
                    r = r - 255;
                    g = g - 255;
                } else {
                    r = r - 255;
                    b = b - 255;
                }
                break;
            case 2:
                if (g > b)
                    b = b - 255;
                else
                    g = g - 255;
                break;
            case 4:
                if (g < 10)
                    g = 10;
                if (b < 3)
                    b = 3;
                r = r - 255;
                break;
            case 5:
                if (b < 10)
                    b = 10;
                if (g < 3)
                    g = 3;
                r = r - 255;
                break;
            case 6:
                if (r > g)
                    g = r;
                r = r - 255;
                break;
            case 7:
            case 8:

                break;
        }

        if (r < 0) r = 0;
        if (r > 255) r = 255;
        if (g < 0) g = 0;
        if (g > 255) g = 255;
        if (b < 0) b = 0;
        if (b > 255) b = 255;

        // Values 128–255 become negative Java bytes but keep the same 8-bit pattern; for example,
        // 200 is sent as -56.
        mAdapter.sendData(new byte[]{((byte) (r)),
                ((byte) (g)),
                ((byte) (b))});

    }

    public boolean isRecording() {
        return isRecording;
    }

    public void start() {
        isRecording = true;
        doStop = false;
        Thread thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        doStop = true;
    }
}
