/*
 * Exercises CUEDataViewModel against a local mock server and the activity's files directory. setUp
 * builds the activity, gets the shared view model and waits for its first loaded CUEData, so every
 * test starts from a parsed config. The tests then drive downloads, refetches, prefetching and
 * connectivity callbacks, and read the results from the model's LiveData with await, which hands
 * back a value matching the given predicate. CUEDemoViewModel is checked against the same loaded
 * config.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.MainActivity;
import com.selrodor.live.TestSupport;
import com.selrodor.live.download.FileDownloadRequest;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.LocalCueDataRepository;
import com.selrodor.live.repository.ResourceRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Set;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CUEDataViewModelTest {
    /**
     * Base URL the download test appends file names to; missing.json is expected to fail and
     * trivia_1.json to succeed.
     */
    private static final String URL = "http://127.0.0.1:18080/files/";
    private MockWebServer server;
    private MainActivity activity;
    private CUEDataViewModel data;
    private CUEData cueData;

    @Before
    public void setUp() throws Exception {
        // A handler returning null leaves each response to TestSupport.serve, so no test in this
        // class shapes replies itself.
        server = TestSupport.serve(request -> null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        data = new ViewModelProvider(activity).get(CUEDataViewModel.class);
        // A permanent observer keeps the LiveData active so its value is produced and held between
        // awaits.
        data.getCueData().observeForever(value -> { });
        cueData = await(data.getCueData(), Objects::nonNull);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startDownloadsAndLoadsTheConfig() throws Exception {
        // Creating the view model is expected to have requested cue_data.json first, and the
        // stubbed config holds four services.
        assertEquals("/files/cue_data.json", server.takeRequest().getPath());
        assertEquals(4, cueData.getServices().size());
    }

    @Test
    public void downloadReplacesTheFileOnlyOnSuccess() throws Exception {
        File file = new File(activity.getFilesDir(), "copy.json");
        Files.writeString(file.toPath(), "old");
        data.downloadJSONToFile(new FileDownloadRequest(URL + "missing.json", file));
        // The two awaits wait for different values, so the second cannot be satisfied by the
        // earlier failure result.
        await(data.getDownloadDataResult(), Boolean.FALSE::equals);
        assertEquals("old", Files.readString(file.toPath()));
        data.downloadJSONToFile(new FileDownloadRequest(URL + "trivia_1.json", file));
        await(data.getDownloadDataResult(), Boolean.TRUE::equals);
        assertEquals(Files.readString(new File("stubs/files/trivia_1.json").toPath()), Files.readString(file.toPath()));
    }

    @Test
    public void fetchMapsServicesByCueAndRejectsBadJson() throws Exception {
        assertEquals(Set.of("LS-1", "LS-2"), await(data.getLightShows(), Objects::nonNull).keySet());
        assertEquals(3, await(data.getTriviaGames(), Objects::nonNull).get("TRIVIA-1").getService().getId());
        // Corrupting the stored config makes the reread fail to parse, which must clear the CUE
        // data to null.
        Files.writeString(LocalCueDataRepository.getDataFile(activity).toPath(), "{not json");
        data.fetch(false);
        await(data.getCueData(), Objects::isNull);
    }

    @Test
    public void prefetchDownloadsTheDemoTrack() throws Exception {
        ResourceRepository.ResourceResponse response = await(data.getPrefetchResource(), Objects::nonNull);
        assertEquals(cueData.getDemoTrackUrl(), response.getUrl());
        assertTrue(response.getFile().length() > 0);
    }

    @Test
    public void networkAvailableRereadsTheStoredConfig() throws Exception {
        Files.writeString(LocalCueDataRepository.getDataFile(activity).toPath(), "{\"services\": []}");
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback gets onAvailable with a null Network, so they must not
        // depend on it; the model should then reread the file written above.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        await(data.getCueData(), value -> value.getServices().isEmpty());
    }

    @Test
    public void demoLookupGivesTheCueAtTheIndex() throws Exception {
        CUEDemoViewModel demo = new ViewModelProvider(activity).get(CUEDemoViewModel.class);
        demo.request(cueData, 2);
        assertEquals("TRIVIA-1", await(demo.getLookupResult(), Objects::nonNull));
        demo.request(cueData, 4);
        // The predicate accepts any value, including null, so the assertion alone checks that
        // index 4 yields no cue.
        assertNull(await(demo.getLookupResult(), value -> true));
    }
}
