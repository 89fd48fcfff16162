// Stand-in for the host platform: a date field (a date-time field without the time).
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }
}
