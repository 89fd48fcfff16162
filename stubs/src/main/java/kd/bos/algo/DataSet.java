// Stand-in for the host platform: an in-memory data set of rows, iterable until it is closed.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;
    private final List<Row> rows;
    private boolean closed;

    public DataSet(List<String> fields, List<Row> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /**
     * Here the rows can be iterated any number of times until close, whereas the platform's
     * DataSet is read only once, which is why it offers copy.
     */
    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * The copy shares this set's field and row lists instead of making a fresh readable stream,
     * and it starts open even when this set is closed.
     */
    public DataSet copy() {
        return new DataSet(fields, rows);
    }

    @Override
    public void close() {
        closed = true;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields.toArray(new String[0]));
    }

    public DataSet distinct() {
        Map<List<Object>, Row> unique = new LinkedHashMap<>();
        rows.forEach(row -> unique.putIfAbsent(key(row, fields), row));
        return new DataSet(fields, new ArrayList<>(unique.values()));
    }

    public DataSet union(DataSet other) {
        List<Row> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(fields, all);
    }

    /** A field name or a number. */
    public DataSet addField(String expression, String alias) {
        BigDecimal number = expression.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(expression) : null;
        List<Row> added = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>(row.values());
            values.put(alias, number != null ? number : row.get(expression));
            added.add(new Row(values));
        }
        List<String> names = new ArrayList<>(fields);
        names.add(alias);
        return new DataSet(names, added);
    }

    public GroupBy groupBy(String[] groupFields) {
        return new GroupBy(groupFields);
    }

    public Join join(DataSet right) {
        return new Join(right);
    }

    private static List<Object> key(Row row, List<String> names) {
        return names.stream().map(n -> QFilter.normalize(row.get(n))).collect(Collectors.toList());
    }

    public static class RowMeta {

        private final String[] fieldNames;

        RowMeta(String[] fieldNames) {
            this.fieldNames = fieldNames;
        }

        public String[] getFieldNames() {
            return fieldNames;
        }
    }

    /** Rows grouped by the group fields; each aggregate keeps its field's name. */
    public class GroupBy {

        private final List<String> groupFields;
        private final Map<String, Boolean> aggregates = new LinkedHashMap<>();

        GroupBy(String[] groupFields) {
            this.groupFields = Arrays.asList(groupFields);
        }

        public GroupBy max(String field) {
            aggregates.put(field, false);
            return this;
        }

        public GroupBy sum(String field) {
            aggregates.put(field, true);
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : rows) {
                Map<String, Object> group = groups.computeIfAbsent(key(row, groupFields), k -> {
                    Map<String, Object> values = new LinkedHashMap<>();
                    groupFields.forEach(f -> values.put(f, row.get(f)));
                    aggregates.forEach((f, isSum) -> values.put(f, isSum ? BigDecimal.ZERO : null));
                    return values;
                });
                aggregates.forEach((f, isSum) -> {
                    Object value = row.get(f);
                    Object current = group.get(f);
                    if (isSum) {
                        group.put(f, value == null ? current : ((BigDecimal) current).add(new BigDecimal(value.toString())));
                    } else if (value != null && (current == null || ((Comparable) value).compareTo(current) > 0)) {
                        group.put(f, value);
                    }
                });
            }
            List<String> names = new ArrayList<>(groupFields);
            names.addAll(aggregates.keySet());
            return new DataSet(names, groups.values().stream().map(Row::new).collect(Collectors.toList()));
        }
    }

    /** An inner join of this data set (left) with another (right). */
    public class Join {

        private final DataSet right;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Join(DataSet right) {
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        public Join select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Row> joined = new ArrayList<>();
            for (Row left : rows) {
                for (Row other : right.rows) {
                    if (on.stream().allMatch(p -> Objects.equals(QFilter.normalize(left.get(p[0])), QFilter.normalize(other.get(p[1]))))) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        Arrays.stream(leftFields).forEach(f -> values.put(f, left.get(f)));
                        Arrays.stream(rightFields).forEach(f -> values.put(f, other.get(f)));
                        joined.add(new Row(values));
                    }
                }
            }
            List<String> names = new ArrayList<>(Arrays.asList(leftFields));
            names.addAll(Arrays.asList(rightFields));
            return new DataSet(names, joined);
        }
    }
}
