/*
 * Turns a bill-dimension balance setting record into a BillDimBalanceConfig. Header fields give
 * the bill entity, the balance entity and the bill's property names. The initial-amount, amount
 * and freeze entry rows each become a mapping to a source entity with its own filter. The
 * balance-entry rows fill the balance mapping. Stored filter-grid JSON is rebuilt into a QFilter
 * for the entity it belongs to. genKeyCol uses a balance mapping to reduce one balance row to a
 * SHA-256 Base64 key built from its bill id, business date, org and currency values.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDigestHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.AmountMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.FreezeMapConfig;
import kd.tmc.fcs.common.enums.BillBalanceMapEnum;

/**
 * 获取配置的信息Helper
 */
public class BillDimBalanceHelper {

    /**
     * Holds four name:value pairs, each followed by a comma. genKeyCol fills them in this order:
     * bill id, business date, org, currency.
     */
    private static final String KEY_COL = "%s:%s,%s:%s,%s:%s,%s:%s,";

    public static BillDimBalanceConfig getBillDimBalanceConfig(DynamicObject billDim) {
        String billEntity = billDim.getString("billentity.number");
        // getFilterGridFilter returns null when no filter tag is stored, so the config may carry a
        // null bill filter.
        QFilter billFilter = getFilterGridFilter(billDim.getString("billfilter_tag"), billEntity);
        BillDimBalanceConfig dimConfig = BillDimBalanceConfig.build(billEntity,
                billDim.getString("billbalentity.number"), billFilter);

        dimConfig.setBillIdProp(billDim.getString("billidprop"))
                .setOrgProp(billDim.getString("orgprop"))
                .setCurrencyProp(billDim.getString("currencyprop"))
                .setStartDateProp(billDim.getString("startdateprop"))
                .setEndDateProp(billDim.getString("enddateprop"))
                .setCreateBalCycle(billDim.getString("createbalcycle"));

        String dimenProps = billDim.getString("dimenprops");
        // Dimension properties are stored wrapped in commas. For example ",a,b," is trimmed to
        // "a,b" and split into "a" and "b". The value ",," means no properties and is skipped.
        if (EmptyUtil.isNoEmpty(dimenProps) && !dimenProps.equals(",,")) {
            String[] split = dimenProps.substring(1, dimenProps.length() - 1).split(",");
            for (String prop : split) {
                dimConfig.addDimenProp(prop);
            }
        }
        // Each initial-amount row is read with the ie_ prefix. Its filter is built against that
        // row's own entity, not the bill entity.
        DynamicObjectCollection initAmountEntry = billDim.getDynamicObjectCollection("initamountentry");
        for (DynamicObject entry : initAmountEntry) {
            String entityNumber = entry.getDynamicObject("ie_billentity").getString("number");
            QFilter filter = getFilterGridFilter(entry.getString("ie_filter_tag"), entityNumber);

            AmountMapConfig amountMapConfig = AmountMapConfig.build(entityNumber, entry.getString("ie_srcbillprop"),
                    entry.getString("ie_bizdateprop"), entry.getString("ie_amountprop"),
                    entry.getString("ie_loansign"), filter)
                    .setDestBillProp(entry.getString("ie_destbillprop"));
            dimConfig.addInitAmountEntry(amountMapConfig);
        }
        // Same shape as the initial-amount rows, but read with the ae_ prefix and added as
        // ordinary amount entries.
        DynamicObjectCollection amountEntry = billDim.getDynamicObjectCollection("amountentry");
        for (DynamicObject entry : amountEntry) {
            String entityNumber = entry.getDynamicObject("ae_billentity").getString("number");
            QFilter filter = getFilterGridFilter(entry.getString("ae_filter_tag"), entityNumber);
            AmountMapConfig amountMapConfig = AmountMapConfig.build(entityNumber, entry.getString("ae_srcbillprop"),
                    entry.getString("ae_bizdateprop"), entry.getString("ae_amountprop"),
                    entry.getString("ae_loansign"), filter)
                    .setDestBillProp(entry.getString("ae_destbillprop"));
            dimConfig.addAmountEntry(amountMapConfig);
        }
        // Freeze rows carry a freeze-type property where amount rows carry a loan sign.
        DynamicObjectCollection freezeEntry = billDim.getDynamicObjectCollection("freezeentry");
        for (DynamicObject entry : freezeEntry) {
            String entityNumber = entry.getDynamicObject("fe_billentity").getString("number");
            QFilter filter = getFilterGridFilter(entry.getString("fe_filter_tag"), entityNumber);
            FreezeMapConfig freezeMapConfig = FreezeMapConfig.build(entityNumber, entry.getString("fe_srcbillprop"),
                    entry.getString("fe_bizdateprop"), entry.getString("fe_amountprop"),
                    entry.getString("fe_freezetypeprop"), filter)
                    .setDestBillProp(entry.getString("fe_destbillprop"));
            dimConfig.addFreezeAmountEntry(freezeMapConfig);
        }
        // getBillBalConfig returns nothing and fills the mapping it is passed. The balance mapping
        // is therefore completed through the reference dimConfig hands out.
        BalanceMapConfig billBalConfig = dimConfig.getBillBalConfig();
        getBillBalConfig(billDim, billBalConfig);
        return dimConfig;
    }

