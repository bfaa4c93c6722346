// Stand-in for the task engine's run context: which schedule and task a run belongs to, and its input.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {
    private final Long scheduleID;
    private final Long taskID;
    private final DataObject taskInput;

    public TaskContext(Long scheduleID, Long taskID, DataObject taskInput) {
        this.scheduleID = scheduleID;
        this.taskID = taskID;
        this.taskInput = taskInput;
    }

    public Long getScheduleID() {
        return scheduleID;
    }

    public Long getTaskID() {
        return taskID;
    }

    public DataObject getTaskInput() {
        return taskInput;
    }
}
