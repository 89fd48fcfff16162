// Stand-in for the host platform: a field kind.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    public ComboProp(String name) {
        super(name);
    }
}
