/*
 * Listens for a service's tone in audio and posts the matching cue. Audio comes either from the
 * microphone, a tenth of a second at the requested rate, or as raw 16-bit little-endian PCM
 * fetched from a url built from an IP address, which is taken as 44100 Hz. Both paths run on the
 * shared executor and end in detect. detect runs a Goertzel filter for each service frequency and
 * posts the service with the highest power above the threshold. The cue data arrives through
 * setDataSource, and MediatorLiveData follows that source only while this LiveData has active
 * observers, so detection does nothing until a value has come in.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.config.http.HttpClientProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okhttp3.Request;
import okhttp3.Response;

public class ToneRepository extends MediatorLiveData<CUETone> {
    private static final String TAG = "ToneRepository";
    /**
     * Sample rate assumed for network audio, which carries no header.
     */
    private static final int NET_RATE = 44100;
    /**
     * Milliseconds, for the tone download.
     */
    private static final long TIMEOUT = 5000;
    // Goertzel power / n^2: a sine of amplitude a (full scale 1) gives a^2 / 4, so this is a = 0.02.
    private static final double THRESHOLD = 1e-4;

    private final Context context;
    private LiveData<CUEData> source;
    /**
     * Written on the main thread by the source observer and read on executor threads by detect,
     * hence volatile.
     */
    private volatile CUEData data;

    public ToneRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setDataSource(LiveData<CUEData> source) {
        // The old source is removed first, because adding a LiveData that is already a source with
        // a different observer throws.
        if (this.source != null) {
            removeSource(this.source);
        }
        this.source = source;
        addSource(source, d -> data = d);
    }

    public void processTone(int sampleRate) {
        ExecutorProvider.getInstance().getExecutor().execute(() -> {
            // sampleRate / 10 samples is 100 ms of audio; at 44100 Hz that is 4410 samples.
            short[] s = new short[sampleRate / 10];
            int n = 0;
            int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, s.length * 2));
            try {
                rec.startRecording();
                // Reads until the array is full or read returns zero or an error code; n then
                // counts only the samples actually filled.
                for (int r; n < s.length && (r = rec.read(s, n, s.length - n)) > 0; ) {
                    n += r;
                }
                rec.stop();
            } finally {
                // Releasing in finally frees the recorder even if startRecording or read throws.
                rec.release();
            }
            // Detection uses only the n samples captured, which can be fewer than s.length.
            detect(s, n, sampleRate);
        });
    }

    public void processTone(String ipAddress) {
        // The address is formatted into a string resource, resolved here on the calling thread.
        String url = context.getString(R.string.cue_tone_url, ipAddress);
        ExecutorProvider.getInstance().getExecutor().execute(() -> {
            try (Response response = HttpClientProvider.getClient(TIMEOUT).newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Tone request failed: " + response.code());
                    return;
                }
                byte[] b = response.body().bytes();
                // Integer division drops an odd trailing byte.
                short[] s = new short[b.length / 2];
                // Little-endian 16-bit samples, so the bytes 0x34 0x12 become 0x1234.
                ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
                detect(s, s.length, NET_RATE);
            } catch (IOException e) {
                Log.w(TAG, "Tone request failed", e);
            }
        });
    }

    private void detect(short[] s, int n, int rate) {
        // Read once into a local, so the whole loop uses one snapshot even if the source delivers
        // new data meanwhile.
        CUEData d = data;
        if (d == null) {
            return;
        }
        CUEService best = null;
        double max = THRESHOLD;
        for (CUEService service : d.getServices()) {
            // Goertzel coefficient 2cos(2πf/rate): for 1000 Hz at 44100 it is about 1.9797.
            double c = 2 * Math.cos(2 * Math.PI * service.getFrequency() / rate), s1 = 0, s2 = 0;
            for (int i = 0; i < n; i++) {
                // Samples are scaled to -1..1 by dividing by 32768, then fed to the recurrence s0
                // = x + c·s1 − s2.
                double s0 = s[i] / 32768.0 + c * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            // Squared magnitude at the target frequency, divided by n² so it does not grow with
            // length. With n of zero this is 0/0, which is NaN and is never chosen.
            double p = (s1 * s1 + s2 * s2 - c * s1 * s2) / ((double) n * n);
            // A strict comparison that starts at the threshold: a service must exceed it, and the
            // first of equal powers wins.
            if (p > max) {
                max = p;
                best = service;
            }
        }
        if (best != null) {
            // Nothing is posted when no frequency exceeds the threshold, so observers keep the
            // last tone.
            postValue(new CUETone(best.getCue()));
        }
    }
}
