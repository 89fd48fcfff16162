// Stand-in for the host platform: one error of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private final String entityName;
    private String message;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String entityName) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.entityName = entityName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
