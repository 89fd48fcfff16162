/*
 * Builds the data sets a balance update reads. getBillData queries the configured bills under
 * balance-side field aliases. getBillAmount takes that bill set, queries each initial-amount,
 * amount and freeze source limited to those bills and dates, joins every record to its bill, and
 * sums per bill and business date. Each record's amount lands in exactly one of four columns
 * (debit, credit, freeze credit, freeze debit), with zeros in the others, so the union of all
 * sources is grouped in one pass. getBillAmount consumes the bill set: it reads only copies and
 * closes the original at the end.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.AmountMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BaseMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.FreezeMapConfig;

/**
 * 单据余额数据服务：按单据维度配置查询单据，以及单据的期初金额、金额和冻结记录。
 */
public class BillDimDataService {

    /**
     * 冻结金额达到该值时视为全额冻结，有效余额为零。
     */
    public static final BigDecimal CHECK_FREEZE_AMOUNT = new BigDecimal("9999999999999");

    /**
     * The loan sign is compared only with credit. Any other value, including null, is summed into
     * the debit column.
     */
    private static final String LOAN_CREDIT = "credit";
    /**
     * Only records whose freeze type equals one of these two values are queried; any other type is
     * left out.
     */
    private static final String FREEZE = "freeze";
    private static final String UNFREEZE = "unfreeze";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * These column names are fixed and are not taken from the balance configuration. Freeze
     * amounts sum into the first and unfreeze amounts into the second.
     */
    private static final String FREEZE_CREDIT = "freezecreditamount";
    private static final String FREEZE_DEBIT = "freezedebitamount";
    /**
     * Aliases for a record's bill link and amount, used by the join and by addField in joinBill.
     */
    private static final String SRC_BILL = "srcbill";
    private static final String SRC_AMOUNT = "srcamount";

    private final BillDimDataDAOService dataDaoService;

    public BillDimDataService(BillDimDataDAOService dataDaoService) {
        this.dataDaoService = dataDaoService;
    }

    /**
     * 查询配置的单据：单据ID、组织、币别取余额上的字段名，另带起止日期、维度字段和金额记录匹配的单据字段。
     */
    public DataSet getBillData(BillDimBalanceParam param) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balConfig = dimConfig.getBillBalConfig();
        // 输出字段 -> 单据字段
        Map<String, String> fields = new LinkedHashMap<>();
        // Keys are output aliases (balance field names) and values are bill fields. With balance
        // ID field billid and bill ID field id, the first entry becomes "id as billid".
        fields.put(balConfig.getBillIdProp(), dimConfig.getBillIdProp());
        fields.put(balConfig.getOrgProp(), dimConfig.getOrgProp());
        fields.put(balConfig.getCurrencyProp(), dimConfig.getCurrencyProp());
        if (EmptyUtil.isNoEmpty(dimConfig.getStartDateProp())) {
            fields.put(START_DATE, dimConfig.getStartDateProp());
        }
        if (EmptyUtil.isNoEmpty(dimConfig.getEndDateProp())) {
            fields.put(END_DATE, dimConfig.getEndDateProp());
        }
        // putIfAbsent means a dimension never replaces the ID, org, currency or date aliases. A
        // dimension whose balance field is already a key is dropped.
        balConfig.getDimenProps().forEach((prop, balProp) -> fields.putIfAbsent(balProp, prop));
        List<String> destBillProps = new ArrayList<>();
        dimConfig.getInitAmountEntry().forEach(c -> destBillProps.add(c.getDestBillProp()));
        dimConfig.getAmountEntry().forEach(c -> destBillProps.add(c.getDestBillProp()));
        dimConfig.getFreezeEntry().forEach(c -> destBillProps.add(c.getDestBillProp()));
        // Match fields are selected under their own names so joinBill can join on them. Empty ones
        // are skipped because they fall back to the bill ID alias.
        destBillProps.stream().filter(EmptyUtil::isNoEmpty).forEach(prop -> fields.putIfAbsent(prop, prop));

