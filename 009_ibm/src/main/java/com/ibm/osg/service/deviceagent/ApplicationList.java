/*
 * Holds one package description and a fixed-size array of its application entries, decides which
 * entries are selected, and then hands the selected ones out one at a time. append fills the array
 * up to the count given at construction. doPackageSelection then marks the entries from the
 * package code and the configured selection mode, possibly through BundleService.guiDoSelection.
 * getNextSelectedObject walks the selected entries with a cursor that never rewinds. trace and bs
 * are transient, so a deserialized list skips tracing and the GUI call.
 */
package com.ibm.osg.service.deviceagent;

import java.io.Serializable;

public class ApplicationList implements com.ibm.osg.service.deviceagentif.ApplicationList, Serializable
{
	/**
	 * Package codes, printed by traceContent as No, Yes, Yes/Delay, Yes/Reject and
	 * Yes/Delay/Reject; the four Y codes all lead to doSelection.
	 */
	public static final int PACKAGE_SELECTION_N   = 0;
	public static final int PACKAGE_SELECTION_Y   = 1;
	public static final int PACKAGE_SELECTION_YD  = 3;
	public static final int PACKAGE_SELECTION_YR  = 5;
	public static final int PACKAGE_SELECTION_YDR = 7;

	/**
	 * Values held in packageSelectionResult; this class itself only assigns INSTALL and REJECT,
	 * and the others arrive through setPackageSelectionResult.
	 */
	public static final int PACKAGE_SELECTION_RESULT_INSTALL  = 0;
	public static final int PACKAGE_SELECTION_RESULT_DELAY    = 2;
	public static final int PACKAGE_SELECTION_RESULT_REJECT   = 1;
	public static final int PACKAGE_SELECTION_RESULT_TIMEOUT  = 3;

	public static final int PROGRESS_INDICATOR_NOTSTART = 1;
	public static final int PROGRESS_INDICATOR_ING  = 2;
	public static final int PROGRESS_INDICATOR_DONE = 3;

	//
	// Constant variable
	//
	int packageSelection;
	String packageName;
	String packageVersion;
	String packageDescription;
	int applicationNumber;

	//
	// Managed variable
	//
	ApplicationObject [] appObj;
	/**
	 * Next free slot for append, which does no bounds check, so an append beyond applicationNumber
	 * throws ArrayIndexOutOfBoundsException.
	 */
	int numAppended;
		transient DeviceAgentLog trace;

	//
	// User selection - non constant
	//
	int packageSelectionResult = PACKAGE_SELECTION_RESULT_INSTALL;
	int numNextObj = 0;

	int progressIndicator = PROGRESS_INDICATOR_NOTSTART;

    transient BundleService bs;
	boolean rebootRequired = false;

	ApplicationList (int packageSelection, String packageName, String packageVersion, String packageDescription, int applicationNumber, DeviceAgentLog trace, BundleService bs)
	{
		this.packageSelection = packageSelection;
		this.packageName = packageName;
		this.packageVersion = packageVersion;
		this.packageDescription = packageDescription;
		this.applicationNumber = applicationNumber;

		// Slots start null, and every one must be filled before selection or tracing, because
		// those touch all applicationNumber entries.
		appObj = new ApplicationObject [applicationNumber];
		numAppended = 0;
		this.trace = trace;
        this.bs = bs;
	}

	void append (ApplicationObject applicationObject)
	{
		appObj[numAppended++] = applicationObject;
	}

	ApplicationList doPackageSelection()
	{
		switch (packageSelection) {
		case PACKAGE_SELECTION_YDR:
		case PACKAGE_SELECTION_YD:
		case PACKAGE_SELECTION_YR:
		case PACKAGE_SELECTION_Y:
			return doSelection();
		}

		// N or any unknown code installs everything without asking.
		packageSelectionResult = PACKAGE_SELECTION_RESULT_INSTALL;
		for (int i=0; i<applicationNumber; i++) 
		{
			appObj[i].setApplicationSelection (true);
		}

		return this;
	}


