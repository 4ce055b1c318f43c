package com.ibm.mqe.jms;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.transaction.MQeTransaction;

import javax.jms.JMSException;

/**
 * This class implements an MQe ConnectionFactory to IBM WebSphere MQ Everyplace
 * <p>
 * Normally, a JMS Provider would store factory objects in a JNDI namespace
 * so that clients could look them up by their JNDI name
 * <p>
 * Alternatively and more simply, this does not require JNDI at all.
 * <p>
 * The application controller may create instances when needed.
 */
public abstract class MQeConnectionFactory implements javax.jms.ConnectionFactory {
  public static short[] version = {2, 0, 0, 6};            
  // the CONNECTIONFACTORY clientId
  private String clientId = null;
  // hold the name of the ini file that is used to start the queue manager
  private String iniFileName = null;
  // the current number of open connections
  private static int connections = 0;
  // shared queue manager for all connections in this JVM
  private static MQeQueueManager queueManager = null;
  // the JMS queue manager started by a factory, if any
  private static MQeJMSQueueManager jmsQM = null;
  // lock shared by all factories, guarding the shared queue manager
  private static Object staticLock = 
    loadClass("com.ibm.mqe.jms.MQeConnectionFactory");
  // hold class name of the transaction logger being used
  private String transactionLogger = null;
  // hold the url of the file transaction logger
  private String transactionURL = null;
  // client visible description
  private String description = null;
  // default DUPS_OK acknowledge count
  final static int DUPS_OK_DEFAULT = 10;
  // DUPS_OK acknowledge count, set by setDUPSOKCount
  private int DUPS_OK_count = DUPS_OK_DEFAULT;
  // set to true if jms qmgr start up messages are to be suppressed
  private boolean supressQMoutput = true;
  /**
   * This is set only on the factory whose call started the shared queue manager, and it is cleared
   * on the factory that releases it last. Other instances keep null.
   */
  String expectedQMgrName = null;
  /**
   * Milliseconds a closing connection sleeps before releasing the queue manager; never negative.
   */
  private int shutdownDelay = 1000;

  /**
   * Set the CONNECTIONFACTORY client id value.
   * <p>
   * The clientID is stored in the factory and used
   * as a default in connections
   */
  public final void setClientID(String value) {
    MQeTrace.trace(this,(short)0xe695,3211264L,value);
    clientId = value;
  }

  /** Returns the CONNECTIONFACTORY client id value. */
  public final String getClientID() {
    MQeTrace.trace(this,(short)0xe694,3211264L,clientId);
    return clientId;
  }
  
  /** Set the file name of the mqe.ini file. */
  public synchronized void setIniFileName(String iniFileName) {
    MQeTrace.trace(this,(short)0xe693,3211264L,iniFileName);
    this.iniFileName = iniFileName;
  }
  
  /** Return the file name of the mqe.ini file. */
  public String getIniFileName() {
    MQeTrace.trace(this,(short)0xe692,3211264L,iniFileName);
    return iniFileName;
  }
  
  /** Set the name of the transaction logger class to be used. */
  public synchronized void setTransactionLoggerClass(String logger) {
    MQeTrace.trace(this,(short)0xe691,3211264L,logger);
    this.transactionLogger = logger;
  }
  
  /** Return the name of the transaction logger class being used. */
  public String getTransactionLoggerClass() {
    MQeTrace.trace(this,(short)0xe690,3211264L,transactionLogger);
    return transactionLogger;
  }
  
