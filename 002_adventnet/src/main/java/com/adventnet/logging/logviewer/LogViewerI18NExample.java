package com.adventnet.logging.logviewer;

/**
 * Example: run with the folder of a_b_c.properties both on the class path and as
 * -Di18n.properties.dir; loggers under a.b.c get its texts, others get the key back.
 */
public class LogViewerI18NExample {

	public static void main(String[] args) {
		LogViewerI18NUtil.initResourceBundles();
		System.out.println(LogViewerI18NUtil.getString("logviewer.title", "a.b.c.SomeLogger"));
		System.out.println(LogViewerI18NUtil.getString("logviewer.title", "x.y.OtherLogger"));
	}
}
