/*
 * Sets up the main screen and its view models. The tone view model is given the cue data LiveData,
 * and fetch(false) is requested at once. The cue data url is then downloaded into the same file
 * that LocalCueDataRepository reads, and fetch(true) is called once that download reports true.
 * The score query runs only between onStart and onStop.
 */
package com.selrodor.live;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.download.FileDownloadRequest;
import com.selrodor.live.repository.LocalCueDataRepository;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEScoreViewModel;
import com.selrodor.live.viewmodel.CueViewModel;

public class MainActivity extends ComponentActivity {
    private CUEScoreViewModel scoreViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewModelProvider provider = new ViewModelProvider(this);
        final CUEDataViewModel dataViewModel = provider.get(CUEDataViewModel.class);
        scoreViewModel = provider.get(CUEScoreViewModel.class);
        // The returned view model is not kept; the call is made so that it passes the cue data
        // source on.
        provider.get(CueViewModel.class).getToneViewModel(dataViewModel.getCueData());

        dataViewModel.fetch(false);
        dataViewModel.getDownloadDataResult().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean downloaded) {
                // Boolean.TRUE.equals treats null and false alike, so only a successful download
                // triggers the second fetch.
                if (Boolean.TRUE.equals(downloaded)) {
                    dataViewModel.fetch(true);
                }
            }
        });
        dataViewModel.downloadJSONToFile(new FileDownloadRequest(getString(R.string.cue_data_url),
                LocalCueDataRepository.getDataFile(this)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        scoreViewModel.startQuery();
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop, mirroring onStart, so the query runs only while the
        // activity is started.
        scoreViewModel.stopQuery();
        super.onStop();
    }
}
