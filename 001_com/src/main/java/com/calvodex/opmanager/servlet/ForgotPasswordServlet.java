/*
 * Handles a forgotten-password POST by generating a random password, mailing it to the address
 * stored for the named user and only after a successful send storing it as that user's new
 * password. doPost first refuses in demo mode or when no mail server is configured. It then builds
 * the password from the policy's minimum length and passes it to checkAndSendMail.
 * checkAndSendMail looks up the user and mail address, calls sendEmail and then
 * changePasswordInDB. Every outcome is reported as a localized text message written through
 * writeResult.
 */
package com.calvodex.opmanager.servlet;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.PasswordPolicyUtil;
import com.adventnet.me.opmanager.server.util.UserContactInfoUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.smtp.SmtpMailer;
import com.adventnet.nms.util.NmsUtil;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForgotPasswordServlet extends HttpServlet{
    
    /**
     * These are the character pools for the generator. A position from the upper branch takes a
     * letter from UPPERCASE and half of the time swaps it for one from SPLCHAR. LOWERCASE also
     * holds the ten digits, so the lower branch can yield a digit.
     */
    private static final String UPPERCASE = "AZERTYUIOPMLKJHGFDSQWXCVBN";
    private static final String LOWERCASE = "qwertyuiopzxcvbnmasdfgh1357924680";
    private static final String SPLCHAR   = "!~@#$%^&+=_*";
    
    /**
     * Generates the password and starts the reset. Any exception raised here lands in the catch
     * and writes the database-update-problem message, including the deliberate one thrown for a
     * password equal to the login name.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response){
       try{
            request.setCharacterEncoding("UTF-8");
            response.setContentType("text/html;charset=UTF-8");
            // SecureRandom drives every choice below: the branch per position, each character
            // index, and the positions used by the two fixes after the loop.
            Random random =new SecureRandom();
            StringBuffer password = new StringBuffer("");
            boolean type_selector = false;
            // In demo mode nothing is generated or changed; the not-authorized message is written
            // and logged.
            if(OnLineDemoXMLParser.getInstance().isOnLineDemo()){
                 writeResult(NmsUtil.GetString("webclient.api.demoopmanager.notauthmsg"),response);
                 OpManagerLogger.printLog(1,"In ForgotPassword Servlet "+NmsUtil.GetString("webclient.api.demoopmanager.notauthmsg"));
            }
            else{
                if(isMailServerConfigured()){
                    Map  passwordPolicy = PasswordPolicyUtil.getInstance().getPasswordPolicy();
                    // The length comes from the policy's minLength and defaults to 8 when the key
                    // is absent. A value that is not an Integer makes the cast throw into the
                    // catch.
                    int passwordLength  = (passwordPolicy.get("minLength") == null)?8:(Integer) passwordPolicy.get("minLength");
                    boolean isSplCharPresent =false;
                    boolean islowerPresent   =false;
                    // Each position is a coin flip. False appends from LOWERCASE, so about half
                    // the characters come from that pool. True takes an UPPERCASE letter, which a
                    // second draw above 0.5 replaces with a SPLCHAR character, giving roughly a
                    // quarter each of uppercase and special characters.
                    for(int i=0; i<passwordLength;i++){
                        
                        type_selector =random .nextBoolean();
                        if(type_selector){
                            // The index is pool length times a value in [0,1), truncated, so it
                            // always falls in range; for example 26 * 0.999 = 25.97 becomes 25,
                            // the last letter.
                            char c = UPPERCASE.charAt((int)(UPPERCASE.length() * random.nextDouble())) ;
                            if(random.nextDouble()>0.5){
                                c = SPLCHAR.charAt((int)(SPLCHAR.length() * random.nextDouble()));
                                isSplCharPresent = true;
                            }
                            password.append(c);
                            
                        }
                        else{
                            password.append(LOWERCASE.charAt((int)(LOWERCASE.length() * random.nextDouble())));
                            islowerPresent =   true;

                        }
   
                    }
                    String pwd=password.toString();
                    // randomIndex is drawn once and used by both fixes below, so the lowercase
                    // insertion can avoid the position given to the special character.
                    int randomIndex = (int)(passwordLength * random.nextDouble());
                    // If no special character was drawn, the character at randomIndex is taken and
                    // String.replace swaps every occurrence of it, not only that position, for one
                    // SPLCHAR character. With a length of zero, pwd is empty, charAt throws, and
                    // the catch writes the update-problem message.
                    if(!isSplCharPresent){
                       char randomChar = pwd.charAt(randomIndex);
                       pwd = pwd.replace(randomChar,SPLCHAR.charAt((int)(SPLCHAR.length() * random.nextDouble())));
                    }
                    // If no lowercase-pool character was drawn, one position is overwritten by
                    // splicing substrings around it. The retry loop keeps it away from randomIndex
                    // only when the length exceeds 1, since with one character index 0 is the only
                    // choice.
                    if(!islowerPresent){
                        int randomIndex1 = (int)(passwordLength * random.nextDouble());
                        while(passwordLength > 1 && randomIndex1 == randomIndex){
                            randomIndex1 = (int)(passwordLength * random.nextDouble());
                        }
                       pwd = pwd.substring(0,randomIndex1)+LOWERCASE.charAt((int)(LOWERCASE.length() * random.nextDouble()))+pwd.substring(randomIndex1+1);
                    }
                    
                    // When the policy demands a password independent of the login name and the
                    // generated one equals the uname parameter, the reset is aborted through the
                    // catch. The flag is unboxed directly, so a missing key also ends in the
                    // catch.
                    if((Boolean)passwordPolicy.get("loginName_indepndt")&&request.getParameter("uname").equals(pwd)){
                        throw new Exception(); 
                    }
                    checkAndSendMail(pwd,request,response);
                }
                else{
                    writeResult(NmsUtil.GetString("webclient.login.forgotpass.servernotconfigured") ,response);
                }
            }
       }
       catch(Exception ex){
           ex.printStackTrace();
           writeResult(NmsUtil.GetString("webclient.login.forgotpass.dbudateprob") ,response);
       }
       
    }
       /**
        * Sending comes before storing. When sendEmail fails it has already written its own
        * message, so this method returns and the password is left unchanged. When the store fails
        * after a send, the update-problem message is written instead of the confirmation.
        */
       private void checkAndSendMail(String password , HttpServletRequest request , HttpServletResponse response){
        String userName     = request.getParameter("uname");
        String domainName   = request.getParameter("domainName");
        UserContactInfoUtil userContactInfo = UserContactInfoUtil.getInstance();
        // A null id means no user matches the given name and domain pair.
        Long userExists = MickeyLiteUtil.getUserId(userName,domainName);
        try{
            if(userExists == null){
                writeResult(NmsUtil.GetString("webclient.login.forgotpass.nouser"),response);
            }
            else{
                Properties userContactProperties = userContactInfo.getLoginContactDetails(userName,domainName);
                // An empty contact set and a set lacking eId both produce the same no-mail-id
                // message.
                if( userContactProperties.size() ==0){
                    writeResult(NmsUtil.GetString("webclient.login.forgotpass.nomailid"),response);
                }
                else if( userContactProperties.getProperty("eId")==null){
                    writeResult(NmsUtil.GetString("webclient.login.forgotpass.nomailid"),response);
                }
                else{
                    String email = userContactProperties.getProperty("eId");
                    if(!sendEmail(password,email,response)){
                        return;
                    }
                    if(changePasswordInDB(userName,domainName,password)){
                        writeResult(NmsUtil.GetString("webclient.login.forgotpass.mailsent"),response);//mail sent
                        // The sync call runs only when the installed check is true. It receives
                        // the id, name, new password and domain.
                        if(AppManagerAuthUtil.isAppManagerInstalled()){                       
                            AppManagerRequestUtil.updateAPMUserSyncStatus(userExists, userName, password, domainName);
                        }
                        // The user id goes to logoutPassChangedUser as a one-element string array
                        // together with the request.
                        UserUtil.getInstance().logoutPassChangedUser(request,new String[]{Long.toString(userExists)});
                    }
                    else{
                        writeResult(NmsUtil.GetString("webclient.login.forgotpass.dbudateprob"),response);
                    }
                }        
            }
        }
        
            catch(Exception e){
                e.printStackTrace();
                writeResult(NmsUtil.GetString("webclient.login.forgotpass.dbudateprob"),response);
            }
   }
   
   /**
    * Writes the message to the response writer without flushing or closing it, which the container
    * does at the end of the request. A failure is only printed, so callers cannot tell whether the
    * text reached the body.
    */
   public void writeResult(String result,HttpServletResponse response){
        try{
                PrintWriter out =  response.getWriter();
                out.write(result);
        }
        catch(Exception e){
            e.printStackTrace();
        }
   }
   /**
    * Returns false only when both the primary and the secondary settings are null. The getInstance
    * result is discarded, and the settings come from the static getters.
    */
   private boolean isMailServerConfigured(){   //check whether the mail server is configured or not(primary or secondary)
      MailServerHandler.getInstance(); 
         Properties priMailServerSettings =MailServerHandler.getPrimaryMailServer();  
         Properties secMailServerSettings =MailServerHandler.getSecondaryMailServer();
         if(priMailServerSettings == null && secMailServerSettings == null){
             return false;
         }
         return true;
    }
   /**
   * Sends the new password to the user by mail, trying the primary and then the secondary mail server.
   * @param password the new password
   * @param emailId the user's mail id
   * @param response the response a failure message is written to
   * @return whether the mail was sent
   */
    private  boolean sendEmail(String password,String emailId,HttpServletResponse response){ //sending mail to user
        
        Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
        MailServerHandler.getInstance();
        Properties priMailServerSettings =MailServerHandler.getPrimaryMailServer();
        Properties secMailServerSettings =MailServerHandler.getSecondaryMailServer();
        String[] emailIds = new String[]{emailId};
        // notificationMailId from the rebranding properties is only a fallback sender, used when a
        // server's settings lack fromemailid.
        String notifyMailId = rebrandProps.getProperty("notificationMailId");
        if(priMailServerSettings==null && secMailServerSettings == null){
        writeResult(NmsUtil.GetString("webclient.login.forgotpass.servernotconfigured") ,response);
        }
        else if(priMailServerSettings!=null)
        {
           String server;
           String port;
           String username;
           String passWord;
           String time;
           boolean isSecureMode;
           boolean isTlsMode;

           server   = priMailServerSettings.getProperty("mailservername");
           port     = priMailServerSettings.getProperty("mailserverport");
           username = priMailServerSettings.getProperty("mailusername");
           passWord = priMailServerSettings.getProperty("mailpassword");
           time     = priMailServerSettings.getProperty("timeout");
           String frommailid = priMailServerSettings.getProperty("fromemailid", notifyMailId);
           // Boolean.valueOf yields false for a missing value or anything other than true ignoring
           // case, so secure and TLS modes stay off unless set.
           isSecureMode = Boolean.valueOf(priMailServerSettings.getProperty("securemode"));
           isTlsMode = Boolean.valueOf(priMailServerSettings.getProperty("tlsMode"));
           // The primary is probed with checkMailServer first, and only a failed probe moves on to
           // the secondary. If the probe passes but sending throws, the mail-not-sent message is
           // written and false is returned without trying the secondary.
           if(MailServerHandler.checkMailServer(server,port,username,passWord,isSecureMode,time,isTlsMode)){
               try {
                   String title ="OpManager Password";
                   // The recipient list holds the one address. The subject is fixed, and the body
                   // is a fixed sentence followed by the password.
                   SmtpMailer mailer = new SmtpMailer(server ,frommailid, emailIds, title,null,username,passWord,port,isSecureMode,isTlsMode);
                   String  message = "The password for the OpManager login is :"+password;
                   mailer.sendMessage(message);
                   return true;
               }
               catch (Exception e) {
                   e.printStackTrace();
                   //mail server is wrong
                   writeResult(MessageFormat.format(NmsUtil.GetString("webclient.login.forgotpass.mailnotsent"),emailId),response);
               }
           }
           else if(secMailServerSettings!=null)
           {  //primary mail server is wrong
               // The secondary reuses the primary's local variables, overwriting each from its own
               // settings with the same keys and the same fromemailid fallback.
               server=secMailServerSettings.getProperty("mailservername");
               port      =   secMailServerSettings.getProperty("mailserverport");
               username  =   secMailServerSettings.getProperty("mailusername");
               passWord  =   secMailServerSettings.getProperty("mailpassword");
               time     = secMailServerSettings.getProperty("timeout");
               frommailid = secMailServerSettings.getProperty("fromemailid", notifyMailId);
               isSecureMode = Boolean.valueOf(secMailServerSettings.getProperty("securemode"));
               isTlsMode = Boolean.valueOf(secMailServerSettings.getProperty("tlsMode"));
           if(MailServerHandler.checkMailServer(server,port,username,passWord,isSecureMode,time,isTlsMode))
           {
               try
               {
               String title ="OpManager Password";
               SmtpMailer mailer = new SmtpMailer(server ,frommailid, emailIds, title,null,username,passWord,port,isSecureMode,isTlsMode);

                   String  message = "The password for the OpManager login is :"+password;
                   mailer.sendMessage(message);
                   return true;
               
               }
               catch (Exception e) {
                   e.printStackTrace();
               writeResult(MessageFormat.format(NmsUtil.GetString("webclient.login.forgotpass.mailnotsent"),emailId),response);//mail server is wrong
            }
           }
          else
          {
              // Reached when the secondary's probe also fails.
              writeResult(MessageFormat.format(NmsUtil.GetString("webclient.login.forgotpass.mailnotsent"),emailId),response);//mail server is wrong
          }
        }
           else
          {
             // Reached when the primary's probe fails and no secondary is configured.
             writeResult(MessageFormat.format(NmsUtil.GetString("webclient.login.forgotpass.mailnotsent"),emailId),response);//mail server is wrong
          }
        }
        // Every failure path arrives here, because true is returned only from inside a completed
        // send.
        return false;
         }
      /**
       * Stores the password through AuthUtil.changePassword with the fixed value System as the
       * second argument. If that throws, the error is logged and false is returned; otherwise the
       * success log line names the user but not the password, and true is returned.
       */
      public boolean changePasswordInDB(String userName,String domainName,String password){
        try{
            AuthUtil.changePassword(userName,"System",password);
            OpManagerLogger.printLog(1,"The password for the user "+userName+" is changed successfully");

        }
        catch(Exception ex){
            ex.printStackTrace();
            OpManagerLogger.printErr(1,"Error while trying to change the password for the user",ex);
            return false;
        }
        return true;
    }
}
