/*
 * Downloads a url to a file over HTTP with a 30 second timeout. download runs the transfer on the
 * shared executor and posts true or false. downloadTo is the blocking step, which
 * ResourceRepository also calls from its own background work.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.download.FileDownloadRequest;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.config.http.HttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

public class RemoteFileRepository {
    private static final String TAG = RemoteFileRepository.class.getSimpleName();
    /**
     * Milliseconds; HttpClientProvider applies it to connect, read and write.
     */
    private static final long HTTP_TIMEOUT = 30000L;

    public RemoteFileRepository(Context context) {
    }

    public LiveData<Boolean> download(final FileDownloadRequest request) {
        final MutableLiveData<Boolean> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // One value is posted per call: false for an HTTP error status, an I/O error or a
                // failed rename.
                result.postValue(downloadTo(request.getUrl(), request.getFile()));
            }
        });
        return result;
    }

    /**
     * Writes the body beside the target first, so a failed download leaves the target as it was.
     */
    static boolean downloadTo(String url, File target) {
        // In the target's own directory, so renameTo is a move within one file system.
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        Request request = new Request.Builder().url(url).build();
        try (Response response = HttpClientProvider.getClient(HTTP_TIMEOUT).newCall(request).execute()) {
            // A status outside 2xx leaves both files untouched.
            if (!response.isSuccessful()) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                // Reads the whole body into memory before writing it.
                out.write(response.body().bytes());
            }
            // The rename's result is the download's result.
            return temp.renameTo(target);
        } catch (IOException ex) {
            Log.w(TAG, "Download failed: " + url, ex);
            // Removes a partly written temp file; deleting an absent file simply returns false.
            temp.delete();
            return false;
        }
    }
}
