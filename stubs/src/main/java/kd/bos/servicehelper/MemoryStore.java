// Stand-in for the host platform: the in-memory store behind the load, query, save and delete helpers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    /** Ids as the host gives them: 64-bit, past the int range. */
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

    private MemoryStore() {
    }

    /** Copies of the records that pass the filters. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (QFilter.test(filters, record)) {
                found.add(record.copy());
            }
        }
        return found;
    }

    /** Keeps a copy of the record; a new record gets an id first. */
    public static void save(DynamicObject record) {
        Object pk = record.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            record.set("id", IDS.incrementAndGet());
        }
        table(record.getDataEntityType().getName()).put(QFilter.normalize(record.getPkValue()), record.copy());
    }

    public static int delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> table = table(entity);
        int before = table.size();
        table.values().removeIf(record -> QFilter.test(filters, record));
        return before - table.size();
    }

    public static void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }
}
