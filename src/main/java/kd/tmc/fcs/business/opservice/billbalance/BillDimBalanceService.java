/*
 * Keeps a per-bill balance table in step with bill amount records. The public entry points load
 * the bill rows and their amount rows, group the amount rows by bill id and sort each group by
 * business date. Each group becomes balance objects whose opening, closing, valid and frozen
 * balances run on from one row to the next. These objects are then merged with the rows already
 * stored, by inserting, updating and deleting. In incremental mode each bill starts from its last
 * stored balance before its begin date, and bills with no new amounts are carried forward. In
 * rebuild mode running totals start at zero and the bills' stored rows are queued for deletion.
 * When the cycle is not amount-based, filler rows at day, week or month steps close the gaps
 * between amount rows.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;

/**
 * @Description: 单据余额服务类
 *
 */
public class BillDimBalanceService {

    /**
     * Starting capacity for working lists, sets and maps; it only sizes them and sets no limit on
     * how many entries they hold.
     */
    private static final int INIT_SIZE = 10;
    private static final Log logger = LogFactory.getLog(BillDimBalanceService.class);

    /**
     * The one DAO behind every query, insert, update and delete in this class. It is set by the
     * constructor and handed on to each BillDimDataService created here.
     */
    private BillDimDataDAOService dataDaoService = null;

    public BillDimBalanceService(BillDimDataDAOService dataDaoService) {
        this.dataDaoService = dataDaoService;
    }

    /**
     * 更新单据余额表
     * @param param
     */
    public void updateBillBalance(BillDimBalanceParam param) {
        // A new data service is built on each call, sharing this instance's DAO.
        BillDimDataService dimenService = new BillDimDataService(dataDaoService);
        //1. 加载原始单据数据信息
        DataSet dsBill = dimenService.getBillData(param);
        // No bill rows means there is nothing to compute, so return before querying amounts. close
        // accepts null, so the null case is handled here too.
        if (dsBill == null || dsBill.isEmpty()) {
            close(dsBill);
            return;
        }

        //2. 查询出单据金额记录
        DataSet dsAmount = dimenService.getBillAmount(param, dsBill.copy());
        // The amount query got a copy of dsBill, so dsBill itself can still be copied again later
        // for the no-amount pass. Both sets are closed in the finally block even if the update
        // throws.
        try {

            // All balance computing and saving happens in the private overload; this method only
            // owns the DataSets.
            updateBillBalance(param, dsBill, dsAmount);
        } finally {
            //关闭dataSet
            close(dsBill);
            // dsAmount is created before the try, so it can't be null here unless getBillAmount
            // returned null, which close also accepts.
            close(dsAmount);
        }
    }

    /**
     * 更新单据余额表
     *
     * @param param
     * @param dsBill
     * @param dsAmount
     */
    private void updateBillBalance(BillDimBalanceParam param, DataSet dsBill, DataSet dsAmount) {
        // Order matters: group and build the per-bill infos, then either queue deletions (rebuild)
        // or fetch prior balances (incremental), then compute each bill's rows, add
        // carried-forward rows for bills without amounts, and finally merge everything with stored
        // data in one save.
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        boolean isRebuild = param.isRebuild();
        String billBalEntity = dimConfig.getBillBalEntity();
        String billIdProp = balanceMapConfig.getBillIdProp();
        // Column names of the amount rows; getBillBalances copies each column whose name is also a
        // property of the balance entity.
        String[] fieldNames = dsAmount.getRowMeta().getFieldNames();

        //1. 把查询的单据记录按billId进行分组
        Map<Long, List<Row>> billIdGroupMap = getBillIdGroupMap(dsAmount.copy(), billIdProp);

        // Collects every balance object to insert or update for all bills in this run.
        List<DynamicObject> saveBillBalances = new ArrayList<>(INIT_SIZE);
        // Stays empty in incremental mode, so that mode deletes nothing.
        Set<Long> deleteBillIds = new HashSet<>(INIT_SIZE);
        // Begin date mapped to the bill ids whose prior balance was looked up as of that date. It
        // is empty in rebuild mode; addNoAmountBillBalance adds entries to it for carried-forward
        // bills.
        Map<Date, Set<Long>> dateBillMap = new HashMap<>(billIdGroupMap.size());

        //2. 通过按billId分组后的行记录，生成单据余额集合
        List<BillDimBalanceInfo> balanceInfoList = getBillDimBalanceInfos(billIdGroupMap, param);

        // Bill id mapped to its last stored balance before its begin date; only filled in
        // incremental mode.
        Map<Long, DynamicObject> lastBillBalanceMap = new HashMap<>(INIT_SIZE);
        // Rebuild queues for deletion both the bills computed now and, for full runs, stored bills
        // that no longer have any amount rows. The actual delete happens inside saveBillBalances,
        // so it is reached only when there is at least one balance to save.
        if (isRebuild) {
            //重建，先把已经存在的单据余额删除
            deleteBillIds = balanceInfoList.stream().map(BillDimBalanceInfo::getBillId).collect(Collectors.toSet());

            // The key set of the grouping map is the set of bills that have amount rows in this
            // run.
            Set<Long> billIdSet = billIdGroupMap.keySet();
            //获取要删除的余额数据
            Set<Long> deleteBalBillIdSet = getDeleteBalanceBillIds(param, billIdSet);

            // Stored bills with no amount rows now are removed entirely, since nothing will
            // replace their rows.
            deleteBillIds.addAll(deleteBalBillIdSet);
        } else {
            //2.1 获取单据对应的最后一笔余额数据
            dateBillMap = balanceInfoList.stream().collect(Collectors.groupingBy(BillDimBalanceInfo::getBeginDate
                    , Collectors.mapping(BillDimBalanceInfo::getBillId, Collectors.toSet())));
            // One lookup per distinct begin date: bills sharing a begin day D are fetched together
            // with a single query as of D.
            for (Map.Entry<Date, Set<Long>> entry : dateBillMap.entrySet()) {
                lastBillBalanceMap.putAll(getLastDateBillBalance(dimConfig, entry.getValue(), entry.getKey()));
            }
        }

        //3. 合并余额信息
        for (BillDimBalanceInfo balanceInfo : balanceInfoList) {
            // Each info holds one bill's amount rows, sorted by business date, plus the date range
            // to cover.
            Long billId = balanceInfo.getBillId();
            // In rebuild mode there is no prior balance, so running totals for the bill start from
            // zero.
            DynamicObject lastBillBalance = !isRebuild ? lastBillBalanceMap.get(billId) : null;        //取上一次余额
            // One fresh balance object per amount row, in the same date order as the sorted rows.
            List<DynamicObject> billBalances = getBillBalances(billBalEntity, fieldNames, balanceInfo.getRows(), balanceMapConfig);        //获取当前的余额数据

            // The cycle setting decides between plain running balances and period-filled balances.
            String createBalCycle = dimConfig.getCreateBalCycle();
            // Amount mode only chains running balances through the existing objects; no filler
            // rows are added.
            if (CreateBalCycleEnum.isAmount(createBalCycle)) {
                updateDayBillBalance(billBalances, lastBillBalance, balanceMapConfig);
            } else {
                // Other cycles replace the list with a date-ordered list that also contains
                // generated filler rows for each period without amounts.
                billBalances = addBillDayBalance(dimConfig, billBalances, lastBillBalance, balanceInfo);
            }
            saveBillBalances.addAll(billBalances);
        }

        //4. 给没有数据的单据增加余额数据（非重建时）
        if (!isRebuild) {
            // A fresh copy of dsBill is used because addNoAmountBillBalance reads and closes the
            // set it receives.
            List<DynamicObject> billBalances = addNoAmountBillBalance(param, dsBill.copy(), billIdGroupMap.keySet(), dateBillMap);
            saveBillBalances.addAll(billBalances);
        }

        // When nothing was produced, saving is skipped, and with it any queued deletion.
        if (!EmptyUtil.isEmpty(saveBillBalances)) {
            saveBillBalances(param, saveBillBalances, deleteBillIds);
        }
    }

