/*
 * Checks the balance model save validator on entry rows built as field/value pairs. Each case
 * validates one record and compares the exact list of messages for that record, in row order. The
 * rules under test are: every row needs a calculation bill, a bill-form bill needs an account and
 * a currency, a linked app needs its own fields only on fcs_balancemodel, and a custom row needs a
 * microservice instead of a bill.
 */
package kd.tmc.fcs.business.validate.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class BalanceModelSaveValidatorTest {

    private static final String OTHER = "bmv_t_othermodel";

    /**
     * Expected message text for a bill-form row lacking the bank account name, with the row number
     * counted from 1.
     */
    private static String account(int row) {
        return "第" + row + "行:参与计算单据（或基础资料）是单据,必须维护【参与计算的银行账户名称】。";
    }

    private static String currency(int row) {
        return "第" + row + "行:参与计算单据（或基础资料）是单据,必须维护【参与计算的币种】。";
    }

    private static DynamicObject ref(String number, String modelType) {
        DynamicObject o = TmcDataServiceHelper.newDynamicObject("bos_entityobject");
        o.set("id", number);
        o.set("number", number);
        o.set("modeltype", modelType);
        return o;
    }

    /** Each row is given as field/value pairs. */
    private static DynamicObject model(String entity, Object[]... rows) {
        DynamicObject d = TmcDataServiceHelper.newDynamicObject(entity);
        for (Object[] values : rows) {
            DynamicObject row = d.getDynamicObjectCollection("entry").addNew();
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
        }
        return d;
    }

    private static List<String> run(DynamicObject d) {
        BalanceModelSaveValidator v = new BalanceModelSaveValidator();
        ExtendedDataEntity e = new ExtendedDataEntity(d);
        v.validate(new ExtendedDataEntity[]{e});
        // A record with no messages is absent from the map, so it reads as an empty list.
        return v.getErrorMessages().getOrDefault(e, List.of());
    }

    @Test
    void completeRowPassesAndRowWithoutCalcBillIsRefused() {
        assertEquals(List.of(), run(model(OTHER, new Object[]{"calbill", ref("bmv_bill", "BillFormModel"),
                "calaccount", "acct", "calcurrency", "cur"})));
        // One empty row gives only the missing-bill message for row 1.
        assertEquals(List.of("第1行:请维护【参与计算单据（或基础资料）】。"), run(model(OTHER, new Object[]{})));
    }

    @Test
    void billFormModelNeedsAccountAndCurrencyCitingRowFromOne() {
        List<String> m = run(model(OTHER,
                new Object[]{"calbill", ref("bmv_base", "BaseFormModel")},
                new Object[]{"calbill", ref("bmv_bill", "BillFormModel")},
                new Object[]{"calbill", ref("bmv_bill", "BillFormModel"), "calcurrency", "cur"}));
        // Row 1 refers to a base form model and needs nothing. Row 2 is a bill with neither field,
        // so it gets the account message and then the currency message. Row 3 already has a
        // currency and so lacks only the account.
        assertEquals(List.of(account(2), currency(2), account(3)), m);
    }

    @Test
    void linkAppChecksOnBalanceModelStrategyCountElsewhere() {
        Object[] bare = {"calbill", ref("am_strategy", null), "linkapp", ref("bmv_app", null)};
        Object[] filled = {"calbill", ref("am_strategy", null), "linkapp", ref("bmv_app", null),
                "linkaccount", "a", "linkappname", "n", "calcount", "c"};
        assertEquals(List.of("第1行:关联应用（或基础资料）不为空,必须维护【适用账户与关联应用关系】。",
                "第1行:关联应用（或基础资料）不为空,必须维护【关联应用-关联属性】。"),
                run(model("fcs_balancemodel", bare, filled)));
        // On another model type the linked-app checks give nothing, but the bare row still lacks
        // calcount.
        assertEquals(List.of("第1行:请维护【参与计算的笔数字段】。"), run(model(OTHER, bare, filled)));
    }

    @Test
    void customRowNeedsMicroserviceInsteadOfCalcBill() {
        List<String> m = run(model(OTHER, new Object[]{"custom", true, "microservice", "svc"},
                new Object[]{"custom", true}));
        // Row 1, custom with a microservice, passes without any calculation bill. Row 2 reports
        // only the missing microservice, not the missing bill.
        assertEquals(List.of("第2行:请维护【微服务】信息。"), m);
    }
}
