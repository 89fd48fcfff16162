/*
 * Database-backed access to bill data, balance rows and balance configs. Read methods return
 * DataSets from QueryServiceHelper, writes go through the save and delete helpers, and configs and
 * balance objects load through BusinessDataServiceHelper. Id sets are cut into SPLIT_SIZE chunks
 * so every IN filter stays bounded. Each write method runs all of its chunks in one requires-new
 * transaction. On any exception it marks the transaction for rollback and rethrows, so a batch
 * commits as a whole or not at all, apart from the caller's transaction.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;

public class BillDimDataDAOServiceImpl implements BillDimDataDAOService {

    /**
     * Chunk size for IN lists and save batches. For example, 2500 ids split into chunks of 1000,
     * 1000 and 500.
     */
    private final static int SPLIT_SIZE = 1000;

    @Override
    public DataSet queryBillDataSet(String billEntity, String selectFields, QFilter filter) {
        // The query name includes the entity. A null filter is passed on as no filter array.
        return QueryServiceHelper.queryDataSet(String.format("queryBillDataSet_%s", billEntity), billEntity,
                selectFields, filter != null ? filter.toArray() : null, null);
    }

    @Override
    public DataSet queryBillAmountDataSet(String billEntity, String selectFields, QFilter filter) {
        // Unlike queryBillDataSet, the filter is dereferenced directly, so it must not be null.
        // The same holds for the initial-amount and freeze queries.
        return QueryServiceHelper.queryDataSet(String.format("queryBillAmountDataSet_%s", billEntity), billEntity,
                selectFields, filter.toArray(), null);
    }

    @Override
    public DataSet queryBillInitAmountDataSet(String billEntity, String selectFields, QFilter filter) {
        return QueryServiceHelper.queryDataSet(String.format("queryBillInitAmountDataSet_%s", billEntity), billEntity,
                selectFields, filter.toArray(), null);
    }

    /**
     * For each bill, returns its latest balance row dated strictly before beginDate. Each chunk is
     * grouped by bill id to find the maximum date, joined back to recover the full rows, and the
     * chunks are unioned. For example, bill 5 with rows at d1<d2<beginDate yields the d2 row. Rows
     * tied on the maximum date are all kept. An empty id set runs no chunk and returns null.
     */
    @Override
    public DataSet queryMaxDateBillBalance(BillDimBalanceConfig dimConfig, Set<Long> billIds, Date beginDate) {
        BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
        String billBalEntity = dimConfig.getBillBalEntity();

        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(billIds), SPLIT_SIZE);
        String billIdProp = billBalConfig.getBillIdProp();
        String bizDateProp = billBalConfig.getBizDateProp();

        DataSet dsData = null;

        for (List<Long> billIdList : splitList) {
            QFilter qFilter = new QFilter(bizDateProp, "<",beginDate).and(billIdProp, "in", billIdList);
            List<String> queryProps = billBalConfig.getQueryProps();
            String selectProps = String.join(",", queryProps);
            DataSet dataSet = QueryServiceHelper.queryDataSet("queryMaxDateBillBalance", billBalEntity,
                    selectProps, qFilter.toArray(), null);

            DataSet dsGroupByBillId = null;
            try {
                dsGroupByBillId = dataSet.groupBy(new String[]{billIdProp}).max(bizDateProp).finish();

                // Joining on both bill id and date keeps only rows that sit at their bill's
                // maximum date.
                DataSet dsMaxDate = dataSet.join(dsGroupByBillId)
                        .on(billIdProp, billIdProp)
                        .on(bizDateProp, bizDateProp)
                        .select(queryProps.toArray(new String[0]), new String[0])
                        .finish();
                // The joined result is not closed here because it becomes part of the returned
                // DataSet.
                dsData = dsData != null ? dsData.union(dsMaxDate) : dsMaxDate;
            } finally {
                // The source and grouped DataSets are closed even when grouping or joining throws.
                IOUtils.closeQuietly(dataSet);
                IOUtils.closeQuietly(dsGroupByBillId);
            }

        }

        return dsData;
    }

    @Override
    public boolean deleteBillBalance(String balTable, Set<Long> billIds, Date beginDate, String billIdProp, String bizDateProp) {
        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(billIds), SPLIT_SIZE);

        TXHandle requiresNew = TX.requiresNew();

        // 分批事务提交
        try {
            for (List<Long> billIdList : splitList) {
                QFilter qFilter = new QFilter(billIdProp, "in", billIdList).and(bizDateProp, ">=", beginDate);
                DeleteServiceHelper.delete(balTable, qFilter.toArray());
            }
            return true;
        } catch (Exception e) {
            // Marks the whole batch for rollback before rethrowing. The finally block then closes
            // the transaction.
            requiresNew.markRollback();
            throw e;
        } finally {
            requiresNew.close();
        }
    }

    @Override
    public boolean deleteBillBalance(String balTable, Set<Long> billIds, String billIdProp) {
        // An empty or null id set returns false without opening a transaction, unlike the dated
        // overload.
        if (EmptyUtil.isEmpty(billIds)) {
            return false;
        }

        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(billIds), SPLIT_SIZE);

        TXHandle requiresNew = TX.requiresNew();

        // 分批事务提交
        try {
            for (List<Long> billIdList : splitList) {
                QFilter qFilter = new QFilter(billIdProp, "in", billIdList);
                DeleteServiceHelper.delete(balTable, qFilter.toArray());
            }
            return true;
        } catch (Exception e) {
            requiresNew.markRollback();
            throw e;
        } finally {
            requiresNew.close();
        }
    }

    @Override
    public boolean saveBillBalance(List<DynamicObject> billBalances) {
        List<List<DynamicObject>> splitList = ListUtils.splitList(billBalances, SPLIT_SIZE);

        TXHandle requiresNew = TX.requiresNew();

        // 分批事务提交
        try {
            for (List<DynamicObject> billBalance : splitList) {
                // Save is used for new rows. updateBillBalance uses update for rows that already
                // exist.
                SaveServiceHelper.save(billBalance.toArray(new DynamicObject[]{}));
            }
            return true;
        } catch (Exception e) {
            requiresNew.markRollback();
            throw e;
        } finally {
            requiresNew.close();
        }
    }

    @Override
    public boolean updateBillBalance(List<DynamicObject> billBalances) {
        List<List<DynamicObject>> splitList = ListUtils.splitList(billBalances, SPLIT_SIZE);

        TXHandle requiresNew = TX.requiresNew();

        // 分批事务提交
        try {
            for (List<DynamicObject> billBalance : splitList) {
                SaveServiceHelper.update(billBalance.toArray(new DynamicObject[]{}));
            }
            return true;
        } catch (Exception e) {
            requiresNew.markRollback();
            throw e;
        } finally {
            requiresNew.close();
        }
    }

    @Override
    public DataSet queryBillFreezeDataSet(String freEntity, String selectFields, QFilter filter) {
        return QueryServiceHelper.queryDataSet(String.format("queryBillFreezeDataSet_%s", freEntity), freEntity,
                selectFields, filter.toArray(), null);
    }

    @Override
    public List<DynamicObject> queryBillDimConfig(List<Long> ids) {
        QFilter qFilter = new QFilter("enable", "=", "1")
                .and("billstatus", "=", "C");
        if (EmptyUtil.isNoEmpty(ids)) {
            qFilter.and("id", "in", ids);
        }
        Map<Object, DynamicObject> billDimMap = BusinessDataServiceHelper.loadFromCache("fcs_billdimbalance", qFilter.toArray());
        return new ArrayList<>(billDimMap.values());
    }

    /**
     * Loads full balance objects for the given bills dated on or after beginDate, chunk by chunk,
     * and returns an empty list when nothing matches.
     */
    @Override
    public List<DynamicObject> loadBillBalances(BillDimBalanceConfig dimConfig, Set<Long> billIds, Date beginDate,
            Date endDate) {
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        List<List<Long>> splitList = ListUtils.splitList(new ArrayList<>(billIds), SPLIT_SIZE);
        List<DynamicObject> balanceList = new ArrayList<>(10);
        String selectProperties = String.join(",", balanceMapConfig.getAllQueryProps());

        // modifytime is added to the selected fields only when dimConfig.containProp reports that
        // property.
        if (dimConfig.containProp("modifytime")) {
            selectProperties = selectProperties + ",modifytime";
        }

        for (List<Long> billIdList : splitList) {
            QFilter qFilter = new QFilter(balanceMapConfig.getBizDateProp(), ">=", beginDate);
            qFilter.and(balanceMapConfig.getBillIdProp(), "in", billIdList);
            DynamicObject[] balances = BusinessDataServiceHelper.load(dimConfig.getBillBalEntity(),
                    selectProperties,
                    qFilter.toArray());
            if (balances.length > 0) {
                balanceList.addAll(Arrays.asList(balances));
            }

        }
        return balanceList;
    }
}
