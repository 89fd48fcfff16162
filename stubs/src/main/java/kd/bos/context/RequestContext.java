// Stand-in for the host platform: the context of the current request (the signed-in user).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    /**
     * The user id, set with the system property kd.user.id.
     */
    public long getCurrUserId() {
        return Long.getLong("kd.user.id", 1L);
    }

    /**
     * The user name, set with the system property kd.user.name.
     */
    public String getUserName() {
        return System.getProperty("kd.user.name", System.getProperty("user.name"));
    }
}
