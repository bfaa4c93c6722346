// Stand-in for the task engine's calendar builder: a Calendar row from a schedule type, weeks, days and time.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

public class CalendarRowConfig {
    private String scheduleType;
    private int[] weeksOfMonth;
    private int[] daysOfWeek;
    private int secondOfDay;

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setWeeksOfMonth(int[] weeksOfMonth) {
        this.weeksOfMonth = weeksOfMonth;
    }

    public void setDaysOfWeek(int[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public void setExecutionTime(int hour, int minute, int second) {
        this.secondOfDay = hour * 3600 + minute * 60 + second;
    }

    public Row toCalendarRow() {
        Row row = new Row("Calendar");
        row.set("SCHEDULE_TYPE", scheduleType);
        row.set("WEEKS_OF_MONTH", weeksOfMonth);
        row.set("DAYS_OF_WEEK", daysOfWeek);
        row.set("TIME_OF_DAY", secondOfDay);
        return row;
    }
}
