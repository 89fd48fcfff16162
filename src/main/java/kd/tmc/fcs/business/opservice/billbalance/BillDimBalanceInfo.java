/*
 * Carries one bill's balance rows together with the begin and end dates they were computed for.
 * build and every setter return the same instance, so a record can be filled in one chained
 * expression.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;

public class BillDimBalanceInfo {

    // 开始时间-即日开账开始时间
    private Date beginDate;

    // 结束时间
    private Date endDate;

    // 单据ID
    private Long billId;

    // 单据余额信息
    private List<Row> rows;


    /**
     * Sets all four fields in one call. No argument is checked, so any of them may be null.
     */
    public static BillDimBalanceInfo build(Long billId, Date beginDate, Date endDate, List<Row> rows){
        return new BillDimBalanceInfo()
                .setBillId(billId)
                .setBeginDate(beginDate)
                .setEndDate(endDate)
                .setRows(rows);
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public BillDimBalanceInfo setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BillDimBalanceInfo setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<Row> getRows() {
        return rows;
    }

    public BillDimBalanceInfo setRows(List<Row> rows) {
        this.rows = rows;
        return this;
    }

    public Long getBillId() {
        return billId;
    }

    public BillDimBalanceInfo setBillId(Long billId) {
        this.billId = billId;
        return this;
    }
}
