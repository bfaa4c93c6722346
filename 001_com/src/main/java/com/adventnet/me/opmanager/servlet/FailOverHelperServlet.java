/*
 * Serves the HTTP endpoint that paired primary and standby servers call to coordinate failover.
 * doPost authenticates the caller by API key, by encrypted user name and password, or not at all
 * for the heartbeat and probe-status checks. It then maps the operation parameter through
 * operationNamevsID to a numbered case. The cases read server state, list or stream files under
 * PureUtils.rootDir, register or unregister a standby, turn this server into a standby, restart it
 * to take over, grant database access, write license files and record probe standby status in
 * central tables. Helper methods do the database, file, network share and outbound HTTP work, and
 * backUpConfFileFromStandByServer calls this same servlet on the remote host. init must run before
 * doPost because it fills the static operation table.
 */
package com.adventnet.me.opmanager.servlet;

import com.adventnet.authentication.PAM;
import com.adventnet.management.log.SystemUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.OpManagerResourceCleanUp;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDeviceDetails;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmPAMImpl;
import com.adventnet.me.opmanager.server.util.WordSearchAndReplaceUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.BEServerData;
import com.adventnet.nms.admin.ShutDownHook;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.admin.StandbyShutDownHook;
import com.adventnet.nms.commonbe.GenericBEAPI;
import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.startnms.BeginSmallProcess;
import com.adventnet.nms.startnms.PrintMessage;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.util.CheckLicense;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.nms.util.RunProcessSmall;
import com.adventnet.opm.util.DBParamsParser;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.server.util.OpManagerFailoverUtil;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Instances share the static operation table, and the two credential fields are read only by
 * authenticateTheUser.
 */