    /**
     * Each balance-entry row pairs a balance property name with the selected property on the
     * balance entity. Names that BillBalanceMapEnum recognises go to a fixed setter. Any other
     * name, where getEnum returns null, is stored as an extra dimension keyed by that name.
     */
    private static void getBillBalConfig(DynamicObject billDim, BalanceMapConfig balanceMapConfig) {
        DynamicObjectCollection billBalEntry = billDim.getDynamicObjectCollection("billbalentry");
        for (DynamicObject entry : billBalEntry) {
            String balProp = entry.getString("be_balprop");
            String balSelProp = entry.getString("be_balselprop");
            BillBalanceMapEnum propEnum = BillBalanceMapEnum.getEnum(balProp);
            if (propEnum != null) {
                switch (propEnum) {
                    case ID:
                        balanceMapConfig.setBillIdProp(balSelProp);
                        break;
                    case ORG:
                        balanceMapConfig.setOrgProp(balSelProp);
                        break;
                    case CURRENCY:
                        balanceMapConfig.setCurrencyProp(balSelProp);
                        break;
                    case BIZDATE:
                        balanceMapConfig.setBizDateProp(balSelProp);
                        break;
                    case AMOUNT:
                        balanceMapConfig.setAmountProp(balSelProp);
                        break;
                    case DEBITAMOUNT:
                        balanceMapConfig.setDebitAmountProp(balSelProp);
                        break;
                    case CREDITAMOUNT:
                        balanceMapConfig.setCreditAmountProp(balSelProp);
                        break;
                    case VALIBALANCE:
                        balanceMapConfig.setValiBalanceProp(balSelProp);
                        break;
                    case LSTBALANCE:
                        balanceMapConfig.setLstBalanceProp(balSelProp);
                        break;
                    case FREEZEBALANCE:
                        balanceMapConfig.setFreezeBalanceProp(balSelProp);
                        break;
                    // Enum values without a case of their own are ignored rather than treated as
                    // dimensions.
                    default:
                        break;
                }
            } else {
                balanceMapConfig.addDimenProp(balProp, balSelProp);
            }
        }
    }

    /**
     * Parses the JSON filter condition and builds it against the named entity's metadata. An empty
     * tag yields null rather than an empty filter, so callers must allow for a null result.
     */
    public static QFilter getFilterGridFilter(String filterTag, String entityName) {
        if (EmptyUtil.isEmpty(filterTag)) {
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterCondition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }

    /**
     * Derives a row key by filling KEY_COL and hashing it. For example, property billid=100, a
     * business date, org=7 and currency=1 give "billid:100,bizdate:<timestamp>,org:7,currency:1,",
     * which is then hashed. Rows with no business date all share the same key.
     */
    public static String genKeyCol(DynamicObject balanceObj, BalanceMapConfig balanceMapConfig) {
        Date bizDate = balanceObj.getDate(balanceMapConfig.getBizDateProp());
        if (bizDate == null) {
            // The blank key is returned as-is, without hashing.
            return " ";
        }
        // The date is formatted as a Timestamp, which keeps the time of day. Two rows on the same
        // day but at different times therefore produce different keys.
        String keyCol = String.format(KEY_COL, balanceMapConfig.getBillIdProp(),
                balanceObj.getLong(balanceMapConfig.getBillIdProp()), balanceMapConfig.getBizDateProp(),
                new Timestamp(bizDate.getTime()), balanceMapConfig.getOrgProp(),
                balanceObj.getLong(balanceMapConfig.getOrgProp()), balanceMapConfig.getCurrencyProp(),
                balanceObj.getLong(balanceMapConfig.getCurrencyProp()));
        return TmcDigestHelper.getSHA256Base64Str(keyCol);
    }
}