    /**
     * 保存单据余额数据
     *
     * @param param
     * @param saveBillBalances
     * @param deleteBillIds 待删除的余额单据ID
     */
    private void saveBillBalances(BillDimBalanceParam param, List<DynamicObject> saveBillBalances, Set<Long> deleteBillIds) {
        // Merges computed balances into the table: each object is matched to a stored row by bill,
        // currency and business day. Matches are updated in place and the rest inserted; queued
        // deletions run before the inserts and updates.
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        String billIdProp = balanceMapConfig.getBillIdProp();
        String bizDateProp = balanceMapConfig.getBizDateProp();
        String currencyProp = balanceMapConfig.getCurrencyProp();
        List<DynamicObject> updateBalances = new ArrayList<>(INIT_SIZE);
        List<DynamicObject> addBalances = new ArrayList<>(INIT_SIZE);

        // Bills involved in this save, used to limit the query for stored rows.
        Set<Long> billIdSet = saveBillBalances.stream().map(b -> b.getLong(billIdProp)).collect(Collectors.toSet());
        //金额记录中最小的记账日期
        DynamicObject minDateBalance = saveBillBalances.stream().min(Comparator.comparing(b -> b.getDate(bizDateProp))).get();
        Date currentDate = DateUtils.getCurrentDate();

        // Without an end date in the parameters, today is the upper bound of the query.
        Date endDate = param.getEndDate() != null ? param.getEndDate() : currentDate;
        //获取单据余额数据
        List<DynamicObject> billBalances = dataDaoService.loadBillBalances(dimConfig, billIdSet, minDateBalance.getDate(bizDateProp), endDate);
        //key=billId_currencyId_bizDate(yyyyMMdd)，value=billBalance
        Map<String, DynamicObject> balanceMap = billBalances.stream().collect(Collectors.toMap(b->
                getBalanceKey(b, billIdProp, currencyProp, bizDateProp), b->b, (b1, b2)->b1));

        // The key properties bill, currency and business date, plus org, identify a row and are
        // never overwritten on a matched stored row.
        Set<String> notUpdateProps = new HashSet<>(Arrays.asList(billIdProp, currencyProp, bizDateProp, balanceMapConfig.getOrgProp()));

        // Start from every queried property of the balance config and drop the key properties
        // above.
        List<String> updateProps = balanceMapConfig.getAllQueryProps()
                .stream().filter(p-> !notUpdateProps.contains(p)).collect(Collectors.toList());

        //取第一条记录，用于判断是否有此属性字段
        DynamicObject billBalanceInfo = saveBillBalances.get(0);
        //倒序遍历，移除时不影响下标
        for (int i = updateProps.size() - 1; i >= 0 ; i--) {
            // Properties are checked against the first object only, so every saved object is taken
            // to share its entity type. Walking backwards lets remove(i) skip index shifting
            // issues.
            if (!billBalanceInfo.containsProperty(updateProps.get(i))) {
                updateProps.remove(i);
            }
        }

        // Each object gets its end date first, then is looked up by key among stored rows and
        // earlier new objects.
        for (DynamicObject saveBillBalance : saveBillBalances) {
            setEndBizDate(balanceMapConfig, saveBillBalance, currentDate);
            String balanceKey = getBalanceKey(saveBillBalance, billIdProp, currencyProp, bizDateProp);
            DynamicObject billBalance = balanceMap.get(balanceKey);
            if (billBalance != null) {
                // Only the value properties are copied onto the stored row, so it keeps its own
                // identity and key fields.
                updateProps.forEach(p-> billBalance.set(p, saveBillBalance.get(p)));
                updateBalances.add(billBalance);
            } else {
                addBalances.add(saveBillBalance);
                // Registering the new object means a later object in this batch with the same key
                // copies its values onto this one rather than inserting a second row.
                balanceMap.put(balanceKey, saveBillBalance);
            }
        }

        // Bills whose rows were matched and updated in place are taken off the delete list, since
        // deleting them would remove the rows just updated. Deleting before saving also keeps the
        // new inserts from being removed.
        if (EmptyUtil.isNoEmpty(deleteBillIds)) {
            //过滤待更新的单据IDs
            deleteBillIds.removeAll(updateBalances.stream().map(b-> getBillId(b, billIdProp))
                    .collect(Collectors.toSet()));
            //删除单据余额数据
            deleteBillBalance(param, deleteBillIds);
        }

        // New rows are inserted after deletion, so a rebuilt bill ends up with only the rows
        // computed now.
        if (!addBalances.isEmpty()) {
            dataDaoService.saveBillBalance(addBalances);
        }

        // Matched stored rows carry the copied values and are written back as updates.
        if (!updateBalances.isEmpty()) {
            dataDaoService.updateBillBalance(updateBalances);
        }
    }

