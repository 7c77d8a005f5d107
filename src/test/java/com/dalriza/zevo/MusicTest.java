/*
 * Robolectric tests that drive the main activity's aural panel against a fake media store, a
 * pass-through decoder, shadowed audio output and input, and the light returned by
 * App.startWithLight. Each test calls startWithLight, which registers Songs under the media store
 * authority before the activity queries it and then opens the aural panel. The library tests check
 * the song list, the play order, the release of a finished track and the colour written to the
 * light. The mic test queues tones for the shadow recorder and waits for each band's colour.
 * Because the player works on its own thread, checks go through waitFor, which alternates real
 * sleeps with looper idling.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * The decoder registered in the first test and every track added by addSong use this type, so
     * the decoder matches each song's format.
     */
    private static final String MIME = "audio/mp4a-latm";

    /** The phone's media store: two songs, the second with album art. */
    public static class Songs extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow needs exactly one value per projection column, so these rows fit
            // only a seven-column song projection and a two-column album projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other URI is treated as the album query, and only selection _ID=8 returns a row,
            // so the first song, whose row ends in 7, gets no art row while the second, ending in
            // 8, gets /music/art/8.png.
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{1, "Low Band", "Bass Song", "/music/bass.m4a", "bass.m4a", 1000, 7});
                cursor.addRow(new Object[]{2, "High Band", "Treble Song", "/music/treble.m4a", "treble.m4a", 1000, 8});
            } else if (selection.equals(MediaStore.Audio.Albums._ID + "=8")) {
                cursor.addRow(new Object[]{8, "/music/art/8.png"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write operations do nothing, because the tests only read from this provider.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** 16-bit samples of a full-scale sine, `cycles` periods every `period` samples. */
    static short[] tone(int samples, int cycles, int period) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // With cycles 4 and period 2048, sample i is 32767·sin(2π·4·i/2048), so the wave
            // repeats every 512 samples; the cast truncates toward zero, so values stay within
            // −32767..32767.
            pcm[i] = (short) (32767 * Math.sin(2 * Math.PI * cycles * i / period));
        }
        return pcm;
    }

    /**
     * A quiet song, at a sixteenth of full scale, whose "encoded" track is its PCM; the decoder the
     * run adds passes it through.
     */
    private static byte[] addSong(String path, int cycles) {
        // 4 × 2048 = 8192 samples make 16384 bytes, well beyond the 4096-byte prefix that the
        // first test compares.
        short[] pcm = tone(4 * 2048, cycles, 2048);
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            // The bytes are little-endian: the low byte first, then the high byte of the same
            // scaled sample; dividing by 16 keeps each value within ±2047.
            bytes[2 * i] = (byte) (pcm[i] / 16);
            bytes[2 * i + 1] = (byte) (pcm[i] / 16 >> 8);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME, 44100, 2);
        // The returned bytes let a test compare what reached the audio track with what the track
        // held.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes);
        return bytes;
    }

    private MainActivity activity;
    private BluetoothGatt light;

    /**
     * The provider must exist before the activity starts, so it is created first; then the light,
     * the activity and the aural panel follow, and 8000 ms of looper time are run.
     */
    private void startWithLight() throws Exception {
        Robolectric.buildContentProvider(Songs.class).create(MediaStore.AUTHORITY);
        light = App.startWithLight();
        activity = App.controller.get();
        activity.findViewById(R.id.button_aural).performClick();
        App.idle(8000);
    }

    /** Runs the main looper until the condition holds, while the player's thread works. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // At most 200 rounds of 10 ms real sleep plus 100 ms of looper time run, about 2 s of wall
        // clock and 20 s of simulated time, before the final assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            App.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void librarySongsPlayOneAfterAnotherAndLightTheLight() throws Exception {
        startWithLight();
        // The 4096-byte input and output buffers are copied unchanged, so the bytes played equal
        // the track bytes.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        byte[] bass = addSong("/music/bass.m4a", 4);
        addSong("/music/treble.m4a", 700);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener may be called off the main thread, so both the writes and the later read
        // lock on played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });

        ToggleButton library = (ToggleButton) activity.findViewById(R.id.toggle_library);
        library.performClick();
        App.idle(1000);
        ListView songs = (ListView) activity.findViewById(R.id.music_listview);
        App.idle(100);
        assertEquals(2, songs.getAdapter().getCount());
        assertEquals("Bass Song", ((TextView) songs.getChildAt(0).findViewById(R.id.music_title)).getText().toString());
        assertEquals("Low Band", ((TextView) songs.getChildAt(0).findViewById(R.id.music_artist)).getText().toString());
        // The first song has no album art row, so it falls back to the URI of the bundled default
        // drawable.
        assertEquals("android.resource://com.dalriza.zevo/" + R.drawable.default_album_art, ((Music) songs.getAdapter().getItem(0)).getAlbumArt());
        assertEquals("/music/art/8.png", ((Music) songs.getAdapter().getItem(1)).getAlbumArt());

        ((CheckBox) songs.getChildAt(0).findViewById(R.id.music_check)).performClick();
        ((CheckBox) songs.getChildAt(1).findViewById(R.id.music_check)).performClick();
        // With both songs checked, play starts with the first in list order.
        activity.findViewById(R.id.music_list_play).performClick();

        waitFor(() -> text(R.id.panel_listitem_title).equals("Bass Song"));
        assertEquals("Low Band", text(R.id.panel_listitem_artist));
        assertNotNull(((ImageView) activity.findViewById(R.id.panel_listitem_image)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_listitem).getVisibility());
        waitFor(() -> App.written(light) != null && App.written(light)[0] > 100 && App.written(light)[1] == 0);  // bass is red
        // The track of a song that ended is released when the next one starts.
        AudioPlayer player = (AudioPlayer) field(activity, "audioPlayer");
        // This captures the bass song's track now, so the wait below watches that same instance
        // being released when the treble song starts.
        AudioTrack ended = (AudioTrack) field(player, "mAudioTrack");
        waitFor(() -> ended.getState() == AudioTrack.STATE_UNINITIALIZED);
        waitFor(() -> text(R.id.panel_listitem_title).equals("Treble Song"));
        waitFor(() -> text(R.id.panel_listitem_title).equals("Bass Song"));  // the list wraps
        synchronized (played) {
            // The first 4096 played bytes must equal the bass track's, which shows that bass
            // played first and that the decoder output reached the track unchanged.
            assertArrayEquals(Arrays.copyOf(bass, 4096), Arrays.copyOf(played.toByteArray(), 4096));
        }

        // Switching the library off hides the panel and stops the player, and the player's current
        // track is then released too.
        library.performClick();
        App.idle(100);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.panel_listitem).getVisibility());
        waitFor(() -> !player.isPlaying());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) field(player, "mAudioTrack")).getState());
    }

    @Test
    public void aSongThatCannotBeOpenedEndsPlaybackWithoutACrash() throws Exception {
        startWithLight();
        AudioPlayer player = (AudioPlayer) field(activity, "audioPlayer");
        AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        // The default handler is swapped so that an exception on the player's thread is recorded
        // instead of ending the run; finally restores it for the other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            activity.findViewById(R.id.toggle_library).performClick();
            App.idle(1000);
            ListView songs = (ListView) activity.findViewById(R.id.music_listview);
            App.idle(100);
            // No file stands behind the song.
            ((CheckBox) songs.getChildAt(0).findViewById(R.id.music_check)).performClick();
            activity.findViewById(R.id.music_list_play).performClick();
            // Playback has to end on its own, with nothing reaching the recording handler.
            waitFor(() -> !player.isPlaying());
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void cancelAndEmptyPlayStartNothing() throws Exception {
        startWithLight();
        ToggleButton library = (ToggleButton) activity.findViewById(R.id.toggle_library);
        library.performClick();
        App.idle(1000);
        // Play with nothing checked switches the library toggle off without showing the panel.
        activity.findViewById(R.id.music_list_play).performClick();
        App.idle(1000);
        assertFalse(library.isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.panel_listitem).getVisibility());

        library.performClick();
        App.idle(1000);
        // Cancel also switches the toggle off and leaves the list with no rows.
        activity.findViewById(R.id.music_list_cancel).performClick();
        App.idle(1000);
        assertFalse(library.isChecked());
        assertEquals(0, ((ListView) activity.findViewById(R.id.music_listview)).getCount());
    }

    @Test
    public void micTonesLightTheirBandsScaledBySliders() throws Exception {
        startWithLight();
        BlockingQueue<short[]> input = new LinkedBlockingQueue<short[]>();
        // The source keeps returning the last array it was given and replaces it only when a new
        // one is queued, so each tone repeats until the next arrives.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            short[] current = new short[1024];

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                short[] next = input.poll();
                if (next != null) {
                    current = next;
                }
                System.arraycopy(current, 0, buffer, offset, size);
                return size;
            }
        });
        ToggleButton mic = (ToggleButton) activity.findViewById(R.id.toggle_mic);
        ToggleButton library = (ToggleButton) activity.findViewById(R.id.toggle_library);
        library.performClick();
        mic.performClick();
        // Turning the mic on switches the library toggle off.
        assertFalse(library.isChecked());

        // Three cycles per 1024 samples is a low tone and should light only red, at 254.
        input.add(tone(1024, 3, 1024));
        waitFor(() -> Arrays.equals(new int[]{254, 0, 0}, App.written(light)));
        ((SeekBar) activity.findViewById(R.id.seekbar_red_color)).setProgress(50);
        waitFor(() -> Arrays.equals(new int[]{127, 0, 0}, App.written(light)));
        // At 50 cycles the tone should light only green, and at 200 cycles only blue.
        input.add(tone(1024, 50, 1024));
        waitFor(() -> App.written(light)[1] > 0 && App.written(light)[0] == 0 && App.written(light)[2] == 0);
        input.add(tone(1024, 200, 1024));
        waitFor(() -> App.written(light)[2] > 0 && App.written(light)[0] == 0 && App.written(light)[1] == 0);

        mic.performClick();
        // The real sleeps and the idle give a late frame time to arrive, so a zero red proves the
        // switched-off mic no longer lights the band.
        Thread.sleep(200);
        input.add(tone(1024, 3, 1024));
        Thread.sleep(200);
        App.idle(100);
        assertEquals(0, App.written(light)[0]);
    }
}
