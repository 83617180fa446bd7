/*
 * Root of the cue data JSON, filled by Gson from field names. It holds timing values for rank
 * queries and trivia, a demo track url and the list of services.
 */
package com.selrodor.live.model;

import java.util.List;

public class CUEData {
    private String demoTrackUrl;
    private long rankQueryDelayTime;
    private long rankQueryRetryInterval;
    private long triviaMaxDelayTime;
    private long rankerQueryTimeout;
    /**
     * Iterated in order by the mappers, the tone detector and prefetch; DemoRepository indexes
     * into it.
     */
    private List<CUEService> services;

    public String getDemoTrackUrl() {
        return demoTrackUrl;
    }

    public long getRankQueryDelayTime() {
        return rankQueryDelayTime;
    }

    public long getRankQueryRetryInterval() {
        return rankQueryRetryInterval;
    }

    public long getTriviaMaxDelayTime() {
        return triviaMaxDelayTime;
    }

    public long getRankerQueryTimeout() {
        return rankerQueryTimeout;
    }

    public List<CUEService> getServices() {
        return services;
    }
}