    /**
     * Sets the row's end date when the config names an end-date property. A row dated before today
     * ends on the next day, so a row for day D covers D up to D+1. A row dated today or later is
     * given a fixed far-future end, leaving it open.
     */
    private void setEndBizDate(BalanceMapConfig balanceMapConfig, DynamicObject saveBillBalance, Date currentDate) {
        String endDateProp = balanceMapConfig.getEndDateProp();
        if (EmptyUtil.isNoEmpty(endDateProp)) {
            Date bizDate = saveBillBalance.getDate(balanceMapConfig.getBizDateProp());
            Date bizEndDate;
            if (bizDate.compareTo(currentDate) >= 0) {
                bizEndDate = DateUtils.getAppointDay(9999, 12, 31);
            } else {
                bizEndDate = DateUtils.getNextDay(bizDate, 1);
            }
            saveBillBalance.set(endDateProp, bizEndDate);
        }
    }

    /**
     * Builds the match key as billId_currencyId_yyyyMMdd; for example bill 1001 in currency 7
     * gives 1001_7_ followed by the eight-digit day. Time of day is dropped, so two objects on the
     * same day share a key.
     */
    private String getBalanceKey(DynamicObject balance, String billIdProp, String currencyProp, String bizDateProp) {
        //billId
        long billId = getBillId(balance, billIdProp);
        //currencyId
        long currencyId = getBillId(balance, currencyProp);
        return billId + "_" + currencyId + "_" + DateUtils.formatString(balance.getDate(bizDateProp), "yyyyMMdd");
    }

    /**
     * Reads an id from a property that holds either a reference object, whose "id" is used, or a
     * plain Long. A null value gives 0, so rows missing the property share id 0 in keys. It is
     * also used for the currency id.
     */
    private long getBillId(DynamicObject balance, String billIdProp) {
        Object bill = balance.get(billIdProp);
        if (bill == null) {
            return 0L;
        } else {
            return bill instanceof DynamicObject ? ((DynamicObject) bill).getLong("id") : (Long) bill;
        }
    }

    /**
     * Carries balances forward for bills in the bill set that have no amount rows this run. Only
     * bills with a stored balance before the begin date get rows; others produce nothing. Returns
     * the generated filler rows.
     */
    private List<DynamicObject> addNoAmountBillBalance(BillDimBalanceParam param, DataSet dsBill, Set<Long> amountBillIdSet, Map<Date, Set<Long>> dateBillMap) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
        String billIdProp = billBalConfig.getBillIdProp();

        Set<Long> billIdSet = new HashSet<>(INIT_SIZE);
        // Reading the copy consumes it, and it is closed right away since it is not used again.
        dsBill.forEach(d-> billIdSet.add(d.getLong(billIdProp)));
        close(dsBill);
        //删除已有金额记录的单据，剩下的就是没有金额记录的单据ID集合
        billIdSet.removeAll(amountBillIdSet);

        List<DynamicObject> billBalanceList = new ArrayList<>(INIT_SIZE);
        //更新没有金额的单据余额
        if (!billIdSet.isEmpty()) {
            Date beginDate, endDate;

            Date currentDate = DateUtils.getCurrentDate();
            // Missing begin or end dates default to today.
            beginDate = param.getBeginDate() == null ? currentDate : param.getBeginDate();
            endDate = param.getEndDate() == null ? currentDate : param.getEndDate();
            // addBillBalanceByDate stops before its end date, so moving the end one day later
            // makes the end day itself included: an end day of 10 fills up to and including day
            // 10.
            endDate = DateUtils.getNextDay(endDate, 1);

            // The flag decides whether the stored frozen balance is carried forward or the run
            // starts from zero frozen.
            boolean calcFreezeBalance = billBalConfig.isCalcFreezeBalance();
            //获取上一笔余额数据记录(按billId分组，获取业务日期最大的一笔)
            Map<Long, DynamicObject> lastBillBalanceMap = getLastDateBillBalance(dimConfig, billIdSet, beginDate);

            for (Map.Entry<Long, DynamicObject> entry : lastBillBalanceMap.entrySet()) {
                TreeMap<Date, DynamicObject> balanceObjMap = new TreeMap<>();
                DynamicObject billBalance = entry.getValue();
                // Without frozen-balance calculation, filler rows get zero frozen balance and a
                // valid balance equal to the carried balance.
                BigDecimal lstFreezeBalance = calcFreezeBalance ? billBalance
                        .getBigDecimal(billBalConfig.getFreezeBalanceProp()) : BigDecimal.ZERO;        //冻结余额初始金额为0

                Date lastBizDate = billBalance.getDate(billBalConfig.getBizDateProp());
                //下一天
                Date startDate = DateUtils.truncateDate(DateUtils.getNextDay(lastBizDate, 1));
                //由上笔余额生成当前周期新的余额（查询期初时）
                addBillBalanceByDate(dimConfig, startDate, endDate, billBalance.getBigDecimal(billBalConfig.getAmountProp()),
                        lstFreezeBalance, balanceObjMap, billBalance);

                // The TreeMap holds the filler rows in date order; the stored row itself is never
                // added.
                billBalanceList.addAll(balanceObjMap.values());

                //记录日期以及对应计算余额的单据ids
                Set<Long> idSet = dateBillMap.computeIfAbsent(startDate, d-> new HashSet<>(INIT_SIZE));
                // Records this bill under its fill start date in the caller's date map.
                idSet.add(entry.getKey());
            }
        }