        QFilter filter = dimConfig.getCondition();
        if (EmptyUtil.isNoEmpty(param.getBillIds())) {
            // The ID restriction uses the bill entity's own field name, not its alias.
            filter = filter == null ? new QFilter(dimConfig.getBillIdProp(), "in", param.getBillIds())
                    : filter.and(dimConfig.getBillIdProp(), "in", param.getBillIds());
        }
        String selectFields = fields.entrySet().stream().map(e -> e.getValue() + " as " + e.getKey())
                .collect(Collectors.joining(","));
        return dataDaoService.queryBillDataSet(dimConfig.getBillEntity(), selectFields, filter);
    }

    /**
     * 汇总单据的期初金额、金额和冻结记录：每张单据每个业务日期一行，带单据字段和借贷方发生额、冻结和解冻金额。
     */
    public DataSet getBillAmount(BillDimBalanceParam param, DataSet dsBill) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balConfig = dimConfig.getBillBalConfig();
        String creditProp = balConfig.getCreditAmountProp();
        String debitProp = balConfig.getDebitAmountProp();
        // The bill set's aliased field names are read once. They are both the right side of every
        // join's select and the group keys at the end.
        String[] billFields = dsBill.getRowMeta().getFieldNames();
        DataSet dsAmount = null;
        try {
            List<AmountMapConfig> amountConfigs = new ArrayList<>(dimConfig.getInitAmountEntry());
            amountConfigs.addAll(dimConfig.getAmountEntry());
            for (AmountMapConfig config : amountConfigs) {
                String destBillProp = getDestBillProp(config, balConfig);
                // A copy is passed because getValues closes the set it reads; the original stays
                // open for the joins that follow.
                QFilter filter = getAmountFilter(config, getValues(dsBill.copy(), destBillProp), param);
                String selectFields = getAmountFields(config, balConfig);
                // Which DAO query runs depends on whether the config is in the initial-amount
                // list, checked with contains.
                boolean isInit = dimConfig.getInitAmountEntry().contains(config);
                DataSet dataSet = isInit ? dataDaoService.queryBillInitAmountDataSet(config.getEntity(), selectFields, filter)
                        : dataDaoService.queryBillAmountDataSet(config.getEntity(), selectFields, filter);
                String target = LOAN_CREDIT.equals(config.getLoanSign()) ? creditProp : debitProp;
                dsAmount = union(dsAmount, joinBill(dataSet, target, dsBill, billFields, destBillProp, balConfig));
            }
            for (FreezeMapConfig config : dimConfig.getFreezeEntry()) {
                String destBillProp = getDestBillProp(config, balConfig);
                QFilter filter = getAmountFilter(config, getValues(dsBill.copy(), destBillProp), param);
                // 先按配置的过滤条件取记录ID，再按冻结类型分别取冻结和解冻记录
                Set<Object> ids = getValues(dataDaoService.queryBillFreezeDataSet(config.getEntity(), "id", filter), "id");
                String selectFields = "id," + getAmountFields(config, balConfig);
                // Every freeze config adds two sources to the union, one for freeze and one for
                // unfreeze.
                for (String freezeType : Arrays.asList(FREEZE, UNFREEZE)) {
                    DataSet dataSet = dataDaoService.queryBillFreezeDataSet(config.getEntity(), selectFields,
                            new QFilter("id", "in", ids).and(config.getFreezeTypeProp(), "=", freezeType));
                    String target = FREEZE.equals(freezeType) ? FREEZE_CREDIT : FREEZE_DEBIT;
                    dsAmount = union(dsAmount, joinBill(dataSet, target, dsBill, billFields, destBillProp, balConfig));
                }
            }
        } finally {
            // The bill set is closed even when a query fails. All joins read copies of it.
            dsBill.close();
        }
        // null is returned only when the configuration has no initial, amount or freeze entries,
        // so callers must handle it.
        if (dsAmount == null) {
            return null;
        }
        // Grouping by every bill field plus the business date gives one row per bill and day. For
        // example, two credit flows of 100 and 50 on the same bill and day become one row with
        // credit 150.
        List<String> groupFields = new ArrayList<>(Arrays.asList(billFields));
        groupFields.add(balConfig.getBizDateProp());
        return dsAmount.groupBy(groupFields.toArray(new String[0]))
                .sum(debitProp).sum(creditProp).sum(FREEZE_CREDIT).sum(FREEZE_DEBIT).finish();
    }

    private String getDestBillProp(BaseMapConfig config, BalanceMapConfig balConfig) {
        // With no match field configured, records are matched against the bill ID column through
        // its balance alias.
        return EmptyUtil.isEmpty(config.getDestBillProp()) ? balConfig.getBillIdProp() : config.getDestBillProp();
    }

    private String getAmountFields(BaseMapConfig config, BalanceMapConfig balConfig) {
        // With flow fields bill, bizdate and amount, and balance date field bizdate, this gives
        // "bill as srcbill,bizdate as bizdate,amount as srcamount".
        return config.getSrcBillProp() + " as " + SRC_BILL + "," + config.getBizDateProp() + " as "
                + balConfig.getBizDateProp() + "," + config.getAmountProp() + " as " + SRC_AMOUNT;
    }

    /**
     * 记录自身的过滤条件，限定为这些单据，业务日期在开始日期（含）到截止日期（含）之间，日期为空时不限。
     */
    private QFilter getAmountFilter(BaseMapConfig config, Set<Object> billValues, BillDimBalanceParam param) {
        String bizDateProp = config.getBizDateProp();
        // A record source with no filter of its own is limited only by the bill values and the
        // dates.
        QFilter qFilter = config.getFilter() == null ? new QFilter(config.getSrcBillProp(), "in", billValues)
                : config.getFilter().and(config.getSrcBillProp(), "in", billValues);
        if (param.getBeginDate() != null) {
            qFilter.and(bizDateProp, ">=", param.getBeginDate());
        }
        if (param.getEndDate() != null) {
            // The end bound is "less than midnight starting the day after the end date", so the
            // whole end day counts whatever its time. An end date at 15:00 still includes records
            // from 18:00 that day.
            qFilter.and(bizDateProp, "<", DateUtils.getNextDay(DateUtils.truncateDate(param.getEndDate()), 1));
        }
        return qFilter;
    }

    /**
     * 金额记入目标列，其余三列为零，再连接单据数据。
     */
    private DataSet joinBill(DataSet dataSet, String target, DataSet dsBill, String[] billFields, String destBillProp,
                             BalanceMapConfig balConfig) {
        // Fixed column order: debit, credit, freeze credit, freeze debit. The target column takes
        // the srcamount expression and the other three take the literal 0.
        String[] amountFields = {balConfig.getDebitAmountProp(), balConfig.getCreditAmountProp(), FREEZE_CREDIT, FREEZE_DEBIT};
        for (String amountField : amountFields) {
            dataSet = dataSet.addField(amountField.equals(target) ? SRC_AMOUNT : "0", amountField);
        }
        List<String> leftFields = new ArrayList<>(Arrays.asList(amountFields));
        // The left side keeps the business date and the four amounts; srcbill and srcamount are
        // dropped once the join is done.
        leftFields.add(0, balConfig.getBizDateProp());
        // Each join reads a fresh copy of the bill set, so the bill set can serve every source.
        return dataSet.join(dsBill.copy()).on(SRC_BILL, destBillProp)
                .select(leftFields.toArray(new String[0]), billFields).finish();
    }

    private DataSet union(DataSet dsAmount, DataSet dataSet) {
        return dsAmount == null ? dataSet : dsAmount.union(dataSet);
    }

    private Set<Object> getValues(DataSet dataSet, String field) {
        // A set removes repeated values. The data set is closed even on failure, so callers pass
        // copies or sets they will not read again.
        Set<Object> values = new HashSet<>();
        try {
            for (Row row : dataSet) {
                values.add(row.get(field));
            }
        } finally {
            dataSet.close();
        }
        return values;
    }
}
