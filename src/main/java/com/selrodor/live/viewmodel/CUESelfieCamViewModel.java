/*
 * Wraps an image repository in three independent request and result pairs. One turns raw bytes and
 * a rotation into a Uri, one uploads an image Uri and returns a name with a Uri, and one requests
 * a name for a cue string. Each pair uses switchMap, so a new request replaces the previous result
 * stream, and nothing runs until that result LiveData is observed. saveImage bypasses LiveData and
 * calls the storage helper directly.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.repository.SelfieCamRepository;
import com.selrodor.live.repository.SelfieCamRepository.CaptureRequest;
import com.selrodor.live.repository.SelfieCamRepository.UploadRequest;
import com.selrodor.live.utils.config.ImageStorage;

public class CUESelfieCamViewModel extends AndroidViewModel
{
	private SelfieCamRepository repository;

	private final MutableLiveData<CaptureRequest> captureRequest;
	private final LiveData<Uri> captureResult;

	private final MutableLiveData<UploadRequest> uploadRequest;
	private final LiveData<Pair<String,Uri>> uploadResult;

	private final MutableLiveData<String> nameRequest;
	private final LiveData<String> nameResult;


	public CUESelfieCamViewModel(Application application)
	{
		super(application);
		// Assigned before the transformations are built, although the functions below only read it
		// when a request arrives.
		repository = new SelfieCamRepository(application);

    captureRequest = new MutableLiveData<>();
    captureResult = Transformations.switchMap(captureRequest, new Function<CaptureRequest, LiveData<Uri>>()
    {
      @Override
      public LiveData<Uri> apply(CaptureRequest input)
      {
        return repository.capture(input);
      }
    });

		uploadRequest = new MutableLiveData<>();
		uploadResult = Transformations.switchMap(uploadRequest, new Function<UploadRequest, LiveData<Pair<String,Uri>>>()
		{
			@Override
			public LiveData<Pair<String,Uri>> apply(UploadRequest input)
			{
				return repository.upload(input);
			}
		});

		nameRequest = new MutableLiveData<>();
		nameResult = Transformations.switchMap(nameRequest, new Function<String, LiveData<String>>()
		{
			@Override
			public LiveData<String> apply(String input)
			{
				return repository.requestName(input);
			}
		});
	}

	public LiveData<Pair<String,Uri>> getUploadResult()
	{
		return uploadResult;
	}

	public LiveData<String> getNameResult()
	{
		return this.nameResult;
	}

  public LiveData<Uri> getCaptureResult() { return this.captureResult; }

	/**
	 * setValue requires the main thread, and the same holds for upload and requestName.
	 */
	public void capture(byte[] bytes, int rotation)
	{
		this.captureRequest.setValue(new CaptureRequest(bytes,rotation));
	}

	public void upload(String name, Uri uri, String camera, int rotation)
	{
		this.uploadRequest.setValue(new UploadRequest(name, uri, camera, rotation));
	}

	public void requestName(String cue)
	{
		this.nameRequest.setValue(cue);
	}

	/**
	 * Called directly on the caller's thread with the application context, so no result comes back
	 * through LiveData.
	 */
	public void saveImage(int rotation, Uri imageUri)
	{
		ImageStorage.save(getApplication(), rotation, imageUri);
	}

}
