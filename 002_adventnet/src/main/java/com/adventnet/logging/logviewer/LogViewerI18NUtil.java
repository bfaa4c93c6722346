package com.adventnet.logging.logviewer;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used for LogViewer alone to give i18n strings
 * for all the loggers based on their package names.
 *
 * By default, this class will look for a directory
 * ./tools/i18n/properties to load the resource bundles.
 * However this directory can be changed via a Java system 
 * property "i18n.properties.dir". 
 * 
 * In this directory, for each ResourceBundle entry 
 * like a.b.c, there should have been a properties file 
 * called a_b_c.properties. This class loads such properties
 * files in this directory into the JVM memory.
 */
public class LogViewerI18NUtil {

	/**
	 * Relative to the working directory; replaced by i18n.properties.dir when initResourceBundles
	 * runs.
	 */
	private static File propertiesDir =new File("tools/i18n/properties");
	private static HashMap basePackageNameVsResourceBundles
			= new HashMap();	
	private static Logger out = Logger.getLogger(LogViewerI18NUtil.class.getName());

	/**
	 * Must run before getString, which otherwise returns every key unchanged. Calling it again
	 * adds or replaces entries but never removes old ones.
	 */
	public static void initResourceBundles ()
	{
		String propertiesDirString = System.getProperty("i18n.properties.dir");
		if (propertiesDirString != null)
		{
			propertiesDir = new File (propertiesDirString);
		}
		if (!propertiesDir.exists ())
		{
			out.log (Level.INFO, "The directory {0} does not exist", propertiesDir);
			return;
		}
		File[] propertiesFiles = propertiesDir.listFiles (new PropertiesFileFilter ());
		int length = propertiesFiles.length;
		for (int i=0; i< length; i++)
		{
			File file = propertiesFiles [i];
			String fileName = file.getName ();
			int index = fileName.indexOf (".properties");
			// "a_b_c.properties" gives bundle name "a_b_c" and package prefix "a.b.c".
			fileName =  fileName.substring (0, index);
			// The bundle is looked up by name through ResourceBundle.getBundle, so the file name
			// selects which bundle is loaded.
			ResourceBundle bundle = new LogViewerResourceBundle (fileName);
			String basePackageName = fileName.replace ('_', '.');
			basePackageNameVsResourceBundles.put (basePackageName, bundle);
		}
	}
	
	/**
	 * Matching is a plain string prefix test. When several prefixes match, the one used depends on
	 * HashMap iteration order.
	 */
	public static String getString(String key, String loggerName)
	{
		Set names = basePackageNameVsResourceBundles.keySet();
		Iterator i = names.iterator();
		while(i.hasNext())
		{
			String basepackageName = (String) i.next();
			if(loggerName.startsWith(basepackageName))
			{
				ResourceBundle bundle = (ResourceBundle)basePackageNameVsResourceBundles.get(basepackageName);
				return bundle.getString(key);
			}
		}
		out.log(Level.FINE, "Resource Bundle not available for {0} ", loggerName);
		// With no matching prefix the key itself is returned.
		return key;
	}

	public static class LogViewerResourceBundle extends ResourceBundle {

		ResourceBundle original;

		LogViewerResourceBundle (String name) {

			try {
				original = ResourceBundle.getBundle (name);
			} catch (MissingResourceException mse) {
				// original stays null, so every lookup in this bundle returns the key.
				out.log (Level.INFO, "Resource Bundle missing for {0} ", name);
			}
		}

		public Object handleGetObject(String key) {

			try {
				if(original == null) return key;
				String value = original.getString (key);
				if (value == null) return key;
				return value;
			} catch (MissingResourceException mre) {
				out.log (Level.FINE, "i18ned string missing for {0} ", key);
				return key;
			}
		}

		public Enumeration getKeys() {
			if (original != null) {
				return original.getKeys();
			} else {
				return null;
			}
		}
	}

	static class PropertiesFileFilter implements FileFilter
	{
		public boolean accept (File file)
		{
			return file.getName().endsWith (".properties");
		}
	}
}
