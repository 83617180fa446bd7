/*
 * Submits game results and contact details to a score repository and exposes each outcome as
 * LiveData. A query packs the service id, a device id read once at construction, the score and
 * timing values from the configuration data into a bundle. Setting that bundle triggers
 * repository.submitScore through switchMap, so a newer submission replaces the older one's result
 * stream. startQuery and stopQuery pass straight through to the repository.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.repository.ScoreRepository.Results;
import com.selrodor.live.repository.ScoreRepository.ScoreData;
import com.selrodor.live.repository.ScoreRepository.SubmitBundle;
import com.selrodor.live.repository.ScoreRepository.SubmitConfig;
import com.selrodor.live.repository.ScoreRepository.UserForm;
import com.selrodor.live.utils.config.CueUtils;

import java.util.Random;

public class CUEScoreViewModel extends AndroidViewModel
{

	private final MutableLiveData<SubmitBundle> gameRequest;
	private final LiveData<Results> gameResult;

	private final MutableLiveData<UserForm> submitRequest;
	private final LiveData<Boolean> submitResult;

	private final Random random;
	private final String deviceId;

	/**
	 * Set after both switchMap functions are built; they only reach it when a request value is
	 * observed, by which point construction has finished.
	 */
	private ScoreRepository repository;

	public CUEScoreViewModel(Application application)
	{
		super(application);

		gameRequest = new MutableLiveData<>();
		gameResult = Transformations.switchMap(gameRequest, new Function<SubmitBundle, LiveData<Results>>()
		{
			@Override
			public LiveData<Results> apply(SubmitBundle input)
			{
				return repository.submitScore(input);
			}
		});

		submitRequest = new MutableLiveData<>();
		submitResult = Transformations.switchMap(submitRequest, new Function<UserForm, LiveData<Boolean>>()
		{
			@Override
			public LiveData<Boolean> apply(UserForm input)
			{
				return repository.submitUserInfo(input);
			}
		});

		deviceId = CueUtils.getAndroidId(application);
		repository = new ScoreRepository(application);

		// Seeded from the clock, so the values drawn in queryLightShow differ between instances.
		random = new Random(System.currentTimeMillis());
	}

	public LiveData<Results> getGameResult()
	{
		return gameResult;
	}

	public void startQuery()
	{
		repository.start();
	}

	public void stopQuery()
	{
		repository.stop();
	}

	public LiveData<Boolean> getSubmitResult()
	{
		return submitResult;
	}

	public void queryLightShow(final CUEData cueData, CUEService service, boolean demo, int score)
	{
		// nextInt with this bound yields 0 up to Integer.MAX_VALUE minus one. That value fills the
		// score position of sendQuery, and the caller's score fills its correct position.
		sendQuery(cueData, service, demo, "lightshow", random.nextInt(Integer.MAX_VALUE),score);
	}

	public void queryTrivia(final CUEData cueData, CUEService service, boolean demo, int score,  int correct)
	{
		sendQuery(cueData, service, demo, "trivia", score, correct);
	}

	private void sendQuery(final CUEData cueData, CUEService service, boolean demo, String type, int score, int correct)
	{
		ScoreData request = new ScoreData(service.getId(), deviceId, score, service.getModifiedDate());
		// The four timing values are read from cueData on every call, so a changed configuration
		// applies to the next submission.
		long queryDelay = cueData.getRankQueryDelayTime();
		long queryInterval = cueData.getRankQueryRetryInterval();
		long maxQueryTime = cueData.getTriviaMaxDelayTime();
		long queryTimeout = cueData.getRankerQueryTimeout();

		SubmitConfig config = new SubmitConfig(demo, type, correct, queryDelay, queryInterval, maxQueryTime, queryTimeout);

		// setValue requires the main thread, and the result stream of any earlier submission stops
		// being delivered.
		gameRequest.setValue(new SubmitBundle(config, request));
	}

	/**
	 * Sends the same device id that sendQuery puts into ScoreData.
	 */
	public void submitScore(CUEService service, String fullName, String email, String phone)
	{
		submitRequest.setValue(new UserForm(fullName, email, phone, deviceId, service.getId()));
	}
}
