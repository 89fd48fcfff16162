/*
 * Exercises risk operation services and validators one by one against the in-memory store, a
 * session-less cache, a JDBC database and the recorders for dispatch calls and operation rule
 * sets. Services run through run, which sets operation variables and then calls process and
 * afterProcess. Records are built with save from name-value pairs, and entity links with ref.
 * Validators are given variables and ExtendedDataEntity wrappers, and their error-message maps
 * decide the outcome.
 */
package kd.tmc.fcs.business.opservice.risk;

import static org.junit.jupiter.api.Assertions.*;
import static kd.bos.servicehelper.OpBizRuleSetServiceHelper.*;

import java.sql.*;
import java.util.*;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.*;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.business.validate.risk.*;

class RiskServicesTest {

    private static final String WARN = "RiskTradeWarn";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    /**
     * Cache keys are a prefix plus an entity name; saving a real-screening config for fcs_t_rsa
     * must drop both of that entity's keys and leave fcs_t_rsb's key alone.
     */
    @Test
    void realScreeningSaveDropsBothCacheEntries() {
        DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
        String key = "tmc.fcs.TradeInterChangeService_", time = "tmc.fcs.TradeInterChangeService.Time_";
        for (String k : List.of(key + "fcs_t_rsa", time + "fcs_t_rsa", key + "fcs_t_rsb")) {
            cache.put(k, "v");
        }
        run(new RealScreeningSaveService(), Map.of(), save("fcs_realscreening", "billentity", ref("fcs_t_rsa")));
        assertNull(cache.get(key + "fcs_t_rsa"));
        assertNull(cache.get(time + "fcs_t_rsa"));
        assertEquals("v", cache.get(key + "fcs_t_rsb"));
    }

    /**
     * A log 3 days old passes validation while one 1 day old gets an error; the clean then deletes
     * the old log's rows from the log table and from both child tables.
     */
    @Test
    void riskLogCleanRemovesOnlyOldChosenLogs() throws SQLException {
        DynamicObject old = save("fcs_risklog", "createdate", DateUtils.getNextDay(new Date(), -3));
        DynamicObject recent = save("fcs_risklog", "createdate", DateUtils.getNextDay(new Date(), -1));
        ExtendedDataEntity recentE = new ExtendedDataEntity(recent);
        RiskLogCleanValidator validator = new RiskLogCleanValidator();
        validator.setVariables(Map.of());
        validator.validate(new ExtendedDataEntity[]{new ExtendedDataEntity(old), recentE});
        assertEquals(Set.of(recentE), validator.getErrorMessages().keySet());

        DB.execute(DBRouteConst.TMC, "select 1");
        String[] tables = {"t_fcs_risk_log", "t_fcs_riskbill_log", "t_fcs_riskscreen_log"}, cols = {"fid", "frisklogid", "frisklogid"};
        long oldId = old.getLong("id"), recentId = recent.getLong("id");
        // Defaults to an in-memory H2 database; DB_CLOSE_DELAY=-1 keeps its contents alive between
        // connections.
        try (Connection c = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1"))) {
            for (int i = 0; i < 3; i++) {
                for (long id : new long[]{oldId, recentId}) {
                    PreparedStatement ps = c.prepareStatement("insert into " + tables[i] + " values (?, ?)");
                    // The log table gets (id, "L"), and each child table gets a row id of id * 10
                    // + table index that points back at the log, so log 5 gets child rows 51 and
                    // 52.
                    ps.setLong(1, i == 0 ? id : id * 10 + i);
                    ps.setObject(2, i == 0 ? "L" : id);
                    ps.executeUpdate();
                }
            }
            // The service is given only the old log.
            run(new RiskLogCleanService(), Map.of(), old);
            for (int i = 0; i < 3; i++) {
                // Each table is filtered by the two log ids, on fid for the log table and on
                // frisklogid for the child tables, and must return exactly one row, the recent
                // log's.
                PreparedStatement ps = c.prepareStatement("select " + cols[i] + " from " + tables[i]
                        + " where " + cols[i] + " in (?, ?)");
                ps.setLong(1, oldId);
                ps.setLong(2, recentId);
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(recentId, rs.getLong(1));
                assertFalse(rs.next());
            }
        }
    }

    /**
     * Each record gets one async dispatch carrying the cycle, the date range and the record id.
     */
    @Test
    void riskTradeScheduleCallsOncePerRecord() {
        DynamicObject a = save("fcs_riskschedule"), b = save("fcs_riskschedule");
        // Calls recorded before this run are skipped by slicing from this count.
        int before = DispatchServiceHelper.getCalls().size();
        run(new RiskTradeScheduleService(), Map.of("schedule_cycle", "7", "schedule_daterange", "20260101-20260131"), a, b);
        List<String> calls = DispatchServiceHelper.getCalls();
        String call = "tmc/tgptas/RiskRpcService.asyncExecTask[7, 20260101-20260131, ";
        assertEquals(List.of(call + a.getPkValue() + "]", call + b.getPkValue() + "]"), calls.subList(before, calls.size()));
    }

