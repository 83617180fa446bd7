/*
 * Exposes configuration data from a local repository as LiveData, along with light show and trivia
 * game maps derived from it, a JSON file download and a resource download. fetch feeds a chain
 * that reads the local data, requests the demo track as a resource, starts prefetching and
 * publishes into one mediator. Each value from ConnectivityLiveData feeds the same mediator with a
 * fresh read. Every request stream goes through switchMap, so a new request replaces the previous
 * source and only the latest result is delivered. As usual for LiveData transformations, no chain
 * runs until its getter's LiveData has an active observer.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

import com.selrodor.live.download.FileDownloadRequest;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.LocalCueDataRepository;
import com.selrodor.live.repository.PrefetchResourcesRepository;
import com.selrodor.live.repository.RemoteFileRepository;
import com.selrodor.live.repository.ResourceRepository;
import com.selrodor.live.repository.ResourceRepository.ResourceResponse;
import com.selrodor.live.utils.config.mapper.LightShowsMapper;
import com.selrodor.live.utils.config.mapper.TriviaGameMapper;

import java.util.Map;

public class CUEDataViewModel extends AndroidViewModel {
    private static final boolean DEBUG = false;
    private static final String TAG = CUEDataViewModel.class.getSimpleName();

    // Configuration mapper
    private final LightShowsMapper mLightShowsMapper = new LightShowsMapper();

    private final TriviaGameMapper mTriviaGameMapper = new TriviaGameMapper();

    // Repository
    private final LocalCueDataRepository mCueDataRepository;
    private final RemoteFileRepository mDownloadJSONRepository;
    private final ResourceRepository mDownloadResourceRepository;
    private final PrefetchResourcesRepository mPrefetchResourcesRepository;

    private final MutableLiveData<Boolean> mDataRequest = new MutableLiveData<>();

    private final MutableLiveData<FileDownloadRequest> mJsonRequest = new MutableLiveData<>();
    private final MutableLiveData<String> mResourceRequest = new MutableLiveData<>();

    /**
     * The repository fields used in these functions are assigned in the constructor, after field
     * initializers run. This works because the functions only execute once a request value is
     * observed, and that cannot happen before construction ends.
     */
    private final LiveData<Boolean> mJsonResponse = Transformations.switchMap(mJsonRequest, new Function<FileDownloadRequest, LiveData<Boolean>>() {
        @Override
        public LiveData<Boolean> apply(FileDownloadRequest input) {
            return mDownloadJSONRepository.download(input);
        }
    });

    private final LiveData<ResourceResponse> mResourceResponse = Transformations.switchMap(mResourceRequest, new Function<String,
            LiveData<ResourceResponse>>() {
        @Override
        public LiveData<ResourceResponse> apply(String input) {
            // For a null URL no source is returned, so switchMap drops the previous download and
            // emits nothing new.
            if (input == null) {
                return null;
            }
            return mDownloadResourceRepository.downloadResource(input);
        }
    });

    /**
     * Pairs the force flag with the data read from the repository; each fetch call starts a new
     * read and drops the previous one.
     */
    private final LiveData<Pair<Boolean, CUEData>> mCueDataRequest = Transformations.switchMap(mDataRequest, new Function<Boolean, LiveData<Pair<Boolean,
            CUEData>>>() {
        @Override
        public LiveData<Pair<Boolean, CUEData>> apply(final Boolean input) {

            return Transformations.map(mCueDataRepository.getCueData(), new Function<CUEData, Pair<Boolean, CUEData>>() {
                @Override
                public Pair<Boolean, CUEData> apply(CUEData cueData) {
                    return new Pair<>(input, cueData);
                }
            });
        }
    });

    // Live data
    private final MediatorLiveData<CUEData> mCueData = new MediatorLiveData<>();

    /**
     * Recomputed on every mCueData change; a null value gives a null map instead of calling the
     * mapper.
     */
    private final LiveData<Map<String, LightShow>> mLightShows = Transformations.map(mCueData, new Function<CUEData, Map<String, LightShow>>() {
        @Override
        public Map<String, LightShow> apply(CUEData input) {
            if (input == null) {
                return null;
            }

            return mLightShowsMapper.map(input);

        }
    });

    private final LiveData<Map<String, TriviaGame>> mTriviaGames = Transformations.map(mCueData, new Function<CUEData, Map<String, TriviaGame>>() {
        @Override
        public Map<String, TriviaGame> apply(CUEData input) {
            if (input == null) {
                return null;
            }
            return mTriviaGameMapper.map(input);
        }
    });

    public CUEDataViewModel(Application application) {
        super(application);

        mCueDataRepository = new LocalCueDataRepository(application);
        mDownloadJSONRepository = new RemoteFileRepository(application);
        mDownloadResourceRepository = new ResourceRepository(application);
        mPrefetchResourcesRepository = new PrefetchResourcesRepository(application);

        // Only the data half of the pair is kept, so the force flag goes no further than this.
        LiveData<CUEData> cueData = Transformations.map(mCueDataRequest, new Function<Pair<Boolean, CUEData>, CUEData>() {
            @Override
            public CUEData apply(Pair<Boolean, CUEData> input) {
                // request the demo track once data is available
                if (input.second != null) {
                    // postValue dispatches the URL to the main thread later, so the resource
                    // request starts after this map returns. Null data leaves the previous
                    // resource request in place.
                    mResourceRequest.postValue(input.second.getDemoTrackUrl());
                }
                return input.second;
            }
        });

        // Re-reads local data on every non-null value from ConnectivityLiveData, true or false
        // alike; a null value yields no source and no read.
        mCueData.addSource(Transformations.switchMap(new ConnectivityLiveData(application), new Function<Boolean, LiveData<CUEData>>() {
            @Override
            public LiveData<CUEData> apply(Boolean input) {
                if (input == null) {
                    return null;
                }
                return mCueDataRepository.getCueData();
            }
        }), new Observer<CUEData>() {
            @Override
            public void onChanged(CUEData cueData) {
                // Null reads are dropped here, so they never clear data that is already published.
                if (cueData != null) {
                    mCueData.postValue(cueData);
                }
            }
        });

        mCueData.addSource(cueData, new Observer<CUEData>() {
            @Override
            public void onChanged(CUEData cueData) {
                if (cueData != null) {
                    // Prefetching starts only for data reached through fetch, and unlike the other
                    // source a null result is still posted.
                    mPrefetchResourcesRepository.prefetch(cueData);
                }
                mCueData.postValue(cueData);
            }
        });

    }

    public void downloadJSONToFile(FileDownloadRequest request) {
        mJsonRequest.setValue(request);
    }

    /**
     * mCueDataRepository.getCueData is called the same way for true and false; the flag only
     * reaches the pair built above.
     */
    public void fetch(boolean force) {
        mDataRequest.setValue(force);
    }

    public LiveData<CUEData> getCueData() {
        return mCueData;
    }

    public LiveData<Boolean> getDownloadDataResult() {
        return mJsonResponse;
    }

    public LiveData<Map<String, LightShow>> getLightShows() {
        return mLightShows;
    }

    public LiveData<ResourceResponse> getPrefetchResource() {
        return mResourceResponse;
    }

    public LiveData<Map<String, TriviaGame>> getTriviaGames() {
        return mTriviaGames;
    }

    /**
     * Uses setValue, so unlike the automatic demo track request it must run on the main thread,
     * and the previous download's result stops being delivered.
     */
    public void prefetchResource(String url) {
        mResourceRequest.setValue(url);
    }

}
