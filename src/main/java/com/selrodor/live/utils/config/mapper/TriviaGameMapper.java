/*
 * Collects the services whose type is exactly trivia into a map keyed by cue. When two services
 * share a cue, the later one in the list wins, and a null type is skipped.
 */
package com.selrodor.live.utils.config.mapper;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.HashMap;
import java.util.Map;

public class TriviaGameMapper {
    public Map<String, TriviaGame> map(CUEData data) {
        Map<String, TriviaGame> map = new HashMap<>();
        for (CUEService service : data.getServices()) {
            if ("trivia".equals(service.getType())) {
                map.put(service.getCue(), new TriviaGame(service));
            }
        }
        return map;
    }
}
