/*
 * Value posted by ToneRepository, naming the cue whose tone was detected.
 */
package com.selrodor.live.model;

public class CUETone {
    private final String cue;

    public CUETone(String cue) {
        this.cue = cue;
    }

    public String getCue() {
        return cue;
    }
}