    /**
     * A range without a dash and a range that starts after its end each give their own message. A
     * well-formed range produces no error even with cycle 91; without a range, cycles 0 and 90
     * pass while -1 and 91 each give the range message.
     */
    @Test
    void riskTradeScheduleValidatorBranches() {
        String range = "调度周期输入范围[0,90]。";
        assertEquals("日期范围格式不正确，格式必须：yyyyMMdd-yyyyMMdd。", scheduleErrors("schedule_daterange", "20260101"));
        assertEquals("开始日期不能大于结束日期。", scheduleErrors("schedule_daterange", "20260110-20260101"));
        assertEquals("", scheduleErrors("schedule_daterange", "20260101-20260101", "schedule_cycle", "91"));
        assertEquals(range + range, scheduleErrors("schedule_cycle", "-1") + scheduleErrors("schedule_cycle", "91"));
        assertEquals("", scheduleErrors("schedule_cycle", "0") + scheduleErrors("schedule_cycle", "90"));
    }

    @Test
    void riskTradeWarnRegistersEnabledWithWarnOp() {
        // The first two entities start with no rule set, and the third starts with an audit rule
        // set.
        deleteOpBizRuleSet("fcs_t_rwa", WARN);
        deleteOpBizRuleSet("fcs_t_rwb", WARN);
        saveOpBizRuleSet("fcs_t_rwc", WARN, List.of("audit"));
        run(new RiskTradeWarnRegistService(), Map.of(),
                save("fcs_riskwarn", "enable", "1", "warnop", "submit", "billentity", ref("fcs_t_rwa")),
                save("fcs_riskwarn", "enable", "0", "warnop", "submit", "billentity", ref("fcs_t_rwb")),
                save("fcs_riskwarn", "enable", "1", "warnop", "", "billentity", ref("fcs_t_rwc")));
        // Only the enabled config with a warn operation registers it; the disabled one leaves no
        // rule set, and the empty warnop leaves the existing audit set as it was.
        assertEquals(List.of("submit"), getOpBizRuleSet("fcs_t_rwa", WARN));
        assertNull(getOpBizRuleSet("fcs_t_rwb", WARN));
        assertEquals(List.of("audit"), getOpBizRuleSet("fcs_t_rwc", WARN));
    }

    @Test
    void riskTradeWarnUnregisterRemovesRuleSet() {
        saveOpBizRuleSet("fcs_t_rwd", WARN, List.of("submit"));
        run(new RiskTradeWarnUnRegistService(), Map.of(), save("fcs_riskwarn", "enable", "0", "billentity", ref("fcs_t_rwd")));
        // Unregistering removes the rule set whatever operations it held.
        assertNull(getOpBizRuleSet("fcs_t_rwd", WARN));
    }

    @Test
    void shamAnalyseConfirmWritesBackErrorData() {
        DynamicObject data = save("fcs_errordata", "result", "0");
        // The confirm record is never saved; it carries the error data's id plus the new result
        // and reason, which the service writes onto fcs_errordata along with the current user and
        // date.
        DynamicObject confirm = TmcDataServiceHelper.newDynamicObject("fcs_shamanalyse");
        confirm.set("id", data.getPkValue());
        confirm.set("result", "2");
        confirm.set("reasonprocess", "checked");
        run(new ShamAnalyseConfirmService(), Map.of(), confirm);
        DynamicObject now = TmcDataServiceHelper.loadSingle(data.getPkValue(), "fcs_errordata");
        assertEquals("2", now.get("result"));
        assertEquals("checked", now.get("reasonprocess"));
        assertEquals(RequestContext.get().getCurrUserId(), now.getLong("modifier"));
        assertEquals(DateUtils.getCurrentDate(), now.getDate("modifytime"));
    }

    private static String scheduleErrors(String... kv) {
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            vars.put(kv[i], kv[i + 1]);
        }
        RiskTradeScheduleValidator validator = new RiskTradeScheduleValidator();
        validator.setVariables(vars);
        // Each call validates one freshly saved schedule record, so only the variables differ
        // between calls.
        validator.validate(new ExtendedDataEntity[]{new ExtendedDataEntity(save("fcs_riskschedule"))});
        // Messages for all entities are joined into one string, which is empty when the validator
        // finds nothing.
        return String.join("", validator.getErrorMessages().values().stream().flatMap(List::stream).toArray(String[]::new));
    }

    private static void run(AbstractTmcBizOppService service, Map<String, String> vars, DynamicObject... data) {
        service.setOperationVariable(vars);
        service.process(data);
        service.afterProcess(data);
    }

    private static DynamicObject ref(String number) {
        // Saved, with id and number both set to the entity name.
        return save("bos_entityobject", "id", number, "number", number);
    }

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = TmcDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        // Returns the instance SaveServiceHelper hands back after saving.
        return SaveServiceHelper.save(new DynamicObject[]{o})[0];
    }
}
