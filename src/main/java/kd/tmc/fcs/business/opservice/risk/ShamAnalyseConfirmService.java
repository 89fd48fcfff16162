/*
 * Writes the handling outcome from the first record back to the stored "fcs_errordata" row that
 * has the same id. It copies the result and reason fields, stamps the current user and current
 * date as modifier and modify time, then saves the row.
 */
package kd.tmc.fcs.business.opservice.risk;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 *疑似异常数据分析建议-处理业务操作反写
 */
public class ShamAnalyseConfirmService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        DynamicObject dataEntity = dataEntities[0];

        Long errorDataId = dataEntity.getLong("id");

        // The row is reloaded by the record's id, so the record and the stored error row must
        // share one primary key.
        DynamicObject errorData = TmcDataServiceHelper.loadSingle(errorDataId, "fcs_errordata");

        errorData.set("result",dataEntity.getString("result"));

        errorData.set("reasonprocess",dataEntity.get("reasonprocess"));

        // The modifier is the user of the current request, not a value carried on the record.
        errorData.set("modifier",RequestContext.get().getCurrUserId());

        errorData.set("modifytime", DateUtils.getCurrentDate());

        // The update is persisted by a direct save of the reloaded row.
        SaveServiceHelper.save(new DynamicObject[]{errorData});
    }
}
