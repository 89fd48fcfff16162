// Stand-in for the host platform: the base library's operation service plug-in.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    /**
     * The operation's variables.
     */
    protected Map<String, String> operationVariable = new HashMap<>();

    /**
     * Set by the host before the operation runs.
     */
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    /**
     * The fields to load; a new list each time, so a subclass may add to it.
     */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult result) {
    }
}
