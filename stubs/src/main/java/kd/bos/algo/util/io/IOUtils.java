// Stand-in for the host platform: closes a resource, ignoring a null one and any failure.
package kd.bos.algo.util.io;

public class IOUtils {

    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // nothing to do: closing is best effort
        }
    }
}
