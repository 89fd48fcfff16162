// The example: does the host's part for two jobs, on the host's stand-in in stubs/ (not one of the plug-ins).
package example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.business.opservice.billbalance.BillDimBalanceUpdateTask;
import kd.tmc.fcs.business.opservice.risk.RiskTradeScheduleService;
import kd.tmc.fcs.business.validate.risk.RiskTradeScheduleValidator;

/**
 * Runs two jobs in a row: a bill balance update over demo bills and flows that it registers and
 * saves itself, then a risk trade schedule operation driven by the command-line variables.
 */
public class Example {

    /**
     * Arguments are operation variables as name=value, e.g. schedule_daterange=20260101-20260131;
     * without any, schedule_cycle=7.
     */
    public static void main(String[] args) {
        // The balance job runs first and takes no arguments, so it runs the same way whatever is
        // passed on the command line.
        updateBillBalance();
        Map<String, String> variables = new HashMap<>();
        for (String arg : args) {
            // The split limit of 2 keeps any later '=' inside the value, so "a=b=c" gives name "a"
            // and value "b=c". An argument with no '=' maps to an empty string.
            String[] pair = arg.split("=", 2);
            // A repeated name keeps the last value given, because put overwrites.
            variables.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // The default applies only when there are no arguments at all. Any argument, even an
        // unrelated one, suppresses schedule_cycle=7.
        if (variables.isEmpty()) {
            variables.put("schedule_cycle", "7");
        }
        scheduleRiskTrade(variables);
    }

    /** As the scheduler would: one day-cycle configuration over two bills, then the task. */
    private static void updateBillBalance() {
        // Registers three entity types: bills with org and currency, flows that point at a bill
        // with a date, amount and direction, and balances that carry the columns the configuration
        // below maps to.
        EntityMetadataCache.register(new MainEntityType("fcs_demobill").addField(new TextProp("billno"))
                .addField(new BasedataProp("org")).addField(new BasedataProp("currency")));
        EntityMetadataCache.register(new MainEntityType("fcs_demoflow").addField(new BasedataProp("bill"))
                .addField(new DateProp("bizdate")).addField(new DecimalProp("amount")).addField(new TextProp("direction")));
        MainEntityType balance = new MainEntityType("fcs_demobalance");
        // The five amount columns use the default names listed in BillBalanceMapEnum.
        for (String field : new String[]{"amount", "debitamount", "creditamount", "valibalance", "lstbalance"}) {
            balance.addField(new DecimalProp(field));
        }
        EntityMetadataCache.register(balance.addField(new BasedataProp("billid")).addField(new BasedataProp("org"))
                .addField(new BasedataProp("currency")).addField(new DateProp("bizdate")));

        // Both bills share org 1 but use different currencies (1 and 2), so they have separate
        // bill and currency dimensions.
        DynamicObject billA = save("fcs_demobill", "billno", "A-001", "org", 1L, "currency", 1L);
        DynamicObject billB = save("fcs_demobill", "billno", "B-002", "org", 1L, "currency", 2L);
        Date today = DateUtils.getCurrentDate();
        // Bill A gets 1000 in four days ago and 300 out two days ago; bill B gets 500 in three
        // days ago. Reading in as credit and out as debit, A nets 1000 - 300 = 700 and B nets 500.
        save("fcs_demoflow", "bill", billA, "bizdate", DateUtils.getLastDay(today, 4), "amount", new BigDecimal("1000"), "direction", "in");
        save("fcs_demoflow", "bill", billA, "bizdate", DateUtils.getLastDay(today, 2), "amount", new BigDecimal("300"), "direction", "out");
        save("fcs_demoflow", "bill", billB, "bizdate", DateUtils.getLastDay(today, 3), "amount", new BigDecimal("500"), "direction", "in");

        // The configuration matches bills by their id field and takes org and currency from
        // same-named bill fields, with a day balance cycle (CreateBalCycleEnum.DAY).
        DynamicObject config = TmcDataServiceHelper.newDynamicObject("fcs_billdimbalance");
        config.set("enable", "1");
        config.set("billstatus", "C");
        config.set("billentity", reference("fcs_demobill"));
        config.set("billbalentity", reference("fcs_demobalance"));
        config.set("billidprop", "id");
        config.set("orgprop", "org");
        config.set("currencyprop", "currency");
        config.set("createbalcycle", "day");
        config.set("dimenprops", ",,");
        // Two amount rows on the flow entity split by direction: rows with "in" count as credit
        // and rows with "out" as debit.
        DynamicObjectCollection amountEntry = config.getDynamicObjectCollection("amountentry");
        addAmountRow(amountEntry, "credit", "[[\"direction\",\"=\",\"in\"]]");
        addAmountRow(amountEntry, "debit", "[[\"direction\",\"=\",\"out\"]]");
        // The configuration must be saved before the task runs: the task gets only the context and
        // an empty map, so it has to find the configuration in storage.
        SaveServiceHelper.save(new DynamicObject[]{config});

        new BillDimBalanceUpdateTask().execute(RequestContext.get(), new HashMap<>());

        System.out.println("Balance rows (bill, day, last balance, credit, debit, balance, valid balance):");
        for (DynamicObject row : BusinessDataServiceHelper.load("fcs_demobalance", "id", null)) {
            System.out.printf("  bill %s  %s  %s + %s - %s = %s  valid %s%n", row.get("billid"),
                    DateUtils.formatString(row.getDate("bizdate"), "yyyy-MM-dd"), row.get("lstbalance"),
                    row.get("creditamount"), row.get("debitamount"), row.get("amount"), row.get("valibalance"));
        }
    }

    /** As the operation engine would: the validator first; the service only when it added no message. */
    private static void scheduleRiskTrade(Map<String, String> variables) {
        // A single saved schedule record is wrapped as an ExtendedDataEntity for the validator and
        // passed bare to the service.
        DynamicObject record = save("fcs_riskschedule", "number", "RS-001");
        ExtendedDataEntity[] entities = {new ExtendedDataEntity(record)};
        RiskTradeScheduleValidator validator = new RiskTradeScheduleValidator();
        validator.setVariables(variables);
        validator.validate(entities);
        // Any error message stops the run, and the service is never called.
        if (!validator.getErrorMessages().isEmpty()) {
            System.out.println("Risk trade schedule refused " + variables + ": " + validator.getErrorMessages().values());
            return;
        }
        RiskTradeScheduleService service = new RiskTradeScheduleService();
        service.setOperationVariable(variables);
        DynamicObject[] dataEntities = {record};
        // The steps follow the operation engine's order: process, then afterProcess, then any
        // error infos passed to onReturnOperation.
        service.process(dataEntities);
        service.afterProcess(dataEntities);
        service.onReturnOperation(info -> System.out.println("Operation error: " + info.getMessage()));
        // getCalls returns the dispatch calls the service made, so the printout shows what was
        // passed on.
        List<String> calls = DispatchServiceHelper.getCalls();
        System.out.println("Risk trade schedule " + variables + " handed to the host: " + calls);
    }

    /**
     * Adds one amount mapping row. bill is the flow field that points at the bill, and the filter
     * is a JSON array of [field, operator, value] conditions.
     */
    private static void addAmountRow(DynamicObjectCollection entry, String loanSign, String filter) {
        DynamicObject row = entry.addNew();
        row.set("ae_billentity", reference("fcs_demoflow"));
        row.set("ae_srcbillprop", "bill");
        row.set("ae_bizdateprop", "bizdate");
        row.set("ae_amountprop", "amount");
        row.set("ae_loansign", loanSign);
        row.set("ae_filter_tag", filter);
    }

    /**
     * Builds an entity-object reference whose id and number are both the entity number passed in.
     */
    private static DynamicObject reference(String entityNumber) {
        DynamicObject entity = TmcDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", entityNumber);
        entity.set("number", entityNumber);
        return entity;
    }

    /**
     * values alternate field name and value. An odd count throws ArrayIndexOutOfBoundsException,
     * and a name that is not a String throws ClassCastException. The method returns the record it
     * built, not the array that save returns.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject record = TmcDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
