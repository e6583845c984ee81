/*
 * Static logging helpers over one log4j logger. setupLogger sends every level to Logcat and
 * nothing to a file. Debug and DebugException log at debug level, and Log logs at info.
 */
package com.melrerel.utils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Utils {

	private static final Logger log = Logger.getLogger(Utils.class);

	public static void setupLogger(){
			LogConfigurator logConfigurator= new LogConfigurator();
			logConfigurator.setUseFileAppender(false);
			logConfigurator.setUseLogCatAppender(true);
			logConfigurator.setRootLevel(Level.ALL);
			logConfigurator.configure();	
	}
	public static void DebugException(Exception e_) {
		log.debug(e_);
	}
	
	public static void Log(String cmd_) {
		log.info(cmd_);
	}
	public static void Debug(String cmd_) {
		log.debug(cmd_);
	}
}
