// Stand-in for the task engine's scheduler: runs a schedule's task class each time its MONTHLY calendar comes due.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

public class Scheduler {
    /** A run that was due less than this long ago (missed while scheduling) still happens. */
    private static final long MISFIRE_MILLIS = 60000;
    private static final Logger logger = Logger.getLogger(Scheduler.class.getName());
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "task-engine");
        t.setDaemon(true);
        return t;
    });
    private final Map<Long, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<Long, ScheduledFuture<?>>();

    private static Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    private static Row first(String table, String column, Object value) throws Exception {
        return persistence().get(table, new Criteria(new Column(table, column), value, 0)).getFirstRow(table);
    }

    public void scheduleTask(String scheduleName, String taskName, DataObject taskInput) throws Exception {
        Row schedule = first("Schedule", "SCHEDULE_NAME", scheduleName);
        Row task = first("TaskEngine_Task", "TASK_NAME", taskName);
        if (schedule == null || task == null) {
            throw new Exception("No schedule " + scheduleName + " or task " + taskName);
        }
        Long scheduleID = schedule.getLong("SCHEDULE_ID");
        Row calendar = first("Calendar", "SCHEDULE_ID", scheduleID);
        TaskContext context = new TaskContext(scheduleID, task.getLong("TASK_ID"));
        arm(calendar, task.getString("CLASS_NAME"), context, System.currentTimeMillis() - MISFIRE_MILLIS);
    }

    private synchronized void arm(Row calendar, String className, TaskContext context, long from) {
        long due = nextRun(calendar, from);
        if (due < 0) {
            return;
        }
        scheduled.put(context.getScheduleID(), executor.schedule(() -> {
            try {
                ((Task) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(context);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Task " + className + " failed", e);
            }
            synchronized (this) {
                if (scheduled.containsKey(context.getScheduleID())) {
                    arm(calendar, className, context, due + 1000);
                }
            }
        }, Math.max(0, due - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
    }

    /** The first time at or after from that the calendar names, or -1 within a year. */
    static long nextRun(Row calendar, long from) {
        if (!"MONTHLY".equals(calendar.get("SCHEDULE_TYPE"))) {
            return -1;
        }
        int secondOfDay = calendar.getInt("TIME_OF_DAY");
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        day.set(Calendar.HOUR_OF_DAY, secondOfDay / 3600);
        day.set(Calendar.MINUTE, secondOfDay / 60 % 60);
        day.set(Calendar.SECOND, secondOfDay % 60);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 400; i++, day.add(Calendar.DATE, 1)) {
            if (day.getTimeInMillis() >= from
                    && IntStream.of((int[]) calendar.get("WEEKS_OF_MONTH")).anyMatch(w -> w == day.get(Calendar.WEEK_OF_MONTH))
                    && IntStream.of((int[]) calendar.get("DAYS_OF_WEEK")).anyMatch(d -> d == day.get(Calendar.DAY_OF_WEEK))) {
                return day.getTimeInMillis();
            }
        }
        return -1;
    }

    /** Stops the schedule and deletes its Schedule, Calendar and Scheduled_Task rows. */
    public synchronized void removeSchedule(Long scheduleID) throws Exception {
        ScheduledFuture<?> future = scheduled.remove(scheduleID);
        if (future != null) {
            future.cancel(false);
        }
        for (String table : new String[] {"Schedule", "Calendar", "Scheduled_Task"}) {
            persistence().delete(new Criteria(new Column(table, "SCHEDULE_ID"), scheduleID, 0));
        }
    }
}
