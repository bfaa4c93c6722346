// Stand-in for the framework's persistence service: an in-memory table store that hands out copies.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Persistence {
    private final List<Row> stored = new ArrayList<Row>();

    static boolean sameRow(Row a, Row b) {
        return a.getTableName().equals(b.getTableName()) && Objects.equals(a.get(1), b.get(1));
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public synchronized void add(DataObject data) {
        for (Row row : data.rows) {
            stored.add(new Row(row));
        }
    }

    /** The rows of the table that match (all of them for a null criteria), as copies. */
    public synchronized DataObject get(String tableName, Criteria criteria) {
        DataObject result = new WritableDataObject();
        for (Row row : stored) {
            if (row.getTableName().equals(tableName) && (criteria == null || criteria.matches(row))) {
                result.addRow(new Row(row));
            }
        }
        return result;
    }

    public synchronized void update(DataObject data) {
        for (Row row : data.rows) {
            stored.replaceAll(r -> sameRow(r, row) ? new Row(row) : r);
        }
    }

    public synchronized void delete(Criteria criteria) {
        stored.removeIf(r -> r.getTableName().equals(criteria.getColumn().getTableName()) && criteria.matches(r));
    }
}
