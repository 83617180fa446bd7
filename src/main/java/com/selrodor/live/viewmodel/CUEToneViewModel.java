/*
 * Thin wrapper over a tone repository that is itself the LiveData of CUETone triggers. It is fed a
 * configuration data source and processTone calls that take either a sample rate or an IP address.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

public class CUEToneViewModel extends AndroidViewModel {
    private final ToneRepository toneRepository;

    /**
     * The constructor and setDataSource are package-private, so only code in this package can
     * create the model or attach its data source.
     */
    CUEToneViewModel(Application application) {
        super(application);
        toneRepository = new ToneRepository(application);
    }

    void setDataSource(LiveData<CUEData> cueDataLiveData) {
        toneRepository.setDataSource(cueDataLiveData);
    }

    /**
     * Returns the repository object itself, so observers subscribe to it directly.
     */
    public LiveData<CUETone> getTrigger() {
        return toneRepository;
    }

    public void processTone(int sampleRate) {
        toneRepository.processTone(sampleRate);
    }

    public void processTone(String ipAddress) {
        toneRepository.processTone(ipAddress);
    }
}
