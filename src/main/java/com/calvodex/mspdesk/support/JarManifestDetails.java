/*
 * Builds a record of one jar's manifest attributes and checks it against the running build number.
 * Text attributes missing from the map default to "-". The from and to build attributes form an
 * inclusive range, and a build outside it adds the jar name to the shared SupportToolUtil
 * instance's incompatible list and sets its flag. If either bound is absent or not numeric, the
 * exception is caught, the range shows "-" and isCompatible stays false. Each construction logs
 * the resulting summary.
 */
package com.calvodex.mspdesk.support;

import com.adventnet.mspdesk.util.SupportToolUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JarManifestDetails 
{
	/**
	 * Shared singleton. The constructor writes the incompatible-jar flag and list into it, and
	 * this class never clears them.
	 */
	SupportToolUtil supportToolUtil = SupportToolUtil.getInstance();
	
	private Logger logger = Logger.getLogger(JarManifestDetails.class.getName());
	private String emptyCellValue = "-";
	
	public String fileName;
	public String supportTickets;
	public String compatibleVersions;
	public String jarType;
	public String reason;
	public String description;
	public String issueID;
	public Long compatibleFrom;
	public Long compatibleTo;
	
	/**
	 * Becomes true only when both bounds parse and the current build lies within them.
	 */
	public boolean isCompatible = false;
	
	public JarManifestDetails(String jarFileName, HashMap<String, String> maniFestProp) 
	{
		this.fileName = jarFileName;
		this.supportTickets = maniFestProp.getOrDefault("Jar-For-Ticket", emptyCellValue);
		this.jarType = maniFestProp.getOrDefault("Jar-Type", emptyCellValue);
		this.reason = maniFestProp.getOrDefault("Jar-Reason", emptyCellValue);
		this.description = maniFestProp.getOrDefault("Jar-Description", emptyCellValue);
		this.issueID = maniFestProp.getOrDefault("Jar-MSPIssueID", emptyCellValue);
		
		Long currentVersion = new Long(SDDataManager.getInstance().getBuildNumber());
		
		try
		{
			this.compatibleFrom = new Long(maniFestProp.get("Jar-Compatible-From-Build-No"));
			this.compatibleTo = new Long(maniFestProp.get("Jar-Compatible-To-Build-No"));
			
			// Both ends are inclusive: with bounds 100 and 200, builds 100 and 200 pass, while 201
			// is recorded as incompatible.
			if(currentVersion < compatibleFrom || currentVersion > compatibleTo)
			{
				supportToolUtil.incompatibleJARsExist = true;
				supportToolUtil.incompatibleJARs.add(jarFileName);
			}
			else 
			{
				this.isCompatible = true;
			}
			
			this.compatibleVersions = this.compatibleFrom+"-"+this.compatibleTo;
		}
		catch(Exception ex) 
		{
			logger.info("Exception while checking the compatibility of jar with current version!!");
			this.compatibleVersions = this.emptyCellValue;
		}
		
		logger.log(Level.INFO, toString());
	}
	
	@Override
	public String toString() 
	{
		return "fileName = "+this.fileName+", supportTickets = "+this.supportTickets+", isCompatible = "+this.isCompatible+", compatibleVersions = "+compatibleVersions+", jarType = "+this.jarType+", reason = "+this.reason+", description = "+this.description+", issueID = "+this.issueID;
	}
}
