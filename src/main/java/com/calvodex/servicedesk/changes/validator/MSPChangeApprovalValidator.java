/*
 * Supplies one lazily created instance of the change approval validator through getInstance; it
 * declares no rules of its own, so its validation behaviour is inherited from
 * ChangeApprovalValidator.
 */
package com.calvodex.servicedesk.changes.validator;

public class MSPChangeApprovalValidator extends ChangeApprovalValidator 
{
	private static MSPChangeApprovalValidator mspChangeApprovalValidator = null;
	/**
	 * Private constructor
	 */
	private MSPChangeApprovalValidator() 
	{
		
	}
	
	/**
	 * Returns the object of this class
	 */
	public static MSPChangeApprovalValidator getInstance()
	{
		if(mspChangeApprovalValidator == null)
		{
			mspChangeApprovalValidator = new MSPChangeApprovalValidator();
		}
		
		return mspChangeApprovalValidator;
	}
}
