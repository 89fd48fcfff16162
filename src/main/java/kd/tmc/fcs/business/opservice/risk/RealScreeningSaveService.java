/*
 * Removes two distributed-cache entries whose keys are built from the number of the bill entity on
 * the first record passed in, so anything cached under those keys has to be rebuilt after this
 * operation runs.
 */
package kd.tmc.fcs.business.opservice.risk;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcCacheHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 实时筛查保存服务
 */
public class RealScreeningSaveService extends AbstractTmcBizOppService {

    /**
     * One static cache handle, shared by every instance of this service.
     */
    private static final DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        DynamicObject dataEntity = dataEntities[0];
        DynamicObject billEntity = dataEntity.getDynamicObject("billentity");
        // When the record has no bill entity, no keys can be built and the cache is left
        // untouched.
        if(EmptyUtil.isNoEmpty(billEntity)){
            String entity = billEntity.getString("number");
            // For a bill entity numbered B001 the keys are "tmc.fcs.TradeInterChangeService_B001"
            // and "tmc.fcs.TradeInterChangeService.Time_B001".
            cache.remove("tmc.fcs.TradeInterChangeService_" + entity);
            cache.remove("tmc.fcs.TradeInterChangeService.Time_" + entity);
        }
    }
}
