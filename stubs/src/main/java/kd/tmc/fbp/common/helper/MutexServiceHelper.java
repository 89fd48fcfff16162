// Stand-in for the host platform: the base library's record locks, in memory.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexServiceHelper {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /**
     * For each id, true when its lock was free (it is now held), false when it was already held.
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String op) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, HELD.add(entity + "/" + op + "/" + id));
        }
        return result;
    }

    public static void batchRelease(List<String> ids, String entity, String op) {
        for (String id : ids) {
            HELD.remove(entity + "/" + op + "/" + id);
        }
    }
}
