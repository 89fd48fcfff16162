/*
 * Archives records per archive setting. For each setting it selects source records whose time
 * field is older than a number of days and that pass the setting's filter. It copies them into an
 * entity named with the _arc suffix unless only deletion is asked, deletes them from the source,
 * and can purge archived rows past a retention age. Each setting runs in its own try block, so a
 * failing setting becomes a failed ArchiveResult with the exception message while the others
 * continue.
 */
package kd.tmc.fcs.mservice.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.business.opservice.billbalance.BillDimBalanceHelper;

/**
 * 归档服务实现：逐个设置处理，一个设置失败只记为该设置的失败结果。
 */
public class ArchiveServiceImpl implements IArchiveService {

    private static final Log logger = LogFactory.getLog(ArchiveServiceImpl.class);

    /**
     * The only property of this code is that it differs from the success code.
     */
    private static final int FAILED = RpcResultStatusCode.SUCCESS + 1;

    // 归档实体标识为源实体标识加该后缀
    private static final String ARCHIVE_SUFFIX = "_arc";

    @Override
    public List<ArchiveResult> archive(List<DynamicObject> settings) {
        List<ArchiveResult> results = new ArrayList<>(settings.size());
        for (DynamicObject setting : settings) {
            // The ID is read before the try block so that a failed result still carries it.
            Long settingId = setting.getLong("id");
            try {
                archive(setting);
                results.add(new ArchiveResult(settingId, RpcResultStatusCode.SUCCESS, null));
            } catch (Exception e) {
                logger.error("archive error, setting: " + settingId, e);
                results.add(new ArchiveResult(settingId, FAILED, e.getMessage()));
            }
        }
        return results;
    }

    private void archive(DynamicObject setting) {
        String srcEntity = setting.getString("srctype");
        String timeProp = setting.getString("timeprop");
        Date today = DateUtils.getCurrentDate();
        // 早于 day 天之前，且满足归档过滤条件的数据
        Date beforeDate = DateUtils.getLastDay(today, setting.getInt("day"));
        // A null result means no extra filter, and only the time cutoff applies. The test shows
        // that an unreadable filter string fails the whole setting.
        QFilter filter = BillDimBalanceHelper.getFilterGridFilter(setting.getString("archivefilter_TAG"), srcEntity);
        filter = filter == null ? new QFilter(timeProp, "<", beforeDate) : filter.and(timeProp, "<", beforeDate);
        Object[] ids = QueryServiceHelper.query(srcEntity, "id", filter.toArray()).stream()
                .map(row -> row.get("id")).toArray();
        // With fewer matches than the minimum, the method returns before anything else, including
        // the retention purge. For example, two old rows with a minimum of 3 leave everything
        // unchanged.
        if (ids.length < setting.getInt("archivemincnt")) {
            return;
        }
        if (!setting.getBoolean("onlydelete")) {
            MainEntityType srcType = EntityMetadataCache.getDataEntityType(srcEntity);
            List<DynamicObject> archives = new ArrayList<>(ids.length);
            for (DynamicObject source : TmcDataServiceHelper.load(ids, srcType)) {
                archives.add(copyTo(source, srcEntity + ARCHIVE_SUFFIX));
            }
            // Copies are saved before the delete, so if saving throws, the delete is never reached
            // and the source rows stay.
            SaveServiceHelper.save(archives.toArray(new DynamicObject[0]));
        }
        DeleteServiceHelper.delete(srcEntity, new QFilter("id", "in", ids).toArray());
        // 删除超过保留天数的归档数据
        if (setting.getBoolean("archivedel")) {
            // The purge applies the same time field to the archive entity and counts the retention
            // days back from today.
            Date liveDate = DateUtils.getLastDay(today, setting.getInt("archiveliveday"));
            DeleteServiceHelper.delete(srcEntity + ARCHIVE_SUFFIX, new QFilter(timeProp, "<", liveDate).toArray());
        }
    }

    /**
     * 按源实体的字段复制表头和分录，归档数据保留原ID。
     */
    private DynamicObject copyTo(DynamicObject source, String archiveEntity) {
        // The archive record keeps the source's primary key, so it can be loaded with the source
        // ID.
        DynamicObject archive = TmcDataServiceHelper.newDynamicObject(archiveEntity);
        archive.set("id", source.getPkValue());
        for (IDataEntityProperty property : source.getDataEntityType().getAllFields().values()) {
            String name = property.getName();
            MainEntityType owner = property.getParent();
            // A field whose owner has no parent is a header field and is copied directly.
            if (owner.getParent() == null) {
                archive.set(name, source.get(name));
                continue;
            }
            // Entry rows are paired by index. The first field of an entry adds the rows and later
            // fields fill them: an entry with two rows and fields amt and qty gets both rows added
            // while copying amt, and filled while copying qty.
            DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(owner.getName());
            DynamicObjectCollection archiveRows = archive.getDynamicObjectCollection(owner.getName());
            for (int i = 0; i < sourceRows.size(); i++) {
                DynamicObject row = i < archiveRows.size() ? archiveRows.get(i) : archiveRows.addNew();
                row.set(name, sourceRows.get(i).get(name));
            }
        }
        return archive;
    }
}
