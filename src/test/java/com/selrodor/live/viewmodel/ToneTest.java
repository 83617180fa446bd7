/*
 * Checks that CUEToneViewModel turns a tone into a cue trigger from two sources: samples from a
 * shadowed microphone and PCM fetched from a mock server. setUp prepares 0.1 s of an 18500 Hz tone
 * (4410 samples at 44100 Hz), gets the tone model from CueViewModel bound to the CUEData LiveData,
 * and waits for that data so cue lookups can succeed. sine() generates the samples for both
 * sources.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.MainActivity;
import com.selrodor.live.TestSupport;
import com.selrodor.live.model.CUETone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Objects;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {
    private MockWebServer server;
    private CUEToneViewModel tone;

    @Before
    public void setUp() throws Exception {
        Buffer pcm = new Buffer();
        for (int i = 0; i < 4410; i++) {
            pcm.writeShortLe(sine(18500, i));
        }
        // Each reply gets a clone because reading an okio Buffer consumes it.
        server = TestSupport.serve(request -> new MockResponse().setBody(pcm.clone()));
        ViewModelProvider provider = new ViewModelProvider(Robolectric.buildActivity(MainActivity.class).setup().get());
        CUEDataViewModel data = provider.get(CUEDataViewModel.class);
        tone = provider.get(CueViewModel.class).getToneViewModel(data.getCueData());
        // Keeps the trigger LiveData active for the whole test.
        tone.getTrigger().observeForever(value -> { });
        await(data.getCueData(), Objects::nonNull);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static short sine(double hz, int i) {
        // Amplitude is half the 16-bit range, sampled at 44100 Hz.
        return (short) (16384 * Math.sin(2 * Math.PI * hz * i / 44100));
    }

    private void record(double hz) {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads so the wave continues without a phase jump.
            private int position;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = sine(hz, position++);
                }
                return size;
            }
        };
        // Every AudioRecord created from here on reads from the source above.
        ShadowAudioRecord.setSourceProvider(record -> source);
        tone.processTone(44100);
    }

    @Test
    public void microphoneToneGivesItsCueAndSilenceNone() throws Exception {
        // Silence (every sample is 0 at 0 Hz) and a 17500 Hz tone must not trigger; sleeping and
        // then idling the main looper lets any posted trigger land before the check.
        for (double hz : new double[] {0, 17500}) {
            record(hz);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(tone.getTrigger().getValue());
        }
        record(19000);
        assertEquals("TRIVIA-1", await(tone.getTrigger(), Objects::nonNull).getCue());
    }

    @Test
    public void networkToneGivesItsCue() throws Exception {
        // The server's 18500 Hz PCM is expected to map to LS-2, while the 19000 Hz recording in
        // the other test maps to TRIVIA-1.
        tone.processTone("127.0.0.1");
        assertEquals("LS-2", await(tone.getTrigger(), Objects::nonNull).getCue());
    }
}
