// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(MainEntityType.open(entity));
        for (Map<String, Object> values : select(entity, fields, filters)) {
            values.forEach(rows.addNew()::set);
        }
        return rows;
    }

    /** orderBy is passed as null by every caller, so rows come in store order. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        for (String field : fields.split(",")) {
            names.add(alias(field)[1]);
        }
        List<Row> rows = new ArrayList<>();
        select(entity, fields, filters).forEach(values -> rows.add(new Row(values)));
        return new DataSet(names, rows);
    }

    /** Fields are names, dotted names or "name as alias"; a reference gives its id. */
    private static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : MemoryStore.find(entity, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                String[] alias = alias(field);
                Object value = record.get(alias[0]);
                values.put(alias[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(values);
        }
        return rows;
    }

    private static String[] alias(String field) {
        String[] parts = field.trim().split("(?i)\\s+as\\s+");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]};
    }
}
