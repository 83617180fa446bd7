/*
 * Tests CUEScoreViewModel's trivia scoring and user submission against a mock server whose replies
 * are chosen per path through the codes map. The handler records every request as "path body",
 * remembers each path's connection sequence number, and answers any coded path with a fixed rank
 * of 2 of 5. setUp pins the device id to device-1 and builds a one-service CUEData from JSON, so
 * request bodies and the service id 3 are predictable. Each test sets codes, calls the model and
 * awaits its LiveData result.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.selrodor.live.MainActivity;
import com.selrodor.live.TestSupport;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository.Rank;
import com.selrodor.live.repository.ScoreRepository.Results;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CUEScoreViewModelTest {
    /**
     * Response code per request path; a path without an entry is left to TestSupport.serve.
     */
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    private final Map<String, Integer> sequences = new ConcurrentHashMap<>();
    /**
     * Concurrent collections, because the handler writes from server threads while the test thread
     * reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private CUEScoreViewModel score;
    private CUEData cueData;
    private CUEService service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(request -> {
            requests.add(request.getPath() + " " + request.getBody().readUtf8());
            // The sequence number counts requests on one connection starting at 0, so a value
            // above 0 means the connection was reused.
            sequences.put(request.getPath(), request.getSequenceNumber());
            Integer code = codes.get(request.getPath());
            return code == null ? null : new MockResponse().setResponseCode(code).setBody("{\"rank\":2,\"of\":5}");
        });
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        score = new ViewModelProvider(Robolectric.buildActivity(MainActivity.class).setup().get()).get(CUEScoreViewModel.class);
        // Small delay, retry and timeout values let rank polling and its timeout finish within an
        // await.
        cueData = new Gson().fromJson("{\"rankQueryDelayTime\": 10, \"rankQueryRetryInterval\": 10, \"triviaMaxDelayTime\": 10,"
                + " \"rankerQueryTimeout\": 300, \"services\": [{\"id\": 3, \"type\": \"trivia\"}]}", CUEData.class);
        service = cueData.getServices().get(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void rankWithinTheCorrectAnswersWins() throws Exception {
        codes.put("/trivia/score", 200);
        codes.put("/trivia/leaderboard", 200);
        // With the stubbed rank 2 and the last argument 2, the model is expected to report a
        // winner.
        score.queryTrivia(cueData, service, false, 7, 2);
        Results results = await(score.getGameResult(), Objects::nonNull);
        assertEquals(5, results.getRank().getOf());
        assertTrue(results.isWinner());
        assertTrue(requests.contains("/trivia/score {\"serviceId\":3,\"deviceId\":\"device-1\",\"score\":7,\"triviaGameLastModified\":0}"));
    }

    @Test
    public void rejectedScoreGetsTheEmptyRankAndFailingOnesNone() throws Exception {
        codes.put("/trivia/score", 417);
        score.queryTrivia(cueData, service, false, 7, 2);
        // A 417 on the score post yields the empty rank without a win, whereas the 500 below
        // yields no result at all.
        assertEquals(new Results(Rank.Companion.empty(), false), await(score.getGameResult(), Objects::nonNull));
        codes.put("/trivia/score", 500);
        score.queryTrivia(cueData, service, false, 7, 2);
        await(score.getGameResult(), Objects::isNull);
        // Two queries but three score posts, so one of them was sent twice.
        assertEquals(3, requests.stream().filter(request -> request.startsWith("/trivia/score")).count());
    }

    @Test
    public void networkErrorOnTheScoreGetsNoRank() throws Exception {
        // Shutting the server first turns the score post into a network failure.
        server.shutdown();
        score.queryTrivia(cueData, service, false, 7, 2);
        await(score.getGameResult(), Objects::isNull);
    }

    @Test
    public void leaderboardPastItsTimeoutGetsTheEmptyRank() throws Exception {
        codes.put("/trivia/score", 200);
        // The leaderboard keeps failing, so polling continues until rankerQueryTimeout and ends
        // with the empty rank.
        codes.put("/trivia/leaderboard", 500);
        score.queryTrivia(cueData, service, false, 7, 2);
        assertEquals(new Results(Rank.Companion.empty(), false), await(score.getGameResult(), Objects::nonNull));
        assertTrue("polls reuse their connection", sequences.get("/trivia/leaderboard") > 0);
        // The timeout must also log a trivia_timeout analytics event for service 3.
        assertEquals("trivia_timeout {service=3}", ShadowLog.getLogsForTag("Analytics").get(0).msg);
    }

    @Test
    public void userDetailsCarryTheirFields() throws Exception {
        codes.put("/trivia/user", 200);
        score.submitScore(service, "Ann", "ann@example.com", "555");
        await(score.getSubmitResult(), Boolean.TRUE::equals);
        // The user post carries the form fields, the device id and the service id as brandId.
        assertTrue(requests.contains("/trivia/user {\"fullname\":\"Ann\",\"email\":\"ann@example.com\","
                + "\"phone\":\"555\",\"deviceId\":\"device-1\",\"brandId\":3}"));
        codes.put("/trivia/user", 400);
        score.submitScore(service, "", "ann@example.com", "555");
        // A 400 reply makes the submit result false.
        await(score.getSubmitResult(), Boolean.FALSE::equals);
    }
}
