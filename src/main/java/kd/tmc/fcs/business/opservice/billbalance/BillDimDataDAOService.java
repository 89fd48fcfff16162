package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;

/**
 * Data access for bill balances, covering bill, amount, freeze and config queries and balance
 * save, update and delete. queryMaxDateBillBalance reads balances before beginDate, and
 * deleteBillBalance with a date drops those on or after it. Together they split history at
 * beginDate: the last row before the begin date is kept, and every row from that date on is
 * removed. Delete, save and update report their outcome as a boolean.
 */
public interface BillDimDataDAOService {

    /**
     * 根据单据配置以及单据DataSet
     *
     * @param billEntity   单据标识
     * @param selectFields 查询的字段
     * @param filter       单据的过滤条件
     * @return
     */
    DataSet queryBillDataSet(String billEntity, String selectFields, QFilter filter);

    /**
     * 根据单据配置查询初始金额，金额的DataSet
     *
     * @param billEntity   单据标识
     * @param selectFields 查询的字段
     * @param filter       单据的过滤条件
     * @return
     */
    DataSet queryBillAmountDataSet(String billEntity, String selectFields, QFilter filter);

    /**
     * 根据单据配置查询初始金额
     *
     * @param billEntity   单据标识
     * @param selectFields 查询的字段
     * @param filter       单据的过滤条件
     * @return
     */
    DataSet queryBillInitAmountDataSet(String billEntity, String selectFields, QFilter filter);

    /**
     * 查询符合单据的最大日期余额
     *
     * @param dimConfig     单据余额配置
     * @param billIds       单据ID集合
     * @param beginDate     开始日期
     * @return
     */
    DataSet queryMaxDateBillBalance(BillDimBalanceConfig dimConfig, Set<Long> billIds, Date beginDate);

    /**
     * 删除开始日期大的单据余额
     *
     * @param balTable      单据余额实体
     * @param billIds       单据ID集合
     * @param beginDate     开始日期
     * @param billIdProp    单据字段属性名
     * @param bizDateProp   按日期字段属性名
     */
    boolean deleteBillBalance(String balTable, Set<Long> billIds, Date beginDate, String billIdProp, String bizDateProp);

    /**
     * 删除单据余额信息
     *
     * @param balTable  单据余额实体
     * @param billIds   单据ID集合
     * @param billIdProp 单据字段属性名
     */
    boolean deleteBillBalance(String balTable, Set<Long> billIds, String billIdProp);

    /**
     * 保存单据余额信息
     *
     * @param billBalances  单据余额对象
     */
    boolean saveBillBalance(List<DynamicObject> billBalances);

    /**
     * 更新单据余额信息
     */
    boolean updateBillBalance(List<DynamicObject> billBalances);

    /**
     * 查询单据冻结金额DataSet
     *
     * @param freEntity    冻结实体
     * @param selectFields 查询的字段
     * @param filter       过滤条件
     * @return
     */
    DataSet queryBillFreezeDataSet(String freEntity, String selectFields, QFilter filter);

    /**
     * 获取配置的单据余额信息
     * @param ids
     * @return
     */
    List<DynamicObject> queryBillDimConfig(List<Long> ids);

    /**
     * 获取单据余额信息
     *
     * @param dimConfig 单据余额配置
     * @param billIds       单据ID集合
     * @param beginDate     开始日期
     * @param endDate       截至日期
     */
    List<DynamicObject> loadBillBalances(BillDimBalanceConfig dimConfig, Set<Long> billIds, Date beginDate, Date endDate);
}