	/**
	 * 画面操作 : 
	 * ユーザインタフェースなし : すべて選択状態
	 * インタフェースあり	：使用中の画面をとおして、呼び出し
	 */
	private ApplicationList doSelection()
	{
		// Mode 1 selects all entries, then lets BundleService.guiDoSelection return the final list
		// and leaves packageSelectionResult as it was. Mode 3 decides from the package code alone,
		// and any other mode installs everything.
		switch (DefaultData.getSelectionMode()) {
		case 1:
			for (int i=0; i<applicationNumber; i++)
				appObj[i].setApplicationSelection(true);
			if (bs != null) {
				return bs.guiDoSelection(this);
			} else {
				return this;
			}
		case 3:
			switch (packageSelection) {
			case PACKAGE_SELECTION_Y:
			case PACKAGE_SELECTION_YD:
				for (int i=0; i<applicationNumber; i++)
				{
					appObj[i].setApplicationSelection (true);
				}
				packageSelectionResult = PACKAGE_SELECTION_RESULT_INSTALL;
				return this;

			default:
				// Prerequisite entries refuse deselection, so they stay selected even when the
				// result is REJECT.
				for (int i=0; i<applicationNumber; i++)
				{
					appObj[i].setApplicationSelection (false);
				}
				packageSelectionResult = PACKAGE_SELECTION_RESULT_REJECT;
				return this;
			}
		default:
			// select all ( this is default )
			for (int i=0; i<applicationNumber; i++)
			{
				appObj[i].setApplicationSelection (true);
			}
			packageSelectionResult = PACKAGE_SELECTION_RESULT_INSTALL;
			break;
		}

		return this;
	}


	public void setPackageSelectionResult (int selectionResult)
	{
		packageSelectionResult = selectionResult;
	}


	int getPackageSelectionResult()
	{
		return packageSelectionResult;
	}


	public int getPackageSelection ()
	{
		return packageSelection;
	}


	public String getPackageName()
	{
		return packageName;
	}


	public String getPackageVersion()
	{
		return packageVersion;
	}


	public String getPackageDescription()
	{
		return packageDescription;
	}


	public int getApplicationNumber()
	{
		return applicationNumber;
	}


	public com.ibm.osg.service.deviceagentif.ApplicationObject getApplicationObject (int number)
	{
		// An index at or past the count gives null, while a negative index throws.
		if (number >= applicationNumber) 
		{
			return null;
		}

		return appObj [number];
	}

	public int getProgress ()
	{
		return progressIndicator;
	}


	void setProgress (int progress)
	{
		progressIndicator = progress;
	}


	ApplicationObject getNextSelectedObject()
	{
		// Skips unselected entries starting at the cursor. With selections false, true, true,
		// calls return entry 1, then entry 2, then null, and keep returning null because the
		// cursor is never reset.
		while (numNextObj < applicationNumber) 
		{
			if (appObj[numNextObj].isApplicationSelected()) 
			{
				break;
			} 
			numNextObj++;
		}
		if (numNextObj >= applicationNumber) 
		{
			return null;
		}

		return appObj[numNextObj++];
	}


	public boolean setApplicationSelection (boolean selection, int index) 
	{
		// Returns false when a prerequisite entry refuses to be deselected.
		return appObj[index].setApplicationSelection (selection);
	}


	public boolean getRebootRequired ()
	{
		return rebootRequired;
	}


	void setRebootRequired( boolean rebootRequired )
	{
		this.rebootRequired = rebootRequired;
	}

	void traceContent ()
	{
		if (trace == null) 
		{
			return;
		}
		trace.print ("\t--------------------");
		trace.print ("\t* Application List *");
		trace.print ("\t--------------------");
		switch (packageSelection)
		{
		case PACKAGE_SELECTION_N:
			trace.print ("\tPackageSelection: No");
			break;
		case PACKAGE_SELECTION_Y:
			trace.print ("\tPackageSelection: Yes");
			break;
		case PACKAGE_SELECTION_YD:
			trace.print ("\tPackageSelection: Yes/Delay");
			break;
		case PACKAGE_SELECTION_YR:
			trace.print ("\tPackageSelection: Yes/Reject");
			break;
		case PACKAGE_SELECTION_YDR:
			trace.print ("\tPackageSelection: Yes/Delay/Reject");
			break;
		default:
			trace.print ("\tPackageSelection: Invalid("+packageSelection+")");
			break;
		}
		trace.print ("\tPackageName: "+packageName);
		trace.print ("\tPackageVersion: "+packageVersion);
		trace.print ("\tPackageDescription: "+packageDescription);
		trace.print ("\tApplicationNumber: "+applicationNumber);
		trace.print ("\tPackageSelectionResult: "+packageSelectionResult);

		for (int i=0; i<applicationNumber; i++)
		{
			appObj[i].traceContent ("\t\t");
		}
	}

}
