/*
 * Holds fixed notice text as public constants for other code to read.
 */
package com.ibm.osg.service.deviceagenthandler;

public class Copyright {
	static final public String COPYRIGHT = 
		"(C) Copyright Northwind Labs Ltd., a Contoso Group member 2000";
	static final public String FULL_COPYRIGHT = 
		"Licensed Materials - Property of Northwind Labs\n" +
		"5698-PSM\n" +
	    COPYRIGHT + "  All rights reserved. \n" +
	    "US Government Users Restricted Rights - \n" +
	    "Use, duplication or disclosure restricted \n" + 
	    "by GSA ADP Schedule Contract with Northwind Labs Ltd.\n";	
 }
