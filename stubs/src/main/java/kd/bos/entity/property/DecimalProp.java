// Stand-in for the host platform: a field kind.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name) {
        super(name);
    }
}
