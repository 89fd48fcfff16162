/*
 * Runs the batch change service over in-memory bills and checks what it saved, what history it
 * recorded and which locks it left. Each test saves bills with bill and builds a saved
 * fcs_billbatchchange record with change, whose entry rows pair a field name with a text value. It
 * then calls process and afterProcess through run. Results are read back with loadSingle,
 * BillChangeHistoryHelper and the mutex helpers under entity BILL and operation OP, which the
 * tests also use to hold or probe locks.
 */
package kd.tmc.fcs.business.opservice.billversion;

import static org.junit.jupiter.api.Assertions.*;
import static kd.tmc.fbp.common.helper.MutexServiceHelper.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class BillVersionBatchChangeServiceTest {

    private static final String BILL = "fcs_t_bvbill", OP = "BillBatchChange";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        // The bill type has one field of each kind the conversion test checks, plus an items entry
        // with its own text and multi-basedata fields.
        MainEntityType type = new MainEntityType(BILL).addField(new TextProp("remark")).addField(new BasedataProp("org"))
                .addField(new MulBasedataProp("tags", "fcs_t_bvtag")).addField(new DateProp("bizdate"))
                .addField(new DateTimeProp("paytime")).addField(new ComboProp("status"))
                .addField(new BooleanProp("flag")).addField(new DecimalProp("amount"));
        type.addEntry("items").addField(new TextProp("memo")).addField(new MulBasedataProp("itags", "fcs_t_bvtag"));
        EntityMetadataCache.register(type);
    }

    /**
     * Fields in the items entry are addressed as "items.memo"; both bills and their first entry
     * row are updated.
     */
    @Test
    void changesBillsKeepsHistoryAndReleasesLocks() {
        DynamicObject b1 = bill("old1"), b2 = bill("old2");
        int h1 = BillChangeHistoryHelper.getChangeHistory(b1.getPkValue()).size();
        run(change(List.of(b1, b2), "remark", "new", "items.memo", "m"));
        for (DynamicObject b : List.of(b1, b2)) {
            DynamicObject now = TmcDataServiceHelper.loadSingle(b.getPkValue(), BILL);
            assertEquals("new", now.get("remark"));
            assertEquals("m", now.getDynamicObjectCollection("items").get(0).get("memo"));
        }
        List<DynamicObject> versions = BillChangeHistoryHelper.getChangeHistory(b1.getPkValue());
        // Exactly one version is added per change, and the newest, at index h1, keeps the values
        // from before the change, including the memo "x" that bill gives every bill.
        assertEquals(h1 + 1, versions.size());
        assertEquals("old1", versions.get(h1).get("remark"));
        assertEquals("x", versions.get(h1).getDynamicObjectCollection("items").get(0).get("memo"));
        // Both locks can be taken again with no false, which shows the service released what it
        // took; the test then releases them itself.
        assertFalse(batchRequest(ids(b1, b2), BILL, OP).containsValue(false));
        batchRelease(ids(b1, b2), BILL, OP);
    }

    @Test
    void lockNotGotStopsBatchAndReleasesOwnLocks() {
        DynamicObject b1 = bill("old1"), b2 = bill("old2");
        // The test holds b2's lock under the same operation before the run, so the service must
        // fail with KDBizException.
        batchRequest(ids(b2), BILL, OP);
        int h1 = BillChangeHistoryHelper.getChangeHistory(b1.getPkValue()).size();
        try {
            assertThrows(KDBizException.class, () -> run(change(List.of(b1, b2), "remark", "new")));
        } finally {
            // Released in finally, so a failed assertion does not leave b2 locked for later tests.
            batchRelease(ids(b2), BILL, OP);
        }
        // The batch stops as a whole: b1 is neither changed nor given a new version, even though
        // its lock was free.
        assertEquals("old1", TmcDataServiceHelper.loadSingle(b1.getPkValue(), BILL).get("remark"));
        assertEquals(h1, BillChangeHistoryHelper.getChangeHistory(b1.getPkValue()).size());
        // b1's lock can be taken again, so the failed run left no lock on it.
        assertEquals(Map.of(ids(b1).get(0), true), batchRequest(ids(b1), BILL, OP));
        batchRelease(ids(b1), BILL, OP);
    }

    @Test
    void convertsValuesByFieldKind() {
        Object t1 = save("fcs_t_bvtag", "number", "T1").getPkValue(), t2 = save("fcs_t_bvtag", "number", "T2").getPkValue();
        DynamicObject b = bill("old");
        // Every value is text: basedata as an id, multi-basedata as ids joined with ";", dates as
        // yyyy-MM-dd and date-times as yyyy-MM-dd HH:mm:ss; "nosuch" names no field.
        run(change(List.of(b), "org", "42", "tags", t1 + ";" + t2, "bizdate", "2026-03-04",
                "paytime", "2026-03-04 05:06:07", "status", "B", "flag", "true", "amount", "1.50",
                "nosuch", "v", "items.itags", String.valueOf(t2)));
        DynamicObject now = TmcDataServiceHelper.loadSingle(b.getPkValue(), BILL);
        assertEquals(42L, now.get("org"));
        assertEquals(List.of(t1, t2), baseIds(now.getDynamicObjectCollection("tags")));
        assertEquals(DateUtils.stringToDate("20260304", "yyyyMMdd"), now.get("bizdate"));
        assertEquals(DateUtils.stringToDate("20260304050607", "yyyyMMddHHmmss"), now.get("paytime"));
        // Combo, boolean and decimal values are expected back as the text given, with the decimal
        // keeping "1.50".
        assertEquals(List.of("B", "true", "1.50"), List.of(now.get("status"), now.get("flag"), now.get("amount")));
        // The unknown field is skipped rather than failing the batch.
        assertNull(now.get("nosuch"));
        assertEquals(List.of(t2), baseIds(now.getDynamicObjectCollection("items").get(0).getDynamicObjectCollection("itags")));
    }

    /** The base entity's ids that the rows point at. */
    private static List<Object> baseIds(DynamicObjectCollection rows) {
        // Multi-basedata rows hold the referenced id in fbasedataid; the list follows the stored
        // row order.
        return rows.stream().map(r -> r.getLong("fbasedataid")).collect(Collectors.toList());
    }

    private static void run(DynamicObject change) {
        BillVersionBatchChangeService service = new BillVersionBatchChangeService();
        DynamicObject[] data = {change};
        // Both phases run on the same array, process first.
        service.process(data);
        service.afterProcess(data);
    }

    private static DynamicObject change(List<DynamicObject> bills, String... fieldValues) {
        DynamicObject c = TmcDataServiceHelper.newDynamicObject("fcs_billbatchchange");
        c.set("entityname", BILL);
        // idsetstr is the bill ids in string form, comma-joined inside brackets, e.g. "[1,2]" for
        // two bills.
        c.set("idsetstr", "[" + String.join(",", ids(bills.toArray(new DynamicObject[0]))) + "]");
        for (int i = 0; i < fieldValues.length; i += 2) {
            // One entry row per name-value pair, so fieldValues must have an even length.
            DynamicObject row = c.getDynamicObjectCollection("entry").addNew();
            row.set("changefield", fieldValues[i]);
            row.set("afterchangeval", fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{c})[0];
    }

    private static DynamicObject bill(String remark) {
        DynamicObject b = TmcDataServiceHelper.newDynamicObject(BILL);
        b.set("remark", remark);
        // Every bill starts with one items row whose memo is "x", which the history test reads
        // back.
        b.getDynamicObjectCollection("items").addNew().set("memo", "x");
        return SaveServiceHelper.save(new DynamicObject[]{b})[0];
    }

    private static List<String> ids(DynamicObject... bills) {
        return Arrays.stream(bills).map(b -> String.valueOf(b.getPkValue())).collect(Collectors.toList());
    }

    private static DynamicObject save(String entity, String k, Object v) {
        DynamicObject o = TmcDataServiceHelper.newDynamicObject(entity);
        o.set(k, v);
        return SaveServiceHelper.save(new DynamicObject[]{o})[0];
    }
}
