/*
 * Event for Analytics.track: a name plus string parameters kept in insertion order by the
 * LinkedHashMap, built by chaining addParam.
 */
package com.selrodor.live.analytics.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String name;
    private final Map<String, String> params = new LinkedHashMap<>();

    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public AnalyticsEvent addParam(String key, String value) {
        // A repeated key replaces the earlier value but keeps its first position.
        params.put(key, value);
        return this;
    }

    public AnalyticsEvent build() {
        return this;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
