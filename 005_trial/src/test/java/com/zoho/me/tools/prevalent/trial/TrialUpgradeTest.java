/*
 * Tests the trial-upgrade code against the Persistence bean. Each test starts from an empty
 * License_Upgrade table, and upgrade() inserts one row with a schedule ID, a trial status, an
 * old-licence backup file and a data JSON. The tests cover the refused upgrade, a restore schedule
 * that runs its task and clears its own rows, the monthly calendar row stored for a longer trial,
 * and TrialUpgradeUtil reading the record.
 */
package com.zoho.me.tools.prevalent.trial;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrialUpgradeTest {
    @TempDir Path dir;
    Persistence store;
    TrialUpgradeUtil util = new TrialUpgradeUtil();

    @BeforeEach
    void emptyUpgradeTable() throws Exception {
        store = (Persistence) BeanUtil.lookup("Persistence");
        // Deletes the first remaining row by its key column until none are left. The tests read
        // getFirstRow, so they rely on at most one upgrade row.
        while (store.get("License_Upgrade", null).size("License_Upgrade") > 0) {
            store.delete(new Criteria(new Column("License_Upgrade", 1), store.get("License_Upgrade", null).getFirstRow("License_Upgrade").get(1), 0));
        }
    }

    /**
     * The backup file must exist, since revertLicense and the restore task are given its path.
     */
    Row upgrade(Long scheduleID, Integer status) throws Exception {
        Path oldLicense = dir.resolve("old.xml");
        Files.writeString(oldLicense, "<License><User name=\"admin\"/></License>");
        Row row = new Row("License_Upgrade");
        row.set("SCHEDULE_ID", scheduleID);
        row.set("TRIAL_STATUS", status);
        row.set("OLD_LICENSE_BACKP_PATH", oldLicense.toString());
        row.set("DATA_JSON", new JSONObject().put("edition", "Enterprise"));
        DataObject data = store.constructDataObject();
        data.addRow(row);
        store.add(data);
        return row;
    }

    @Test
    void theUpgradeIsRefusedAtTheLicenceCheckWithoutAnErrorCode() {
        InProductTrialUpgrade upgrade = new InProductTrialUpgrade();
        assertFalse(upgrade.isUpgradeAllowed(5));
        // Refused before anything is applied, so no error code is set.
        assertFalse(upgrade.checkAndApplyTrialLicense(new JSONObject(), 5, "Enterprise", false, null, null, null));
        assertEquals(0, upgrade.getErrorCode());
    }

    @Test
    void theRestoreScheduleRunsTheRestoreTaskWhichRecordsTheEnd() throws Exception {
        long id;
        Object task;
        // Reads the task ID here, because the schedule and task rows are gone once the task has
        // run.
        synchronized (store) { // due at once: the task must find the upgrade row
            id = new CreateLicenseRestoreSchedule().addLicenseRestoreScheduler(1);
            upgrade(id, 0);
            task = store.get("Scheduled_Task", new Criteria(new Column("Scheduled_Task", 1), id, 0)).getFirstRow("Scheduled_Task").get(2);
        }
        // Waits up to about 10 s, 100 ms at a time, for the task to set the status to 1.
        for (int i = 0; i < 100 && util.getTrailUpgradeStatus() != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, util.getTrailUpgradeStatus());
        // Once the task has run, the row has a modified time and both the schedule and its
        // TaskEngine_Task row are deleted.
        assertNotNull(store.get("License_Upgrade", null).getFirstRow("License_Upgrade").get("MODIFIED_TIME"));
        assertEquals(0, store.get("Schedule", new Criteria(new Column("Schedule", 1), id, 0)).size("Schedule"));
        assertEquals(0, store.get("TaskEngine_Task", new Criteria(new Column("TaskEngine_Task", 1), task, 0)).size("TaskEngine_Task"));
        assertTrue(util.alreadyDoneTrialUpgrade());
    }

    @Test
    void theScheduleIsMonthlyOnTheWeekAndDayBeforeTheEnd() throws Exception {
        // A 30-day trial is due 29 days from now, the day before it ends. The monthly calendar
        // stores that date's week of month and day of week.
        long id = new CreateLicenseRestoreSchedule().addLicenseRestoreScheduler(30);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 29);
        Row calendar = store.get("Calendar", new Criteria(new Column("Calendar", 1), id, 0)).getFirstRow("Calendar");
        assertEquals("MONTHLY", calendar.get("SCHEDULE_TYPE"));
        assertArrayEquals(new int[] {due.get(Calendar.WEEK_OF_MONTH)}, (int[]) calendar.get("WEEKS_OF_MONTH"));
        assertArrayEquals(new int[] {due.get(Calendar.DAY_OF_WEEK)}, (int[]) calendar.get("DAYS_OF_WEEK"));
        // TIME_OF_DAY is in seconds, so for example 50400 / 3600 = 14 matches an hour of 14.
        assertEquals(due.get(Calendar.HOUR_OF_DAY), calendar.getInt("TIME_OF_DAY") / 3600);
        Row link = store.get("Scheduled_Task", new Criteria(new Column("Scheduled_Task", 1), id, 0)).getFirstRow("Scheduled_Task");
        assertEquals(RestoreLicenseFromBackUp.class.getName(), store.get("TaskEngine_Task",
                new Criteria(new Column("TaskEngine_Task", 1), link.get(2), 0)).getFirstRow("TaskEngine_Task").get(3));
        // The first call finds the schedule and returns true. The second finds none.
        assertTrue(util.removeTrialUpgradeSchedule());
        assertFalse(util.removeTrialUpgradeSchedule(), "no schedule left");
        // Deletes the task row this test created, since emptyUpgradeTable clears only
        // License_Upgrade.
        store.delete(new Criteria(new Column("TaskEngine_Task", 1), link.get(2), 0));
    }

    @Test
    void trialUpgradeUtilReadsTheUpgradeRecord() throws Exception {
        // With no row: status -1, no custom data, not done.
        assertEquals(-1, util.getTrailUpgradeStatus());
        assertNull(util.getCustomData());
        assertFalse(util.alreadyDoneTrialUpgrade());
        Row row = upgrade(null, 0);
        assertEquals(0, util.getTrailUpgradeStatus());
        assertEquals("Enterprise", util.getCustomData().getString("edition"));
        assertFalse(util.alreadyDoneTrialUpgrade());
        // The stored old licence is not accepted as a licence, so reverting fails.
        assertFalse(util.revertLicense(null), "the licence refuses the old licence");
        // Status 1 marks the upgrade done, and an upgrade stays refused afterwards too.
        row.set("TRIAL_STATUS", 1);
        DataObject data = store.get("License_Upgrade", null);
        data.updateRow(row);
        store.update(data);
        assertTrue(util.alreadyDoneTrialUpgrade());
        assertFalse(new InProductTrialUpgrade().isUpgradeAllowed(5));
    }
}
