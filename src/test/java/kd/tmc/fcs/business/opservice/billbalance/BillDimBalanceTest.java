/*
 * Runs the bill balance job against an in-memory store and checks the balance rows it leaves
 * behind. Each test registers a balance entity type with reg, saves a config with cfg that links
 * bills to their amount and freeze rows, and seeds movements a given number of days before today
 * with mv. It then runs the schedule task through runTask, or calls BillDimBalanceService
 * directly. bal reads the rows back into a day-sorted map of space-separated values, which is
 * compared with maps built by key and fill, so every expectation moves with the current date.
 * MemoryStore and the metadata registry are shared static state, cleared and registered again in
 * setUp before each test.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * The bill balance job as the host runs it: the schedule task over the last 90 days, or the service's
 * rebuild. Scene: bills (tbd_bill), amount rows (tbd_flow, kind "in" = credit, "out" = debit) and freeze
 * rows (tbd_frz, kind "freeze"/"unfreeze"); balance rows are compared per day as
 * "lstbalance credit debit amount valibalance [freezebalance]".
 */
class BillDimBalanceTest {

    private static final String BILL = "tbd_bill", FLOW = "tbd_flow", FRZ = "tbd_frz", BAL = "tbd_bal";
    /**
     * Column order of the expected value strings; PF adds freezebalance and is used only with
     * balance types registered with that extra field.
     */
    private static final String[] P = {"lstbalance", "creditamount", "debitamount", "amount", "valibalance"};
    private static final String[] PF = {"lstbalance", "creditamount", "debitamount", "amount", "valibalance", "freezebalance"};
    /**
     * Fields of a plain balance type; reg makes billid, org and currency basedata, bizdate a date
     * and the rest decimals.
     */
    private static final String[] BAL_FIELDS = {"billid", "org", "currency", "bizdate", "amount", "debitamount",
            "creditamount", "lstbalance", "valibalance"};

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps bills, movements and balance rows of an earlier test out
        // of this test's row counts and id lists.
        MemoryStore.clear();
        reg(BILL, "billno", "org", "currency", "applicant");
        // FLOW carries both a bill reference and a text billref, so a config can link amount rows
        // either by bill id or by bill number.
        reg(FLOW, "bill", "billref", "bizdate", "amount", "kind");
        reg(FRZ, "bill", "bizdate", "amount", "kind");
    }

    /**
     * Amount cycle: a row only on days with an amount or freeze movement. For bill a, day 4
     * freezes 200 of the 1000, so valibalance is 1000 - 200 = 800; day 3 debits 300, giving amount
     * 700 and valibalance 700 - 200 = 500; day 2 releases 50, leaving freeze 150 and valibalance
     * 550.
     */
    @Test
    void taskBuildsAmountCycleBalancesWithFreezeAndUpdatesThemOnRerun() {
        reg(BAL, BAL_FIELDS, "freezebalance");
        // The pair maps the computed freeze balance onto the balance type's freezebalance field.
        cfg(BAL, "amount", "freezebalance", "freezebalance");
        // Both bills get billno "B7" and applicant 7, so only their ids tell them apart, which is
        // how the config's billidprop links them.
        DynamicObject a = bill(7L), b = bill(7L);
        mv(FLOW, a, 5, "in", "1000");
        mv(FRZ, a, 4, "freeze", "200");
        mv(FLOW, a, 3, "out", "300");
        mv(FRZ, a, 2, "unfreeze", "50");
        mv(FLOW, b, 4, "in", "500");
        mv(FLOW, b, 1, "out", "100");
        // The three movements of b on one day are summed into a single row: credit 40 and debit
        // 100, so amount is 500 + 40 - 100 = 440 and valibalance is 440 - 40 = 400.
        mv(FLOW, b, 1, "in", "40");
        mv(FRZ, b, 1, "freeze", "40");

        runTask();
        Map<String, String> expA = new TreeMap<>(), expB = new TreeMap<>();
        expA.put(key(5), "0 1000 0 1000 1000 0");
        expA.put(key(4), "1000 0 0 1000 800 200");
        expA.put(key(3), "1000 0 300 700 500 200");
        expA.put(key(2), "700 0 0 700 550 150");
        expB.put(key(4), "0 500 0 500 500 0");
        expB.put(key(1), "500 40 100 440 400 40");
        assertEquals(expA, bal(BAL, a, PF));
        assertEquals(expB, bal(BAL, b, PF));
        List<Object> ids = ids(BAL);
        // Four rows for a and two for b; the sorted id list is kept to show that the rerun neither
        // adds nor replaces rows.
        assertEquals(6, ids.size());

        // Spoil one stored row: the rerun must recompute it in place, not add a second row.
        DynamicObject spoilt = BusinessDataServiceHelper.load(BAL, "id",
                new QFilter("billid", "=", a.getPkValue()).and("bizdate", "=", day(3)).toArray())[0];
        spoilt.set("amount", BigDecimal.ZERO);
        spoilt.set("valibalance", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{spoilt});

        // The rerun must rebuild the zeroed day-3 values from the movements, which the unchanged
        // expA checks.
        runTask();
        assertEquals(ids, ids(BAL));
        assertEquals(expA, bal(BAL, a, PF));
        assertEquals(expB, bal(BAL, b, PF));
    }

    /**
     * Day cycle: a row on every day from a bill's first balance through today, even on days
     * without movements.
     */
    @Test
    void dayCycleFillsEveryDayToTodayAndCarriesLastBalanceOfBillWithoutMovements() {
        reg(BAL, BAL_FIELDS);
        cfg(BAL, "day");
        DynamicObject a = bill(7L), c = bill(7L);
        mv(FLOW, a, 5, "in", "1000");
        // Bill c gets no movement at all; its only input is the stored row.
        mv(FLOW, a, 2, "out", "300");
        // c has no movement in the window; its last balance lies the day before the window.
        save(BAL, "billid", c.getPkValue(), "org", 1L, "currency", 1L, "bizdate", day(91), "lstbalance", dec("0"),
                "creditamount", dec("300"), "debitamount", dec("0"), "amount", dec("300"), "valibalance", dec("300"));

        runTask();
        Map<String, String> expA = new TreeMap<>(), expC = new TreeMap<>();
        expA.put(key(5), "0 1000 0 1000 1000");
        // Days without movement carry the previous amount as lstbalance, with zero credit and
        // debit.
        fill(expA, 4, 3, "1000 0 0 1000 1000");
        expA.put(key(2), "1000 0 300 700 700");
        fill(expA, 1, 0, "700 0 0 700 700");
        // The stored row from the day before the window stays as it was, and each of the 91 days
        // from day 90 to today gets the carried 300.
        expC.put(key(91), "0 300 0 300 300");
        fill(expC, 90, 0, "300 0 0 300 300");
        assertEquals(expA, bal(BAL, a, P));
        assertEquals(expC, bal(BAL, c, P));
    }

    /**
     * The bill's end date lies ten days after today; with no end date passed, the day rows are
     * expected to run on to that end date instead of stopping at today.
     */
    @Test
    void serviceWithoutEndDateKeepsOneRowPerDayForBillEndingAfterToday() {
        reg(BAL, BAL_FIELDS);
        DynamicObject config = cfg(BAL, "day");
        config.set("enddateprop", "enddate");
        SaveServiceHelper.save(new DynamicObject[]{config});
        // setUp registered BILL without enddate, so this test adds the date field to the
        // registered type before saving the bill.
        EntityMetadataCache.getDataEntityType(BILL).addField(new DateProp("enddate"));
        DynamicObject a = set(bill(7L), "enddate", day(-10));
        SaveServiceHelper.save(new DynamicObject[]{a});
        mv(FLOW, a, 5, "in", "300");

        BillDimBalanceService service = new BillDimBalanceService(new BillDimDataDAOServiceImpl());
        // Two runs, because bal fails on a second row for any day: the rerun must overwrite rows,
        // not append them.
        for (int run = 0; run < 2; run++) {
            service.updateBillBalanceByBillDimConfig(null, Set.of(a.getPkValue()), day(30), null, true);
        }
        Map<String, String> exp = new TreeMap<>();
        exp.put(key(5), "0 300 0 300 300");
        // fill counts down through zero into negative backs, so it covers day 4 through ten days
        // ahead, 15 rows of the carried 300; no row is expected before the first movement on day
        // 5.
        fill(exp, 4, -10, "300 0 0 300 300");
        assertEquals(exp, bal(BAL, a, P));
    }

    /**
     * Week rows fall on Mondays and month rows on the 1st of a month within the window that starts
     * at today - 90, plus a row on the movement day.
     */
    @Test
    void weekAndMonthCyclesFillOnMondaysAndFirstsFromTheBeginDate() {
        reg("tbd_balw", BAL_FIELDS);
        reg("tbd_balm", BAL_FIELDS);
        cfg("tbd_balw", "week");
        cfg("tbd_balm", "month");
        DynamicObject a = bill(7L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(day(40));
        // Moves forward to the first Wednesday on or after day 40, so x lies between day 40 and
        // day 34, inside the window and never on a Monday.
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        Date x = cal.getTime();
        // Saved directly because mv only takes a day count, not a date.
        save(FLOW, "bill", a, "bizdate", x, "amount", dec("1000"), "kind", "in");
        // A balance of 500 before the window (begin date = today - 90) is carried into it; the
        // movement behind it lies outside the window and must not count again.
        mv(FLOW, a, 100, "in", "500");
        // Both cycles get the same pre-window balance row of 500 on day 100.
        for (String balEntity : new String[]{"tbd_balw", "tbd_balm"}) {
            save(balEntity, "billid", a.getPkValue(), "org", 1L, "currency", 1L, "bizdate", day(100), "lstbalance",
                    dec("0"), "creditamount", dec("500"), "debitamount", dec("0"), "amount", dec("500"), "valibalance", dec("500"));
        }

        runTask();
        Map<String, String> expW = new TreeMap<>(), expM = new TreeMap<>();
        for (int back = 90; back >= 0; back--) {
            cal.setTime(day(back));
            // Days before x carry 500; from x on they carry 1500.
            String v = day(back).before(x) ? "500 0 0 500 500" : "1500 0 0 1500 1500";
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                expW.put(key(back), v);
            }
            if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                expM.put(key(back), v);
            }
        }
        for (Map<String, String> exp : List.of(expW, expM)) {
            exp.put(key(100), "0 500 0 500 500");
            // Written after the cycle days so that, if x is the 1st of a month, the movement
            // values replace the plain carried value for that day.
            exp.put(DateUtils.formatString(x, "yyyy-MM-dd"), "500 1000 0 1500 1500");
        }
        assertEquals(expW, bal("tbd_balw", a, P));
        assertEquals(expM, bal("tbd_balm", a, P));
    }

    /**
     * a freezes 300 on the day of its 1000 credit, leaving valibalance 700; releasing 100 on day 3
     * gives freeze 200 and valibalance 800. b freezes exactly CHECK_FREEZE_AMOUNT, after which its
     * valibalance is expected to be 0 although the amount is 500, with freezebalance showing that
     * constant.
     */
    @Test
    void dayCycleFreezeRunsAsSumOfFreezesLessReleasesAndFullFreezeZeroesValidBalance() {
        reg(BAL, BAL_FIELDS, "freezebalance");
        cfg(BAL, "day", "freezebalance", "freezebalance");
        // Text form of the constant, used both as the frozen amount and in b's expected
        // freezebalance column.
        String check = BillDimDataService.CHECK_FREEZE_AMOUNT.toPlainString();
        DynamicObject a = bill(7L), b = bill(7L);
        mv(FLOW, a, 6, "in", "1000");
        mv(FRZ, a, 6, "freeze", "300");
        mv(FRZ, a, 3, "unfreeze", "100");
        mv(FLOW, b, 4, "in", "500");
        mv(FRZ, b, 3, "freeze", check);

        runTask();
        Map<String, String> expA = new TreeMap<>(), expB = new TreeMap<>();
        expA.put(key(6), "0 1000 0 1000 700 300");
        fill(expA, 5, 4, "1000 0 0 1000 700 300");
        expA.put(key(3), "1000 0 0 1000 800 200");
        fill(expA, 2, 0, "1000 0 0 1000 800 200");
        expB.put(key(4), "0 500 0 500 500 0");
        fill(expB, 3, 0, "500 0 0 500 0 " + check);
        assertEquals(expA, bal(BAL, a, PF));
        assertEquals(expB, bal(BAL, b, PF));
    }

    /**
     * Passing today as the end date, with no bill ids and no begin date, is expected to rebuild
     * over all dates: a's credit 120 days back, outside the task's 90-day window, still yields a
     * row.
     */
    @Test
    void rebuildTakesAllDatesUpdatesRowsInPlaceAndRemovesBalancesOfBillsWithoutAmounts() {
        reg(BAL, BAL_FIELDS);
        cfg(BAL, "amount");
        DynamicObject a = bill(7L), b = bill(7L);
        mv(FLOW, a, 120, "in", "1000");
        mv(FLOW, a, 2, "out", "400");
        // This stored row on day 120 holds wrong values; the rebuild must rewrite it in place and
        // keep its id.
        Object staleId = save(BAL, "billid", a.getPkValue(), "org", 1L, "currency", 1L, "bizdate", day(120),
                "lstbalance", dec("5"), "creditamount", dec("1"), "debitamount", dec("0"), "amount", dec("1"),
                "valibalance", dec("1")).getPkValue();
        // b's amount rows are gone, its old balances are left over.
        for (int back : new int[]{10, 5}) {
            save(BAL, "billid", b.getPkValue(), "org", 1L, "currency", 1L, "bizdate", day(back), "lstbalance", dec("0"),
                    "creditamount", dec("50"), "debitamount", dec("0"), "amount", dec("50"), "valibalance", dec("50"));
        }

        new BillDimBalanceService(new BillDimDataDAOServiceImpl())
                .updateBillBalanceByBillDimConfig(null, null, null, DateUtils.getCurrentDate(), true);
        Map<String, String> expA = new TreeMap<>();
        expA.put(key(120), "0 1000 0 1000 1000");
        // Amount cycle, so only the two movement days appear: 1000 - 400 = 600 on day 2.
        expA.put(key(2), "1000 0 400 600 600");
        assertEquals(expA, bal(BAL, a, P));
        // Filtering by date alone works because only bill a has a row on day 120.
        assertEquals(staleId, BusinessDataServiceHelper.load(BAL, "id",
                new QFilter("bizdate", "=", day(120)).toArray())[0].getPkValue());
        assertTrue(bal(BAL, b, P).isEmpty(), "balances of a bill without amounts are removed on rebuild");
    }

    /**
     * The credit entry links amount rows by matching billref against the bill's billno, while the
     * debit entry still links through bill; the kind filters keep only "in" and "out" rows.
     */
    @Test
    void configMapsBalanceFieldsCopiesDimensionsAndCountsOnlyFilteredAmountRows() {
        // The balance type names its amount and credit fields balamt and inamt, and gains
        // bapplicant as basedata because reg makes extra fields ending in applicant basedata.
        reg(BAL, new String[]{"billid", "org", "currency", "bizdate", "balamt", "debitamount", "inamt",
                "lstbalance", "valibalance"}, "bapplicant");
        // Read as pairs: amount goes to balamt, creditamount to inamt and applicant to bapplicant.
        DynamicObject config = cfg(BAL, "day", "amount", "balamt", "creditamount", "inamt", "applicant", "bapplicant");
        // Dimension props form a comma-delimited list; cfg's default ",," holds none.
        config.set("dimenprops", ",applicant,");
        // The credit rows find their bill through the bill number instead of the id.
        set(config.getDynamicObjectCollection("amountentry").get(0), "ae_srcbillprop", "billref", "ae_destbillprop", "billno");
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject a = bill(7L);
        save(FLOW, "billref", "B7", "bizdate", day(2), "amount", dec("800"), "kind", "in");
        // Same bill number but kind "void", so the credit filter drops the 999.
        save(FLOW, "billref", "B7", "bizdate", day(2), "amount", dec("999"), "kind", "void");
        // B8 matches no saved bill number, so its 70 shows up in no balance.
        save(FLOW, "billref", "B8", "bizdate", day(2), "amount", dec("70"), "kind", "in");
        mv(FLOW, a, 1, "out", "300");
        // "hold" passes neither kind filter.
        mv(FLOW, a, 1, "hold", "50");

        runTask();
        Map<String, String> exp = new TreeMap<>();
        // The 800 on day 2 comes only from the B7 "in" row; day 1 subtracts the 300 debit, giving
        // 500.
        exp.put(key(2), "0 800 0 800 800");
        exp.put(key(1), "800 0 300 500 500");
        exp.put(key(0), "500 0 0 500 500");
        assertEquals(exp, bal(BAL, a, "lstbalance", "inamt", "debitamount", "balamt", "valibalance"));
        // Every stored row, whatever its bill, must carry applicant 7 copied as a dimension, and
        // the names amount and creditamount, which this type lacks, stay unset.
        for (DynamicObject row : BusinessDataServiceHelper.load(BAL, "id", null)) {
            assertEquals(7L, row.getLong("bapplicant"), "dimension on " + row);
            assertNull(row.get("amount"));
            assertNull(row.get("creditamount"));
        }
    }

    /**
     * Of the three configs, the one with enable "0" and the one with billstatus "A" instead of
     * cfg's "C" must produce no rows.
     */
    @Test
    void disabledOrUnauditedConfigIsIgnored() {
        reg("tbd_bal0", BAL_FIELDS);
        reg("tbd_bala", BAL_FIELDS);
        reg(BAL, BAL_FIELDS);
        DynamicObject disabled = cfg("tbd_bal0", "amount"), unaudited = cfg("tbd_bala", "amount");
        disabled.set("enable", "0");
        unaudited.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{disabled, unaudited});
        cfg(BAL, "amount");
        DynamicObject a = bill(7L);
        mv(FLOW, a, 3, "in", "100");

        runTask();
        assertEquals(0, ids("tbd_bal0").size());
        assertEquals(0, ids("tbd_bala").size());
        assertEquals(Map.of(key(3), "0 100 0 100 100"), bal(BAL, a, P));
    }

    // ---- scene helpers ----

    private static void runTask() {
        // An empty parameter map runs the task with its default window, today - 90 through today,
        // as the other tests expect.
        new BillDimBalanceUpdateTask().execute(RequestContext.get(), new HashMap<>());
    }

    /** A saved, enabled and audited config over BILL: credit ("in") and debit ("out") amount rows, freeze rows, balance field pairs. */
    private static DynamicObject cfg(String balEntity, String cycle, String... balMap) {
        // Both entity links are built with ref, an unsaved object whose id and number are the
        // entity name.
        DynamicObject c = TmcDataServiceHelper.newDynamicObject("fcs_billdimbalance");
        set(c, "enable", "1", "billstatus", "C", "billentity", ref(BILL), "billbalentity", ref(balEntity),
                "billidprop", "id", "orgprop", "org", "currencyprop", "currency", "createbalcycle", cycle, "dimenprops", ",,");
        // One amount entry per sign; its filter tag is a JSON condition list that keeps rows whose
        // kind is "in" for credit or "out" for debit.
        for (String[] sign : new String[][]{{"credit", "in"}, {"debit", "out"}}) {
            set(c.getDynamicObjectCollection("amountentry").addNew(), "ae_billentity", ref(FLOW), "ae_srcbillprop", "bill",
                    "ae_bizdateprop", "bizdate", "ae_amountprop", "amount", "ae_loansign", sign[0],
                    "ae_filter_tag", "[[\"kind\",\"=\",\"" + sign[1] + "\"]]");
        }
        set(c.getDynamicObjectCollection("freezeentry").addNew(), "fe_billentity", ref(FRZ), "fe_srcbillprop", "bill",
                "fe_bizdateprop", "bizdate", "fe_amountprop", "amount", "fe_freezetypeprop", "kind");
        // balMap is read in pairs, the first naming the computed value and the second the balance
        // type's field; an odd count fails on balMap[i + 1].
        for (int i = 0; i < balMap.length; i += 2) {
            set(c.getDynamicObjectCollection("billbalentry").addNew(), "be_balprop", balMap[i], "be_balselprop", balMap[i + 1]);
        }
        // Saved here; tests that change the returned config save it again themselves.
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c;
    }

    private static DynamicObject bill(long applicant) {
        // The bill number is "B" plus the applicant, so bills sharing an applicant share a number;
        // org and currency are fixed at 1 to match the seeded balance rows.
        return save(BILL, "billno", "B" + applicant, "org", 1L, "currency", 1L, "applicant", applicant);
    }

    private static void mv(String entity, DynamicObject bill, int back, String kind, String amount) {
        // back counts days before today; each call adds its own row, so same-day calls give
        // separate movements.
        save(entity, "bill", bill, "bizdate", day(back), "amount", dec(amount), "kind", kind);
    }

    private static void reg(String name, String[] fields, String... more) {
        // fields is passed as the varargs array, so this call resolves to the two-argument
        // overload and does not call itself.
        reg(name, fields);
        MainEntityType type = EntityMetadataCache.getDataEntityType(name);
        for (String f : more) {
            // Extra fields are decimals unless the name ends in applicant, which makes them
            // basedata.
            type.addField(f.endsWith("applicant") ? new BasedataProp(f) : new DecimalProp(f));
        }
    }

    private static void reg(String name, String... fields) {
        MainEntityType type = new MainEntityType(name);
        for (String f : fields) {
            // The type is chosen by field name alone: bizdate is a date, references are basedata,
            // billno, billref and kind are text, and anything else is a decimal.
            type.addField(f.equals("bizdate") ? new DateProp(f)
                    : List.of("bill", "billid", "org", "currency", "applicant").contains(f) ? new BasedataProp(f)
                    : List.of("billno", "billref", "kind").contains(f) ? new TextProp(f) : new DecimalProp(f));
        }
        EntityMetadataCache.register(type);
    }

    private static DynamicObject ref(String number) {
        return set(TmcDataServiceHelper.newDynamicObject("bos_entityobject"), "id", number, "number", number);
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject record = set(TmcDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Takes alternating name and value; an odd count fails on values[i + 1], and a name that is
     * not a String fails the cast.
     */
    private static DynamicObject set(DynamicObject record, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    private static Date day(int back) {
        // back 0 is today; positive backs are earlier days and negative ones later days, which the
        // end-date test relies on.
        return DateUtils.getLastDay(DateUtils.getCurrentDate(), back);
    }

    private static String key(int back) {
        // Day strings in yyyy-MM-dd sort in date order, so TreeMap keys follow the calendar.
        return DateUtils.formatString(day(back), "yyyy-MM-dd");
    }

    private static void fill(Map<String, String> exp, int fromBack, int toBack, String values) {
        // Both ends are inclusive and the loop counts down: fill(exp, 4, 3, v) sets day 4 and day
        // 3, and a fromBack below toBack sets nothing.
        for (int back = fromBack; back >= toBack; back--) {
            exp.put(key(back), values);
        }
    }

    private static List<Object> ids(String balEntity) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(balEntity, "id", null)) {
            ids.add(row.getPkValue());
        }
        // Sorting in natural order makes the comparison independent of load order.
        ids.sort(null);
        return ids;
    }

    /** The bill's balance rows: day -> the props' values, space separated; one row per day. */
    private static Map<String, String> bal(String balEntity, DynamicObject bill, String... props) {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(balEntity, "id",
                new QFilter("billid", "=", bill.getPkValue()).toArray())) {
            StringBuilder values = new StringBuilder();
            for (String p : props) {
                // stripTrailingZeros followed by toPlainString turns a stored 1000.00 into "1000"
                // rather than "1E+3", so expectations can be written as plain numbers.
                values.append(values.length() > 0 ? " " : "").append(row.getBigDecimal(p).stripTrailingZeros().toPlainString());
            }
            String day = DateUtils.formatString(row.getDate("bizdate"), "yyyy-MM-dd");
            // put returns the value already stored for that day, so a second row on the same day
            // fails the test.
            assertNull(rows.put(day, values.toString()), "two balance rows on " + day);
        }
        return rows;
    }
}
