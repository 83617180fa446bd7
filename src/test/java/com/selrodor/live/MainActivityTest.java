package com.selrodor.live;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.view.ScoreView;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Objects;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MockWebServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(request -> null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startDownloadsAndLoadsTheConfig() throws Exception {
        CUEDataViewModel data = new ViewModelProvider(activity).get(CUEDataViewModel.class);
        CUEData cueData = TestSupport.await(data.getCueData(), Objects::nonNull);
        assertEquals(4, cueData.getServices().size());
        assertEquals("/files/cue_data.json", server.takeRequest().getPath());
    }

    @Test
    public void scoreViewPadsAndClamps() {
        ScoreView view = activity.findViewById(R.id.score_view);
        view.setScore(42);
        assertEquals("0042", digits(view));
        view.setScore(12345);
        assertEquals("9999", digits(view));
        assertEquals(12345, view.getScore());
    }

    private static String digits(ScoreView view) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            digits.append(((TextView) view.getChildAt(i)).getText());
        }
        return digits.toString();
    }
}
