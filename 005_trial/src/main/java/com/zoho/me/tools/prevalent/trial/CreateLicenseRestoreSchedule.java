/*
 * Persists a task, a schedule, a calendar and a scheduled-task row that together run
 * RestoreLicenseFromBackUp. The run is timed days-1 days from now, and the method then asks the
 * Scheduler to start it and returns the schedule ID. The rows are linked by copying column 1 of
 * the task and schedule rows, so all four must be added in the same DataObject.
 */
package com.zoho.me.tools.prevalent.trial;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

public class CreateLicenseRestoreSchedule {
	
	private static Logger logger = Logger.getLogger(CreateLicenseRestoreSchedule.class.getName());

	/**
	 * The target moment is now plus days-1 whole days. The calendar is typed MONTHLY and pinned to
	 * that moment's week of month, weekday and clock time. For example, days 30 gives a moment 29
	 * days ahead.
	 */
	public Long addLicenseRestoreScheduler(int days) throws Exception {
		Persistence pers = (Persistence) BeanUtil.lookup("Persistence");

		DataObject data = pers.constructDataObject();

		Row taskengineRow = new Row("TaskEngine_Task");
		taskengineRow.set(2, "License Restoration After Trial Upgrade");
		taskengineRow.set(3, "com.zoho.me.tools.prevalent.trial.RestoreLicenseFromBackUp");

		Row scheduleRow = new Row("Schedule");
		scheduleRow.set(2, "License Restoration After Trial Upgrade");
		
		Row scheduledTaskRow = new Row("Scheduled_Task");
		// Copies the ID columns of the schedule and task rows, tying this link row to the rows
		// added with it below.
		scheduledTaskRow.set(1, scheduleRow.get(1));
		scheduledTaskRow.set(2, taskengineRow.get(1));
		scheduledTaskRow.set("AUDIT_FLAG", true);

		Calendar cal = Calendar.getInstance();

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// days-1 means days 1 yields the current moment, truncated to whole seconds.
		Date schDate = increment_Decrement_Date(days-1);
		logger.info("schDate ----- > "+schDate.toString());
		
		cal.setTime(schDate);
		logger.info("cal ----- > "+cal.toString()+" ----- > "+cal.get(Calendar.WEEK_OF_MONTH));
		
		CalendarRowConfig calRowConf = new CalendarRowConfig();
		calRowConf.setScheduleType("MONTHLY");
		calRowConf.setWeeksOfMonth(new int[] {cal.get(Calendar.WEEK_OF_MONTH)});    
		calRowConf.setDaysOfWeek(new int[]{cal.get(Calendar.DAY_OF_WEEK)});
		calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		Row calendarRow = calRowConf.toCalendarRow();
		calendarRow.set(1, scheduleRow.get(1));

		
		// All four rows go into one DataObject, so the single pers.add below writes them together.
		data.addRow(taskengineRow);
		data.addRow(scheduleRow);
		data.addRow(calendarRow);
		data.addRow(scheduledTaskRow);
		
		
		pers.add(data);

		

		Scheduler s = (Scheduler) BeanUtil.lookup("Scheduler");
		
		DataObject taskInputDO = pers.constructDataObject();
		// An empty Task_Input row; the task takes its data from License_Upgrade through the
		// schedule ID instead.
		Row taskInputRow = new Row("Task_Input");
		
		
		taskInputDO.addRow(taskInputRow);
		
		// Both names are the same literal written into the task and schedule rows above, so
		// changing one string requires changing all of them.
		s.scheduleTask("License Restoration After Trial Upgrade", "License Restoration After Trial Upgrade", taskInputDO);

		
		// Read from the same row object after pers.add and cast to Long; RestoreLicenseFromBackUp
		// and the License_Upgrade row rely on this value.
		return (Long) scheduleRow.get(1);
	}

	// ----------------------------------------------------------- helper -----------------------------------------------------------------

	private Date increment_Decrement_Date(long no_of_days) {
		// Round-tripping the current time through this text format drops milliseconds. A parse
		// error is printed and null is returned.
		SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dte = null;
		try {
			dte = f1.parse(longdateToString(System.currentTimeMillis()));
		} catch (Exception exx) {
			exx.printStackTrace();
			return null;
		}
		long timeInMills = dte.getTime();
		// Adds fixed 24-hour days in long arithmetic; for example, 29 days adds 2 505 600 000 ms.
		// Across a daylight-saving change, the local clock time therefore shifts by one hour.
		timeInMills = timeInMills + (no_of_days * 24 * 60 * 60 * 1000);
		Date dxt = new Date(timeInMills);
		return dxt;
	}

	/**
	 * Formats epoch milliseconds in the default time zone; returns null if formatting throws.
	 */
	private String longdateToString(long ld) {
		long ldate;
		ldate = ld;
		String dateFormat = null;
		try {
			SimpleDateFormat formatter;
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date theCreatedDate = new Date(ldate);
			dateFormat = formatter.format(theCreatedDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateFormat;
	}
}
