// Stand-in for the host platform: the base library's status codes of a remote call.
package kd.tmc.fbp.common.constant;

public class RpcResultStatusCode {

    public static final int SUCCESS = 0;
}
