/*
 * Deletes scheduling log data for the records in an operation. The work happens in afterProcess
 * rather than process. It gathers the record ids and issues three deletes on the TMC route: first
 * the two tables whose rows point to a log through frisklogid, then the log rows themselves,
 * matched by fid.
 */
package kd.tmc.fcs.business.opservice.risk;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * @description: 调度记录 -- 删除
 */
public class RiskLogCleanService extends AbstractTmcBizOppService {
    /**
     * Intentionally empty; all deletion runs in afterProcess.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The base class's after-processing runs before any rows are deleted.
        super.afterProcess(dataEntities);
        Long[] riskLogIds =  Arrays.stream(dataEntities).map(t -> {
            return t.getLong("id");
        }).toArray(Long[]::new);

        // The ids become a comma-separated list, so ids 101 and 102 give "101,102" and the filter
        // reads "in (101,102)".
        String riskIds = StringUtils.join(riskLogIds, ',');
        String sql = "delete from t_fcs_riskbill_log where frisklogid in (" + riskIds + ")";
        DB.execute(DBRouteConst.TMC, sql);
        sql = "delete from t_fcs_riskscreen_log where frisklogid in (" + riskIds + ")";
        DB.execute(DBRouteConst.TMC, sql);
        // Rows in the two tables keyed by frisklogid are removed before the parent log rows keyed
        // by fid.
        sql = "delete from t_fcs_risk_log where fid in (" + riskIds + ")";
        DB.execute(DBRouteConst.TMC, sql);
    }
}
