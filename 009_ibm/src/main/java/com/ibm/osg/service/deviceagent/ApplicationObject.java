/*
 * Represents one application of a package: its descriptive fields and whether it is chosen for
 * installation. An entry whose selectionDisable is not 0 counts as a prerequisite; it starts
 * selected and refuses deselection. An entry with 0 simply keeps whatever selection it is given.
 */
package com.ibm.osg.service.deviceagent;

import java.io.Serializable;

public class ApplicationObject implements com.ibm.osg.service.deviceagentif.ApplicationObject, Serializable
{
	private static final int USER_DECISION = 0;
	private static final int PREREQUISITE = 1;

	int applicationIndex;
	String applicationName;
	String applicationVersion;
	String applicationDescription;
	int selectionDisable;
	int needSpace;

	/**
	 * Transient, so after deserialization traceContent prints nothing.
	 */
	transient DeviceAgentLog trace;

	//
	// User selection
	//
	boolean selectedByUser = false;

	ApplicationObject (int applicationIndex, String applicationName, String applicationVersion, String applicationDescription, int selectionDisable, int needSpace, DeviceAgentLog trace)
	{
		this.applicationIndex = applicationIndex;
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
		this.applicationDescription = applicationDescription;
		this.selectionDisable = selectionDisable; // 0: user decision, 1: prerequisite
		this.needSpace = needSpace;
		this.trace = trace;

		// Selecting true always succeeds, so a prerequisite is selected here and stays selected
		// from then on.
		if (!isApplicationSelectable())
		{
			setApplicationSelection(true);
		}
	}

	public int getApplicationIndex()
	{
		return applicationIndex;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getApplicationVersion()
	{
		return applicationVersion;
	}

	public String getApplicationDescription()
	{
		return applicationDescription;
	}

	public int getNeedSpace()
	{
		return needSpace;
	}

	public boolean isApplicationSelectable()
	{
		// Only 0 counts as user decision; any other value, including an invalid one such as 2,
		// locks the entry.
		return (selectionDisable == USER_DECISION);
	}

	public boolean isApplicationSelected()
	{
		return selectedByUser;
	}


	public boolean setApplicationSelection (boolean selection)
	{
		// Selecting always succeeds, but deselecting succeeds only for selectable entries. For
		// example, a prerequisite given false returns false and stays selected.
		if ((isApplicationSelectable()) || selection)
		{
			selectedByUser = selection;
			return true;
		}
		return false;
	}

	void traceContent(String ident)
	{
		if (trace == null) 
		{
			return;
		}

		trace.print (ident+"Application name: "+applicationName);
		trace.print (ident+"Application version: "+applicationVersion);
		trace.print (ident+"Application description: "+applicationDescription);
		
		switch (selectionDisable)
		{
		case USER_DECISION:
			trace.print (ident+"Application selectionDisable: User decision");
			break;
		case PREREQUISITE:
			trace.print (ident+"Application selectionDisable: Prerequisite");
			break;
		default:
			trace.print (ident+"Application selectionDisable: Invalid("+selectionDisable+")");
		}

		trace.print (ident+"Installation selected: "+isApplicationSelected());
		trace.print (ident+"Application needSpace: "+needSpace);
	}
}
