// Stand-in for the host platform: the result of an operation, collecting errors.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {

    void addErrorInfo(OperateErrorInfo info);
}
