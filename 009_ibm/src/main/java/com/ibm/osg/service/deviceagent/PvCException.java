/*
 * Checked exception that carries only a message, built by package-private constructor.
 */
package com.ibm.osg.service.deviceagent;

public class PvCException extends Exception
{
    private static final String copyrightString = "(C) Copyright Example Corp. 2000";

    PvCException (String errMsg)
    {
     super (errMsg);
    }

}
