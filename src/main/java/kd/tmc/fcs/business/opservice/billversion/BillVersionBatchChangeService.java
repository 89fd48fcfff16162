/*
 * Applies one batch change request to many saved bills of a single entity type. process reads the
 * entity name, a JSON set of bill ids and the change rows from the first data entity, then takes a
 * mutex lock per bill and aborts if any lock is refused. Change rows are split into header fields
 * and "entry.field" entry fields, and transPropToMap converts each value by field type. Every
 * loaded bill gets a change-history version, then its header and every row of each changed entry
 * are overwritten. All bills are saved in one new transaction, and the locks obtained are released
 * in finally whatever the outcome.
 */
package kd.tmc.fcs.business.opservice.billversion;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillVersionBatchChangeService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(BillVersionBatchChangeService.class);

    @Override
    public List<String> getSelector(){
        // Adds the three fields that process reads from the request object.
        List<String> sic = super.getSelector();
        sic.add("entityname");
        sic.add("idsetstr");
        sic.add("entry");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the first data entity is read; any others in the array are ignored.
        DynamicObject dataEntity = dataEntities[0];
        String entityName = dataEntity.getString("entityname");
        String idSetStr = dataEntity.getString("idsetstr");
        Set<Long> idSet = SerializationUtils.fromJsonString(idSetStr, Set.class);
        // Each bill id is turned into its string form to serve as a lock key.
        List<String> lockIds = idSet.stream().map(String::valueOf).collect(Collectors.toList());
        // 释放锁信息
        List<String> requestIds = new ArrayList<>(10);
        try {
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(lockIds, entityName, "BillBatchChange");
            // Only locks actually granted are recorded for release, since this call does not hold
            // the refused ones.
            requestIds = request.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
            // 存在不能获取的互斥锁，直接抛出
            List<String> requestFailIds = request.entrySet().stream().filter(s -> !s.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
            // One refused lock aborts the whole batch before any bill is loaded. For example, with
            // 3 ids and 2 locks granted, this throws and the finally block releases those 2.
            if (EmptyUtil.isNoEmpty(requestFailIds)) {
                logger.info("单据批量变更获取不到锁的ID：" + JSON.toJSONString(requestFailIds));
                throw new KDBizException(ResManager.loadKDString("获取不到单据批量变更互斥锁，请稍后处理。", "BillVersionBatchChangeService_0", "tmc-fcs-business", new Object[0]));
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            // 获取单据头信息
            List<DynamicObject> headPropList = entrys.stream().filter(s -> !s.getString("changefield").contains(".")).collect(Collectors.toList());
            Map<String, Object> headMap = new HashMap<>(headPropList.size());
            for (DynamicObject headProp : headPropList) {
                String headChangeProp = headProp.getString("changefield");
                String headChangeValue = headProp.getString("afterchangeval");
                // 按字段类型转换变更值
                transPropToMap(headMap, allFields, headChangeProp, headChangeValue);
            }
            // 获取单据体信息
            Map<String, List<DynamicObject>> entryPropMap = entrys.stream().filter(s -> s.getString("changefield").contains(".")).collect(Collectors.groupingBy(e -> e.getString("changefield").split("\\.")[0]));
            // Rows were grouped by the text before the first dot, so "entryentity.amount" and
            // "entryentity.qty" land in one group keyed "entryentity".
            Map<String, Map<String, Object>> entryAllMap = new HashMap<>(entryPropMap.size());
            for (Map.Entry<String, List<DynamicObject>> grpEntry : entryPropMap.entrySet()) {
                String entryName = grpEntry.getKey();
                List<DynamicObject> entryPropList = grpEntry.getValue();
                Map<String, Object> entryMap = new HashMap<>(entryPropList.size());
                for (DynamicObject entryProp : entryPropList) {
                    String entryChangeProp = entryProp.getString("changefield");
                    String entryChangeValue = entryProp.getString("afterchangeval");
                    // Only the part after the dot, such as "amount", is looked up in the entity's
                    // getAllFields map and used as the key.
                    transPropToMap(entryMap, allFields, entryChangeProp.split("\\.")[1], entryChangeValue);
                }
                entryAllMap.put(entryName, entryMap);
            }
            // 处理单据
            DynamicObject[] historyData = TmcDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType(entityName));
            // The history version is added before any field is overwritten, so it captures the
            // bill as it was before the change.
            for (DynamicObject history : historyData) {
                // 先追加历史单据的版本
                BillChangeHistoryHelper.addChangeHistory(null, "", "", "", "batch", history);
                // 更新表头内容
                for (Map.Entry<String, Object> headEntry : headMap.entrySet()) {
                    String entryKey = headEntry.getKey();
                    Object value = headEntry.getValue();
                    // Keys ending in _mulbasedata were created by transPropToMap for multi-select
                    // base data fields and hold DynamicObject[]. The suffix is stripped to recover
                    // the real field name, and the value is rebuilt as that field's collection.
                    if (entryKey.contains("_mulbasedata")) {
                        String prop = getMulBaseDataProp(entryKey);
                        DynamicObjectCollection collection = TmcDataServiceHelper.generateMultiPropValue(history, prop, (DynamicObject[]) value);
                        history.set(prop, collection);
                    } else {
                        history.set(entryKey, value);
                    }
                }
                // 更新单据分录
                for (Map.Entry<String, Map<String, Object>> entryAllEntry : entryAllMap.entrySet()) {
                    String entryName = entryAllEntry.getKey();
                    DynamicObjectCollection historyEntrys = history.getDynamicObjectCollection(entryName);
                    // Bills with no rows in this entry are skipped.
                    if (EmptyUtil.isEmpty(historyEntrys)) {
                        continue;
                    }
                    Map<String, Object> entryMap = entryAllEntry.getValue();
                    // Every row of the entry receives the same values; the request cannot target a
                    // single row.
                    for (DynamicObject historyEntry : historyEntrys) {
                        for (Map.Entry<String, Object> entryEntry : entryMap.entrySet()) {
                            String entryKey = entryEntry.getKey();
                            Object value = entryEntry.getValue();
                            if (entryKey.contains("_mulbasedata")) {
                                // 对于字段类型为多选基础资料的字段，需要单独处理
                                String prop = getMulBaseDataProp(entryKey);
                                DynamicObjectCollection collection = historyEntry.getDynamicObjectCollection(prop);
                                // Existing selections are cleared first, so the field ends up
                                // holding exactly the new values rather than the old and new ones
                                // together.
                                collection.clear();
                                DynamicObject[] changeValues = (DynamicObject[]) value;
                                for (DynamicObject changeValue : changeValues) {
                                    DynamicObject baseDataRow = collection.addNew();
                                    // Each new row stores only the primary key of the selected
                                    // base data object under fbasedataid.
                                    baseDataRow.set("fbasedataid", changeValue.getPkValue());
                                }
                                historyEntry.set(prop, collection);
                            } else {
                                historyEntry.set(entryKey, value);
                            }
                        }
                    }
                }
            }
            // Nothing is saved until every bill has been changed in memory, so an exception
            // earlier in the loop leaves all bills unsaved.
            this.saveSourceBill(historyData);
        } finally {
            // 释放锁，不影响最后结果
            if (requestIds.size() > 0) {
                // Releases under the same entity name and "BillBatchChange" key used in
                // batchRequest.
                MutexServiceHelper.batchRelease(requestIds, entityName, "BillBatchChange");
                logger.info("释放批量变更锁:" + JSON.toJSONString(requestIds));
            }
        }

    }

    private String getMulBaseDataProp(String entryKey) {
        // Uses lastIndexOf to cut off the trailing suffix, for example "tags_mulbasedata" becomes
        // "tags".
        int lastIndexOf = entryKey.lastIndexOf("_mulbasedata");
        return entryKey.substring(0, lastIndexOf);
    }

    private void saveSourceBill(DynamicObject[] historyData) {
        try (
                TXHandle h = TX.requiresNew()
        ) {
            try {
                SaveServiceHelper.save(historyData);
            } catch (Throwable e) {
                // Any failure marks the new transaction for rollback and is rethrown, so either
                // all bills in the batch are saved or none are.
                h.markRollback();
                throw e;
            }
        }
    }

    private void transPropToMap(Map<String, Object> map, Map<String, IDataEntityProperty> allFields, String changeProp, String changeValue) {
        // If the field is not found or is of a type not listed below, no entry is added and that
        // change row has no effect.
        IDataEntityProperty property = allFields.get(changeProp);
        if (property instanceof BasedataProp) {
            // The value is parsed as a Long id; non-numeric text throws NumberFormatException,
            // which fails the batch before saving.
            map.put(changeProp, Long.parseLong(changeValue));
        } else if (property instanceof MulBasedataProp) {
            // 获取id
            String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
            Object[] pkIdArr;
            if (changeValue.contains(";")) {
                // Semicolon-separated ids are split apart, so "101;102" becomes the ids 101 and
                // 102.
                pkIdArr = Arrays.stream(changeValue.split(";")).map(Long::parseLong).toArray();
            } else {
                pkIdArr = new Long[]{Long.parseLong(changeValue)};
            }
            // The ids are resolved against the field's base data entity, and only the loaded
            // objects (the map's values) are kept.
            Map<Object, DynamicObject> mulData = TmcDataServiceHelper.loadFromCache(pkIdArr, baseEntityId);
            // 先存成特定的标识
            map.put(changeProp + "_mulbasedata", mulData.values().toArray(new DynamicObject[0]));
        } else if (property instanceof DateTimeProp) {
            String format = "yyyy-MM-dd HH:mm:ss";
            // This check is reached only inside the DateTimeProp branch and narrows it to
            // date-only fields, which are parsed without a time part.
            if (property instanceof DateProp) {
                format = "yyyy-MM-dd";
            }
            map.put(changeProp, DateUtils.stringToDate(changeValue, format));
        } else if (property instanceof ComboProp || property instanceof TextProp || property instanceof BooleanProp
                || property instanceof DecimalProp) {
            // These types are stored as the raw string without conversion here.
            map.put(changeProp, changeValue);
        }
    }

}
