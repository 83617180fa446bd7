/*
 * Runs three selfie camera jobs on the shared executor, each returning its own LiveData. capture
 * decodes image bytes and stores a rotated JPEG copy in the cache directory. requestName posts the
 * cue and device id as JSON and returns the reply body. upload sends an image file with its name,
 * camera and rotation as a multipart form. Both network jobs go through post with a 30 second
 * timeout, and upload needs a file Uri like the one capture posts.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.selrodor.live.R;
import com.selrodor.live.utils.ExecutorProvider;
import com.selrodor.live.utils.config.CueUtils;
import com.selrodor.live.utils.config.ImageStorage;
import com.selrodor.live.utils.config.http.HttpClientProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SelfieCamRepository {
    private static final String TAG = "SelfieCamRepository";
    private static final long HTTP_TIMEOUT = 30000L;

    private final Context context;

    public SelfieCamRepository(Context context) {
        // The application context lives as long as the process, so holding it here does not keep
        // an activity alive.
        this.context = context.getApplicationContext();
    }

    public LiveData<Uri> capture(CaptureRequest request) {
        MutableLiveData<Uri> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getExecutor().execute(() -> {
            Uri uri = null;
            // decodeByteArray returns null for bytes it cannot decode, which skips storage and
            // leads to null being posted.
            Bitmap bitmap = BitmapFactory.decodeByteArray(request.bytes, 0, request.bytes.length);
            if (bitmap != null) {
                try {
                    // Uri.fromFile gives a file Uri whose getPath is the absolute path, which
                    // upload turns back into a File.
                    uri = Uri.fromFile(ImageStorage.write(bitmap, request.rotation, context.getCacheDir()));
                } catch (IOException ex) {
                    Log.w(TAG, "Capture failed", ex);
                }
            }
            // Posted in every case: null when decoding or writing failed.
            result.postValue(uri);
        });
        return result;
    }

    public LiveData<String> requestName(String cue) {
        MutableLiveData<String> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getExecutor().execute(() -> {
            JsonObject json = new JsonObject();
            // The body has two string properties: cue, and deviceId taken from
            // Settings.Secure.ANDROID_ID.
            json.addProperty("cue", cue);
            json.addProperty("deviceId", CueUtils.getAndroidId(context));
            RequestBody body = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
            // The posted name is the raw response body, unparsed, or null on failure.
            result.postValue(post(R.string.cue_selfie_name_url, body));
        });
        return result;
    }

    public LiveData<Pair<String, Uri>> upload(UploadRequest request) {
        MutableLiveData<Pair<String, Uri>> result = new MutableLiveData<>();
        ExecutorProvider.getInstance().getExecutor().execute(() -> {
            // Works only for file Uris, because getPath of a content Uri is not a file system
            // path.
            File file = new File(request.uri.getPath());
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("name", request.name)
                    .addFormDataPart("camera", request.camera)
                    .addFormDataPart("rotation", String.valueOf(request.rotation))
                    .addFormDataPart("image", file.getName(), RequestBody.create(file, MediaType.get("image/jpeg")))
                    .build();
            // Success means a 2xx status; the response body itself is discarded.
            boolean ok = post(R.string.cue_selfie_upload_url, body) != null;
            // On success the pair repeats the request's name and Uri; on failure null is posted.
            result.postValue(ok ? new Pair<>(request.name, request.uri) : null);
        });
        return result;
    }

    /** Returns the response body, null on HTTP failure or I/O error. */
    private String post(int urlId, RequestBody body) {
        // The url comes from a string resource chosen by the caller.
        Request request = new Request.Builder().url(context.getString(urlId)).post(body).build();
        try (Response response = HttpClientProvider.getClient(HTTP_TIMEOUT).newCall(request).execute()) {
            // string() reads the whole body, and try-with-resources closes the response on every
            // path.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException ex) {
            Log.w(TAG, "Request failed", ex);
            return null;
        }
    }

    /**
     * Raw image bytes plus a rotation in degrees, which ImageStorage.write applies.
     */
    public static class CaptureRequest {
        private final byte[] bytes;
        private final int rotation;

        public CaptureRequest(byte[] bytes, int rotation) {
            this.bytes = bytes;
            this.rotation = rotation;
        }
    }

    /**
     * Read by upload: name and camera become form fields, rotation is sent as decimal text, and
     * uri points at the image file.
     */
    public static class UploadRequest {
        private final String name;
        private final Uri uri;
        private final String camera;
        private final int rotation;

        public UploadRequest(String name, Uri uri, String camera, int rotation) {
            this.name = name;
            this.uri = uri;
            this.camera = camera;
            this.rotation = rotation;
        }
    }
}
