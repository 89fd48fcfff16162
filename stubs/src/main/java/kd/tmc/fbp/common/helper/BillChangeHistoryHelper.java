// Stand-in for the host platform's base library: keeps each changed bill as it was, as a history version.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BillChangeHistoryHelper {

    private static final Map<Object, List<DynamicObject>> VERSIONS = new ConcurrentHashMap<>();

    public static void addChangeHistory(Object changeBill, String changeReason, String changeEntity, String changeOp,
                                        String changeType, DynamicObject bill) {
        VERSIONS.computeIfAbsent(QFilter.normalize(bill.getPkValue()), id -> new ArrayList<>()).add(bill.copy());
    }

    /** The versions kept for a bill, oldest first. */
    public static List<DynamicObject> getChangeHistory(Object billId) {
        return VERSIONS.getOrDefault(QFilter.normalize(billId), new ArrayList<>());
    }
}
