/*
 * Owns one CUEToneViewModel, created with the application. getToneViewModel passes it the given
 * cue data source and returns it, so repeated calls return the same instance.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;

public class CueViewModel extends AndroidViewModel {
    public interface Callback {
    }

    private final CUEToneViewModel toneViewModel;

    public CueViewModel(Application application) {
        super(application);
        toneViewModel = new CUEToneViewModel(application);
    }

    public CUEToneViewModel getToneViewModel(LiveData<CUEData> cueData) {
        toneViewModel.setDataSource(cueData);
        return toneViewModel;
    }
}
