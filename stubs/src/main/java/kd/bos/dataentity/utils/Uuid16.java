// Stand-in for the host platform: short random ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {

    /**
     * A random 16-character id, taken from a random UUID.
     */
    public static String create() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
