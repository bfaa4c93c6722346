/*
 * Reports whether the server is running by combining a database status row with a live web port.
 * isServerRunning connects using the ConnectionURL, UserName, Password and DriverClass entries of
 * the given map and reads the ServerContainer row of the Application table. Only when that status
 * is DEPLOYED does it open a socket to the web server port on localhost. Failures are logged at
 * FINE and leave the result false, unless a socket has already connected.
 */
package com.adventnet.db.tools;

import com.adventnet.j2ee.deployment.system.ResourceCheck;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerStatus implements ServerStatusInterface {
private static Logger log = Logger.getLogger(ServerStatus.class.getName());

 public boolean isServerRunning(Map properties)
{
boolean serverStat=false;
 String connURL=(String)properties.get("ConnectionURL");
 String userName=(String)properties.get("UserName");
 String password=(String)properties.get("Password");
 String className=(String)properties.get("DriverClass");
 Connection con=null;
 Statement stmt=null;
try
{
        // Loads the JDBC driver by name before DriverManager is asked for a connection; a null or
        // unknown DriverClass throws into the outer catch and the method returns false.
        Class.forName(className);
        con=DriverManager.getConnection(connURL,userName,password);
        stmt=con.createStatement();
        String selQ="select status from Application where applicationname='ServerContainer'";
        ResultSet  rs=stmt.executeQuery(selQ);
        // Every returned row is checked, and one DEPLOYED row whose port accepts a connection is
        // enough for true; a null status throws into the outer catch and keeps whatever result was
        // already set.
        while(rs.next())
        {
            String val=rs.getString(1);
            if(val.equalsIgnoreCase("DEPLOYED"))
            {
                   String serverDir=System.getProperty("jboss.server.home.dir");
                   if(serverDir==null)
                   {
                       // Fallback path, relative to the working directory, used when the server
                       // home property is unset.
                       serverDir="../server/default";
                   }
                   String webport = ResourceCheck.getPort(serverDir,"jboss.web:service=WebServer");
                   Socket sock = null;
                  try
                  {
                        // A successful connect is the only way serverStat becomes true; a refused
                        // connection or a non-numeric port is logged and leaves it false.
                        sock = new Socket("localhost",Integer.parseInt(webport));
                        serverStat=true;
                   } 
                   catch (Exception ex) {
                        log.log(Level.FINE,"Problem while connecting to webserver port",ex );
                   }
                   finally
                   {
                        try
                        {
                            // The socket only tests the port, so it is closed straight away.
                            if(sock!=null)
                                sock.close();
                       }
                       catch (IOException iex)
                       {
                             log.log(Level.FINE,"Problem while closing the socket",iex);
                       }
                 }
            }
        }
    }
    catch (Exception x)
     {
       log.log(Level.FINE,"Problem while connecting to database " , x);
     }
     finally
     {
     // The statement is closed before its connection; a failure here is printed and does not
     // change the returned value.
     try{
               if(stmt!=null)
               {
                   stmt.close();
               }
               if(con!=null)
               {
                   con.close();
               }
          }
          catch(Exception x)
          {
              x.printStackTrace();
          }
     }
     return serverStat;
  }



  /**
   * Runs the check with an empty map, so DriverClass is null and the call returns false; the
   * result is discarded.
   */
  public static void main (String[] args)
 {
  ServerStatus s = new ServerStatus();
  HashMap prop = new HashMap();
  s.isServerRunning(prop);
 }
}
