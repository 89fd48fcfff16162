// Stand-in for the host platform: calls into other programs' services; kept and logged, not run.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {

    private static final Log logger = LogFactory.getLog(DispatchServiceHelper.class);
    private static final List<String> CALLS = new ArrayList<>();

    /**
     * Keeps the call as "cloud/app/service.method[args]" and gives null.
     */
    public static synchronized Object invokeBizService(String cloud, String app, String service, String method,
            Object... args) {
        String call = cloud + "/" + app + "/" + service + "." + method + Arrays.toString(args);
        CALLS.add(call);
        logger.info("invoke {}", call);
        return null;
    }

    public static synchronized List<String> getCalls() {
        return new ArrayList<>(CALLS);
    }
}
