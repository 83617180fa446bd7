/*
 * Reads the cue data file from the app's files directory on a background executor and delivers the
 * parsed CUEData through a new LiveData on each call. The file path comes from getDataFile, so
 * MainActivity downloads into the same file this class reads.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.ExecutorProvider;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class LocalCueDataRepository {
    private static final String TAG = LocalCueDataRepository.class.getSimpleName();

    private final File dataFile;

    public LocalCueDataRepository(Context context) {
        dataFile = getDataFile(context);
    }

    /**
     * Static, so callers can get the path without an instance.
     */
    public static File getDataFile(Context context) {
        return new File(context.getFilesDir(), "cue_data.json");
    }

    public LiveData<CUEData> getCueData() {
        final MutableLiveData<CUEData> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when the file is missing, unreadable or not valid JSON, and Gson also
                // returns null for an empty file, so observers receive null rather than nothing.
                CUEData data = null;
                try (Reader reader = new FileReader(dataFile)) {
                    data = new Gson().fromJson(reader, CUEData.class);
                } catch (IOException | JsonParseException ex) {
                    Log.w(TAG, "No valid cue data", ex);
                }
                // postValue, because this runs off the main thread.
                result.postValue(data);
            }
        });
        return result;
    }
}
