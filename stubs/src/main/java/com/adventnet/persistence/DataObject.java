// Stand-in for the framework's data object: the rows one read or write carries.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class DataObject {
    final List<Row> rows = new ArrayList<Row>();

    public void addRow(Row row) {
        rows.add(row);
    }

    /** Replaces the row with the same table and first-column id. */
    public void updateRow(Row row) {
        rows.replaceAll(r -> Persistence.sameRow(r, row) ? row : r);
    }

    public Row getFirstRow(String tableName) {
        return rows.stream().filter(r -> r.getTableName().equals(tableName)).findFirst().orElse(null);
    }

    public int size(String tableName) {
        return (int) rows.stream().filter(r -> r.getTableName().equals(tableName)).count();
    }
}
