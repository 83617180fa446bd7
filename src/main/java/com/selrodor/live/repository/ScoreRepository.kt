/*
 * Sends a quiz score as JSON, then polls a leaderboard endpoint for the player's rank, and
 * separately sends a user contact form. Score work runs on a private HandlerThread that start()
 * creates and stop() tears down; without a handler, submitScore posts nothing and only returns the
 * shared LiveData. After a successful submit, a leaderboard task is scheduled after a randomised
 * delay and reposts itself every rankRetry milliseconds until a 200 arrives or the timeout,
 * counted from submission, passes. Outcomes reach observers through two result holders shared by
 * all calls, so each outcome replaces the previous one and null signals failure.
 */
package com.selrodor.live.repository

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.lifecycle.LiveData
import com.selrodor.live.R
import com.selrodor.live.analytics.Analytics
import com.selrodor.live.analytics.event.AnalyticsEvent
import com.selrodor.live.utils.ExecutorProvider
import com.selrodor.live.utils.config.http.HttpClientProvider
import com.selrodor.live.viewmodel.livedata.ObservableResult
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.util.Random
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ScoreRepository(context: Context) {
    private val appContext: Context = context.applicationContext
    private val submitScoreUrl: String = context.getString(R.string.cue_trivia_submit_score_url)
    private val leaderboardUrl: String = context.getString(R.string.cue_trivia_leaderboard_url)
    private val userDetailsUrl: String = context.getString(R.string.cue_trivia_user_details_url)
    private val gson: Gson = Gson()
    /**
     * Seeded with the current time and used only to spread leaderboard requests over maxDelay.
     */
    private val random: Random = Random(System.currentTimeMillis())
    /**
     * Every submitUserInfo call returns this same instance: true or false is the HTTP success, and
     * null is an I/O error.
     */
    private val userInfoResult: ObservableResult<Boolean> = ObservableResult()
    /**
     * Shared by every submitScore call, so a new submission's result overwrites the old one for
     * all observers.
     */
    private val scoreResult: ObservableResult<Results> = ObservableResult()
    /**
     * Null before start() and after stop(); submitScore posts work only while this is set.
     */
    private var handler: Handler? = null
    /**
     * Pending submit and leaderboard tasks are removed before the looper quits, so no queued retry
     * runs afterwards.
     */
    fun stop() {
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
            handler!!.looper.quit()
            handler = null
        }
    }

    /**
     * Calling start() twice quits the old looper, which drops its queued tasks, and replaces it
     * with a fresh thread.
     */
    fun start() {
        if (handler != null) {
            handler!!.looper.quit()
        }
        val thread = HandlerThread("ScoreRepository")
        thread.start()
        handler = Handler(thread.looper)
    }

    fun submitScore(bundle: SubmitBundle): LiveData<Results> {
        // The local copy lets the posted task reschedule on this handler even if start() or stop()
        // later swaps the field.
        val currentHandler = handler
        if (currentHandler != null) {
            currentHandler.post {
                // the submission is sent at most twice
                var tries = 2
                val startTime = System.currentTimeMillis()
                val scoreData = bundle.scoreData
                val config = bundle.config
                try {
                    val json = gson.toJson(scoreData)
                    // Trace: a non-2xx, non-417 reply drops tries to 1 and repeats; a second such
                    // reply drops it to 0 and posts null; any success leaves the loop.
                    do {
                        val response = sendPost(submitScoreUrl, json)
                        val body = response.body
                        if (isDebug && body != null) {
                            Log.d(
                                LOG_TAG,
                                "Submit response: " + body.string()
                            )
                        }
                        // The body is read only in debug builds; the status check below relies on
                        // the code alone, so closing first is harmless.
                        response.close()
                        if (response.isSuccessful) {
                            break
                        }
                        // 417: the score was rejected, report an empty rank
                        if (response.code == 417) {
                            scoreResult.postValue(
                                Results(
                                    Rank.empty(),
                                    false
                                )
                            )
                            return@post
                        }
                        --tries
                        if (tries == 0) {
                            scoreResult.postValue(null)
                            return@post
                        }
                    } while (true)
                    // `startTime` is taken before the first request, so the time spent on retries
                    // also counts.
                    val processingTime = System.currentTimeMillis() - startTime
                    // rank delay minus the time already spent, plus a random spread up to maxDelay
                    val delay =
                        config.rankDelay - processingTime + random.nextInt(config.maxDelay.toInt())
                    currentHandler.postDelayed(createLeaderboardTask(scoreData, config, startTime), delay)
                } catch (ex: IOException) {
                    Log.w(LOG_TAG, "Failed to send score", ex)
                    scoreResult.postValue(null)
                }
            }
            // Both paths return the same shared holder, so callers observe one LiveData regardless
            // of handler state.
            return scoreResult
        }
        return scoreResult
    }

    /**
     * `startTime` is the submission start time, so config.timeout is measured from submission, not
     * from the first leaderboard request.
     */
    private fun createLeaderboardTask(
        scoreData: ScoreData,
        config: SubmitConfig,
        startTime: Long
    ): Runnable {
        // An anonymous object rather than a lambda so run() can repost itself through `this`.
        return object : Runnable {
            override fun run() {
                try {
                    val json = gson.toJson(
                        LeaderboardData(
                            scoreData.gameId,
                            scoreData.deviceId
                        )
                    )
                    val response = sendPost(leaderboardUrl, json)
                    // Only status 200 is accepted; any other 2xx reply is handled like a failure
                    // and retried or timed out.
                    if (response.isSuccessful && response.code == 200) {
                        val body = response.body!!
                        val bodyString = body.string()
                        if (isDebug && response.body != null) {
                            Log.d(LOG_TAG, "Leaderboard response: $bodyString")
                        }
                        val rank = gson.fromJson(bodyString, Rank::class.java)
                        // Ranks at or below the winners count win, e.g. winners 3 and rank 3 gives
                        // true.
                        val isWinner = rank.rank <= config.winners
                        if (isDebug) {
                            Log.d(LOG_TAG, "Winner: $isWinner")
                        }
                        scoreResult.postValue(Results(rank, isWinner))
                    } else if (System.currentTimeMillis() - startTime > config.timeout) {
                        if (isDebug) {
                            Log.d(LOG_TAG, "Leaderboard request timeout: " + response.code)
                        }
                        // Analytics are sent only for the "trivia" type, with the demo flag
                        // choosing the event name.
                        if ("trivia" == config.type) {
                            Analytics.track(
                                appContext,
                                AnalyticsEvent(if (config.isDemo) "trivia_timeout_demo" else "trivia_timeout")
                                    .addParam("service", scoreData.gameId.toString())
                                    .build()
                            )
                        }
                        scoreResult.postValue(
                            Results(
                                Rank.empty(),
                                false
                            )
                        )
                    } else {
                        if (isDebug) {
                            Log.d(LOG_TAG, "Leaderboard request failed: " + response.code)
                        }
                        // retry until the timeout is reached
                        handler?.postDelayed(this, config.rankRetry)
                    }
                    // On success the body has already been consumed by string(); the response is
                    // closed in every non-throwing branch.
                    response.close()
                } catch (ex: IOException) {
                    // An I/O error ends polling and posts null.
                    Log.w(LOG_TAG, "Failed to send score", ex)
                    scoreResult.postValue(null)
                }
            }
        }
    }

    /**
     * Runs on the shared executor, not the handler thread, so it works without start().
     */
    fun submitUserInfo(formData: UserForm): LiveData<Boolean> {
        ExecutorProvider.getInstance().getExecutor()
            .execute {
                try {
                    val json = gson.toJson(formData)
                    val response = sendPost(userDetailsUrl, json)
                    if (isDebug) {
                        Log.d(LOG_TAG, "Submit user info: " + response.isSuccessful)
                    }
                    userInfoResult.postValue(response.isSuccessful)
                    response.close()
                } catch (ex: IOException) {
                    Log.w(LOG_TAG, "Failed to send user data", ex)
                    userInfoResult.postValue(null)
                }
            }
        return userInfoResult
    }

    /**
     * A blocking call that must run off the main thread; only network failures throw, while error
     * statuses come back as responses.
     */
    @Throws(IOException::class)
    private fun sendPost(url: String, json: String): Response {
        return HttpClientProvider.getClient(HTTP_TIMEOUT)
            .newCall(
                Request.Builder().post(json.toRequestBody(JSON_MEDIA_TYPE)).url(url)
                    .build()
            )
            .execute()
    }

    /**
     * Serialized with the keys serviceId and deviceId, the only fields the leaderboard request
     * sends.
     */
    private data class LeaderboardData internal constructor(
        @field:SerializedName("serviceId") private val gameId: Int,
        @field:SerializedName("deviceId") private val deviceId: String
    ) {
        override fun toString(): String = "LeaderboardData(mGameId=$gameId, mDeviceId=$deviceId)"
    }

    data class Rank internal constructor(
        @field:SerializedName("rank") val rank: Int,
        @field:SerializedName("of") val of: Int
    ) {
        companion object {
            // placeholder used when no rank could be obtained
            fun empty(): Rank = Rank(Int.MIN_VALUE, 0)
        }
    }

    /**
     * The value that scoreResult carries; timeout and 417 cases use Rank.empty() with isWinner
     * false.
     */
    data class Results internal constructor(val rank: Rank, val isWinner: Boolean)

    data class SubmitBundle internal constructor(val config: SubmitConfig, val scoreData: ScoreData) {
        override fun toString(): String = "SubmitBundle(mConfig=$config, mScoreData=$scoreData)"
    }

    /**
     * Times are in milliseconds, since they are compared with currentTimeMillis and passed to
     * postDelayed; winners is the highest rank that still wins.
     */
    data class SubmitConfig internal constructor(
        val isDemo: Boolean,
        val type: String,
        val winners: Int,
        val rankDelay: Long,
        val rankRetry: Long,
        val maxDelay: Long,
        val timeout: Long
    ) {
        override fun toString(): String =
            "SubmitConfig(mIsDemo=$isDemo, mType=$type, mWinners=$winners, mRankDelay=$rankDelay" +
                ", mRankRetry=$rankRetry, mMaxDelay=$maxDelay, mTimeout=$timeout)"
    }

    /**
     * Sent as the submit body under the keys shown; gameId and deviceId are reused for the
     * leaderboard request.
     */
    data class ScoreData internal constructor(
        @field:SerializedName("serviceId") val gameId: Int,
        @field:SerializedName("deviceId") val deviceId: String,
        @field:SerializedName("score") private val score: Int,
        @field:SerializedName("triviaGameLastModified") private val lastModified: Long
    ) {
        override fun toString(): String =
            "ScoreData(mGameId=$gameId, mDeviceId=$deviceId, mScore=$score, mLastModified=$lastModified)"
    }

    /**
     * Without SerializedName, Gson writes these private fields under their own names.
     */
    class UserForm internal constructor(
        private val fullname: String,
        private val email: String,
        private val phone: String,
        private val deviceId: String,
        private val brandId: Int
    )

    companion object {
        private const val LOG_TAG = "ScoreRepository"
        private const val isDebug = false
        private const val HTTP_TIMEOUT = 30000L
        /**
         * Used as the Content-Type of every request that sendPost builds.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
    }
}
