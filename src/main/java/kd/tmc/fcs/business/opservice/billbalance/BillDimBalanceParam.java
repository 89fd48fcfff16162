/*
 * Carries one balance update's inputs: a date range, the dimension configuration and an optional
 * set of bill IDs that narrows the run. It is created through build, and setBillIds can be chained
 * after it. A null begin date marks the run as a rebuild.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.Set;

import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;

/**
 * 单据余额更新参数：日期范围、单据维度配置和指定的单据ID。没有开始日期时为重建。
 */
public class BillDimBalanceParam {

    private Date beginDate;

    private Date endDate;

    private BillDimBalanceConfig dimConfig;

    /**
     * When this is null or empty, BillDimDataService queries every bill that matches the
     * configured condition.
     */
    private Set<Object> billIds;

    public static BillDimBalanceParam build(Date beginDate, Date endDate, BillDimBalanceConfig dimConfig) {
        BillDimBalanceParam param = new BillDimBalanceParam();
        param.beginDate = beginDate;
        param.endDate = endDate;
        param.dimConfig = dimConfig;
        return param;
    }

    public BillDimBalanceParam setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
        return this;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public BillDimBalanceConfig getDimConfig() {
        return dimConfig;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Only beginDate decides a rebuild; endDate may still be set and still caps the amount dates.
     */
    public boolean isRebuild() {
        return beginDate == null;
    }
}
