/*
 * Wraps a service whose type is trivia; TriviaGameMapper keys these by cue string.
 */
package com.selrodor.live.model.trivia;

import com.selrodor.live.model.CUEService;

public class TriviaGame {
    private final CUEService service;

    public TriviaGame(CUEService service) {
        this.service = service;
    }

    public CUEService getService() {
        return service;
    }
}
