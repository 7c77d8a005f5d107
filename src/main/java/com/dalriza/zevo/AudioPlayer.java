/*
 * Decodes the songs of a music list one after another on a background thread, plays the decoded
 * PCM through an AudioTrack, and turns each 4096-byte block into three band levels that are sent
 * to the list adapter. start stores the list and runs run on a new thread; per song, run calls
 * playSong, which calls prepare to
 * open the current song and post its details to the main thread, then pumps extractor samples
 * through the MediaCodec decoder and collects the output into a fixed chunk. Each full chunk goes
 * to the track and to sendData, which runs an FFT and hands the levels to applyThemes. The loop
 * ends at end of stream or when stop sets doStop; the song's codec, extractor and track are then
 * released, and run moves to the next song unless it was stopped. A song that cannot be opened or
 * decoded ends playback.
 */
package com.dalriza.zevo;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalriza.zevo.adapter.FancyCoverFlowSampleAdapter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioPlayer implements Runnable {
    public AudioPlayer() {}

    private Activity mActivity;
    private ListViewAdapter mAdapter;
    private ArrayList<Music> mMusic;
    /**
     * Index into mMusic of the song being decoded; run advances it with wrap-around and stop
     * resets it to 0.
     */
    private int mSongIndex = 0;

    private MediaExtractor mExtractor;
    private MediaCodec mCodec;
    private AudioTrack mAudioTrack = null;
    private int mBufferSize = 0;
    /**
     * Multiplier on the decoded sample rate when the output format is reported; 1.0 plays at the
     * source rate.
     */
    private float mRelativePlaybackSpeed = 1.0f;
    private int mSrcRate = 44100;

    private boolean isPlaying = false;
    /**
     * Set by start and stop on the caller's thread and read by the decoding loop and by the panel
     * update that prepare posts; the loop clears doStop again when it shuts down.
     */
    private volatile boolean doStop = false;
    private Thread mPlayPauseThread;

    /**
     * Dequeue timeout in microseconds, so one loop pass never waits long on the codec and stop is
     * noticed quickly.
     */
    private static final long TIMEOUT_US = 100;

    public AudioPlayer(Activity activity, ListViewAdapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }

    @Override
    public void run() {
        // A loop, not a call per song, so a long playlist does not grow the stack.
        while (playSong()) {
        }
    }

    /**
     * Plays the song at mSongIndex; true when run goes on to the next one.
     */
    private boolean playSong() {
        // prepare must run first, because it creates mCodec, mAudioTrack, mBufferSize and the FFT
        // arrays used below.
        prepare();
        if (mCodec == null) {
            isPlaying = false;
            mExtractor.release();
            return false;
        }

        MediaCodec.BufferInfo info;
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] outBuffers = mCodec.getOutputBuffers();
        ByteBuffer buffer;
        ByteBuffer outBuffer = null;
        byte[] chunk;
        int outIndex = 0;
        // offset counts the bytes already in chunk; bytesLeft counts the bytes of the current
        // output buffer not yet copied.
        int offset = 0;
        int size = 0;
        int bytesLeft = 0;

        chunk = new byte[mBufferSize];
        info = new MediaCodec.BufferInfo();

        // Once end of stream has been queued, no more input is fed, but the loop keeps draining
        // output until the EOS flag comes back.
        boolean mIsDone = false;

        while (!Thread.interrupted() && !doStop) {
            if (!mIsDone) {
                int inputIndex;
                inputIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex >= 0) {
                    buffer = inputBuffers[inputIndex];
                    size = mExtractor.readSampleData(buffer, 0);
                    // readSampleData returns a negative size when the track has no more samples,
                    // so an empty buffer flagged END_OF_STREAM is queued instead.
                    if (size < 0) {
                        mCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mIsDone = true;
                    } else {
                        mCodec.queueInputBuffer(inputIndex, 0, size, mExtractor.getSampleTime(), 0);
                        mExtractor.advance();
                    }
                }
            }

            // A new output buffer is dequeued only after the previous one is fully copied, so a
            // buffer larger than the free room in chunk is spread over several passes.
            if (bytesLeft == 0) {
                outIndex = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                switch (outIndex) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat fmt = mCodec.getOutputFormat();
                        mSrcRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        // The track was created at 44100 Hz; here it is retuned to the real rate,
                        // e.g. 48000 × 1.0 = 48000.
                        mAudioTrack.setPlaybackRate((int) (mSrcRate * mRelativePlaybackSpeed));
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        outBuffers = mCodec.getOutputBuffers();
                        break;
                    default:
                        outBuffer = outBuffers[outIndex];
                        bytesLeft = info.size;
                        assert (info.offset == 0);
                        break;
                }
            }

            if(outBuffer != null && bytesLeft > 0) {
                // Copies only what fits: with offset 3000 and bytesLeft 2000, 1096 bytes fill the
                // chunk and 904 wait for the next pass.
                int bytesWritten = Math.min(bytesLeft, mBufferSize - offset);
                outBuffer.get(chunk, offset, bytesWritten);
                bytesLeft -= bytesWritten;
                offset += bytesWritten;
            }

            if (offset == mBufferSize) {
                // In stream mode this write blocks until the data is queued, which paces the loop
                // to playback speed.
                mAudioTrack.write(chunk, 0, mBufferSize);
                sendData(chunk);
                offset = 0;
            }

            // outBuffer keeps pointing at the last buffer, so this also runs on passes where
            // dequeue returned a negative code; the index check keeps those from being released.
            if (outBuffer != null && bytesLeft == 0) {
                outBuffer.clear();
                if(outIndex >= 0) {
                    mCodec.releaseOutputBuffer(outIndex, false);
                }
            }

            // info is reused across dequeues, so the flag seen here is the one from the last
            // buffer obtained.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }

        mCodec.stop();
        mCodec.release();
        mExtractor.release();
        mAudioTrack.release();

        if (!doStop) {
            // Move on to the next song, wrapping around at the end of the list
            mSongIndex++;
            if (mSongIndex == mMusic.size()) {
                mSongIndex = 0;
            }

            // run calls playSong again, so prepare opens the song at the new index.
            return true;
        } else {
            // Stop path: both flags are reset so a later start can play again.
            isPlaying = false;
            doStop = false;
            return false;
        }
    }

    /**
     * Opens the song at mSongIndex and sets up the decoder and track for its first track. If
     * setDataSource throws, the trace is printed and setup goes on with that extractor; mCodec
     * stays null when no decoder is made.
     */
    private void prepare() {
        mExtractor = new MediaExtractor();
        mCodec = null;

        try {
            final Music song = mMusic.get(mSongIndex);
            mExtractor.setDataSource(song.getPath());

            // Views may only be changed on the main thread, while prepare runs on the decoding
            // thread, so the panel update for the song opened here is posted to the main looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // stop sets doStop, and the loop clears doStop only after clearing isPlaying, so
                    // a show that runs after stop leaves hidden the panel that stop hides.
                    if (doStop || !isPlaying) {
                        return;
                    }
                    ((TextView)mActivity.findViewById(R.id.panel_listitem_title)).setText(song.getTitle());
                    ((TextView)mActivity.findViewById(R.id.panel_listitem_artist)).setText(song.getArtist());
                    ((ImageView)mActivity.findViewById(R.id.panel_listitem_image)).setImageURI(Uri.parse(song.getAlbumArt()));

                    mActivity.findViewById(R.id.panel_listitem).setVisibility(LinearLayout.VISIBLE);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only track 0 is considered; if its MIME type is not audio, no codec or track is created.
        if (mExtractor.getTrackCount() > 0) {
            String mime;
            MediaFormat format = mExtractor.getTrackFormat(0);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                try {
                    mCodec = MediaCodec.createDecoderByType(mime);
                } catch (Exception e) {
                    return;
                }
                // No surface and no crypto, so decoded audio comes back in byte buffers.
                mCodec.configure(format, null, null, 0);
                mExtractor.selectTrack(0);

                mCodec.start();
                // 4096 bytes hold 1024 stereo 16-bit frames; the FFT gets 2048 points, and fft_mag
                // gets 1024 entries.
                mBufferSize = 4096;
                fft = new FFT(mBufferSize/2);
                fft_mag = new double[mBufferSize/4];
                re = new double[mBufferSize/2];
                im = new double[mBufferSize/2];
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        44100,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        mBufferSize,
                        AudioTrack.MODE_STREAM);
                mAudioTrack.play();
            }
        }
    }

    /**
     * Static, so all instances share these arrays; each prepare allocates them again.
     */
    private static double[] fft_mag;
    private static double[] re;
    private static double[] im;
    private static FFT fft;
    /**
     * Turns one decoded chunk into low, mid and high levels of 0 to 255 scaled by the color
     * sliders. It then passes them to applyThemes.
     */
    private void sendData(byte[] data) {
        int i;

        // re[i] is the little-endian 16-bit sample in bytes 2i and 2i+1, divided by 32768, giving
        // 2048 real inputs with zero imaginary parts.
        for (i=0; i<data.length/2; i++) {
            re[i] = (short) ((data[i*2+1] << 8) | (data[i*2] & 0xFF)) / 32768.0;
            im[i] = 0;
        }

        // The magnitudes below are read back from re and im after this call.
        fft.fft(re, im);

        double mag_low = 0, mag_mid = 0, mag_high = 0;
        // With groups of six bins, fft_mag.length/size = 1024/6 = 170 groups, so only the first
        // 1020 bins are used.
        int size = 6;

        // Sum the magnitudes of each group of six FFT bins and track the peak per frequency band
        for (i=0; i<fft_mag.length/size; i++) {
            fft_mag[i] = Math.sqrt(re[i*size] * re[i*size] + im[i*size] * im[i*size]);
            fft_mag[i] += Math.sqrt(re[i*size+1] * re[i*size+1] + im[i*size+1] * im[i*size+1]);
            fft_mag[i] += Math.sqrt(re[i*size+2] * re[i*size+2] + im[i*size+2] * im[i*size+2]);
            fft_mag[i] += Math.sqrt(re[i*size+3] * re[i*size+3] + im[i*size+3] * im[i*size+3]);
            fft_mag[i] += Math.sqrt(re[i*size+4] * re[i*size+4] + im[i*size+4] * im[i*size+4]);
            fft_mag[i] += Math.sqrt(re[i*size+5] * re[i*size+5] + im[i*size+5] * im[i*size+5]);

            // Scales the group sum and shifts it down, e.g. a sum of 2.0 gives 2.0 × 45 − 30 = 60.
            fft_mag[i] *= 45;
            fft_mag[i] -= 30;
            // Group 0 is low, groups 1 to 29 are mid and groups 30 to 169 are high; each band
            // maximum starts at 0, so negative levels leave it at 0.
            if (i >= 30) {
                if (fft_mag[i] > mag_high) {
                    mag_high = fft_mag[i];
                }
            } else if (i >= 1) {
                if (fft_mag[i] > mag_mid) {
                    mag_mid = fft_mag[i];
                }
            } else {
                if (fft_mag[i] > mag_low) {
                    mag_low = fft_mag[i];
                }
            }
        }

        if (mag_low > 255) mag_low = 255;
        if (mag_mid > 255) mag_mid = 255;
        if (mag_high > 255) mag_high = 255;

        // Each slider acts as a percentage, e.g. a level of 200 with slider 50 gives 100.
        mag_low = (mag_low / 100.0) * MainActivity.redSliderValue;
        mag_mid = (mag_mid / 100.0) * MainActivity.greenSliderValue;
        mag_high = (mag_high / 100.0) * MainActivity.blueSliderValue;

        applyThemes((int)mag_low, (int)mag_mid, (int)mag_high);
    }

    private int currentTheme;
    /**
     * Zeroes bands by FancyCoverFlowSampleAdapter.themeType. Theme 0 drops mid; 1 keeps only the
     * largest, with ties going to mid; 2 keeps the larger of mid and high, with ties going to
     * high. Theme 3 keeps all; 4 and 5 drop low; 6 moves low into mid when it is larger and then
     * drops low. Any other value passes unchanged.
     */
    void applyThemes(int low, int mid, int high) {
        switch (FancyCoverFlowSampleAdapter.themeType) {
            case 0:
            mid = 0;
            break;

            case 1:
            if (low > high && low > mid) {
                high = 0;
                mid = 0;
            } else if (high > mid && high > low) {
                low = 0;
                mid = 0;
            } else {
                low = 0;
                high = 0;
            }
            break;

            case 2:
            if (mid > high) {
                high = 0;
            } else {
                mid = 0;
            }
            break;

            case 3:
            break;

            case 4:
            low = 0;
            break;

            case 5:
            low = 0;
            break;

            case 6:
            if (low > mid) {
                mid = low;
            }
            low = 0;
            break;
        }

        // The anonymous Runnable can only capture final locals, hence these copies.
        final double finalLowerRange = low;
        final double finalMiddleRange = mid;
        final double finalUpperRange = high;

        // The send is delayed 80 ms on Lollipop and later and 200 ms before; the byte cast keeps
        // the low eight bits, so 200 is sent as the same bits as −56.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.sendData(new byte[] {(byte)finalLowerRange, (byte)finalMiddleRange, (byte)finalUpperRange});
                }
            }, 80);
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.sendData(new byte[] {(byte)finalLowerRange, (byte)finalMiddleRange, (byte)finalUpperRange});
                }
            }, 200);
        }
    }

    /**
     * True from start until the decoding thread runs its stop path.
     */
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Keeps mSongIndex as it is, so playback begins at the current index, which is 0 after stop.
     */
    public void start(ArrayList<Music> music) {
        // A song stopped just before must end its loop first, or two threads share the codec.
        if (mPlayPauseThread != null) {
            try {
                mPlayPauseThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mMusic = music;

        isPlaying = true;
        doStop = false;

        mPlayPauseThread = new Thread(this);
        mPlayPauseThread.start();
    }

    /**
     * Only asks the loop to end; the codec is released on the decoding thread when it sees doStop.
     * The panel is hidden on the main thread.
     */
    public void stop() {
        doStop = true;
        mSongIndex = 0;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mActivity.findViewById(R.id.panel_listitem).setVisibility(LinearLayout.INVISIBLE);
            }
        });
    }
}
