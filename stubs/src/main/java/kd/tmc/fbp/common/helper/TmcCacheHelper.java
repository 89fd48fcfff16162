// Stand-in for the host platform: the base library's access to the shared cache.
package kd.tmc.fbp.common.helper;

import kd.bos.cache.DistributeSessionlessCache;

public class TmcCacheHelper {

    private static final DistributeSessionlessCache CACHE = new DistributeSessionlessCache();

    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return CACHE;
    }
}
