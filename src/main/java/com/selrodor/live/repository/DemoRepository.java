/*
 * Looks up the cue string of the service at a given index in the cue data and returns it as
 * LiveData already set, synchronously on the calling thread.
 */
package com.selrodor.live.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.model.CUEData;

public class DemoRepository {
    public DemoRepository(Context context) {
    }

    /**
     * setValue must run on the main thread, so callers invoke this there. Null data, a negative
     * index or an index past the end yields null; for example, index 3 of three services gives
     * null.
     */
    public LiveData<String> lookup(DemoRequest request) {
        MutableLiveData<String> result = new MutableLiveData<>();
        CUEData data = request.getCueData();
        int index = request.getCodeIndex();
        if (data != null && index >= 0 && index < data.getServices().size()) {
            result.setValue(data.getServices().get(index).getCue());
        } else {
            result.setValue(null);
        }
        return result;
    }

    /**
     * Immutable pair of cue data and service index for lookup.
     */
    public static class DemoRequest {
        private final CUEData cueData;
        private final int codeIndex;

        public DemoRequest(CUEData cueData, int codeIndex) {
            this.cueData = cueData;
            this.codeIndex = codeIndex;
        }

        public CUEData getCueData() {
            return cueData;
        }

        public int getCodeIndex() {
            return codeIndex;
        }
    }
}