public class FailOverHelperServlet extends HttpServlet
{
    /**
     * These are the decrypted user name and password that authenticateTheUser expects when it is
     * told not to check the user database; isValidUser and doPost never read them.
     */
    private String configuredUserName = "admin";
    private String confiuredPassword = "opmanager";
    /**
     * Maps each operation parameter value to the case number used by the switch in doPost. Lookups
     * are case-sensitive, and any unknown name resolves to 0, which matches no case, so such a
     * request gets an empty reply.
     */
    private static Map<String, Integer> operationNamevsID = new HashMap<String, Integer>();
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        
        // The table is filled here rather than in a static block, so it stays empty until the
        // container calls init; a repeated init only overwrites the same entries with equal
        // values.
        operationNamevsID.put("checkheartbeat", 1);
        operationNamevsID.put("copyfile", 2);
        operationNamevsID.put("getfailover", 3);
        operationNamevsID.put("registerstandy", 4);
        operationNamevsID.put("listdirectory", 5);
        operationNamevsID.put("unregisterstandby", 6);
        operationNamevsID.put("requestToConfBackup", 7);
        operationNamevsID.put("shutdownprocess", 8);
        operationNamevsID.put("dofailover", 9);
        operationNamevsID.put("checkDBandAddUser", 10);        
        operationNamevsID.put("updateinifile", 11);
        operationNamevsID.put("licenseupdatecheck",  12);        
        operationNamevsID.put("licensefile", 13);
        operationNamevsID.put("checksslenabled", 14);
        operationNamevsID.put("standbyUpdateInCentral", 15);
        operationNamevsID.put("serverRole", 16);
        operationNamevsID.put("standbyprobestatus", 17);
        operationNamevsID.put("getprobenetworkshare", 18);
        operationNamevsID.put("networkshareConnectionCheck", 19);
        operationNamevsID.put("webnmsStarted", 20);
        operationNamevsID.put("primaryBuildNumber", 21);
    } 
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,  ServletException
    {
        // Rejects GET for every operation. The operation is only logged, and the body is the
        // localized unsupported-method text formatted with POST as the method to use.
        ServletOutputStream out = response.getOutputStream();
        response.setContentType("text/html");
                
        // escapeHtml4 leaves the plain ASCII operation names unchanged and passes null through;
        // here the escaped value is only logged.
        String operation = StringEscapeUtils.escapeHtml4(request.getParameter("operation"));
        System.out.println(" Requested operation is  :: "+operation);
        out.println(MessageFormat.format(NmsUtil.GetString("webclient.api.xml.unsupportedmethod"),"POST"));
        
        
    
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,  ServletException
    {
        ServletOutputStream out = response.getOutputStream();
        response.setContentType("text/html");
        // Escaping does not change any registered operation name, so the switch still matches
        // them. A null operation skips the switch after authentication and leaves an empty
        // response.
        String operation = StringEscapeUtils.escapeHtml4(request.getParameter("operation"));
        String fileForCopy = null;
        if("copyfile".equals(operation)){
            fileForCopy = request.getParameter("fileName");
        }
        
        // The authentication path is chosen by which parameters are present, checked in this
        // order. A non-empty foAuth must equal the admin API key from checkForApiKey. Otherwise a
        // non-empty userName and password must pass isValidUser. With neither, only checkheartbeat
        // and standbyprobestatus go on, and every other operation gets 401.
        if(request.getParameter("foAuth") != null && !request.getParameter("foAuth").isEmpty()) {
            String foAuth = request.getParameter("foAuth");
            String key = checkForApiKey();
            // A null key, meaning no admin API key was found or the lookup failed, rejects every
            // foAuth value.
            if (key == null || !key.equals(foAuth)){
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
                return;
            }
        }
        else if (request.getParameter("userName") != null && !request.getParameter("userName").isEmpty() && request.getParameter("password") != null && !request.getParameter("password").isEmpty()){
        	boolean allow = isValidUser(request);
            if (!allow){
            	response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
            	return;
            }
        }

        else if (!"standbyprobestatus".equals(operation) && !"checkheartbeat".equals(operation)){
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
            return;
        }
        
        if(operation != null){
            GenericBEAPI api = GenericBEAPIImpl.getInstance();
            // A name absent from the table maps to 0, which has no case, so the request ends with
            // nothing written.
            int operationID = operationNamevsID.containsKey(operation) ? operationNamevsID.get(operation) : 0;
            boolean allow = false; 
            String standbyID=null;
            switch(operationID)
            {
                // Writes the heartbeat interval reported by the backend API as a decimal number.
                case 1:
                // method to find the heart beat frequency
                long heartBeat = api.checkHeartBeat();
                System.out.println("HeartBeat Interval from FailOverHelper .... "+heartBeat);
                out.println(heartBeat);
                break;
                
                case 2:
                String filename = request.getParameter("fileName");
                // Any name containing a ../ or ..\ segment is refused with 403 before copyFile
                // prepends PureUtils.rootDir. A missing fileName writes nothing.
                if(filename != null && (filename.indexOf("..\\")!=-1 || filename.indexOf("../")!=-1)){
                    response.sendError(HttpServletResponse.SC_FORBIDDEN,"File format/path is not a valid one");
                    return;
                }
                if(filename != null)
                    copyFile(filename,response);
                break;
                
                // Replies true or false from the license check for the FailOver add-on.
                case 3:
                // get failover status
                boolean isEnabled = new LicenseUtil().isAddonEnabled("FailOver");
                System.out.println("FailOver Interval from FailOverHelper .... "+isEnabled);
                out.println(isEnabled);
                break;
                
                // Heartbeating starts before the standby is registered. standbyprops arrives as a
                // {KEY=value, ...} string that parseProperties splits, and HOSTNAME,
                // WEBSERVER_PORT and WEBPROTOCOL are read from the result below.
                case 4:
                // register for standby server
                // receiving StandByServer Props as BEServerData Props ...
                BEFailOverManager.getInstance().startHeartBeating();
                String standbyProps = request.getParameter("standbyprops");
                Properties standByProps = parseProperties(standbyProps);
                // The id is written back to the caller whatever its value, but the follow-up work
                // runs only when it is not "-1".
                standbyID = api.registerForStandByServer(standByProps);
                out.println(standbyID);
                if(!standbyID.equals("-1"))
                {
                    try{
                        // A failure in the settings check, including a non-numeric WEBSERVER_PORT,
                        // is only printed, so the status update and the audit still run.
                        FailOverUtil.checkFailoverSettings(standByProps.getProperty("HOSTNAME"), Integer.parseInt(standByProps.getProperty("WEBSERVER_PORT")), standByProps.getProperty("WEBPROTOCOL"), false);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    FailOverUtil.updateFailoverStatus(2, 0);
                    // When the server role value is 2, a STANDBY status for this host and port is
                    // also pushed to the central server.
                    if(NmsUtil.getServerRole() == 2) {
                        BEServerData be = new BEServerData();
                        be.setHostAddress(standByProps.getProperty("HOSTNAME"));
                        be.setWebServerPort(Integer.parseInt(standByProps.getProperty("WEBSERVER_PORT")));
                        be.setWebProtocol(standByProps.getProperty("WEBPROTOCOL"));
                        OpManagerFailoverUtil.sendStandbyStatusToCentral("STANDBY", be, "STANDBY");
                    }
                    
                    addAuditEntry("webclient.audit.failover.standbyMonitoring", true, standByProps.getProperty("HOSTNAME"));
                }
                // Runs for every registration, including one that returned "-1".
                AgentDetailsUtil.updateStandByServerDetails(request);
                break;
                
                
                case 5:
                // listing all the files in the dir 
                String rootDirectory = request.getParameter("rootDirectory");
                // The directory is taken relative to PureUtils.rootDir. Its canonical form must
                // still lie under the canonical root, so an input that resolves outside the root,
                // such as one climbing with .., is refused with 403.
                if(rootDirectory != null)
                {
                    rootDirectory = PureUtils.rootDir+rootDirectory;
                    File file = new File(rootDirectory);
                    if(!file.getCanonicalFile().toPath().startsWith(new File(PureUtils.rootDir).getCanonicalFile().toPath())){
                        response.sendError(HttpServletResponse.SC_FORBIDDEN,"File format/path is not a valid one");
                        return;
                    }
                    // The first line of the reply is the directory's absolute path, followed by
                    // each file below it from getFilesListInDirectory.
                    String AbsolutePath = file.getAbsolutePath();
                    out.println(AbsolutePath);
                    getFilesListInDirectory(rootDirectory,out);
                }
                break;
                
                case 6:
                // unregistering the standby server from the local server
                try
                {
                    // Here the standby id comes straight from the standbyProps parameter, not from
                    // parsed properties as in registration. Any failure, such as a missing or
                    // non-numeric standByPort for role 2, is printed, and the audit entry is then
                    // skipped.
                    standbyID = request.getParameter("standbyProps");
                    FailOverUtil.updateFailoverStatus(2, -1);
                    api.unregisterForStandByServer(standbyID);
                    if(NmsUtil.getServerRole() == 2) {
                        BEServerData be = new BEServerData();
                        be.setHostAddress(request.getParameter("standByHost"));
                        be.setWebServerPort(Integer.parseInt(request.getParameter("standByPort")));
                        be.setWebProtocol(request.getParameter("standByProtocol"));
                        OpManagerFailoverUtil.sendStandbyStatusToCentral("SHUTDOWN", be, "STANDBY");
                    }
                    addAuditEntry("webclient.audit.failover.standbyManualShutdown", true, request.getParameter("standByHost"));
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
                
                case 7:
                // backbup configuration file from the Standby Server
                
                String serverHost = request.getParameter("serverhost");
                String serverPort = request.getParameter("serverport");
                String webProtocol = request.getParameter("webprotocol");
                String fileName = request.getParameter("fileName");
                System.out.println(" Request operation is requestToConfBackup serverHost : "+serverHost +" serverPort : "+serverPort+" fileName : "+fileName);
                // serverhost, serverport and webprotocol name the standby web server. Only a
                // webprotocol of https, in any letter case, selects TLS, and a missing fileName
                // skips the call.
                if(fileName != null)
                {
                	boolean isHttps = false;
                	if(webProtocol != null) {
                		isHttps = webProtocol.equalsIgnoreCase("https");
                	}
                    // An IOException from the backup is not caught here, so it propagates out of
                    // doPost.
                    backUpConfFileFromStandByServer(fileName,serverHost,serverPort, isHttps);
                }
                
                break;
                
                // Turns this server into a standby. The shutdown flag and STANDBY mode are set
                // first, and then the local processes are stopped in shutDownProcess order. Next
                // the reply is written and every scheduler except the heartbeat and failover ones
                // is stopped. Last, the administrator is mailed.
                case 8:
                //Change the mode of the server 
                NmsUtil.isShutdownRequestReceived=true;
                FailOverUtil.setServerMode("STANDBY");
                Vector shutDownProcess = new ShutDownServer().getRunProcessInterface();
                try{
                    // Failures while stopping processes are printed and the case carries on, so
                    // the reply and the scheduler cleanup still happen.
                    stopNMSSmallProcess(shutDownProcess);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                addAuditEntry("webclient.audit.failover.standbyPrimaryShutdown", true);
                out.println("shutdownProcess Completed.");
                SystemUtil.cout.println(NmsUtil.GetString("Primary server is up, so it goes to standby mode.")+"\n");
                ConsoleOut.println(NmsUtil.GetString("Primary server is up, so it goes to standby mode.")+"\n");
                // Stopping all schedulers except the heart beat and failover ones ...
                Vector schedulers = (Vector)Scheduler.getSchedulerList().clone();
                for(int i=0;i < schedulers.size(); i++)
                {
                    try{
                        Scheduler scheduler = (Scheduler)schedulers.get(i);
                        // HeartBeatScheduler and SchedulerForFailOver keep running. Each other
                        // scheduler is stopped and cleaned up, and a failure on one does not end
                        // the loop.
                        if(!scheduler.getName().equals("HeartBeatScheduler") && !scheduler.getName().equals("SchedulerForFailOver"))
                        {
                            scheduler.stopThis();
                            scheduler.cleanUp();
                        }
                    }catch(Exception exp)
                    {
                        exp.printStackTrace();
                    }
                }
                sendPrimaryStartedNotification();
                break;
                
                case 9:
                //Do Fail Over
                String standbyProp = request.getParameter("beserverdata");
                // beserverdata uses the same {KEY=value, ...} form as standbyprops in
                // registration.
                Properties standByProperties = parseProperties(standbyProp);
                System.out.println(" standByProps .. "+standByProperties.toString());
                // The StandbyShutDownHook is added before the restart. A failure to add it, such
                // as the same hook already being registered with the runtime, is only printed.
                DoFailOver failover = new DoFailOver();
                try {
                    Runtime rt = Runtime.getRuntime();
                    rt.addShutdownHook(StandbyShutDownHook.getInstance());
                } catch (Exception ex) {
                    System.out.println(" Exception while adding the StandbyShutdownHook . " + ex);
                }
                failover.setBEServerData(standByProperties);
                if(NmsUtil.getServerRole() == 2) {
                    OpManagerFailoverUtil.sendStandbyStatusToCentral("STANDBY", failover.getBEServerData(), null);
                }
                addAuditEntry("webclient.audit.failover.standbyMonitoring", true);
                // success is written before restartTheProduct is called.
                out.println("success");
                OpManagerUtil.getInstance().restartTheProduct();
                break;
                
                case 10:
                //To Check the DB For Remote Mysql Server and add the mysql user and password
                allow = isValidUser(request);              
                // Credentials are checked again here even when the request passed with foAuth.
                // This operation therefore needs a userName and password that isValidUser accepts;
                // otherwise AUTHENTICATION_FAILED is written.
                if(allow) {
                    try {
                    	DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
                        String dbName = parser.getDatabaseName();
                        String dbUserName = parser.getUserName();
                        String dbPassword = parser.getPassword();
                        String standbyHost = request.getParameter("hostName");
                        String standbyWebPort = request.getParameter("webServerPort");
                        String build = request.getParameter("build");
                        String role = request.getParameter("serverRole");
                        // Two early replies: BUILD when the standby's build differs from this
                        // server's build, and PRODUCT when its server role differs. break leaves
                        // the whole switch, so nothing below runs. A missing build or serverRole
                        // parameter skips the matching check.
                        if(build != null && !build.equals(NmsWrapperUtil.getBuildNumber())) {
                            out.println("BUILD");
                            break;
                        }
                        if(role != null && (Integer.parseInt(role) != NmsUtil.getServerRole())) {
                            out.println("PRODUCT");
                            break;
                        }
                        // The settings check uses plain http here. A missing or non-numeric
                        // webServerPort throws and ends in the catch below with the conf-file
                        // error reply.
                        FailOverUtil.checkFailoverSettings(standbyHost, Integer.parseInt(standbyWebPort), "http", false, false);

                        // Role 1 sends the standby details with AddStandby, and role 2 reports the
                        // standby to central with SHUTDOWN status; other roles send nothing.
                        if(NmsUtil.getServerRole() == 1) {
                            OpManagerFailoverUtil.getInstance().sendStandbyDetails(standbyHost, standbyWebPort, "AddStandby");
                        }
                        else if(NmsUtil.getServerRole() == 2) {
                            BEServerData be = new BEServerData();
                            be.setHostAddress(standbyHost);
                            be.setWebServerPort(Integer.parseInt(standbyWebPort));
                            be.setWebProtocol("http");
                            OpManagerFailoverUtil.sendStandbyStatusToCentral("SHUTDOWN", be, "STANDBY");
                        }

                        // The reply names the database kind. MSSQL creates the standby file,
                        // POSTGRESQL only reports, and any other value is treated as MySQL, where
                        // the grant must succeed before the standby file is written.
                        if(dbName.equals("MSSQL")) {
                            createStandbyFile(request);
                            out.println("MSSQL");
                        }
                        else if(dbName.equals("POSTGRESQL")) {
                            out.println("POSTGRESQL");
                        }
                        else {
                            if(giveGrantPrivilegesForMysqlUser(request)){
                                createStandbyFile(request);
                                out.println("User Added Sucessfully");
                            }else {
                                out.println("Error while adding User");
                            }
                        }
                    }
                    catch(Exception ex) {
                        // Any exception in this block, not only a failure reading the conf file,
                        // gives this same reply.
                        System.out.println("Exception while reading the database_params.conf file." + ex);
                        out.println("Error while reading conf file");
                    }
                }
                else {
                    out.println("AUTHENTICATION_FAILED");
                }
                break;
                
                case 11:
                // Update the ini file with the MySQL server details
                System.out.println("Update ini File..");
                // Unlike case 10, bad credentials here throw to the container instead of writing a
                // reply.
                allow = isValidUser(request);              
                if(!allow) {
                    throw new ServletException("Please check userName and Password. Either may be null.");                   
                }
                String dbaddress = request.getParameter("dbaddress");
                // The port defaults to 13306 and is replaced by server role: 13308 for role 2 and
                // 13307 for role 1. The address, port and user root are written through
                // updateMysqlServerDetails under NmsUtil.AIM_ROOT, and its result string is
                // echoed.
                String dbPort = "13306";
                if(NmsUtil.getServerRole() == 2) {
                    dbPort = "13308";
                }
                else if(NmsUtil.getServerRole() == 1) {
                    dbPort = "13307";	
                }
                String result = WordSearchAndReplaceUtil.getInstance().updateMysqlServerDetails(dbaddress, "1", dbPort, "root", null, NmsUtil.AIM_ROOT);
                out.println(result);
                break;
                
                case 12:
                // is Registered Licese file applied ?
                System.out.println(" Is Registed License apply check.");
                // Writes the boolean from the license check as true or false.
                out.println(CheckLicense.getInstance().isLicenseUpdate());
                break;
                
                // The request body is the license file itself, and nothing is written to the
                // response.
                case 13:
                //Writing the License file for the Remote Server.
                writeTheLicenseFile(request);
                break;
                
                case 14:
                //check whether the standby server has the SSL protocol or not.
                String protocol = NmsUtil.getProtocolName();
                // Only the exact lowercase protocol name https reports sslenabled.
                if(protocol != null && protocol.equals("https")) {
                    out.println("sslenabled");
                }
                else {
                    out.println("notenabled.");
                }
                break;
                
                case 15:
                //update the standby status in the central database.
                String updateRes = updateStandbyStatusInCentral(request);
                // The reply is the status string from updateStandbyStatusInCentral, either its
                // success text or its error text.
                out.println(updateRes);
                break;
                
                // Writes the numeric role of this server.
                case 16:
                //Providing Server role to the from the standby server
                out.println(NmsUtil.getServerRole());
                break;
                
                case 17:
                //Check the Http or https protocol enabled for PROBE and return whether the probe server is running or not.
                String serverRole = request.getParameter("serverRole");
                String probeName = request.getParameter("probeName");
                
                // An empty map, meaning no NAT details for that probe and role, goes straight to
                // down. Only a natProtocol of http, in any letter case, means plain HTTP, and
                // every other value probes with HTTPS. Replies use print, so no line break
                // follows.
                Map<String,String> probeNATProps = OpManagerDBUtil.getInstance().getProbeNATDetails(probeName, serverRole);
                if(probeNATProps.size() > 0) {
                    boolean isHttps = probeNATProps.get("natProtocol").equalsIgnoreCase("http") ? false : true ;
                    boolean isRunning = OpmCommonUtil.checkServerIsRunning(probeNATProps.get("natName"), probeNATProps.get("natPort"), isHttps);
                    if(isRunning) {
                        out.print("running");
                        // break leaves the switch so that down is not written as well.
                        break;
                    }
                }
                out.print("down");
                break;
                
                case 18:
                // Return the network share details from the central database to the probe.
                String customerName = request.getParameter("customerName");
                // The map is sent as a Java-serialized object, which the reader must decode with
                // ObjectInputStream. Serialization errors are dropped silently. The stream is
                // closed in finally, which also closes the response output beneath it.
                Map<String, String> networkDetails = OpManagerFailoverUtil.getInstance().getNetworkShareForThisProbe(customerName);
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(out);
                    oos.writeObject(networkDetails);
                    oos.flush();
                }
                catch(Exception e) {
                }
                finally {
                    try{
                        if(oos != null) {
                            oos.close();
                        }
                    }catch(Exception e) {
                    }
                }
                break;
                
                case 19:
                //Checking the network share connection with standby server details
                ObjectInputStream ois = null;
                try {
                    // The request body is a serialized map read through the class allowlist from
                    // createShareDetailsInputStream. Any failure, including a rejected class or a
                    // failed cast, is printed and nothing is written.
                    ois = createShareDetailsInputStream(request.getInputStream());
                    Object object = ois.readObject();
                    Map<String, String> networkShareDetails = (Map<String, String>) object;
                    out.println(checkNetworkShareConnection(networkShareDetails));
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    try{
                        if(ois != null) {
                            ois.close();
                        }
                    }catch(Exception e) {
                    }
                }
                break;

                // Reports whether no failover process is currently running.
                case 20:
                try {
                    out.println(BeginSmallProcess.failoverProcessSet.isEmpty());
                }catch(Exception e) {
                    e.printStackTrace();
                }
                break;
                
                case 21:
                //get the primary server's current build number.
                out.println(NmsWrapperUtil.getBuildNumber());
                break;
            }
        }
    }

	private void sendPrimaryStartedNotification() {
        Properties primaryDetails = (Properties) FailOverUtil.getFailoverDetails().get("Primary Server");
        Map message = new HashMap();
        message.put("subject", NmsUtil.GetString("webclient.failover.primary.started.subject"));
        message.put("message", MessageFormat.format(NmsUtil.GetString("webclient.failover.primary.started.msg"),
                                                    primaryDetails.getProperty("Protocol")+"://"+primaryDetails.getProperty("Host")+":"+primaryDetails.getProperty("Port")));

        Thread t1 = new Thread(new Runnable() {
            public void run() {
                FailOverUtil.sendMailToAdministrator(message);   
            }
        });
        t1.start();
    }

    /**
     * Returns an ObjectInputStream whose resolveClass is consulted for each class descriptor in
     * the stream. A name outside the six listed String and map classes throws
     * InvalidClassException before that class is loaded, which aborts readObject.
     */
    private ObjectInputStream createShareDetailsInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!Arrays.asList("java.lang.String", "java.util.HashMap", "java.util.LinkedHashMap",
                        "java.util.Hashtable", "java.util.Properties", "java.util.TreeMap").contains(name)) {
                    throw new InvalidClassException(name, "Unexpected class in network share details");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * sharedType 1 tests read access to a local or mounted path, and 2 opens the share over SMB
     * with the NTLM domain, user and password; other values fail. A missing or non-numeric
     * sharedType, or any exception from jcifs, also returns failed.
     */
    private String checkNetworkShareConnection(Map<String, String> shareDetails) {
        try {
            int sharedType = Integer.parseInt(shareDetails.get("sharedType"));
            switch(sharedType) {
                case 1:
                    File stateFolder = new File(shareDetails.get("sharedUrl"));
                    if(stateFolder.canRead()){
                        return "success";
                    }
                    return "failed";
                case 2:
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(shareDetails.get("domainName"),shareDetails.get("userName"),shareDetails.get("password"));
                    String url = "smb:"+shareDetails.get("sharedUrl");
                    url = url.replace('\\', '/');
                    url = url.endsWith("/") ? url : url + "/";
                    SmbFile stateFolders = new SmbFile(url,auth);
                    if(stateFolders.canRead()) {
                        // break leaves the switch and reaches the success return after the try.
                        break;
                    }
                    return "failed";
                default:
                    return "failed";
            }
        }catch(Exception e) {
            return "failed";
        }
        return "success";
    }
    
    /**
     * Creates conf/standbyserver.properties under the working directory if it is absent and leaves
     * an existing file untouched. It then hands the request to updateStandByServerDetails. A
     * failed create is printed, and the update still runs.
     */
    private void createStandbyFile(HttpServletRequest request)
    {
        File f = new File("."+File.separator+"conf"+File.separator+"standbyserver.properties");
        if(! f.exists())
        {
            try
            {
                f.createNewFile();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        AgentDetailsUtil.updateStandByServerDetails(request);
    }
    
    /**
     * Both parameters are URL-decoded and decrypted with OpManagerPasswordDecoder. With
     * checkUserInDB false, the decrypted pair must equal configuredUserName and confiuredPassword.
     * With true, checkUserNameAndPassword receives the request values as sent, the domain (the
     * string NULL when absent) and the caller's host. A missing parameter or a decrypt failure
     * gives false.
     */
    private boolean authenticateTheUser(HttpServletRequest request,boolean checkUserInDB)
    {
        OpManagerDeviceDetails opmdev = new OpManagerDeviceDetails();
        boolean allow = false;
        String userName = request.getParameter("userName");
        String domainName = request.getParameter("domainName");
        domainName = domainName == null ? "NULL" : domainName;
        String passwd = request.getParameter("password");
        if(userName != null && passwd != null)
        {
            // Falls back to the IP address when the container supplies no host name.
            String remoteHost = request.getRemoteHost();
            if ((remoteHost == null) || (remoteHost.trim().equals("")))
            {
                remoteHost = request.getRemoteAddr();
            }
            try
            {
                OpManagerPasswordDecoder opmPass = new OpManagerPasswordDecoder();
                String decUserName = opmPass.decrypt(URLDecoder.decode(userName, "UTF-8"));
                String decPasswd = opmPass.decrypt(URLDecoder.decode(passwd, "UTF-8"));
                
                if(!checkUserInDB)
                {
                    if(decUserName.equals(this.configuredUserName) && decPasswd.equals(this.confiuredPassword))
                        allow = true;
                    return allow;
                }
                allow = opmdev.checkUserNameAndPassword(userName, domainName, passwd, remoteHost);
            }
            catch(Exception decExp)
            {
                System.out.println(" Exception while decrypt the userName and password. "+decExp);
            }
        }
        return allow;
    }
    
    /**
     * Accepts the caller when PAM.login returns a Subject. The user name and password are each
     * URL-decoded and then decrypted with OpmPAMImpl before the login. A missing parameter, a
     * decrypt error or a login exception all give false.
     */
    private boolean isValidUser(HttpServletRequest request)
    {
        Subject subObj = null;
        boolean allow = false;
        String userName = request.getParameter("userName");
        String passwd = request.getParameter("password");
        if(userName != null && passwd != null)
        {
            try
            {
                OpmPAMImpl opmPam = new OpmPAMImpl();
                String decUserName = opmPam.encryptdecryptPassword(URLDecoder.decode(userName, "UTF-8"),"decrypt","MLITE_ENCRYPT_DECRYPT");
                String decPasswd = opmPam.encryptdecryptPassword(URLDecoder.decode(passwd, "UTF-8"),"decrypt","MLITE_ENCRYPT_DECRYPT");
                subObj = PAM.login(decUserName, decPasswd,null, request);
                if(subObj !=null)
                allow = true;
            }catch(Exception exp)
            {
                exp.printStackTrace();
            }
        }
        return allow;
    }
    
    /**
     * Makes sure the caller's host, by canonical name, has a row in mysql.user. When none exists,
     * it runs a GRANT of all privileges to root at that host. It returns true when the row already
     * existed or the grant ran, and false on any exception.
     */
    private boolean giveGrantPrivilegesForMysqlUser(HttpServletRequest request)
    {
        Statement stm = null;
        try{
            RelationalAPI rapi = NmsUtil.relapi;
            Connection con = rapi.getConnection();
            stm = con.createStatement();
            // Uses the same host-name fallback as authenticateTheUser.
            String remoteHost = request.getRemoteHost();
            if ((remoteHost == null) || (remoteHost.trim().equals("")))
            {
                remoteHost = request.getRemoteAddr();
            }
            
            // converting to the canonical name for the remoteHost
            String remoteAddress = InetAddress.getByName(remoteHost).getCanonicalHostName();
            // Drops a leading slash if the resolved name carries one.
            if(remoteAddress.startsWith("/"))
                remoteAddress = remoteAddress.substring(1,remoteAddress.length());
            // escape the host name before placing it inside SQL string literals
            remoteAddress = remoteAddress.replace("\\", "\\\\").replace("'", "''");
            
            // For example, a caller resolving to db'host becomes db''host, giving root@'db''host'
            // in the GRANT and Host='db''host' in the check below.
            String grantString = "GRANT ALL PRIVILEGES ON *.* TO root@'"+remoteAddress+"' WITH GRANT OPTION;";

            String selectQuery = "SELECT * from mysql.user where mysql.user.Host='"+remoteAddress+"';";
            ResultSet rs = stm.executeQuery(selectQuery);
            if(!rs.next())
            {
                System.out.println(" The user GrantPrivileges is not exist for the user root. So privileges to be given for this user.");
                // Runs only when the select found no row for the host.
                rs = stm.executeQuery(grantString);
            }
            // true is returned whether or not a grant was needed.
            return true;
        }catch(Exception ex)
        {
            System.out.println(" Exception while checking the GRANT PRIVILEGES to mysql user. "+ex);
        }finally{
            try{
                if(stm != null) {
                    stm.close();
                }
            }catch( Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Walks the tree depth first and prints the absolute path of each file that is not a
     * directory, one per line; directories themselves are not printed. list returns null when the
     * path is not a readable directory, so nothing is printed then. An error on one entry is
     * printed, and the walk goes on.
     */
    private void getFilesListInDirectory(String sourceDirectory , ServletOutputStream out)
    {
        sourceDirectory  = sourceDirectory.replace('\\','/');
        File sourcefile = new File(sourceDirectory);
        String AbsolutePath = sourcefile.getAbsolutePath();
        String[] listOfFiles = sourcefile.list();
        
        for(int i=0; listOfFiles != null && i < listOfFiles.length; i++){
            try{
                File file = new File(AbsolutePath+File.separator+listOfFiles[i]);
                if(file.isDirectory())
                {
                    getFilesListInDirectory(AbsolutePath+File.separator+listOfFiles[i], out);
                }else{
                    out.println(AbsolutePath+File.separator+listOfFiles[i]);
                }
            }catch(Exception ex){
                System.out.println("Exception ex "+ex);
            }
        }
    }
    
    /**
     * Resolves fileName under PureUtils.rootDir and buffers the whole file in memory one byte at a
     * time. It then writes the bytes with a fileLength header. Any failure, including a missing
     * file, is printed with the path, and the response gets no body.
     */
    private void copyFile(String fileName, ServletResponse response)
    {
        try
        {
            fileName = PureUtils.rootDir+fileName;
            fileName  = fileName.replace('\\','/');
            response.setContentLength((int)new File(fileName).length());
            File file = new File(fileName);
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName));
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(512);
            //     # of bytes read 
            int val;
            // The whole file is read into memory before any byte is sent, so the headers can still
            // be added afterwards.
            while((val = in.read()) != -1)
            {
                outStream.write(val);
            }
            
            in.close();
            
            ServletOutputStream out = null;
            if(response instanceof HttpServletResponse){
                HttpServletResponse httpResponse = (HttpServletResponse) response;
                httpResponse.addHeader("fileLength",file.length()+"");
                httpResponse.addHeader("content-Type","text/html");
                out = httpResponse.getOutputStream();
            }else{
                out = response.getOutputStream();
            }
            
            outStream.writeTo(out);
            
        }catch(Exception ex)
        {
            System.out.println("Exception while reading the file "+fileName);
        } 
    }
    
    /**
     * When a FailOverDetails row exists for customerName and serverRole, its status is updated.
     * Otherwise the probe's MOID is looked up, and a row plus an audit entry are inserted. When no
     * MOID is found nothing is written, but the success text is still returned. The error text
     * appears only when a step throws, for example a non-numeric probeNATPort in
     * insertFailOverDetails.
     */
    private String updateStandbyStatusInCentral(HttpServletRequest request)
    {
        boolean isFailOverExist = false;
        Long moid = -1L;
        String status = "Successfully standby status updated.";
        try {
            Map operationsMap = OpManagerServerUtil.auditOperations;

            isFailOverExist = getFailOverDetails(request);

            if(isFailOverExist) {
                updateFailOverDetails(request);
            }
            else {
                moid = getMOID(request);
                // moid stays -1 when getMOID finds no row or its query fails.
                if(moid != -1) {
                    insertFailOverDetails(request, moid);
                    AuditUtil.getInstance().doAudit(operationsMap.get("opm.audit.probe.add")+"", MessageFormat.format(NmsUtil.GetString("opm.audit.probe.standby.add"), request.getParameter("customerName")), 3, "-1");
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            status = "Error when standby status updated in central.";
        }
        return status;
    }
    /**
     * Returns true when a FailOverDetails row matches both the MOID of the customer's regional
     * server and the given SERVERMODE. SQL errors are printed and read as false.
     */
    private boolean getFailOverDetails(HttpServletRequest request)
    {
        String query = "SELECT * from FailOverDetails where ID=(Select MOID from ManagedObject,RegionalServerInfo,CustomerInfo where ManagedObject.NAME=RegionalServerInfo.NAME and RegionalServerInfo.NAME=CustomerInfo.CUSTOMERNAME AND CUSTOMERNAME=?) AND SERVERMODE=?";
        Connection con = null;
        PreparedStatement stmt = null;
        boolean isFailOverExist = false;
        ResultSet rs = null;
        try{
            RelationalAPI rapi = NmsUtil.relapi;
            con = rapi.getConnection();
            stmt = con.prepareStatement(query);
            stmt.setString(1, request.getParameter("customerName"));
            stmt.setString(2, request.getParameter("serverRole"));
            rs = stmt.executeQuery();
            if(rs.next()) {
                isFailOverExist = true;
            }
        }catch(SQLException exp){
            exp.printStackTrace();
        }finally {
            try
            {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            }catch( Exception e)
            {
                e.printStackTrace();
            }
        }
        return isFailOverExist;
    }
    
    /**
     * Returns the MOID found by joining ManagedObject, RegionalServerInfo and CustomerInfo on
     * name, or -1 when no row matches or the query fails.
     */
    private Long getMOID(HttpServletRequest request)
    {
        String query = "Select MOID from ManagedObject,RegionalServerInfo,CustomerInfo where ManagedObject.NAME=RegionalServerInfo.NAME and RegionalServerInfo.NAME=CustomerInfo.CUSTOMERNAME AND CUSTOMERNAME=?";
        Connection con = null;
        PreparedStatement stmt = null;
        Long moid = -1L;
        ResultSet rs = null;
        try{
            RelationalAPI rapi = NmsUtil.relapi;
            con = rapi.getConnection();
            stmt = con.prepareStatement(query);
            stmt.setString(1, request.getParameter("customerName"));
            rs = stmt.executeQuery();
            if(rs.next()) {
                moid = rs.getLong("MOID");
            }
        }catch(SQLException exp){
            exp.printStackTrace();
        }finally {
            try
            {
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            }catch( Exception e)
            {
                e.printStackTrace();
            }
        }
        return moid;
    }
    
    /**
     * Sets STATUS on the customer's row with the given SERVERMODE. It then updates the
     * DistributedNocUtil cache with state 5 when the status is ACTIVE and 1 otherwise; for
     * example, status=ACTIVE passes 5. An SQLException from the update skips the cache update.
     */
    private void updateFailOverDetails(HttpServletRequest request)
    {
        String query = "UPDATE FailOverDetails SET STATUS= ? where ID=(Select MOID from ManagedObject,RegionalServerInfo,CustomerInfo where ManagedObject.NAME=RegionalServerInfo.NAME and RegionalServerInfo.NAME=CustomerInfo.CUSTOMERNAME AND CUSTOMERNAME= ? ) AND SERVERMODE= ?";
        Connection con = null;
        PreparedStatement stmt = null;
        try{
            int state = 1;
            RelationalAPI rapi = NmsUtil.relapi;
            con = rapi.getConnection();
            stmt = con.prepareStatement(query);
            stmt.setString(1, request.getParameter("status"));
            stmt.setString(2, request.getParameter("customerName"));
            stmt.setString(3, request.getParameter("serverRole"));
            stmt.executeUpdate();
            if("ACTIVE".equals(request.getParameter("status"))) {
                state = 5;
            }
            DistributedNocUtil.getInstance().updateCache(state, request.getParameter("customerName"), request.getParameter("status"),request.getParameter("serverRole"));
        }catch(SQLException exp){
            exp.printStackTrace();
        }finally {
            try
            {
                if(stmt != null) {
                    stmt.close();
                }
            }catch( Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Inserts six positional values, so their order must match the FailOverDetails columns: NAT
     * name, NAT protocol, NAT port, status, server role, then probeID. A non-numeric probeNATPort
     * throws NumberFormatException, which is not an SQLException and so reaches the caller.
     */
    private void insertFailOverDetails(HttpServletRequest request, long probeID)
    {
        String query = "Insert into FailOverDetails values (?, ?, ?, ?, ?, ?)";
        Connection con = null;
        PreparedStatement stmt = null;
        try{
            int state = 1;
            RelationalAPI rapi = NmsUtil.relapi;
            con = rapi.getConnection();
            stmt = con.prepareStatement(query);
            stmt.setString(1, request.getParameter("probeNATName"));
            stmt.setString(2, request.getParameter("probeNATProtocol"));
            stmt.setInt(3, Integer.parseInt(request.getParameter("probeNATPort")));
            stmt.setString(4, request.getParameter("status"));
            stmt.setString(5, request.getParameter("serverRole"));
            stmt.setLong(6, probeID);
            stmt.execute();
            if("ACTIVE".equals(request.getParameter("status"))) {
                state = 5;
            }
            DistributedNocUtil.getInstance().updateCache(state, request.getParameter("customerName"), request.getParameter("status"),request.getParameter("serverRole"));
        }catch(SQLException exp){
            exp.printStackTrace();
        }finally {
            try
            {
                if(stmt != null) {
                    stmt.close();
                }
            }catch( Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * Encodes value big-endian into eight bytes, filling from the last index backward one low byte
     * at a time; for example, 258 (0x0102) gives {0,0,0,0,0,0,1,2}. Because the shift is unsigned,
     * a negative value encodes as its two's-complement bytes.
     */
    private byte[] encodeLong(long value)
    {
        byte[] result = {0,0,0,0,0,0,0,0};
        int i = 0;
        int j = 7;
        while(i < result.length)
        {
            result[j] = (byte) (value & 0xff);
            value >>>=8;
            i++;
            j--;
        }
        return result;
    }
    
    /**
     * Asks the standby's own FailOverHelperServlet for fileName through the copyfile operation,
     * authenticating with this server's admin API key. The remote doPost therefore accepts the
     * request only if its own admin key is the same. Any failure is rethrown as an IOException
     * carrying the cause's message.
     */
    private void backUpConfFileFromStandByServer(String fileName, String standbyServer, String standbyPort, boolean isHttps) throws IOException
    {
        String[] params = new String[]{"operation=copyfile","fileName="+fileName,"foAuth="+checkForApiKey()};
        try{
            InputStream input = sendRequestToRemoteWebServer(standbyServer, standbyPort,params,"POST", isHttps);
            BufferedInputStream in = new BufferedInputStream(input);
            // write the read stream to a file
            String currentDirectory = "."; 
            String absolutePath = new File(currentDirectory).getAbsolutePath();
            // The target name is fixed, so whatever fileName was requested, the reply is saved as
            // conf/secondary/database_params.conf, and an existing copy is deleted first.
            File downloadFileName = new File(absolutePath+File.separator+"conf"+File.separator+"secondary"+File.separator+"database_params.conf");
            if(downloadFileName.exists()){
                downloadFileName.delete();
            }
            downloadFileName = new File(absolutePath+File.separator+"conf"+File.separator+"secondary"+File.separator+"database_params.conf");
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(downloadFileName));
            int value;
            while((value = in.read()) != -1)
            {
                output.write(value);
            }
            in.close();
            output.close();
        }catch(Exception ex)
        {
            throw new IOException(" Exception when backUp the standBy Server database_params."+ex.getMessage());
        }
    }

    /**
     * Joins the parameters with &; for example, {operation=copyfile, fileName=f} gives
     * operation=copyfile&fileName=f. The request targets the servlet path on the given host and
     * port. GET puts the query on the URL, while POST writes it as the body. Any status other than
     * 200 throws with the response message; otherwise the response stream is returned for the
     * caller to read and close.
     */
    private InputStream sendRequestToRemoteWebServer(String host, String port, String[] parameters, String method, boolean isHttps)throws Exception
    {
        String params = "";
        for(int i=0; i< parameters.length; i++){
            params+= parameters[i]+"&";
        }
        if(params.endsWith("&")){
            params = params.substring(0,params.length()-1);
        }
        String urlToOpen = null;
        if(isHttps) {
            urlToOpen = "https://"+host+":"+port+"/servlet/com.adventnet.me.opmanager.servlet.FailOverHelperServlet";
            // Adds the security provider and installs the hostname verifier as the process-wide
            // default for every later HttpsURLConnection. The verifier only logs the mismatch and
            // returns false, so a certificate whose host does not match the URL host makes the
            // connection fail.
            Security.addProvider(new Provider());
            HostnameVerifier hv = new HostnameVerifier()
            {
                public boolean verify(String urlHostName, SSLSession session)
                {
                    System.out.println("Warning: URL host '" + urlHostName + "' is different to SSLSession host '" +session.getPeerHost() + "'.");
                    return false;
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        } else {
            urlToOpen = "http://"+host+":"+port+"/servlet/com.adventnet.me.opmanager.servlet.FailOverHelperServlet";
        }
        
        if(method != null && method.equals("GET") && params.length() > 0) {
            urlToOpen+= "?"+params;
        }
        URL url = new URL(urlToOpen);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // The body writer is opened and closed even when there are no POST parameters to write.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        if(method != null && method.equals("POST") && params.length() > 0) {
            out.write(params); 
        }
        out.flush();
        out.close();
        if( conn.getResponseCode() != HttpServletResponse.SC_OK){
            throw new Exception(" Problem to connecting the Remote Server and the Error code is  "+conn.getResponseMessage());
        } 
        return conn.getInputStream();
    }
    
    /**
    This method stops the NMS small scale processes in the reverse of the shutdown order.
    @param shutdownOrder -- A vector Contains the name of the Thread in the ShutDown Order
    */
    private boolean stopNMSSmallProcess(Vector shutdownOrder)
    {
        RunProcessInterface rpi = null;
        String key =null;
        boolean stopProcessStatus =true;

        // Resources are cleaned up and the heartbeat tasks stopped before any process is shut
        // down.
        OpManagerResourceCleanUp.resourceCleanUp();
        // shutdown the heart beat thread and heart beat scheduler ..
        BEFailOverManager.getInstance().stopHeartBeatTasks();
        
        // For role 2, OpManagerProcess is moved to the index where Collector was found, and that
        // index is taken before the removal. So [A, OpManagerProcess, Collector] gives index 2 and
        // becomes [A, Collector, OpManagerProcess], while [Collector, B, OpManagerProcess] gives
        // index 0 and becomes [OpManagerProcess, Collector, B]. If Collector is absent, the index
        // is -1 and add throws.
        if(NmsUtil.getServerRole() == 2)
        {
            int collectorLocation = shutdownOrder.indexOf("com.adventnet.nms.poll.Collector");
            shutdownOrder.remove("com.adventnet.me.opmanager.server.OpManagerProcess");
            shutdownOrder.add(collectorLocation,"com.adventnet.me.opmanager.server.OpManagerProcess");
        }

        // Names with no registered module are skipped, and a failing shutDown is printed before
        // the loop moves on.
        for(int i = shutdownOrder.size()-1 ; i >= 0; i--){
            key = (String)shutdownOrder.elementAt(i);
            rpi = (RunProcessInterface)NmsUtil.runProcessModules.get(key);
            if(rpi != null){
                try{
                    rpi.shutDown();
                    System.out.println("Process :::: "+key.substring(key.lastIndexOf(".")+1)+" Stopped. ");
                }catch(Exception e1){
                    System.out.println("Exception caught in ShutDown of  RunProcessInterface "+e1);
                    System.out.println("Process : "+key.substring(key.lastIndexOf(".")+1)+" Failed . ");
                }
            }
        }
        Runtime rt = Runtime.getRuntime();
        ShutDownHook shutdownHook = PrintMessage.shutdown;
        // Removing PrintMessage.shutdown keeps that hook from running when the JVM later exits.
        // Clearing the command list and the module map then leaves no process registered. The
        // method returns true whatever happened above.
        rt.removeShutdownHook(shutdownHook);
        // Cleaning all the conatiner which hold the Process List ...
        RunProcessSmall.commandList.clear();
        NmsUtil.runProcessModules.clear();
        return true;
    }
    
    /**
     * Parses {KEY=value, KEY2=value2} text. The braces are stripped only when both are present,
     * pairs are split on commas and each pair on =, and keys and values are trimmed. For example,
     * {HOSTNAME=h, WEBSERVER_PORT=80} gives HOSTNAME=h and WEBSERVER_PORT=80. A pair with no =
     * stores an empty value, and a value is cut off at any second =.
     */
    private Properties parseProperties(String standbyProps)
    {
        if(standbyProps != null && standbyProps.startsWith("{") && standbyProps.endsWith("}"))
            standbyProps = standbyProps.substring(1,standbyProps.length()-1);
        Properties standByProps = new Properties();
        StringTokenizer tokens = new StringTokenizer(standbyProps,",");
        while(tokens.hasMoreElements())
        {
            String token = (String)tokens.nextElement();
            StringTokenizer keyValueTokens = new StringTokenizer(token,"=");
            String key = ((String)keyValueTokens.nextElement()).trim();
            String value = "";
            if(keyValueTokens.hasMoreElements())
                value = ((String)keyValueTokens.nextElement()).trim();
            standByProps.setProperty(key,value);
        }
        return standByProps;
    }
 
    /**
     * Audits against the local host name from FailOverUtil.
     */
    static void addAuditEntry(String operation, boolean flag){
        addAuditEntry(operation, flag, FailOverUtil.getLocalHostName());

    }
    
    /**
     * Records an audit row for the System user with MOID -1. The operation id comes from
     * auditOperations, or is the text null if the key is missing, and the description is the
     * localized operation string. Success gets LEVEL 3; failure gets LEVEL 1 and a - Failed
     * suffix.
     */
    static void addAuditEntry(String operation, boolean flag, String host)
    {
        Map operationsMap = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", operationsMap.get(operation)+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("USERNAME", "System");
        auditProps.put("CLIENTADDRESS", host);
        auditProps.put("MOID", "-1");
        if(flag){
            auditProps.put("DESCRIPTION", NmsUtil.GetString(operation));
            auditProps.put("LEVEL", 3);
        }else{
            auditProps.put("DESCRIPTION", NmsUtil.GetString(operation)+" - Failed");
            auditProps.put("LEVEL", 1);
        }
        AuditUtil.getInstance().auditEntry(auditProps);
    }
    
    //Writing the License file for the Remote Server.
    private void writeTheLicenseFile(ServletRequest request)
    {
        // Saves the request body as temp_lic/AdventNetLicense.xml under the working directory,
        // creating the folder as needed. It validates the file through
        // FailOverUtil.doValidateLicense when the file is non-empty. The buffer is sized from the
        // content length, so a short read still writes the whole buffer with its unread tail as
        // zero bytes. An unknown length of -1 throws when the buffer is allocated, and every
        // exception is dropped silently.
        try
        {
            //    writing license file to the temp_lic directory
            String licName = "."+File.separator+"temp_lic"+File.separator+"AdventNetLicense.xml";
            File file = new File("."+File.separator+"temp_lic");
            file.mkdirs();
            file = new File(licName);
            InputStream in = request.getInputStream();
            FileOutputStream output = new FileOutputStream(file);
            String contentType = request.getContentType();
            int contentLength = request.getContentLength();
            byte[] data = new byte[contentLength];
            int bytesRead = 0;
            int offset = 0;
            while (offset < contentLength) {
                // Reads until the declared length is filled or the stream ends.
                bytesRead = in.read(data, offset, data.length - offset);
                if (bytesRead == -1) 
                    break;
                offset+=bytesRead;     
            }
            in.close();

            if ( offset != contentLength) {
                System.out.println("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
            }
            output.write(data);
            output.flush();
            output.close();
            if(file.exists() && file.length() > 0) {
                String rootDir =  new File(".").getAbsolutePath()+File.separator;     
                FailOverUtil.doValidateLicense(rootDir,file.getAbsolutePath());
            }
            
        } catch(Exception e) {
        }
    }
    
    /**
     * Returns the API key of the first row mapped to the login named admin, or null when there is
     * none or the query fails. doPost compares foAuth against this value, and
     * backUpConfFileFromStandByServer sends it to the remote server.
     */
    private String checkForApiKey() {
        String query = "Select APIKEY from ApiKey inner join ApiKeyToUserMap on ApiKey.APIKEYID=ApiKeyToUserMap.APIKEYID inner join AaaLogin on ApiKeyToUserMap.USERID=AaaLogin.USER_ID and AaaLogin.NAME='admin'";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String key =null;
        try{
            stmt = NmsUtil.relapi.getConnection().prepareStatement(query);
            rs = stmt.executeQuery();
            if(rs.next()) {
                key = rs.getString("APIKEY");
            }
        }catch (Exception exp){
            exp.printStackTrace();
        }finally{
            try{
                if(rs != null) {
                    rs.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            }catch( Exception e){
                e.printStackTrace();
            }
        }
        return key;
    }
}
