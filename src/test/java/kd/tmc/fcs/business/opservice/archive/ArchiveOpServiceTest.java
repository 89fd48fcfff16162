/*
 * Tests ArchiveOpService against a store that is cleared before each test. Each test registers a
 * source entity with an items entry, saves rows dated some days back, saves settings and runs
 * process, afterProcess and onReturnOperation. Assertions compare sorted billno values in the
 * source and in the _arc entity to see what moved, stayed or was purged. One check confirms that a
 * setting with a bad filter is reported as an operation error while the other setting still runs.
 */
package kd.tmc.fcs.business.opservice.archive;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.*;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class ArchiveOpServiceTest {

    private static final String SRC = "fcs_t_arcsrc", ARC = SRC + "_arc";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MainEntityType type = new MainEntityType(SRC).addField(new TextProp("billno")).addField(new DateProp("bizdate"));
        // The items entry with its decimal amt field lets the test check that entry rows are
        // copied into the archive.
        type.addEntry("items").addField(new DecimalProp("amt"));
        EntityMetadataCache.register(type);
    }

    @Test
    void archivesOldRowsAndReportsUnreadableFilter() {
        DynamicObject a = row("A", 10);
        a.getDynamicObjectCollection("items").addNew().set("amt", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[]{a});
        row("B", 8);
        row("C", 1);
        // With day 5 and a minimum of 1, A (10 days) and B (8 days) are archived and C (1 day)
        // stays. The second setting fails on its filter alone.
        DynamicObject ok = setting("number", "S1", "day", 5, "archivemincnt", 1);
        DynamicObject bad = setting("number", "S2", "day", 5, "archivefilter_TAG", "{not json");
        List<OperateErrorInfo> errors = run(ok, bad);

        assertEquals(List.of("C"), nos(SRC));
        assertEquals(List.of("A", "B"), nos(ARC));
        DynamicObject arc = TmcDataServiceHelper.loadSingle(a.getPkValue(), ARC);
        assertEquals(a.getDate("bizdate"), arc.getDate("bizdate"));
        assertEquals(new BigDecimal("5"), arc.getDynamicObjectCollection("items").get(0).get("amt"));
        assertEquals(1, errors.size());
        assertEquals(bad.getPkValue(), errors.get(0).getPkValue());
        // The error is tied to the failing setting's key, and its message starts with the setting
        // number followed by a colon.
        assertTrue(errors.get(0).getMessage().matches("S2:.+"), errors.get(0).getMessage());
    }

    @Test
    void minCountOnlyDeleteArchiveDelAndFilter() {
        row("A", 10);
        row("B", 9);
        row("C", 0);
        // Only A and B are older than five days, so a minimum of 3 stops the run without reporting
        // any error.
        assertTrue(run(setting("day", 5, "archivemincnt", 3)).isEmpty());
        assertEquals(List.of("A", "B", "C"), nos(SRC));
        assertTrue(nos(ARC).isEmpty());

        // The filter narrows the old rows to A, so B, though nine days old, stays in the source.
        run(setting("day", 5, "archivemincnt", 1, "archivefilter_TAG", "[[\"billno\",\"=\",\"A\"]]"));
        assertEquals(List.of("B", "C"), nos(SRC));
        assertEquals(List.of("A"), nos(ARC));

        // onlydelete removes B without copying it, so the archive still holds only A.
        run(setting("day", 5, "onlydelete", true));
        assertEquals(List.of("C"), nos(SRC));
        assertEquals(List.of("A"), nos(ARC));

        // No source row is old enough now, yet the purge still runs because no minimum count is
        // set. Z (40 days) falls past the 30-day retention and is removed; A, dated ten days back,
        // is kept.
        save(ARC, "billno", "Z", "bizdate", DateUtils.getLastDay(DateUtils.getCurrentDate(), 40));
        run(setting("day", 5, "archivedel", true, "archiveliveday", 30));
        assertEquals(List.of("A"), nos(ARC));
    }

    /**
     * Calls the service steps in the engine's order and collects every reported error info.
     */
    private static List<OperateErrorInfo> run(DynamicObject... settings) {
        ArchiveOpService service = new ArchiveOpService();
        service.process(settings);
        service.afterProcess(settings);
        List<OperateErrorInfo> errors = new ArrayList<>();
        service.onReturnOperation(errors::add);
        return errors;
    }

    /**
     * The setting is saved with the given pairs, then given the fixed source entity and time field
     * and saved again. The result is the first element that save returns.
     */
    private static DynamicObject setting(Object... kv) {
        DynamicObject s = save("fcs_archivesetting", kv);
        s.set("srctype", SRC);
        s.set("timeprop", "bizdate");
        return SaveServiceHelper.save(new DynamicObject[]{s})[0];
    }

    private static DynamicObject row(String no, int daysAgo) {
        return save(SRC, "billno", no, "bizdate", DateUtils.getLastDay(DateUtils.getCurrentDate(), daysAgo));
    }

    /**
     * Sorting makes the assertions independent of load order.
     */
    private static List<String> nos(String entity) {
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "billno", null))
                .map(o -> o.getString("billno")).sorted().collect(Collectors.toList());
    }

    /**
     * Pairs alternate field name and value, and the method returns the first element of save's
     * result.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = TmcDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{o})[0];
    }
}
