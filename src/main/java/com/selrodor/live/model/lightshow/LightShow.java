/*
 * Wraps a service whose type is lightshow; LightShowsMapper keys these by cue string.
 */
package com.selrodor.live.model.lightshow;

import com.selrodor.live.model.CUEService;

public class LightShow {
    private final CUEService service;

    public LightShow(CUEService service) {
        this.service = service;
    }

    public CUEService getService() {
        return service;
    }
}
