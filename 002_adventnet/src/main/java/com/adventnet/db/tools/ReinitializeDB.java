/*
 * Runs a database reset from the command line, configured by keyword/value argument pairs. main
 * reads the pairs and builds a connection map from either a DS file or a database_params.conf
 * directory. If a SERVERSTATUS class is named, main asks it through checkServerStatus whether the
 * server is up, and stops if it is. Otherwise it creates the named DBAdapter and SQLGenerator by
 * reflection, sets up the database, loads the meta-dd.xml data dictionary, calls dropAllTables and
 * shuts the database down, in that order.
 */
package com.adventnet.db.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.util.DSPropScanner;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/*
 * This class reinitializes a database by dropping all the tables
 * created by the server.
 */
public class ReinitializeDB
{


	public static void main(String args[])
	{
	    String dbAdapterClassName=null;
            String sqlGeneratorClassName=null;
            String serverStatusClassName=null;
			Properties adapterProps = new Properties();
			// Set first, so the property is already in place when the adapter and generator
			// classes are loaded and run later in this method.
			System.setProperty("tier-type","BE");
            String usage="Usage: java com.adventnet.db.tools.ReinitializeDB DSFILE <ds_file> | CONFDIR <conf_dir> SQLGENERATOR <sql_generator_class_name>SERVERSTATUS <server_status_verifier_class_name>DBADAPTER <db_adapter_class_name>DBINITIALIZER <db_initializer>";
			int length=args.length;
		// Arguments must come in keyword/value pairs, so an odd count prints the usage text.
		// Keywords match case-insensitively and a repeated keyword keeps its last value; for
		// example DBADAPTER a.X SQLGENERATOR b.Y CONFDIR ../conf is six arguments and is accepted.
		if(args!=null && (length%2)==0)
	{
		try
		{
            // Connection settings, read later under the keys ConnectionURL, UserName and Password;
            // the map stays null unless a dsfile or confdir pair is given.
            Map properties=null;
			for(int i=0;i < length;i++)
			{
				if(args[i].equalsIgnoreCase("dbadapter"))
				{
                    i++;
                    dbAdapterClassName=args[i];
                }
                else if(args[i].equalsIgnoreCase("sqlgenerator"))
                {
                    i++;
                    sqlGeneratorClassName=args[i];
                }
                else if(args[i].equalsIgnoreCase("serverstatus"))
                {
                    i++;
                    serverStatusClassName=args[i];
                }
                else if(args[i].equalsIgnoreCase("dbinitializer"))
                {
                    i++;
					// Only this value reaches the adapter's initialize call; the other keywords
					// are kept in local variables.
					adapterProps.put("dbinitializer",args[i]);
                }

				// Tested on args[i] as it stands after the chain above, so it matches only when
				// that chain did not advance i.
				if(args[i].equalsIgnoreCase("dsfile"))
				{
					DSPropScanner propScanner=new DSPropScanner(); 
	                        	i++;
                                properties=propScanner.parseDS(args[i]);
	                        }
				else if(args[i].equalsIgnoreCase("confdir"))
                {
                       i++;
                       String confFileDir=args[i];
                       // For a directory ../conf the file read is ../conf/database_params.conf,
                       // using the platform separator; a missing file throws into the outer catch.
                       String dbParamsFileName=confFileDir+File.separator+"database_params.conf";
                       Properties dbProps=new Properties();
                       try(FileInputStream fis=new FileInputStream(new File(dbParamsFileName))){
                           dbProps.load(fis);
                       }
                       String url=dbProps.getProperty("url");
                       String userName=dbProps.getProperty("username");
                       // A missing password becomes the empty string, so on this path the Password
                       // entry is never null.
                       String password=dbProps.getProperty("password")!=null?dbProps.getProperty("password"):"";
                       String driverName=dbProps.getProperty("drivername");
                       properties=new HashMap();
                       properties.put("ConnectionURL",url);
                       properties.put("UserName",userName);
                       properties.put("Password",password);
                       properties.put("DriverClass",driverName);
                     }


			}

          // Without connection settings, an adapter or a generator nothing can run, so the method
          // prints a hint and returns before loading any class.
          if(properties==null || dbAdapterClassName==null || sqlGeneratorClassName==null)
            {
			System.out.println("Configure DBAdapter , SQLGenerator values in reinitializeDB.xml");
			return;
             }
            // Skipped when no SERVERSTATUS class is given; checkServerStatus returns false when
            // the checker cannot be loaded or throws, so the reset then goes ahead.
            if(serverStatusClassName!=null && checkServerStatus(serverStatusClassName,properties))
            {
			System.out.println("Trying to Reinitialize DB failed , as Server is still running ");
			return;
		    }

			// Loaded through the context class loader and created with the no-argument
			// constructor; a wrong class name or type ends in the outer catch.
			DBAdapter dbAdapter=(DBAdapter)Thread.currentThread().getContextClassLoader().loadClass(dbAdapterClassName).newInstance();
            String userName=(String)properties.get("UserName");
            String password=(String)properties.get("Password");
            try
            {
                System.setProperty("jboss.home.dir", "..");
				dbAdapter.initialize(adapterProps);
                dbAdapter.setUpDB((String)properties.get("ConnectionURL"),userName,password);
                // Waits one second after setup; any failure in these setup steps is swallowed, so
                // the later steps still run and their exceptions reach the outer catch.
                java.lang.Thread.sleep(1000);
            }
            catch (Exception x)
            {
			//Exceptions while setting up the database are ignored.
            }
			SQLGenerator sqlGenerator=(SQLGenerator)Thread.currentThread().getContextClassLoader().loadClass(sqlGeneratorClassName).newInstance();
            dbAdapter.setSQLGenerator(sqlGenerator);
            // The data dictionary is read from the classpath and loaded before dropAllTables is
            // called.
            URL metaDDURL=TableDefinition.class.getClassLoader().getResource("com/adventnet/db/persistence/metadata/conf/meta-dd.xml");
            MetaDataUtil.loadDataDictionary(metaDDURL, false);
            dbAdapter.dropAllTables(properties);
            // Uses the same URL and credentials as setUpDB; it is reached only when dropAllTables
            // returns without throwing.
            dbAdapter.shutDownDB((String)properties.get("ConnectionURL"),userName,password);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	else
	{
		System.out.println(usage);
	}
	}
/**
 * Creates the checker by reflection and passes it the same connection map; any exception is
 * printed and the result is false.
 */
private static boolean checkServerStatus(String statusClsName,Map prop){
boolean status=false;
try {
 ServerStatusInterface sst=(ServerStatusInterface)Thread.currentThread().getContextClassLoader().loadClass(statusClsName).newInstance();
 status=sst.isServerRunning(prop);
}
catch (Exception x)
{
 x.printStackTrace();
}
return status;
}
}
