// Stand-in for the host platform: a field of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.entity.MainEntityType;

public interface IDataEntityProperty {

    String getName();

    /** The type that holds the field: the main type for a head field, the entry type for an entry field. */
    MainEntityType getParent();
}
