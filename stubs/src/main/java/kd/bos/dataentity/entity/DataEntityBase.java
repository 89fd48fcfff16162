// Stand-in for the host platform: the base of a data record.
package kd.bos.dataentity.entity;

import kd.bos.entity.MainEntityType;

public abstract class DataEntityBase {

    public abstract Object getPkValue();

    public abstract MainEntityType getDataEntityType();
}
