/*
 * Robolectric smoke test that starts MainActivity, waits up to ten seconds for the cue data, and
 * prints the services, the light show and trivia keys and the score view digits. It then tears the
 * activity down and asserts nothing beyond the absence of exceptions.
 */
package com.selrodor.live;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric against stubs/cue_server.py (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    @Test
    public void launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Same owner as the activity's own provider, so this returns the activity's instance.
        CUEDataViewModel data = new ViewModelProvider(activity).get(CUEDataViewModel.class);
        // Observers with empty bodies keep the three LiveData active, so values produced only
        // while observed are still computed.
        data.getCueData().observeForever(value -> { });
        data.getLightShows().observeForever(value -> { });
        data.getTriviaGames().observeForever(value -> { });
        long end = System.currentTimeMillis() + 10000;
        // Background work posts to the main looper, which Robolectric runs only when idled, so the
        // loop idles it and sleeps to give executor threads time.
        while (data.getCueData().getValue() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If no data arrived in time, getValue is null here and the test fails with an exception.
        for (CUEService service : data.getCueData().getValue().getServices()) {
            System.out.println("Service " + service.getId() + " " + service.getType() + " cue "
                    + service.getCue() + " at " + service.getFrequency() + " Hz");
        }
        System.out.println("Light shows: " + data.getLightShows().getValue().keySet());
        System.out.println("Trivia games: " + data.getTriviaGames().getValue().keySet());
        ViewGroup scoreView = activity.findViewById(R.id.score_view);
        StringBuilder digits = new StringBuilder("Score view:");
        // Each child of the score view is a TextView holding one digit.
        for (int i = 0; i < scoreView.getChildCount(); i++) {
            digits.append(' ').append(((TextView) scoreView.getChildAt(i)).getText());
        }
        System.out.println(digits);
        // Drives the rest of the lifecycle, so onStop stops the score query.
        controller.pause().stop().destroy();
    }
}
