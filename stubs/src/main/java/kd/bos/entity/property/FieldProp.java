// Stand-in for the host platform: the common part of the field kinds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public abstract class FieldProp implements IDataEntityProperty {

    private final String name;
    private MainEntityType parent;

    protected FieldProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public MainEntityType getParent() {
        return parent;
    }

    public void setParent(MainEntityType parent) {
        this.parent = parent;
    }
}
