// Stand-in for the framework's query column: a table and a column name or 1-based index.
package com.adventnet.ds.query;

public class Column {
    private final String tableName;
    private final String columnName;
    private final int columnIndex;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.columnIndex = 0;
    }

    public Column(String tableName, int columnIndex) {
        this.tableName = tableName;
        this.columnName = null;
        this.columnIndex = columnIndex;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }
}
