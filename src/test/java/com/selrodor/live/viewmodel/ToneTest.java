package com.selrodor.live.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.MainActivity;
import com.selrodor.live.repository.LocalCueDataRepository;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {
    private final List<String> cues = new ArrayList<>();
    private CUEToneViewModel tone;

    @Before
    public void setUp() throws Exception {
        Files.copy(Paths.get("stubs/files/cue_data.json"), LocalCueDataRepository.getDataFile(RuntimeEnvironment.getApplication()).toPath());
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var data = new ViewModelProvider(activity).get(CUEDataViewModel.class).getCueData();
        tone = new ViewModelProvider(activity).get(CueViewModel.class).getToneViewModel(data);
        tone.getTrigger().observeForever(t -> cues.add(t.getCue()));
        for (int i = 0; i < 250 && data.getValue() == null; i++) await(0);
    }

    private static short sine(double hz, int i) {
        return (short) (16384 * Math.sin(2 * Math.PI * hz * i / 44100));
    }

    private List<String> await(int tries) throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (tries-- > 0 && cues.isEmpty());
        return cues;
    }

    private void record(double hz) {
        var source = new ShadowAudioRecord.AudioRecordSource() {
            int pos;

            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) a[off + i] = sine(hz, pos++);
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(r -> source);
        tone.processTone(44100);
    }

    @Test
    public void microphone() throws Exception {
        record(0);
        record(17500);
        assertEquals(List.of(), await(50));
        record(19000);
        assertEquals(List.of("TRIVIA-1"), await(250));
    }

    @Test
    public void network() throws Exception {
        Buffer pcm = new Buffer();
        for (int i = 0; i < 4410; i++) pcm.writeShortLe(sine(18500, i));
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest r) {
                    return new MockResponse().setResponseCode(r.getPath().equals("/tone") ? 200 : 404).setBody(pcm);
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 18080);
            tone.processTone("127.0.0.1");
            assertEquals(List.of("LS-2"), await(250));
        }
        cues.clear();
        tone.processTone("127.0.0.1");
        assertEquals(List.of(), await(50));
    }
}
