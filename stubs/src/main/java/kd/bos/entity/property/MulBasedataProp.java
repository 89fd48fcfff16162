// Stand-in for the host platform: a field that references several records of another entity.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
