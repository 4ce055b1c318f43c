package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

/** 
MQeJMSQueueManager extends MQe. It initializes the queue manager using the standard MQe configuration file.
*/
public class MQeJMSQueueManager extends MQe 
{
	public static short version[] = { 2, 0, 0, 6 };	

	// queue manager variables
	public static MQeQueueManager queueManager;
	private String logger = null;
	private String loggerURL = null;

	// standard configuration variables	
	public static MQeFields sections;

        /**
 	Constructor. Creates an empty MQeJMSQueueManager object.
	Used only to invoke the methods init and close.
        */
	public MQeJMSQueueManager()
	{
	}
	
	/** 
	Constructor. Creates a new MQeJMSQueueManager with an MQeFields object containing an MQe configuration file. 
	@param sections MQeFields object with the configuration settings
	@exception Exception if a problem occurs initializing the queue manager
	*/
	public MQeJMSQueueManager(MQeFields sections) throws Exception
	{
		MQeTrace.trace(this, (short) -25001, 0x00210000L);
		init(sections);
	}

        /**
 	Constructor. Creates a new MQeJMSQueueManager with a standard configuration file loaded from disk. 
	@param sectionName name of an MQe configuration file
	@exception Exception if a problem occurs initializing the queue manager 
	@see com.ibm.mqe.MQeQueueManager
	*/
	public MQeJMSQueueManager(String sectionName) throws Exception
	{
		this(sectionName, false);
	}

        /**
 	Constructor. Creates a new MQeJMSQueueManager with a standard configuration file specified by disk file name, optionally printing the
	contents of the section file being used. 
	@param sectionName name of an MQe section file on disk
	@param quiet if true, the contents of the section file are not printed
	@exception Exception if a problem occurs initializing the queue manager 
	@see com.ibm.mqe.MQeQueueManager 
	*/
	public MQeJMSQueueManager(String sectionName, boolean quiet) throws Exception
	{
		MQeTrace.trace(this, (short) -25002, 0x00210000L, sectionName);
             	init(MQeJMSQueueManagerUtils.loadConfigFile(sectionName), quiet);
	}
		
	/** 
	Stops the MQeJMSQueueManager.
	@exception Exception if a problem occurs stopping the queue manager 
	*/
     	public void close() throws Exception 
	{
		MQeTrace.trace(this, (short) -25003, 0x00110004L);
		if(MQeQueueManager.getDefaultQueueManager() != null)
		{
     			queueManager.closeQuiesce(1000);
		}
		queueManager = null;
		MQeTrace.trace(this, (short) -25004, 0x00110008L);
  	}

	/** 
	Initializes the MQeJMSQueueManager with an MQeFields object containing an MQeJMSQueueManager configuration file.
	@param sections MQeFields object containing an MQeJMSQueueManager configuration file
	@exception Exception if a problem occurs initializing the queue manager
	*/
     	public void init(MQeFields sections) throws Exception 
	{
           	MQeTrace.trace(this, (short) -25005, 0x00110004L);
		init(sections, false);
                MQeTrace.trace(this, (short) -25006, 0x00110008L);
  	}

        /**
 	Initializes the MQeJMSQueueManager with an MQeFields object containing a standard MQeJMSQueueManager configuration file and
	an option to print the contents of the section file to standard output.
	@param sections MQeFields object containing an MQeJMSQueueManager configuration file
	@param quiet if true, the contents of the section file are not printed
	@exception Exception if a problem occurs initializing the queue manager
	*/
    	public void init(MQeFields sections, boolean quiet) throws Exception 
	{
        	MQeTrace.trace(this, (short) -25007, 0x00110004L);
		try {
    	        	// check to see if queue manager has already been created
	        	if(MQeQueueManager.getDefaultQueueManager() != null)
			{
				final Exception e_ex = new Exception("MQeJMSQueueManager is already running");
				MQeTrace.trace(this, (short) -25008, 0x00018000L, e_ex);
				throw e_ex;
			}

        		// assign new fields to MQeJMSQueueManager field
        		MQeJMSQueueManager.sections = sections;

        		MQeJMSQueueManagerUtils.processAlias(MQeJMSQueueManager.sections);
        		// The transaction section is read after alias processing. logger and loggerURL
        		// stay null when its keys are absent.
        		MQeFields transLoggerSection = MQeJMSQueueManagerUtils.processTransaction(MQeJMSQueueManager.sections);

			/*
			* store the transaction logger name and URL for later use
			*/
			if(transLoggerSection.contains("LOGGER"))
				logger = transLoggerSection.getAscii("LOGGER");
			if(transLoggerSection.contains("URL"))
				loggerURL = transLoggerSection.getAscii("URL");
		
			if(!quiet)
        		{
        			// dump section file
        			System.out.println("\n" +  MQeJMSQueueManager.sections.dumpToString("#1\t=\t#2\r\n"));
        		}

        		MQeTrace.trace(this, (short) -25009, 0x00210000L);
        		// The queue manager is created last, after aliases and transaction settings have
        		// been processed.
        		queueManager = MQeJMSQueueManagerUtils.processQueueManager(MQeJMSQueueManager.sections);
                } finally {
                	MQeTrace.trace(this, (short) -25010, 0x00110008L);
                }
  	}
	
	/**
	*Gets the name of the logger which the queue manager is using.
	*@return the logger name
	*/
	protected String getLogger()
	{
		return this.logger;
	}
	
	/**
	*Gets the URL of the logger which the queue manager is using.
	*@return the logger URL
	*/
	protected String getLoggerURL()
	{
		return this.loggerURL;
	}
}
