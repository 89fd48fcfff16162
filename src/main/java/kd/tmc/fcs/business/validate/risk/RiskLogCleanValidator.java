/*
 * Blocks clearing screening-log records that were created too recently. validate computes one
 * cut-off from the current time and flags only the selected records whose createdate falls after
 * it.
 */
package kd.tmc.fcs.business.validate.risk;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * RiskLogCleanValidator: 交易筛查日志清理校验
 */
public class RiskLogCleanValidator extends AbstractTmcBizOppValidator {

	/**
	 * 获取操作字段
	 */
	@Override
	public List<String> getSelector(){
		List<String> selector = super.getSelector();
		selector.add("createdate");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// 仅可清理2天之前的日志
		Date limitDate = DateUtils.getNextDay(new Date(), -2);
		// The cut-off is taken once before the loop, so every record in the batch is measured
		// against the same instant.
		for (ExtendedDataEntity extendedData : extendedDataEntities) {
			DynamicObject dataEntity = extendedData.getDataEntity();
			Date createDate = dataEntity.getDate("createdate");
			// A record with no createdate passes. One created exactly at the cut-off also passes,
			// because after is strict.
			if (Objects.nonNull(createDate) && createDate.after(limitDate)) {
				// 请选择2天之前的筛查日志清理。
				addErrorMessage(extendedData,
						ResManager.loadKDString("请选择2天之前的筛查日志清理。", "RiskLogCleanValidator_0", "tmc-fcs-business",
								new Object[0]));
			}
		}

	}

}