        return billBalanceList;
    }

    /**
     * 根据单据ID进行分组
     * @param dataSet
     * @param billIdProp
     * @return
     */
    private Map<Long, List<Row>> getBillIdGroupMap(DataSet dataSet, String billIdProp) {
        // Groups rows by bill id, keeping the dataset's row order within each group. Iterating
        // consumes the set, which is then closed, so callers pass a copy they do not reuse.
        Map<Long, List<Row>> billAmountMap = new HashMap<>(INIT_SIZE);

        for (Row row : dataSet) {
            List<Row> rows = billAmountMap.computeIfAbsent(row.getLong(billIdProp), o -> new ArrayList<>(INIT_SIZE));
            rows.add(row);
        }
        close(dataSet);
        return billAmountMap;
    }

    /**
     * 获取需要删除的余额数据对应的单据ID（余额表中已有但本次没有金额记录的单据）
     *
     * @param param
     * @param billIdSet
     * @return
     */
    private Set<Long> getDeleteBalanceBillIds(BillDimBalanceParam param, Set<Long> billIdSet) {
        // Finds stored bills to remove in rebuild mode. This happens only for full runs, when no
        // bill ids were passed, and never for inner-account balances. Otherwise an empty set is
        // returned.
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        Set<Long> deleteBillIds = new HashSet<>(INIT_SIZE);
        //未指定单据且非内部账户余额时，查询需要删除的余额数据
        if (!EmptyUtil.isNoEmpty(param.getBillIds()) && !dimConfig.isInnerAccountBalance()) {
            // Queries the bill-id column of the whole balance entity with no filter.
            String billIdProp = dimConfig.getBillBalConfig().getBillIdProp();
            //查询表中对应的单据ID
            DataSet dsQuery = dataDaoService.queryBillDataSet(dimConfig.getBillBalEntity(),
                    billIdProp, null);
            // Distinct ids only; both the distinct set and its source are closed once read.
            DataSet dsBalance = dsQuery.distinct();
            Set<Long> balBillIdSet = new HashSet<>(INIT_SIZE);
            dsBalance.forEach(d-> balBillIdSet.add(d.getLong(billIdProp)));
            close(dsBalance);
            close(dsQuery);

            //删除的余额的单据
            balBillIdSet.removeAll(billIdSet);
            // Stored bills that are absent from this run's amount groups.
            return balBillIdSet;
        }

        // Runs limited to given bills never delete other bills' rows.
        return deleteBillIds;
    }

    /**
     * 删除单据余额表的记录
     *
     * @param param
     * @param deleteBillIds
     */
    private void deleteBillBalance(BillDimBalanceParam param, Set<Long> deleteBillIds) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        String billBalEntity = dimConfig.getBillBalEntity();
        String billIdProp = balanceMapConfig.getBillIdProp();
        // Skips the DAO call when there is nothing to delete.
        if (!EmptyUtil.isEmpty(deleteBillIds)) {
            dataDaoService.deleteBillBalance(billBalEntity, deleteBillIds, billIdProp);
        }
    }

    /**
     * 生成DimBalanceInfo集合
     *
     * @param billIdGroupMap
     * @param param
     * @return
     */
    private List<BillDimBalanceInfo> getBillDimBalanceInfos(Map<Long, List<Row>> billIdGroupMap, BillDimBalanceParam param) {
        // Builds one info per bill: its amount rows sorted by business date and the date range to
        // cover. The range is widened to include every row's date.
        BalanceMapConfig balanceMapConfig = param.getDimConfig().getBillBalConfig();
        String billIdProp = balanceMapConfig.getBillIdProp();
        String bizDateProp = balanceMapConfig.getBizDateProp();
        List<BillDimBalanceInfo> balanceInfoList = new ArrayList<>(billIdGroupMap.size());

        for (Map.Entry<Long, List<Row>> entry : billIdGroupMap.entrySet()) {
            List<Row> rows = entry.getValue();
            // Sorting in place fixes the order used later for running balances and makes the first
            // and last rows the earliest and latest amounts.
            rows.sort(Comparator.comparing(r -> r.getDate(bizDateProp)));

            // Each group has at least one row, since groups are created only when a row is added.
            Row firstRow = rows.get(0);
            Row lastRow = rows.get(rows.size() - 1);

            //计算开始时间和结束时间
            Date beginDate = getBeginDate(param, firstRow);
            // The end date depends on the latest row, the parameters and an optional per-row end
            // date.
            Date endDate = getEndDate(param, lastRow);
            Long billId = firstRow.getLong(billIdProp);

            // The bill id is taken from the row rather than the map key, which holds the same
            // value.
            balanceInfoList.add(BillDimBalanceInfo.build(billId, beginDate, endDate, rows));
        }

        return balanceInfoList;
    }

    /**
     * 更新余额
     * 新余额 = 上一笔余额 + 当日贷方发生额 - 当日借方发生额
     *
     * @param billBalances
     * @param lastBillBalance
     * @param balanceMapConfig
     */
    private void updateDayBillBalance(List<DynamicObject> billBalances, DynamicObject lastBillBalance,
                                      BalanceMapConfig balanceMapConfig) {
        // Running totals start from the previous stored balance or zero. With no previous balance
        // the valid balance equals the balance, so the frozen part starts at zero.
        BigDecimal lstBalance = lastBillBalance != null ? lastBillBalance.getBigDecimal(balanceMapConfig.getAmountProp()) : BigDecimal.ZERO;
        BigDecimal lstValidBalance = lastBillBalance != null ? lastBillBalance.getBigDecimal(balanceMapConfig.getValiBalanceProp()) : lstBalance;
        // Frozen balance is derived as balance minus valid balance: 100 total and 80 valid gives
        // 20 frozen.
        BigDecimal lstFreezeBalance = lstBalance.subtract(lstValidBalance);
        //计算期末余额
        int size = billBalances.size();
        // Each row's opening is the previous closing. For example, an opening of 100 with credit
        // 50 and debit 20 gives a closing of 130, which becomes the next row's opening.
        for (int i = 0; i < size; i++) {
            DynamicObject billBalanceObj = billBalances.get(i);
            BigDecimal creditAmount = billBalanceObj.getBigDecimal(balanceMapConfig.getCreditAmountProp());
            BigDecimal debitAmount = billBalanceObj.getBigDecimal(balanceMapConfig.getDebitAmountProp());

            // Opening balance of this row.
            billBalanceObj.set(balanceMapConfig.getLstBalanceProp(), lstBalance);
            // Closing = opening + credit − debit.
            billBalanceObj.set(balanceMapConfig.getAmountProp(), lstBalance.add(creditAmount).subtract(debitAmount));

            // Carry the closing balance into the next iteration.
            lstBalance = billBalanceObj.getBigDecimal(balanceMapConfig.getAmountProp());

            //计算有效余额和冻结余额
            lstFreezeBalance = updateFreezeBalance(lstBalance, lstFreezeBalance, billBalanceObj, balanceMapConfig);
        }
    }

    /**
     * 更新单据维度余额服务
     *
     * @param configIds
     * @param billIds
     * @param beginDate
     * @param endDate
     */
    public void updateBillBalanceByBillDimConfig(List<Long> configIds, Set<Object> billIds, Date beginDate, Date endDate, boolean isThrowException) {
        // Runs the balance update once per configuration row. Each configuration gets its own
        // parameters over the same bill ids and date range.
        List<DynamicObject> dimConfigObjs = dataDaoService.queryBillDimConfig(configIds);
        if (dimConfigObjs.isEmpty()) {
            return;
        }

        // Configurations are processed one at a time; a failure in one doesn't roll back those
        // already saved.
        for (DynamicObject dimConfigObj : dimConfigObjs) {
            //构建维度配置信息
            BillDimBalanceConfig dimConfig = BillDimBalanceHelper.getBillDimBalanceConfig(dimConfigObj);
            // The same bill-id filter and date range apply to every configuration.
            BillDimBalanceParam param = BillDimBalanceParam.build(beginDate, endDate, dimConfig).setBillIds(billIds);

            // Parameters are logged as JSON before each run to help trace failures.
            logger.info("start updateBillBalance: {}",  SerializationUtils.toJsonString(param));
            try {
                updateBillBalance(param);
                // The last-run time is stamped and saved only after that configuration's update
                // succeeds, so failed runs keep the previous timestamp.
                dimConfigObj.set("lastbaltime", new Date());
                //更新单据维度配置数据
                dataDaoService.saveBillBalance(Collections.singletonList(dimConfigObj));
            } catch (Exception e) {
                // The failure is logged with its parameters. Without the throw flag the loop
                // carries on with the next configuration.
                logger.error(String.format("updateBillBalance error, param: %s", SerializationUtils.toJsonString(param)), e);
                if (isThrowException) {
                    // With the flag set, the first failure stops the loop and later configurations
                    // are not processed.
                    throw e;
                }
            }
        }
    }

    /**
     * Null-tolerant close, so callers can close sets that may not have been created.
     */
    private void close(DataSet dsData) {
        if (dsData != null) {
            dsData.close();
        }
    }

    /**
     * Earlier of two dates, ignoring a null one; returns null only when both are null.
     */
    private Date getMinDate(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        } else {
            if (date2 == null) {
                return date1;
            } else {
                return date1.compareTo(date2) < 0 ? date1 : date2;
            }
        }
    }

    /**
     * Later of two dates, ignoring a null one; returns null only when both are null.
     */
    private Date getMaxDate(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        } else {
            if (date2 == null) {
                return date1;
            } else {
                return date1.compareTo(date2) < 0 ? date2 : date1;
            }
        }
    }

    /**
     * Begin date of a bill's range. Take the parameter begin date, raised to the row's start date
     * when a start-date property is configured. Then lower it to the first amount's date. Example:
     * a begin of day 10 with a start date of day 5 stays at day 10, and a first amount on day 8
     * brings it down to day 8.
     */
    private Date getBeginDate(BillDimBalanceParam param, Row firstRow) {
        BillDimBalanceConfig dimenInfo = param.getDimConfig();
        Date beginDate = param.getBeginDate();        //起始日期

        if (EmptyUtil.isNoEmpty(dimenInfo.getStartDateProp())) {
            //取参数与分录上的日期最大日期
            beginDate = getMaxDate(beginDate, firstRow.getDate("startdate"));
        }

        //取参数、开始日期以及单据的最小日期
        Object bizDate = firstRow.get(dimenInfo.getBillBalConfig().getBizDateProp());
        // If both dates are null the result is null, and addBillDayBalance then skips the opening
        // gap fill.
        return EmptyUtil.isNoEmpty(bizDate)? getMinDate(beginDate, (Date) bizDate): beginDate;
    }

    /**
     * End date of a bill's range. Take the parameter end date, capped at the row's end date when
     * configured, and default it to today. Then extend it to the last amount's date.
     */
    private Date getEndDate(BillDimBalanceParam param, Row row) {
        BillDimBalanceConfig dimenInfo = param.getDimConfig();
        Date endDate = param.getEndDate();

        if (EmptyUtil.isNoEmpty(dimenInfo.getEndDateProp())) {
            //取参数与分录上的日期最小日期
            endDate = getMinDate(endDate, row.getDate("enddate"));
        }

        // Never null after this step, so the trailing fill always has an end.
        if (endDate == null) {
            endDate = DateUtils.getCurrentDate();
        }

        //取结束日期、参数、结束日期以及单据的最大日期
        Object bizDate = row.get(dimenInfo.getBillBalConfig().getBizDateProp());
        // Example: an end date of day 20 and a last amount on day 25 gives day 25, so no amount
        // row falls outside the range.
        return EmptyUtil.isNoEmpty(bizDate) ? getMaxDate(endDate, (Date) bizDate) : endDate;
    }

    /**
     * 按天更新余额数据
     * 新期末余额 = 旧期末余额 + 贷方发生额 - 借方发生额
     *
     * @param dimConfig
     * @param billBalanceObjs
     * @param lastBillBalance
     * @return
     */
    private List<DynamicObject> addBillDayBalance(BillDimBalanceConfig dimConfig, List<DynamicObject> billBalanceObjs,
        DynamicObject lastBillBalance, BillDimBalanceInfo balanceInfo) {
        // Computes running balances for one bill's rows and adds filler rows for empty periods.
        // Filling covers the range begin date to the first row, each gap between rows, and the
        // last row to the end date inclusive. Returns all rows in date order, without the previous
        // stored row.
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();

        String amountProp = balanceMapConfig.getAmountProp();
        String balDebitAmountProp = balanceMapConfig.getDebitAmountProp();
        String balCreditAmountProp = balanceMapConfig.getCreditAmountProp();
        String balBizDateProp = balanceMapConfig.getBizDateProp();
        String valiBalanceProp = balanceMapConfig.getValiBalanceProp();
        String lstBalanceProp = balanceMapConfig.getLstBalanceProp();


        // Running balance starts from the previous stored balance, or zero with none.
        BigDecimal lstBalance = lastBillBalance != null ? lastBillBalance.getBigDecimal(amountProp) : BigDecimal.ZERO;
        BigDecimal lstValidBalance = lastBillBalance != null ? lastBillBalance.getBigDecimal(valiBalanceProp) : lstBalance;
        BigDecimal lstFreezeBalance;
        // With frozen-balance calculation the stored frozen amount is carried over; otherwise
        // frozen is derived as balance minus valid balance.
        if (balanceMapConfig.isCalcFreezeBalance()) {
            lstFreezeBalance = lastBillBalance != null ? lastBillBalance.getBigDecimal(balanceMapConfig
                    .getFreezeBalanceProp()) : BigDecimal.ZERO;        //冻结余额初始金额为0
        } else {
            lstFreezeBalance = lstBalance.subtract(lstValidBalance);
        }
        Date beginDate = balanceInfo.getBeginDate();
        Date endDate = balanceInfo.getEndDate();

        // Keyed by date, so the output is sorted and holds one object per date; a later put on the
        // same date replaces the earlier one.
        TreeMap<Date, DynamicObject> balanceObjMap = new TreeMap<>();
        //补上一个期初余额数据
        Date lastBizDate = null;
        // The previous stored row is put in the map so week and month filling sees its period as
        // occupied. It is removed again at the end so it is not saved twice.
        if (lastBillBalance != null) {
            lastBizDate = lastBillBalance.getDate(balBizDateProp);
            balanceObjMap.put(lastBizDate, lastBillBalance);
        }

        //计算期末余额
        int size = billBalanceObjs.size();
        // Rows are in ascending business-date order, as sorted in getBillDimBalanceInfos.
        for (int i = 0; i < size; i++) {
            DynamicObject billBalanceObj = billBalanceObjs.get(i);
            // For the first row only, the days from the begin date up to its date are filled with
            // the opening balance; the row's own date is not filled, since the loop end is
            // exclusive.
            Date bizDate = billBalanceObj.getDate(balBizDateProp);

            //算期初到最小业务日期之间的账目数据
            if (i == 0 && beginDate != null && beginDate.before(bizDate)) {
                //由上笔余额生成当前周期新的余额（查询期初时）
                addBillBalanceByDate(dimConfig, beginDate, bizDate, lstBalance, lstFreezeBalance, balanceObjMap, billBalanceObj);
            }

            // Credit raises and debit lowers the balance, as in updateDayBillBalance.
            BigDecimal creditAmount = billBalanceObj.getBigDecimal(balCreditAmountProp);
            BigDecimal debitAmount = billBalanceObj.getBigDecimal(balDebitAmountProp);

            // Opening and closing are set from the running balance carried from the previous row.
            billBalanceObj.set(lstBalanceProp, lstBalance);
            billBalanceObj.set(amountProp, lstBalance.add(creditAmount).subtract(debitAmount));

            // From the second row on, the gap from the day after the previous row up to this row's
            // date is filled with the previous row's closing balance. For example, rows on days 3
            // and 7 give fillers on days 4 to 6 in the day cycle.
            if (i > 0) {
                DynamicObject lstBillBalance = billBalanceObjs.get(i - 1);
                lstBalance = lstBillBalance.getBigDecimal(amountProp);
                Date lstBizDate = DateUtils.getNextDay(lstBillBalance.getDate(balBizDateProp), 1);
                //由上笔余额生成当前周期新的余额
                addBillBalanceByDate(dimConfig, lstBizDate, bizDate, lstBalance, lstFreezeBalance, balanceObjMap, billBalanceObj);
            }

            // This row's closing becomes the running balance for the next row and the trailing
            // fill.
            lstBalance = billBalanceObj.getBigDecimal(amountProp);
            //计算有效余额和冻结余额
            lstFreezeBalance = updateFreezeBalance(lstBalance, lstFreezeBalance, billBalanceObj, balanceMapConfig);

            //排除掉全是空的记录
            if (EmptyUtil.isNoEmpty(creditAmount) || EmptyUtil.isNoEmpty(debitAmount)
                    || EmptyUtil.isNoEmpty(lstFreezeBalance) || EmptyUtil.isNoEmpty(lstBalance)) {
                // A row is kept only when EmptyUtil reports at least one of credit, debit, frozen
                // or balance as non-empty.
                balanceObjMap.put(bizDate, billBalanceObj);
            }
        }

        //最大业务日期至截止日期之间的余额数据
        DynamicObject lastBalanceObj = billBalanceObjs.get(billBalanceObjs.size() - 1);
        // The trailing fill starts from the last row's closing balance and the day after its date.
        lstBalance = lastBalanceObj.getBigDecimal(amountProp);
        Date lstBizDate = DateUtils.getNextDay(lastBalanceObj.getDate(balBizDateProp), 1);
        // One day is added because the fill loop stops before its end, which makes the end date
        // itself included.
        Date nextDay = DateUtils.getNextDay(endDate, 1);
        addBillBalanceByDate(dimConfig, lstBizDate, nextDay, lstBalance, lstFreezeBalance, balanceObjMap, lastBalanceObj);

        if (lastBizDate != null) {
            // Drops the previous stored row added at the start. Any filler or amount row put on
            // that same date is dropped with it.
            balanceObjMap.remove(lastBizDate);
        }
        // Copies the map values in ascending date order.
        return new ArrayList<>(balanceObjMap.values());
    }

    /**
     * 更新冻结余额和有效余额
     *
     * @param lstBalance
     * @param lstFreezeBalance
     * @param billBalanceObj
     * @param balanceMapConfig balanceMapConfig
     * @return 冻结余额更新
     */
    private BigDecimal updateFreezeBalance(BigDecimal lstBalance, BigDecimal lstFreezeBalance, DynamicObject billBalanceObj, BalanceMapConfig balanceMapConfig) {
        // Only entities with a frozen-balance property track it. The running frozen amount grows
        // by this row's frozen change, and valid = balance − frozen. Example: a balance of 130
        // with a running frozen of 20 and a change of 10 gives frozen 30 and valid 100. Without
        // the property, valid equals the whole balance.
        if (billBalanceObj.containsProperty(balanceMapConfig.getFreezeBalanceProp())) {
            BigDecimal freezeBalance = billBalanceObj.getBigDecimal(balanceMapConfig.getFreezeBalanceProp());
            if (freezeBalance != null && freezeBalance.compareTo(BigDecimal.ZERO) != 0) {
                lstFreezeBalance = lstFreezeBalance.add(freezeBalance);
            }

            // Stores the cumulative frozen amount, not the row's own change.
            billBalanceObj.set(balanceMapConfig.getFreezeBalanceProp(), lstFreezeBalance);

            //期初余额 - 冻结余额
            BigDecimal validBalance = lstBalance.subtract(lstFreezeBalance);

            billBalanceObj.set(balanceMapConfig.getValiBalanceProp(), getValidBalance(validBalance, lstFreezeBalance));
        } else {
            billBalanceObj.set(balanceMapConfig.getValiBalanceProp(), lstBalance);
        }

        // The running frozen amount is handed to the next row.
        return lstFreezeBalance;
    }

    private BigDecimal getValidBalance(BigDecimal validBalance, BigDecimal freezeBalance) {
        // Once frozen reaches the threshold constant from BillDimDataService, valid balance is
        // forced to zero; below it, balance minus frozen is used.
        return freezeBalance.compareTo(BillDimDataService.CHECK_FREEZE_AMOUNT) >= 0? BigDecimal.ZERO : validBalance;
    }

    /**
     * 获取截止制定日期，上一笔单据余额记录（按单据ID分组，取第一行）
     * @param dimConfig
     * @param billIds
     * @param beginDate
     * @return
     */
    private Map<Long, DynamicObject> getLastDateBillBalance(BillDimBalanceConfig dimConfig, Set<Long> billIds, Date beginDate) {
        // Returns, for each bill, the latest stored balance before the given date, built as a new
        // object holding only key fields and balances.
        BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
        Map<Long, DynamicObject> billBalMap = new HashMap<>(INIT_SIZE);

        // The DAO gets its own copy of the ids, so the caller's set is left as it was.
        DataSet dataSet = dataDaoService.queryMaxDateBillBalance(dimConfig, new HashSet<>(billIds), beginDate);
        // An empty map means no bill has an earlier balance; the set is still closed.
        if (dataSet == null || dataSet.isEmpty()) {
            close(dataSet);
            return billBalMap;
        }

        // The frozen balance is copied only when the config calculates it.
        boolean calcFreezeBalance = billBalConfig.isCalcFreezeBalance();

        try {
            String billIdProp = billBalConfig.getBillIdProp();
            for (Row firstRow : dataSet) {
                Long billId = firstRow.getLong(billIdProp);
                // Only the first row per bill is kept, so the query's row order decides which
                // stored row counts as latest.
                if (billBalMap.containsKey(billId)) {
                    continue;
                }

                // A fresh object of the balance entity, not the stored row, so saving it would
                // create a new row.
                DynamicObject balanceObj = TmcDataServiceHelper.newDynamicObject(dimConfig.getBillBalEntity());
                balanceObj.set(billBalConfig.getBillIdProp(), billId);
                balanceObj.set(billBalConfig.getOrgProp(), firstRow.getLong(billBalConfig.getOrgProp()));
                balanceObj.set(billBalConfig.getCurrencyProp(), firstRow.getLong(billBalConfig.getCurrencyProp()));
                balanceObj.set(billBalConfig.getBizDateProp(), firstRow.getDate(billBalConfig.getBizDateProp()));
                balanceObj.set(billBalConfig.getAmountProp(), firstRow.getBigDecimal(billBalConfig.getAmountProp()));
                balanceObj.set(billBalConfig.getValiBalanceProp(), firstRow.getBigDecimal(billBalConfig.getValiBalanceProp()));
                if (calcFreezeBalance) {
                    balanceObj.set(billBalConfig.getFreezeBalanceProp(), firstRow.getBigDecimal(billBalConfig.getFreezeBalanceProp()));
                }
                billBalMap.put(billId, balanceObj);
            }
        } finally {
            close(dataSet);
        }

        return billBalMap;
    }

    /**
     * 根据制定日期与当前日期生成制定周期的余额记录
     * @param dimConfig
     * @param beginDate
     * @param endDate
     * @param lstBalance
     * @param lstFreezeBalance
     * @param balanceObjMap
     * @param billBalanceObj
     */
    private void addBillBalanceByDate(BillDimBalanceConfig dimConfig, Date beginDate, Date endDate, BigDecimal lstBalance,
                                      BigDecimal lstFreezeBalance, TreeMap<Date, DynamicObject> balanceObjMap, DynamicObject billBalanceObj) {
        // Adds carried-forward rows from begin date up to but not including end date, at the
        // configured cycle's step. Each row copies dimensions, bill, org and currency from the
        // template object and has no debit or credit. Rows go into the caller's map keyed by date.
        String entityName = billBalanceObj.getDataEntityType().getName();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();

        // The cycle enum picks both the snapping rule and the step size below.
        CreateBalCycleEnum createBalCycleEnum = CreateBalCycleEnum.getEnum(dimConfig.getCreateBalCycle());

        Date startDate = beginDate;
        // The end is exclusive. For example, in the day cycle, begin day 3 and end day 6 give rows
        // on days 3, 4 and 5.
        while (startDate.before(endDate)) {
            switch (createBalCycleEnum) {
                // A week whose first day already holds a row is skipped; otherwise the row goes on
                // that week's first day.
                case WEEK:
                    Date firstDayOfWeek = DateUtils.getFirstDayOfWeek(startDate);
                    if (!balanceObjMap.containsKey(firstDayOfWeek)) {
                        startDate = firstDayOfWeek;
                    } else {
                        //本周有数据，从下周开始
                        Date endDayOfWeek = DateUtils.getNextDay(firstDayOfWeek, 6);
                        if (!balanceObjMap.subMap(firstDayOfWeek, endDayOfWeek).isEmpty()) {
                            startDate = DateUtils.getNextWeek(firstDayOfWeek, 1);
                            continue;
                        }
                    }

                    // If snapping to the week start moved before the begin date, the next week's
                    // first day is used, so no row falls before the range. Example: a Wednesday
                    // begin moves to the following Monday, not back two days.
                    if (startDate.compareTo(beginDate) < 0) {
                        startDate = DateUtils.getNextWeek(firstDayOfWeek, 1);
                    }
                    break;
                // Same rule by month: a row goes on the first day of the month unless that day is
                // already taken or lies before the begin date.
                case MONTH:
                    Date firstDayOfMonth = DateUtils.getFirstDayOfMonth(startDate);
                    if (!balanceObjMap.containsKey(firstDayOfMonth)) {
                        startDate = firstDayOfMonth;
                    } else {
                        Date endDayOfMonth = DateUtils.getLastDayOfMonth(firstDayOfMonth);
                        if (!balanceObjMap.subMap(firstDayOfMonth, endDayOfMonth).isEmpty()) {
                            startDate = DateUtils.getNextMonth(firstDayOfMonth, 1);
                            continue;
                        }
                    }

                    if (startDate.compareTo(beginDate) < 0) {
                        startDate = DateUtils.getNextMonth(firstDayOfMonth, 1);
                    }
                    break;
                // The day cycle uses the date as given, with no snapping.
                default:
                    break;
            }

            // Snapping or skipping may jump past the end, which ends the fill.
            if (startDate.compareTo(endDate) >= 0) {
                break;
            }

            // The filler row copies every dimension property named in the config from the
            // template.
            DynamicObject addBalanceObj = TmcDataServiceHelper.newDynamicObject(entityName);
            for (Map.Entry<String, String> entry : balanceMapConfig.getDimenProps().entrySet()) {
                addBalanceObj.set(entry.getValue(), billBalanceObj.get(entry.getValue()));
            }
            addBalanceObj.set(balanceMapConfig.getBillIdProp(), billBalanceObj.get(balanceMapConfig.getBillIdProp()));
            addBalanceObj.set(balanceMapConfig.getOrgProp(), billBalanceObj.get(balanceMapConfig.getOrgProp()));
            addBalanceObj.set(balanceMapConfig.getCurrencyProp(), billBalanceObj.get(balanceMapConfig.getCurrencyProp()));
            addBalanceObj.set(balanceMapConfig.getBizDateProp(), startDate);
            addBalanceObj.set(balanceMapConfig.getLstBalanceProp(), lstBalance);
            // Opening and closing are both the carried balance, since nothing moved in the period.
            addBalanceObj.set(balanceMapConfig.getAmountProp(), lstBalance);

            BigDecimal validBalance = lstBalance.subtract(lstFreezeBalance);
            // Valid balance uses the same threshold rule as amount rows.
            validBalance = getValidBalance(validBalance, lstFreezeBalance);
            addBalanceObj.set(balanceMapConfig.getValiBalanceProp(), validBalance);
            addBalanceObj.set(balanceMapConfig.getDebitAmountProp(), BigDecimal.ZERO);
            addBalanceObj.set(balanceMapConfig.getCreditAmountProp(), BigDecimal.ZERO);

            String freezeBalanceProp = balanceMapConfig.getFreezeBalanceProp();

            // Frozen balance is set only when the entity has that property.
            if (addBalanceObj.containsProperty(freezeBalanceProp)) {
                addBalanceObj.set(freezeBalanceProp, lstFreezeBalance);
            }

            if (addBalanceObj.containsProperty("keycol")) {
                // The key column is derived from fields already set, so it is generated after
                // them.
                addBalanceObj.set("keycol", BillDimBalanceHelper.genKeyCol(addBalanceObj, balanceMapConfig));
            }

            // A filler is stored only when EmptyUtil reports the balance, valid or frozen amount
            // as non-empty. Otherwise the date is skipped, yet the loop still advances.
            if (EmptyUtil.isNoEmpty(lstBalance) || EmptyUtil.isNoEmpty(validBalance) || EmptyUtil.isNoEmpty(lstFreezeBalance)) {
                balanceObjMap.put(startDate, addBalanceObj);
            }

            //周期会影响该字段值
            switch (createBalCycleEnum) {
                // Step to the next period; the default branch steps by a month.
                case WEEK:
                    startDate = DateUtils.getNextDay(startDate, 7);
                    break;
                case DAY:
                    startDate = DateUtils.getNextDay(startDate, 1);
                    break;
                default:
                    startDate = DateUtils.getNextMonth(startDate, 1);
                    break;
            }
        }
    }

    /**
     * 返回单据金额余额数据集记录
     * @param billBalEntity
     * @param fieldNames
     * @param billBalRows
     * @param balanceMapConfig
     * @return
     */
    private List<DynamicObject> getBillBalances(String billBalEntity, String[] fieldNames, List<Row> billBalRows,
                                                BalanceMapConfig balanceMapConfig) {
        // Turns amount rows into balance objects of the balance entity, copying each column the
        // entity has. Freeze credit and debit columns are not copied; they are combined into the
        // frozen balance instead.
        List<DynamicObject> billBalances = new ArrayList<>(INIT_SIZE);
        for (Row row : billBalRows) {
            DynamicObject balanceObj = TmcDataServiceHelper.newDynamicObject(billBalEntity);
            BigDecimal freezeCredit = BigDecimal.ZERO;
            BigDecimal freezeDebit = BigDecimal.ZERO;

            for (String fieldName : fieldNames) {
                switch (fieldName) {
                    case "freezecreditamount":
                        freezeCredit = row.getBigDecimal(fieldName);
                        break;
                    case "freezedebitamount":
                        freezeDebit = row.getBigDecimal(fieldName);
                        break;
                    default:
                        // Columns with no matching property on the entity are ignored.
                        if (balanceObj.containsProperty(fieldName)) {
                            balanceObj.set(fieldName, row.get(fieldName));
                        }
                        break;
                }
            }

            if (balanceObj.containsProperty(balanceMapConfig.getFreezeBalanceProp())) {
                // Frozen change = freeze credit − freeze debit; for example 30 credit and 10 debit
                // gives 20. If those columns are absent, both stay zero and the change is zero.
                balanceObj.set(balanceMapConfig.getFreezeBalanceProp(), freezeCredit.subtract(freezeDebit));
            }

            if (balanceObj.containsProperty("keycol")) {
                // The key column is generated last, after every copied field is in place.
                balanceObj.set("keycol", BillDimBalanceHelper.genKeyCol(balanceObj, balanceMapConfig));
            }

            billBalances.add(balanceObj);
        }
        return billBalances;
    }
}
