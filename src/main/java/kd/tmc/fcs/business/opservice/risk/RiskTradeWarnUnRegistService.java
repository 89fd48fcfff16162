/*
 * Deletes the "RiskTradeWarn" operation business rule set from each record's bill type. Unlike
 * registration, no enable flag is checked. Each delete runs in its own new transaction, which is
 * rolled back and the error rethrown if the delete throws.
 */
package kd.tmc.fcs.business.opservice.risk;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description: 风险交易预警创建禁用：重置规则
 */
public class RiskTradeWarnUnRegistService extends AbstractTmcBizOppService {


    @Override
    public List<String> getSelector() {
        // Adds the bill type and warning operation fields to the base selector, so they are loaded
        // onto the records.
        List<String> sel = super.getSelector();
        sel.add("billentity");
        sel.add("warnop");
        return sel;
    }


    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities){
            DynamicObject billEntity = dataEntity.getDynamicObject("billentity");
            // The bill type number identifies which rule set is deleted.
            String billNumber = billEntity.getString("number");
            // A new transaction per record, so a delete that has already succeeded stays in place
            // if a later record fails.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    OpBizRuleSetServiceHelper.deleteOpBizRuleSet(billNumber, "RiskTradeWarn");
                } catch (Throwable e) {
                    // Marks the transaction for rollback before the handle closes, then propagates
                    // the error.
                    tx.markRollback();
                    throw e;
                }
            }
        }

    }
}
