package com.ibm.mqe.jms.admin;

/**
 * Holds only static message text for the administration tool. Every String here is a compile-time
 * constant, so Java copies its value into the classes that use it, and changing a message needs
 * those classes to be recompiled too. Some messages end in a space or ": " because they are
 * prefixes that expect a name or value to be appended.
 */
public final class MQeJMSAdminMsg
{

    /**
     * Private so the class is never instantiated. Together with final, this leaves the class
     * usable only through its static members.
     */
    private MQeJMSAdminMsg()
    {
    }

    /**
     * Level Identification. This is in 4 fields.
     */
    public static short[] version =
    {
        2,
        0,
        0,
        6
    };

    /**
     * Starts with a space so it can be appended directly after other text without adding a
     * separator.
     */
    public static final String PRODUCT_COPYRIGHT = " (c) Copyright Sample Vendor 2002. All Rights Reserved.";

    /** Start of Admin Tool. */
    public static final String ADMIN_START = "Starting WebSphere MQ Everyplace Java(tm) Message Service Administration";

    /** End of Admin Tool. */
    public static final String ADMIN_STOP = "Stopping WebSphere MQ Everyplace Java(tm) Message Service Administration";

    /** Initialising JNDI Context. */
    public static final String ADMIN_INIT = "Initialising JNDI Context...";

    /**
     * Kept as its own constant rather than joined to ADMIN_INIT, so "Done." can be printed
     * separately after the start message.
     */
    public static final String ADMIN_DONE = "Done.";

    /** Initial context. */
    public static final String ADMIN_INITCTX = "InitCtx";

    /** Error. */
    public static final String ADMIN_ERROR = "Error";

    /** Context is not empty. */
    public static final String ADMIN_CTX_NOT_EMPTY = "Context is not empty";

    /** Welcome string. */
    public static final String ADMIN_WELCOME = "Welcome to the WebSphere MQ Everyplace Java(tm) Message Service Administration Tool";

    /** JMS Client ID. */
    public static final String ADMIN_CLIENTID = "JMS Client ID";

    /** Queue. */
    public static final String ADMIN_QUEUE = "Queue";

    /** Queue Manager. */
    public static final String ADMIN_QMGR = "Queue Manager";

    /** Context Name. */
    public static final String ADMIN_CTX_NAME = "Context Name";

    /** Welcome to Command-Line Interface. */
    public static final String ADMIN_WELCOME_CLI = "Welcome to the Admin Tool's command-line interface";

    /** Error reading command. */
    public static final String ADMIN_ERROR_CMD = "Error reading command";

    /** Unknown command. */
    public static final String ADMIN_UNKNOWN_CMD = "Unknown command";

    /** Contents of. */
    public static final String ADMIN_CONTENTS_OF = "Contents of";

    /** JNDI Property Identifiers. */
    public static final String ADMIN_ICF_ID = "INITIAL_CONTEXT_FACTORY";

    /** Provider URL. */
    public static final String ADMIN_PURL_ID = "PROVIDER_URL";

    /** Binding non-administerable or not found. */
    public static final String ADMIN_BND_NONADMIN = "Binding non-administerable or not found";

    /** Context not found. */
    public static final String ADMIN_CTX_NOTFND = "Context not found";

    /** Object(s). */
    public static final String ADMIN_OBJ_S = "Object(s)";

    /** Context(s). */
    public static final String ADMIN_CTX_S = "Context(s)";

    /** Binding(s). */
    public static final String ADMIN_BND_S = "Binding(s)";

    /** Administered. */
    public static final String ADMIN_ADMINISTERED = "Administered";

    /** Object is inactive, so cannot perform directory operations. */
    public static final String ADMIN_OBJ_INACTIVE = "Object is inactive, so cannot perform directory operations";

    /** There are missing configuration properties. */
    public static final String ADMIN_CONF_MISSING = "There are missing configuration properties";

    /** Object is not an MQe-JMS administered object. */
    public static final String ADMIN_NON_MQJMS = "Object is not an MQe-JMS administered object";

    /** JNDI initialisation failed ... . */
    public static final String ADMIN_JNDI_INITFAIL = "JNDI initialisation failed, please check your JNDI settings and service";

    /** Unable to create context. */
    public static final String ADMIN_NEW_CTX_FAIL = "Unable to create context";

    /** Unable to create a valid object, please check the parameters supplied. */
    public static final String ADMIN_VAL_OBJ_FAIL = "Unable to create a valid object, please check the parameters supplied";

    /** Unable to bind object. */
    public static final String ADMIN_BIND_FAIL = "Unable to bind object";

    /** An invalid name was supplied. */
    public static final String ADMIN_INVALID_NAME = "An invalid name was supplied";

    /** Syntax error. */
    public static final String ADMIN_SYN_ERR = "Syntax error";

    /** Cannot open configuration file. */
    public static final String ADMIN_CNT_OPEN_CFG = "Cannot open configuration file";

    /** Unable to complete MOVE; a COPY has been done instead. */
    public static final String ADMIN_MV_SEMIFAIL = "Unable to complete MOVE; a COPY has been done instead";

    /** Lexical error. */
    public static final String ADMIN_LEXERR = "Lexical error";

    /** Invalid property for a ... . */
    public static final String ADMIN_INV_PROP = "Invalid property for a ";

    /** Invalid property in this context. */
    public static final String ADMIN_INV_PROP_CTX = "Invalid property in this context";

    /** Invalid value for ... . */
    public static final String ADMIN_INV_PROP_VAL = "Invalid value for ";

    /** Unknown property. */
    public static final String ADMIN_PROP_UNK = "Unknown property: ";

    /** Context not found, or unremovable. */
    public static final String ADMIN_CTX_NOTFNDU = "Context not found, or unremovable";

    /** Expected and actual object types do not match. */
    public static final String ADMIN_OBJTYPE_MISMATCH = "Expected and actual object types do not match";

    /** User DN. */
    public static final String ADMIN_USERDN = "User DN";

    /** User Password. */
    public static final String ADMIN_USERPW = "User Password";

    /** Invalid authentication type supplied - using 'none'. */
    public static final String ADMIN_INVALID_AUTH_TYPE = "Invalid authentication type supplied - using 'none'";

    /** Ignoring unknown flag. */
    public static final String UTIL_IGNOREUNK = "Ignoring unknown flag";

}
