// Stand-in for the framework's query criteria: one column compared with one value (0 = equal).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Objects;

public class Criteria {
    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != 0) {
            throw new IllegalArgumentException("only EQUAL (0) is supported");
        }
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public boolean matches(Row row) {
        Object actual = column.getColumnName() != null ? row.get(column.getColumnName()) : row.get(column.getColumnIndex());
        return Objects.equals(actual, value);
    }
}
