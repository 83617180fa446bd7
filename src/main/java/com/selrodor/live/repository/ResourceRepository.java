/*
 * Caches remote resources under cacheDir/resources, each named by its url's last path segment.
 * fetch blocks and returns the cached or newly downloaded file, or null when the download fails.
 * downloadResource runs fetch on the executor and posts a ResourceResponse.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.download.FileDownloadRequest;
import com.selrodor.live.utils.ExecutorProvider;

import java.io.File;

public class ResourceRepository {
    private final File directory;

    public ResourceRepository(Context context) {
        directory = new File(context.getCacheDir(), "resources");
    }

    public File fetch(String url) {
        // The name ignores the rest of the url, so a/x.png and b/x.png share one cache entry.
        File file = new File(directory, Uri.parse(url).getLastPathSegment());
        if (file.exists()) {
            return file;
        }
        // Created before downloading, since downloadTo writes its temp file in this directory.
        directory.mkdirs();
        return RemoteFileRepository.downloadTo(url, file) ? file : null;
    }

    public LiveData<ResourceResponse> downloadResource(final String url) {
        final MutableLiveData<ResourceResponse> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                result.postValue(new ResourceResponse(url, fetch(url)));
            }
        });
        return result;
    }

    /**
     * Reuses the url and file pair; the file is null when the fetch failed.
     */
    public static class ResourceResponse extends FileDownloadRequest {
        public ResourceResponse(String url, File file) {
            super(url, file);
        }
    }
}
