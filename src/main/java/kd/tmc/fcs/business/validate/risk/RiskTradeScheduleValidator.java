/*
 * Checks the scheduling variables passed with the operation rather than fields of the entities. A
 * non-empty schedule_daterange takes precedence and must hold two yyyyMMdd dates joined by a
 * hyphen, with the start not later than the end. Only when it is empty is schedule_cycle checked
 * against 0 to 90. Any message goes on the first entity of the batch.
 */
package kd.tmc.fcs.business.validate.risk;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * RiskTradeScheduleValidator: 交易筛查日期范围合规性校验
 */
public class RiskTradeScheduleValidator extends AbstractTmcBizOppValidator {

	private static final Log logger = LogFactory.getLog(RiskTradeScheduleValidator.class);

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		Map<String, String> variables = this.getOption().getVariables();
		String scheduleDateRange = variables.get("schedule_daterange");
		logger.info("RiskTradeScheduleValidator scheduleDateRange {}", scheduleDateRange);
		if (EmptyUtil.isNoEmpty(scheduleDateRange)) {
			try {
				// Text without a hyphen yields one element, so reading dateRange[1] throws and the
				// catch reports the format message. The catch handles any other exception raised
				// while parsing in the same way.
				String[] dateRange = scheduleDateRange.split("-");
				Date startDate = DateUtils.stringToDate(dateRange[0], "yyyyMMdd");
				Date endDate = DateUtils.stringToDate(dateRange[1], "yyyyMMdd");
				// Equal dates pass; only a start strictly after the end is rejected.
				if (startDate.after(endDate)) {
					// 开始日期不能大于结束日期。
					addErrorMessage(extendedDataEntities[0],
							ResManager.loadKDString("开始日期不能大于结束日期。", "RiskTradeScheduleValidator_2",
									"tmc-fcs-business", new Object[0]));
				}
			} catch (Exception e) {
				// 日期范围格式不正确，格式必须：yyyyMMdd-yyyyMMdd。
				addErrorMessage(extendedDataEntities[0],
						ResManager.loadKDString("日期范围格式不正确，格式必须：yyyyMMdd-yyyyMMdd。",
								"RiskTradeScheduleValidator_0", "tmc-fcs-business", new Object[0]));
			}
		} else {
			String scheduleCycle = variables.get("schedule_cycle");
			logger.info("RiskTradeScheduleValidator scheduleCycle {}", scheduleCycle);
			if (EmptyUtil.isNoEmpty(scheduleCycle)) {
				// Both bounds are inclusive: 0 and 90 pass, while -1 or 91 are rejected.
				if (Integer.parseInt(scheduleCycle) > 90 || Integer.parseInt(scheduleCycle) < 0) {
					// 调度周期输入范围[0,90]。
					addErrorMessage(extendedDataEntities[0], ResManager.loadKDString("调度周期输入范围[0,90]。",
							"RiskTradeScheduleValidator_1", "tmc-fcs-business", new Object[0]));
				}
			}
		}
	}

}
