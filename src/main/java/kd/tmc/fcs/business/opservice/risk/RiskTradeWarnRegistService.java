/*
 * Registers the "RiskTradeWarn" operation business rule set on a bill type for each enabled
 * warning configuration. The configured warning operation becomes the rule's only operation. Each
 * save runs in its own new transaction. On failure, that transaction is marked for rollback and
 * the error is rethrown, which stops the loop.
 */
package kd.tmc.fcs.business.opservice.risk;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 注册风险交易预警规则
 */
public class RiskTradeWarnRegistService extends AbstractTmcBizOppService {

    /**
     * Adds billentity, warnop and enable so that process can read them from the loaded entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("billentity");
        sel.add("warnop");
        sel.add("enable");
        return sel;
    }




    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities){
            // Records whose enable value differs from the ENABLE enum value are skipped entirely;
            // nothing is saved for them and nothing is removed.
            if (BaseEnableEnum.ENABLE.getValue().equals(dataEntity.getString("enable"))) {
                DynamicObject billEntity = dataEntity.getDynamicObject("billentity");
                // The bill type's number is the key that the rule set is saved under.
                String billNumber = billEntity.getString("number");
                String warnOp = dataEntity.getString("warnop");
                // requiresNew opens a transaction separate from the operation's own, and
                // try-with-resources closes it after each record.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // A blank warning operation leaves any existing rule set as it is, because
                        // nothing is saved.
                        if (EmptyUtil.isNoEmpty(warnOp))
                            OpBizRuleSetServiceHelper.saveOpBizRuleSet(billNumber, "RiskTradeWarn", Collections.singletonList(warnOp));
                    } catch (Throwable e) {
                        // The rollback mark is set before the handle closes, so a failed save is
                        // not committed; the rethrow makes the whole operation fail.
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }

    }
}
