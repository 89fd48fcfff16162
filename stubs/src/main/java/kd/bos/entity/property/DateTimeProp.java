// Stand-in for the host platform: a field kind.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name) {
        super(name);
    }
}
