/*
 * Contract for archiving by settings: create returns a new ArchiveServiceImpl on each call, and
 * archive returns one result per setting.
 */
package kd.tmc.fcs.mservice.archive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归档服务：按归档设置归档或删除过期数据，每个设置返回一个结果。
 */
public interface IArchiveService {

    static IArchiveService create() {
        return new ArchiveServiceImpl();
    }

    List<ArchiveResult> archive(List<DynamicObject> settings);
}
