// Stand-in for the host platform's base library: new records and loads by id over the in-memory store.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

public class TmcDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        return MemoryStore.find(type.getName(), new QFilter("id", "in", ids).toArray()).toArray(new DynamicObject[0]);
    }

    /** Null when there is no such record. */
    public static DynamicObject loadSingle(Object id, String entity) {
        List<DynamicObject> found = MemoryStore.find(entity, new QFilter("id", "=", id).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        return BusinessDataServiceHelper.loadFromCache(entity, new QFilter("id", "in", ids).toArray());
    }

    /** The rows of a multi-reference field, each pointing at one of the records under "fbasedataid". */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject record, String prop, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(record.getDataEntityType().getEntryType(prop));
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
