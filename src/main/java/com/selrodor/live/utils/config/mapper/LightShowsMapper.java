/*
 * Collects the services whose type is exactly lightshow into a map keyed by cue. When two services
 * share a cue, the later one in the list wins, and a null type is skipped.
 */
package com.selrodor.live.utils.config.mapper;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.lightshow.LightShow;

import java.util.HashMap;
import java.util.Map;

public class LightShowsMapper {
    public Map<String, LightShow> map(CUEData data) {
        Map<String, LightShow> map = new HashMap<>();
        for (CUEService service : data.getServices()) {
            if ("lightshow".equals(service.getType())) {
                map.put(service.getCue(), new LightShow(service));
            }
        }
        return map;
    }
}
