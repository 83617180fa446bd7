/*
 * One service entry from the cue data: type selects light show or trivia mapping, frequency is the
 * tone in hertz that ToneRepository listens for, and resourceUrl is prefetched.
 */
package com.selrodor.live.model;

public class CUEService {
    private int id;
    private long modifiedDate;
    private String type;
    private String cue;
    private int frequency;
    private String resourceUrl;

    public int getId() {
        return id;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public String getType() {
        return type;
    }

    public String getCue() {
        return cue;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }
}
