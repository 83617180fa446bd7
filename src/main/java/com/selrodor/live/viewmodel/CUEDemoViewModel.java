/*
 * Looks up a string for a configuration data object and a code index through a repository, and
 * exposes the latest answer as LiveData; each request call replaces the previous lookup through
 * switchMap.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.DemoRepository;
import com.selrodor.live.repository.DemoRepository.DemoRequest;

public class CUEDemoViewModel extends AndroidViewModel {

    /**
     * Assigned in the constructor, after the field initializer below captures it; the lookup
     * function only reads it once a request arrives.
     */
    private DemoRepository repository;

    private final MutableLiveData<DemoRequest> requestData = new MutableLiveData<>();

    private final LiveData<String> lookupResult = Transformations.switchMap(requestData, new Function<DemoRequest, LiveData<String>>() {
        @Override
        public LiveData<String> apply(DemoRequest input) {
            return repository.lookup(input);
        }
    });

    public CUEDemoViewModel(Application application) {
        super(application);
        repository = new DemoRepository(application);
    }

    public LiveData<String> getLookupResult() {
        return lookupResult;
    }

    /**
     * setValue means this must be called on the main thread.
     */
    public void request(CUEData cueData, int codeIndex) {
        requestData.setValue(new DemoRequest(cueData, codeIndex));
    }
}
