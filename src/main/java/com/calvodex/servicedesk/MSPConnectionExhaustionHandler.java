package com.calvodex.servicedesk;

import com.zoho.mickey.db.DefaultConnectExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class overrides DefaultConnectExceptionHandler for MSP requirements.
 */
public class MSPConnectionExhaustionHandler extends DefaultConnectExceptionHandler {

	/**
	 * Runs the lock-statistics script at most once per JVM. The flag is set even when the script
	 * fails, so later exhaustion events never retry it.
	 */
	private static Logger logger = Logger.getLogger(MSPConnectionExhaustionHandler.class.getName());
	private static Boolean hasRunOnce = false;// To make sure it is executed only once
	
	protected void operationForNoManagedConnection(){
	
		synchronized(hasRunOnce)
		{
		if(hasRunOnce) return;
		
		
		String home = System.getProperty("server.home");
		String dir = home+File.separator+"bin";
		String command = getCommand(dir, "mssqlLockStatistics"); 
		logger.log(Level.INFO, "Command to be run: {0}", new String[]{command}); 
		try{
			// Runs with the bin folder as working directory and the inherited environment; errors
			// join the output, which is read to its end before the wait so the script never blocks.
			Process proc = new ProcessBuilder(command.split("\\s+")).directory(new File(dir)).redirectErrorStream(true).start();
			log(proc.getErrorStream());
			log(proc.getInputStream());
			proc.waitFor();
		}catch(Exception e){
			logger.info("MSPConnectionExhaustionHandler: problem in invoking LockStatistics"); 
			e.printStackTrace();
		}
		hasRunOnce=true;
		}//synchronized
	}
	/**
	 * Builds a shell command for the OS, e.g. "cmd /c <dir>\mssqlLockStatistics.bat" on Windows
	 * and "sh <dir>/mssqlLockStatistics.sh" elsewhere.
	 */
	private String getCommand(String folder, String fileName) {
		boolean isWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
		StringBuffer command = new StringBuffer("sh ");
		if(isWindows) {
			command = new StringBuffer("cmd /c ");
		}
		command.append(folder);
		command.append(File.separator);
		command.append(fileName);
		command.append(".");
		if(isWindows) {
			command.append("bat");
		}else{
			command.append("sh");
		}		
		return command.toString();
	}

	private void log(InputStream input) throws Exception{
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(input));
		String line = null;
		while((line = reader.readLine()) != null) {
			logger.info(line);
		}
		reader.close();
	}
	
}
