// Stand-in for the host platform: a query condition, the conditions joined by "and".
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        and(field, cp, value);
    }

    public QFilter and(String field, String cp, Object value) {
        conditions.add(new Object[]{field, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a record passes every condition; a null or empty array passes all. */
    public static boolean test(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters)
                .allMatch(f -> f == null || f.conditions.stream().allMatch(c -> match(record.get((String) c[0]), (String) c[1], c[2])));
    }

    private static boolean match(Object actual, String cp, Object expected) {
        Object left = normalize(actual);
        switch (cp) {
            case "=":
                return Objects.equals(left, normalize(expected));
            case "!=":
                return !Objects.equals(left, normalize(expected));
            case "<":
                return left != null && expected != null && compare(left, normalize(expected)) < 0;
            case ">=":
                return left != null && expected != null && compare(left, normalize(expected)) >= 0;
            case "in":
                Collection<?> values = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
                return values.stream().anyMatch(v -> Objects.equals(left, normalize(v)));
            // Only five compare types are handled in this stub; any other, such as "like", ">" or
            // "<=", throws here, while the platform's QFilter accepts them.
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object left, Object right) {
        return ((Comparable<Object>) left).compareTo(right);
    }

    /** A reference compares by its id, numbers by value and dates by their instant. */
    public static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
