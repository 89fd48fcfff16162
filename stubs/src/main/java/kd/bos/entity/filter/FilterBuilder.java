// Stand-in for the host platform: turns a filter grid's condition into a QFilter.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isMain) {
        this.condition = condition;
    }

    /** Each row adds one condition; no rows give no filter. */
    public void buildFilter(boolean ignoreEmpty) {
        for (List<Object> row : condition) {
            String field = (String) row.get(0);
            String cp = (String) row.get(1);
            qFilter = qFilter == null ? new QFilter(field, cp, row.get(2)) : qFilter.and(field, cp, row.get(2));
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
