/*
 * Forwards each record to the RiskRpcService method asyncExecTask in the tgptas app of the tmc
 * cloud. Each call passes the schedule cycle and date range taken from the operation's variables,
 * plus the record's id.
 */
package kd.tmc.fcs.business.opservice.risk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 风险交易调度服务
 */
public class RiskTradeScheduleService extends AbstractTmcBizOppService {

    /**
     * Shared logger that records the parameters of every dispatch.
     */
    private static final Log logger = LogFactory.getLog(RiskTradeScheduleService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities){
            // Both values come from the operation's variables, not from the record, so every
            // record in the loop sends the same cycle and date range.
            String scheduleCycle = this.operationVariable.get("schedule_cycle");
            String scheduleDateRange = this.operationVariable.get("schedule_daterange");
            logger.info("async process schedule_cycle {}, scheduleDateRange {}", scheduleCycle, scheduleDateRange);
            // The record's id is sent as the third argument, after cycle and date range.
            Long proposalId = dataEntity.getLong("id");
            logger.info("async process {}", proposalId);
            // The argument array must stay in the order the remote method expects: cycle, date
            // range, id.
            DispatchServiceHelper.invokeBizService("tmc",
                    "tgptas",
                    "RiskRpcService",
                    "asyncExecTask",
                    new Object[]{scheduleCycle, scheduleDateRange, proposalId});
        }
    }


}
