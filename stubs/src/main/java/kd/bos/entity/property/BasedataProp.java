// Stand-in for the host platform: a field kind.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name) {
        super(name);
    }
}
