/*
 * Scheduled task that recomputes bill balances over a recent window. It logs its parameters and
 * takes the current date as the end date. The begin date comes from DateUtils.getLastDay(endDate,
 * 90). It then runs BillDimBalanceService backed by the database DAO, with null for the first two
 * arguments and false for the last.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.DateUtils;

public class BillDimBalanceUpdateTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(BillDimBalanceUpdateTask.class);
	
	public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
		logger.info("开始单据余额更新调度任务, param={}", SerializationUtils.toJsonString(paramMap));
		
		// 从起始日期到截止日期
		Date endDate = DateUtils.getCurrentDate();
		Date beginDate = DateUtils.getLastDay(endDate, 90);
		
		BillDimBalanceService balanceService = new BillDimBalanceService(new BillDimDataDAOServiceImpl());
		balanceService.updateBillBalanceByBillDimConfig(null, null, beginDate, endDate, false);
		
		logger.info("结束单据余额更新调度任务");
	
		
	}

}
