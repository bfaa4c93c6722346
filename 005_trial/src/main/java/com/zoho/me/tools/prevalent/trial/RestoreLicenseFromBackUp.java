/*
 * A scheduler task that restores the pre-trial license: it finds the License_Upgrade row whose
 * SCHEDULE_ID matches this run and reverts from its backup path. It then removes the schedule and
 * its task row, and marks the row with TRIAL_STATUS 1 and a modified time. Any exception is
 * printed and swallowed, so the scheduler never sees a failure; a failure before removeSchedule
 * leaves the schedule in place.
 */
package com.zoho.me.tools.prevalent.trial;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.sql.Timestamp;
import java.util.logging.Logger;

public class RestoreLicenseFromBackUp implements Task {

	private static Logger logger = Logger.getLogger(RestoreLicenseFromBackUp.class.getName());

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			TrialUpgradeUtil tuu = new TrialUpgradeUtil();
			
			Criteria cri = new Criteria(new Column("License_Upgrade", "SCHEDULE_ID"), taskContext.getScheduleID(), 0);
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			DataObject backUpObj = per.get("License_Upgrade", cri);
			Row backUpRow = backUpObj.getFirstRow("License_Upgrade");
			
			
			// The revert runs before the schedule is removed, so a revert that throws leaves the
			// schedule for a later run.
			tuu.revertLicense((String) backUpRow.get("OLD_LICENSE_BACKP_PATH"));

			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			scheduler.removeSchedule(taskContext.getScheduleID());
			Criteria taskCri = new Criteria( new Column("TaskEngine_Task", 1), taskContext.getTaskID(), 0);
			per.delete(taskCri);
			
			
			// Setting TRIAL_STATUS to 1 marks the upgrade as reverted for this row.
			backUpRow.set("TRIAL_STATUS",new Integer(1));
			backUpRow.set("MODIFIED_TIME",new Timestamp(System.currentTimeMillis()));
			backUpObj.updateRow(backUpRow);
			per.update(backUpObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing; a run cannot be interrupted through this method.
	 */
	public void stopTask() throws TaskExecutionException {

	}

	

	

}
