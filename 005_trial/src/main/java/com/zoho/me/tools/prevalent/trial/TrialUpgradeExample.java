/*
 * Runs the trial-upgrade pieces one after another and prints what each returns. An upgrade request
 * is turned down at the licence check. A licence-restore schedule due after 1 day is stored with
 * its License_Upgrade row, and the run waits for the restore task to mark the upgrade done. Then
 * it reads the record back through TrialUpgradeUtil. Last, it calls the Connector's two connect
 * methods against an HttpServer on a free local port.
 */
package com.zoho.me.tools.prevalent.trial;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Example: the trial upgrade refused at the licence check, a licence-restore schedule run by the
 * task engine and the record it leaves, and the Connector against a local HTTP server.
 */
public class TrialUpgradeExample {

	public static void main(String[] args) throws Exception {
		// isUpgradeAllowed is false, so checkAndApplyTrialLicense returns false; TrialUpgradeTest
		// expects error code 0 for this case.
		InProductTrialUpgrade upgrade = new InProductTrialUpgrade();
		System.out.println("upgrade allowed: " + upgrade.isUpgradeAllowed(10) + ", applied: "
				+ upgrade.checkAndApplyTrialLicense(new JSONObject(), 10, "Enterprise", false, null, null, null)
				+ ", error code: " + upgrade.getErrorCode());

		TrialUpgradeUtil util = new TrialUpgradeUtil();
		// With no License_Upgrade row yet, TrialUpgradeTest expects -1 here.
		System.out.println("status before any upgrade: " + util.getTrailUpgradeStatus());
		File oldLicense = File.createTempFile("old-license", ".xml");
		Files.writeString(oldLicense.toPath(), "<License><User name=\"admin\"/></License>");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		// record the upgrade as checkAndApplyTrialLicense does; the restore comes due at once (1 day)
		synchronized (persistence) {
			Row row = new Row(TrialUpgradeUtil.TRIALUPGTPL);
			// The schedule ID returned here links the row to the scheduled restore task.
			row.set("SCHEDULE_ID", new CreateLicenseRestoreSchedule().addLicenseRestoreScheduler(1));
			row.set("OLD_LICENSE_BACKP_PATH", oldLicense.getPath());
			row.set("DATA_JSON", new JSONObject().put("edition", "Enterprise"));
			DataObject data = persistence.constructDataObject();
			data.addRow(row);
			persistence.add(data);
		}
		// Polls every 100 ms, up to about 10 s, until the restore task has set the status to 1.
		for (int i = 0; i < 100 && util.getTrailUpgradeStatus() != 1; i++) {
			Thread.sleep(100);
		}
		System.out.println("after the restore task: status " + util.getTrailUpgradeStatus() + ", custom data "
				+ util.getCustomData() + ", already done " + util.alreadyDoneTrialUpgrade() + ", schedule left "
				+ util.removeTrialUpgradeSchedule() + ", revert " + util.revertLicense(oldLicense.getPath()));

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("licence for " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			// Only /license gets 200. Every other path gets 404 with the same echoed body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/license") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		Connector connector = new Connector();
		Properties headers = new Properties();
		headers.setProperty("Content-Type", "application/json");
		// print rather than println, because the returned text already ends with a newline.
		System.out.print("connector: " + connector.secureConnect(base + "/license", headers, "POST", new JSONObject().put("Expiry", 10), null));
		// /other answers 404. As ConnectorTest shows for a 500, the call then returns null and the
		// body comes from getErrorMsg.
		System.out.print("connector: " + connector.nonSecureConnect(base + "/other", headers, "POST", "x", null) + " "
				+ connector.getResponseCode() + " " + connector.getErrorMsg());
		server.stop(0);
	}
}
