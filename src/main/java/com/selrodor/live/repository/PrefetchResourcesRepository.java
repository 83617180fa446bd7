/*
 * Downloads every service's resource into the resource cache on a background thread, so later
 * ResourceRepository.fetch calls for those urls find the file already present.
 */
package com.selrodor.live.repository;

import android.content.Context;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.utils.ExecutorProvider;

public class PrefetchResourcesRepository {
    private final ResourceRepository resourceRepository;

    public PrefetchResourcesRepository(Context context) {
        resourceRepository = new ResourceRepository(context);
    }

    public void prefetch(final CUEData cueData) {
        ExecutorProvider.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs one download after another in a single task; a failed download makes fetch
                // return null and the loop moves on.
                for (CUEService service : cueData.getServices()) {
                    resourceRepository.fetch(service.getResourceUrl());
                }
            }
        });
    }
}
