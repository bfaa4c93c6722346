/*
 * Requests a trial-edition license from the licensing server and installs it in place of the
 * current one. checkAndApplyTrialLicense first runs the isUpgradeAllowed checks, then builds the
 * JSON payload and posts it through Connector with the current license file key as a header. It
 * then validates and installs the returned license, optionally schedules a restore, and saves the
 * old and new licenses in a backup file and a License_Upgrade row. errorCode records 1000 for a
 * connection failure and 2000 for any other exception.
 */
package com.zoho.me.tools.prevalent.trial;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InProductTrialUpgrade {
	
	private static Logger logger = Logger.getLogger(InProductTrialUpgrade.class.getName());
	/**
	 * Starts at 0 and is never reset, so it keeps the code of the last failure on this instance.
	 */
	private int errorCode = 0;
	
	
	/**
	 * Returns true only after a non-blank license came back, passed validation, was installed and
	 * was recorded. A denied check, a blank or null response, or a failed validation returns false
	 * without changing errorCode.
	 */
	public boolean checkAndApplyTrialLicense(JSONObject input, int expiryDays, String newEdition, boolean ignoreRevert, JSONObject customData, String additionalContact, Properties proxy) {
		try {
			if(!isUpgradeAllowed(expiryDays)) {
				return false;
			}
			
			JSONObject payLoad = getInput(input,expiryDays, newEdition, additionalContact);
			String newLicense = connectCloudLicensing(payLoad, proxy);
			
			if(newLicense != null && !newLicense.trim().equals("")) {
				// Read before applyNewLicense replaces it, so the backup holds the pre-upgrade
				// text. The path is relative, so it depends on the working directory.
				String currentLicense = new String(Files.readAllBytes(Paths.get(".."+File.separator+"lib"+File.separator+"AdventNetLicense.xml")));
				if(!applyNewLicense(newLicense)) {
					return false;
				}
				
				
				Long scheduleID = null;
				if(!ignoreRevert) {
					 // Payload "Expiry" holds expiryDays, so the restore runs expiryDays-1 days
					 // from now.
					 scheduleID = createRestoreLicenseSchedule(payLoad.getInt("Expiry"));
				}
				
				
				// With ignoreRevert, SCHEDULE_ID is null, so RestoreLicenseFromBackUp, which looks
				// rows up by schedule ID, never picks up that row.
				backUpExistingLicense(newLicense, currentLicense, scheduleID, customData);
			}else {
				return false;
			}
			return true;
		}catch(ConnectException ce) {
			errorCode = 1000;
			logger.info(" connection time out "+ce.getMessage());
			return false;
		}catch(Exception e) {
			errorCode = 2000;
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks run in order: no earlier trial upgrade, an existing license holder with an allowed
	 * user type, and then the requested days.
	 */
	public boolean isUpgradeAllowed(int expiryDays) {
		TrialUpgradeUtil tuu = new TrialUpgradeUtil();
		if(tuu.alreadyDoneTrialUpgrade()) {
			return false;
		}
		
		if(!isCustomer()) {
			return false;
		}
		
		if(! isExpiryWithInCurrentExpiry(expiryDays)) {
			return false;
		}
		
		return true;
	}
	
	
	private boolean isUserTypeAllowed(String uType) {
		// Case-insensitive match against four user types; null gives false.
		if(uType != null && (uType.equalsIgnoreCase("Registered") || uType.equalsIgnoreCase("Renewal") || uType.equalsIgnoreCase("Upgrade") ||  uType.equalsIgnoreCase("RenewalUpgrade")) ) {
			return true;
		}
		return false;
	}
	
	
	
	private boolean isCustomer() {
		 try {
			 // A missing LicenseDetails module or LicenseID means the install is not treated as a
			 // customer; exceptions also give false.
			 Properties licenseProp = Wield.getInstance().getModuleProperties("LicenseDetails");
			 if(licenseProp == null || licenseProp.getProperty("LicenseID", null) == null) {
				 return false;
			 }
			 
			 if(!isUserTypeAllowed(licenseProp.getProperty("licenseusertype", null))) {
				 return false;
			 }

			 return true;
		 }catch(Exception e) {
			 e.printStackTrace();
		 }
		 return false;
	}
	
	
	private boolean isExpiryWithInCurrentExpiry(int days) {
		// Unless the evaluation expiry is "never", the requested days must be below the current
		// evaluation days. For example, 30 against 45 is allowed, while 45 against 45 is rejected.
		if (!Wield.getInstance().getEvaluationExpiryDate().equals("never")) {
			int localexpiry = Wield.getInstance().getEvaluationDays();
			if (days >= localexpiry) {
				return false;
			}
		}
		return true;
	}
	
	private JSONObject getInput(JSONObject input, int expiry, String newEdition, String additionalContact) {
		JSONObject payLoad = new JSONObject();
		Wield d = Wield.getInstance();
		// A non-numeric LicenseID throws NumberFormatException, which ends in errorCode 2000.
		payLoad.put("LICENSEID", Long.parseLong(Wield.getInstance().getModuleProperties("LicenseDetails")
				.getProperty("LicenseID")));
		payLoad.put("EDITION", newEdition);
		payLoad.put("Expiry", expiry);
		payLoad.put("components", input);
		payLoad.put("Secondarycontact", additionalContact);
		return payLoad;
	}
	
	
	private String connectCloudLicensing(JSONObject payLoad, Properties proxy) throws Exception {
		String url = "https://licensing.example/license/upgradetrialedition";
		Connector con = new Connector();
		Properties header = new Properties();
		// The current license file key is URL-encoded as UTF-8. The JSONObject payload is sent as
		// its toString() JSON text.
		header.setProperty("meauth", URLEncoder.encode(getLicenseKey(), "UTF-8"));
		header.setProperty("Content-Type", "application/json");
		String newLicense = con.secureConnect(url, header, "POST", payLoad, proxy);
		// Logs only whether a license arrived, not its content.
		logger.info("newLicense received --- > "+(newLicense != null));
		return newLicense;
	}
	
	
	
	
	/**
	 * Writes the new license to ../keybkp/trial_upgrade_<millis>.xml and validates it against the
	 * license directory for the first user listed in that file. On success it copies the file into
	 * place and reloads it. validateInvoke("License Agreement") runs on both outcomes.
	 */
	private boolean applyNewLicense(String newLicense) throws IOException {
		String existing_license_dir = ".."+File.separator;
		String fileName = ".."+File.separator+"keybkp"+File.separator+"trial_upgrade_"+System.currentTimeMillis()+".xml";
		File backUpFile = new File(fileName);
		if(!backUpFile.exists()) {
			// The parent directory is created only when the file does not exist yet.
			backUpFile.getParentFile().mkdirs();
		}
		Files.write(Paths.get(backUpFile.getAbsolutePath()), newLicense.getBytes());
	
	      Validation valid = Validation.getInstance();
	        CMDClass cmd = new CMDClass();
	        boolean success = false;
	        Wield w = Wield.getInstance();
	        w.validateInvoke("License Agreement", existing_license_dir, false, "lib", true);
	        // An empty user list throws here, and that exception reaches checkAndApplyTrialLicense
	        // as errorCode 2000.
	        String user = (String)cmd.getUserList(fileName).elementAt(0);
	        logger.info("user ----------- "+user);
	        success = w.doValidation(existing_license_dir, user, fileName, false, true);
	        if (success)
	        {
				    valid.copyLicenseFile(existing_license_dir, fileName);
					w.reloadXmlFile();
					w.validateInvoke("License Agreement");
					 logger.info("SUCCESS *************** ");
					return true;
	        }
				w.validateInvoke("License Agreement");
	       logger.info("FAILED*************** ");
	       return false;
	}
	
	
	
	
	
	
	
	private void backUpExistingLicense(String newLicense, String currentLicense, Long scheduleID, JSONObject customData) throws Exception {
		// Uses a plain <millis>.xml name without the trial_upgrade_ prefix, so it does not clash
		// with the new-license file written earlier.
		String fileName = ".."+File.separator+"keybkp"+File.separator+System.currentTimeMillis()+".xml";
		File backUpFile = new File(fileName);
		if(!backUpFile.exists()) {
			backUpFile.getParentFile().mkdirs();
		}
		Files.write(Paths.get(backUpFile.getAbsolutePath()), currentLicense.getBytes());
		Row upgradeRow = new Row("License_Upgrade");
		upgradeRow.set("SCHEDULE_ID", scheduleID);
		upgradeRow.set("ADDED_TIME", new Timestamp(System.currentTimeMillis()));
		upgradeRow.set("OLD_LICENSE", currentLicense);
		upgradeRow.set("NEW_LICENSE", newLicense);
		upgradeRow.set("OLD_LICENSE_BACKP_PATH", fileName);
		// Stores customData as given, which may be null.
		upgradeRow.set("DATA_JSON", customData);
		
		DataObject backObj = new WritableDataObject();
		backObj.addRow(upgradeRow);
		
		Persistence per = (Persistence) BeanUtil.lookup("Persistence");
		per.add(backObj);
	}
	
	
	private Long createRestoreLicenseSchedule(int days) throws Exception {
		CreateLicenseRestoreSchedule clrs = new CreateLicenseRestoreSchedule();
		return clrs.addLicenseRestoreScheduler(days);
	}
	
	
	
	
	
	
	

	/**
	 * Called before the new license is applied, so the key belongs to the license being replaced.
	 */
	private String getLicenseKey() throws Exception {
		String filePath = ".."+File.separator+"lib"+File.separator+"AdventNetLicense.xml";
		InputFileParser parser = new InputFileParser(filePath);
		DataClass data = parser.getDataClass();
		return data.getLicenseFileKey();
	}

	
	public int getErrorCode() {
		return errorCode;
	}


}
