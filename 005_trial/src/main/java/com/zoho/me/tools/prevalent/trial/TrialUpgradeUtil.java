/*
 * Tracks and reverts a trial license upgrade through the first row of the table named by
 * TRIALUPGTPL, fetched via the Persistence bean. revertLicense validates a backed-up license
 * directory against the one at "..". On success it sets the row's TRIAL_STATUS to 1 and calls
 * copyLicenseFile before reloading. The remaining public methods read that same row for status,
 * custom JSON and the done flag, or delete the schedule named by TRIALUPGSCH.
 */
package com.zoho.me.tools.prevalent.trial;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.sql.Timestamp;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TrialUpgradeUtil {
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(TrialUpgradeUtil.class.getName());
    public static final String TRIALUPGTPL="License_Upgrade";
    public static final String TRIALUPGSCH = "License Restoration After Trial Upgrade";
    /**
     * A null argument falls back to the backup path stored in OLD_LICENSE_BACKP_PATH. Returns true
     * only when doValidation succeeds, and validateInvoke("NCM") runs on both branches.
     */
    public boolean revertLicense(String new_license_dir) throws Exception{
        if(new_license_dir==null) {
            Row backUpRow= getTrialUpgradeRow();
            new_license_dir=(String)backUpRow.get("OLD_LICENSE_BACKP_PATH");
        }
	String existing_license_dir=".."+File.separator;
        Validation valid=Validation.getInstance();
        CMDClass cmd=new CMDClass();
		boolean success=false;
		Wield w=Wield.getInstance();
		w.validateInvoke("License Agreement",existing_license_dir,false,"lib",true);
		// elementAt(0) throws if the user list for the new directory is empty.
		String user=(String)cmd.getUserList(new_license_dir).elementAt(0);
		success = w.doValidation(existing_license_dir,user,new_license_dir,false,true);
		if(success){
            // Status is persisted before copyLicenseFile, so the row already reads 1 if the copy
            // then throws.
            updateStatus();
            valid.copyLicenseFile(existing_license_dir,new_license_dir);
			w.reloadXmlFile();
			w.validateInvoke("NCM");
            return true;
        }else{
             w.validateInvoke("NCM");
             return false;
        }
    }

    public boolean alreadyDoneTrialUpgrade() {
        try {
            DataObject backUpObj=getTrialUpgradeObj();
            // Any exception is printed and falls through to true, so only these three conditions
            // yield false.
            if(backUpObj==null || backUpObj.size(TRIALUPGTPL)<=0 || (backUpObj.getFirstRow(TRIALUPGTPL)).getInt("TRIAL_STATUS") != 1) {
                return false;
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public boolean removeTrialUpgradeSchedule() throws Exception{
        // Matches the schedule by its exact name; only the first matching schedule is removed, and
        // false means none was found.
        Criteria cri=new Criteria(new Column("Schedule","SCHEDULE_NAME"),TRIALUPGSCH,0);
        Persistence per = (Persistence)BeanUtil.lookup("Persistence");
        DataObject schObj=per.get("Schedule",cri);
        if(schObj!=null && schObj.size("Schedule")>0) {
            Row schRow=schObj.getFirstRow("Schedule");
            ((Scheduler)BeanUtil.lookup("Scheduler")).removeSchedule(schRow.getLong("SCHEDULE_ID"));
            return true;
        }
        return false;
    }

    public JSONObject getCustomData() throws Exception{
        Row trialUpdRow=getTrialUpgradeRow();
        // Returns null when the row or DATA_JSON is missing; malformed JSON throws.
        if(trialUpdRow!=null && trialUpdRow.get("DATA_JSON")!=null) {
            return new JSONObject(trialUpdRow.getString("DATA_JSON"));
        }
        return null;
    }
    


    public int getTrailUpgradeStatus(){

        try {
            Row upgradeRow = getTrialUpgradeRow();
            if(upgradeRow == null){
                // -1 is returned both here and on any exception, so callers cannot tell the two
                // cases apart.
                return -1;
            }
            return upgradeRow.getInt("TRIAL_STATUS");
        }catch(Exception e) {
            logger.info("No rows found -- > "+e.getMessage());
            return -1;
        }
    }


    private DataObject getTrialUpgradeObj()throws Exception {
        Persistence per = (Persistence)BeanUtil.lookup("Persistence");
        Criteria cri=null;
        // A null criteria fetches the table unfiltered, so callers take whichever row comes first.
        return per.get(TRIALUPGTPL,cri);
    }

    private Row getTrialUpgradeRow()throws Exception {
        Row backUpRow=getTrialUpgradeObj().getFirstRow(TRIALUPGTPL);
        return backUpRow;
    }

    private void updateStatus()throws Exception {
        DataObject backUpObj=getTrialUpgradeObj();
        // A missing row makes the following set calls throw, which aborts revertLicense.
        Row backUpRow=(Row)backUpObj.getFirstRow(TRIALUPGTPL);
        backUpRow.set("TRIAL_STATUS",new Integer(1));
        backUpRow.set("MODIFIED_TIME",new Timestamp(System.currentTimeMillis()));
        backUpObj.updateRow(backUpRow);
        Persistence per = (Persistence)BeanUtil.lookup("Persistence");
        per.update(backUpObj);
    }
    
}