  /** Set the URL of the log to be used. */
  public synchronized void setTransactionLogURL(String loggerURL) 
    throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe68f,3211264L,loggerURL);
    if (loggerURL != null) {
      if (loggerURL.startsWith("file://") || loggerURL.startsWith("FILE://")) {
        transactionURL = loggerURL;
      }
      else {
        javax.jms.JMSException e =
          new javax.jms.JMSException("unsupported transaction logger URL: " + loggerURL);
        MQeTrace.trace(this,(short)0xe673,98304L,e,loggerURL);            
        throw e;            
      }
    } 
    else {
      transactionURL = null;
    }
           
  }
  
  /** Get the URL of the log being used. */
  public String getTransactionLogURL() {
    MQeTrace.trace(this,(short)0xe68e,3211264L,transactionURL);
    return transactionURL;
  }
  
  /** Set the description of this factory (does not have to be unique). */
  public final void setDescription(String value) {
    MQeTrace.trace(this,(short)0xe68d,3211264L,value);
    description = value;
  }

  /** Get the description of this factory. */
  public final String getDescription() {
    MQeTrace.trace(this,(short)0xe68c,3211264L,description);
    return description;
  }
    
  /** Set the DUPS_OK_acknowledge count; it must be greater than zero. */
  public final void setDUPSOKCount( int count ) throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe68b,3211264L,new Integer(count));
    // Zero and negative counts throw and keep the previous value.
    if (count > 0) {
      DUPS_OK_count = count;
    }
    else {
      javax.jms.JMSException e =
        new javax.jms.JMSException("invalid message count");
      MQeTrace.trace(this,(short)0xe677,98304L,e);            
      throw e;            
    }
  }
  
  /** Get the DUPS_OK_acknowledge count. */
  public final int getDUPSOKCount() {
    MQeTrace.trace(this,(short)0xe68a,3211264L,new Integer(DUPS_OK_count));
    return DUPS_OK_count;
  }
  
  /** Connection closed method, this is called by a connection when it has been closed */
  void connectionClosed() throws Exception {
    MQeTrace.trace(this,(short)0xe689,65540L);        
    releaseQueueManager();
    MQeTrace.trace(this,(short)0xe688,65544L);
  }
    
  /** get the queue manager */
  MQeQueueManager getQueueManager() throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe687,65540L);            
    // All factories share one lock, one connection count and one queue manager, so connections
    // from different factories use the same queue manager.
    synchronized( staticLock ) {
      // Only the first connection starts the queue manager, reads its name and checks for old
      // transaction logs. If any of these throws, the count stays 0 and the next call repeats
      // them.
      if ( connections == 0 ) {
        queueManager = startQueueManager();            
        try {
          expectedQMgrName = MQeQueueManager.getDefaultQueueManager().getName();            
        }
        catch (Exception x) {
          JMSException e =
            new JMSException("failed to retrieve the queue manager name");
          MQeTrace.trace(this,(short)0xe672,98304L,e,x);
          e.setLinkedException(x);      
          throw e;           
        }
        MQeTrace.trace(this,(short)0xe67c,2162688L);                    
        try {
          new MQeTransaction(transactionLogger, transactionURL).checkForOldLogs();
        }
        catch (MQeException mqe) {
          JMSException e =
            new JMSException("Error starting transaction logger");
          MQeTrace.trace(this,(short)0xe67b,98304L,e,mqe);
          e.setLinkedException(mqe);      
          throw e;
        }                     
      }
      
        // A connection is counted only when a queue manager was obtained, so each successful call
        // needs exactly one release.
        if ( queueManager != null ) {
          connections+=1;
        }
      MQeTrace.trace(this,(short)0xe686,65544L);
      return queueManager;
    }
  }
   
  /** release the queue manager */
  void releaseQueueManager() throws Exception {
    MQeTrace.trace(this,(short)0xe685,65540L);        
    synchronized( staticLock ) {      
      // Extra releases are ignored, so the count never drops below zero.
      if ( connections > 0 ) {
        connections-=1;
        if ( connections == 0 ) {
          stopQueueManager();
          queueManager = null;            
          expectedQMgrName = null;                      
        }
      }
    }
    MQeTrace.trace(this,(short)0xe684,65544L);
  }
        
  
  
  /** start the queue manager */
  public MQeQueueManager startQueueManager() throws javax.jms.JMSException {
    MQeTrace.trace(this,(short)0xe683,65540L);        
    MQeQueueManager qm = null;
    // A default queue manager that is already running is reused and jmsQM stays null, so
    // stopQueueManager will not close it.
    if (MQeQueueManager.getDefaultQueueManager() != null) {
      MQeTrace.trace(this,(short)0xe682,2162688L);
      // Queue manager has already been started
      qm = MQeQueueManager.getDefaultQueueManager();
    }
    else if (iniFileName != null) {
      MQeTrace.trace(this,(short)0xe681,2162688L);          
      // queue manager not already started
      try {
        jmsQM = new MQeJMSQueueManager(iniFileName, supressQMoutput);                
      }
      catch (java.io.FileNotFoundException x) {
        JMSException e =
          new JMSException("Cannot start a queue manager for JMS: .ini file " + 
          iniFileName + " not found ");
        MQeTrace.trace(this,(short)0xe680,98304L,e,x);
        e.setLinkedException(x);      
        throw e;          
      }
      catch (Exception x) {
        JMSException e =
          new JMSException("Cannot start a queue manager for JMS");
        MQeTrace.trace(this,(short)0xe67f,98304L,e,x);
        e.setLinkedException(x);      
        throw e;
      }
      
      // Save the transaction log details
      if (transactionLogger == null && transactionURL == null) {
        // Logger settings are taken from the ini file only when neither was set on the factory.
        transactionLogger = jmsQM.getLogger();
        transactionURL    = jmsQM.getLoggerURL();
        MQeTrace.trace(this,(short)0xe67e,2162688L,transactionLogger,transactionURL);
      }
      
      qm = MQeJMSQueueManager.queueManager;
    }
    else {
      // return exception
      JMSException e =
        new JMSException("Cannot start a queue manager for JMS: iniFile name is null");
        MQeTrace.trace(this,(short)0xe67d,98304L,e);
        throw e;
    }
    MQeTrace.trace(this,(short)0xe67a,65544L);        
    return qm;
  }
        
  /** stop the queue manager */
  public void stopQueueManager() throws Exception {
    MQeTrace.trace(this,(short)0xe679,65540L);        
    // Only a queue manager started through this class is closed; one found already running is left
    // open.
    if (jmsQM != null) {
      // Stop local queue manager
      MQeTrace.trace(this,(short)0xe676,2162688L);           
      jmsQM.close();            
      jmsQM = null;
    }
    MQeQueueManager qm = MQeQueueManager.getDefaultQueueManager();
    if (qm != null) {
      MQeTrace.trace(this,(short)0xe675,2162688L,qm.getName());      
    }
    else {
      MQeTrace.trace(this,(short)0xe674,2162688L);      
    }
    MQeTrace.trace(this,(short)0xe678,65544L);
  }
  
  /** if set to true, then the jms qmgr start up messages will be shown on stdout */
  public void setVerboseStartup( boolean verbose ) {
    supressQMoutput = !verbose;
  }
  
  /* Sets the time in milliseconds a connection waits, when it is closed, before
     releasing the queue manager. Negative values are treated as 0.
     By default the factory uses a delay of 1000 milliseconds. */
  public void setShutdownDelay(int milliSeconds) {
    // Thread.sleep throws IllegalArgumentException on a negative value, so negative delays become
    // 0.
    if(milliSeconds < 0) {
        shutdownDelay = 0;
    } else {
        shutdownDelay = milliSeconds;
    }
  }
  
  public int getShutdownDelay() {
      return shutdownDelay;
  }
    
  // look up a class by name, turning a missing class into an error
  static Class loadClass(String name) {
     // The static lock is the Class object for this class, which is also the monitor of any static
     // synchronized method here. A static initializer cannot throw a checked exception, so a
     // missing class becomes an error.
     try {
        return Class.forName(name);
     } 
     catch(ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
     }
  }
}
