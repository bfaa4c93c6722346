// Stand-in for the framework's table row; the columns of each table it knows are listed here.
package com.adventnet.persistence;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Row {
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, List<String>> COLUMNS = Map.of(
            "TaskEngine_Task", Arrays.asList("TASK_ID", "TASK_NAME", "CLASS_NAME"),
            "Schedule", Arrays.asList("SCHEDULE_ID", "SCHEDULE_NAME"),
            "Scheduled_Task", Arrays.asList("SCHEDULE_ID", "TASK_ID", "AUDIT_FLAG"),
            "Calendar", Arrays.asList("SCHEDULE_ID", "SCHEDULE_TYPE", "WEEKS_OF_MONTH", "DAYS_OF_WEEK", "TIME_OF_DAY"),
            "Task_Input", Arrays.asList("INSTANCE_ID"),
            "License_Upgrade", Arrays.asList("UPGRADE_ID", "SCHEDULE_ID", "ADDED_TIME", "MODIFIED_TIME", "OLD_LICENSE",
                    "NEW_LICENSE", "OLD_LICENSE_BACKP_PATH", "DATA_JSON", "TRIAL_STATUS"));

    private final String tableName;
    private final Map<String, Object> values = new HashMap<String, Object>();

    /** A new row; its first column gets a generated id. */
    public Row(String tableName) {
        if (!COLUMNS.containsKey(tableName)) {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
        this.tableName = tableName;
        set(1, ids.incrementAndGet());
    }

    Row(Row row) {
        this.tableName = row.tableName;
        this.values.putAll(row.values);
    }

    public String getTableName() {
        return tableName;
    }

    private String name(int index) {
        return COLUMNS.get(tableName).get(index - 1);
    }

    private String checked(String column) {
        if (!COLUMNS.get(tableName).contains(column)) {
            throw new IllegalArgumentException("No column " + column + " in " + tableName);
        }
        return column;
    }

    public void set(int index, Object value) {
        values.put(name(index), value);
    }

    public void set(String column, Object value) {
        values.put(checked(column), value);
    }

    public Object get(int index) {
        return values.get(name(index));
    }

    public Object get(String column) {
        return values.get(checked(column));
    }

    public Integer getInt(String column) {
        Number value = (Number) get(column);
        return value == null ? null : value.intValue();
    }

    public Long getLong(String column) {
        Number value = (Number) get(column);
        return value == null ? null : value.longValue();
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }
}
